/*
 * Shows the mobile site in a WebView with JavaScript on, and takes over its links to a video's
 * file: the address and any id go to Funciones for the video's options, and the WebView does not
 * load the link. A receiver for finished downloads is registered on create and unregistered on
 * destroy. It shows a toast only for download ids found in localEnqueue.
 */
package com.sybelor.videodownloaderblue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

public class BrowserActivity extends Activity {

    public static ArrayList<Long> localEnqueue = new ArrayList<>();

    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // getLongExtra gives a primitive long, which can't narrow to remove's int index, so it
            // is boxed and removed by value. The result is true only when the id was listed, so
            // other apps' downloads and a missing extra (-1) bring no toast, and each id is
            // announced once.
            if (localEnqueue.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)))
                Toast.makeText(ctx, R.string.descarga_completa, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Links to a video's file: src is the video's address, id (when given) its id.
                if (uri.getPath() == null || !uri.getPath().startsWith("/video_redirect/"))
                    return false;
                String src = uri.getQueryParameter("src");
                String id = uri.getQueryParameter("id");
                if (id != null)
                    new Funciones.showVideoOptionsWithTitle(BrowserActivity.this).execute(src, id);
                else
                    Funciones.showVideoOptions(BrowserActivity.this, src);
                // True tells the WebView not to load the link itself.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl("https://m.facebook.com");

        MainActivity.escucharDescargas(this, onComplete);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();
    }
}
