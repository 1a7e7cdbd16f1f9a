/*
 * Lists the videos saved in the Movies/FbVideoDownloader folder, newest first, with name, size and
 * date. A tap plays a video and a long press shares it, both through Funciones, and a button opens
 * BrowserActivity. The list is loaded on create and again when a finished download's id is found
 * in localEnqueue, which onComplete removes so each download reloads once. items is the adapter's
 * own list, so each change to it ends with notifyDataSetChanged.
 */
package com.sybelor.videodownloaderblue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MainActivity extends Activity {

    public static ArrayList<Long> localEnqueue = new ArrayList<>();
    private ArrayList<Item> items = new ArrayList<>();
    private ArrayAdapter<Item> adapter;

    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Removes by value as in BrowserActivity; an id that isn't listed leaves the rows as
            // they are.
            if (localEnqueue.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)))
                cargarVideos();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((AdView) findViewById(R.id.adView)).loadAd(new Funciones(this).getAdRequest());

        adapter = new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the two-line row and fills text1 with the
                // item's toString, which the next lines overwrite.
                View view = super.getView(position, convertView, parent);
                Item item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.getData() + " - "
                        + DateFormat.getDateTimeInstance().format(item.getDate()));
                return view;
            }
        };
        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(adapter);
        // The listeners read items at click time, so they follow the latest reload.
        lista.setOnItemClickListener((parent, view, position, id) ->
                Funciones.playVideoFile(this, items.get(position).getPath()));
        lista.setOnItemLongClickListener((parent, view, position, id) -> {
            Funciones.shareVideo(this, items.get(position).getPath());
            return true;
        });
        findViewById(R.id.navegador).setOnClickListener(v -> startActivity(new Intent(this, BrowserActivity.class)));

        // Must come after the adapter is built, since cargarVideos notifies it.
        cargarVideos();
        escucharDescargas(this, onComplete);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

    /** Listens for finished downloads, registered as SDK 34 asks for a broadcast that the system sends. */
    static void escucharDescargas(Context ctx, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The registerReceiver overload with export flags exists from API 33; older versions only
        // have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        else
            ctx.registerReceiver(receiver, filter);
    }

    private void cargarVideos() {
        // Cleared first so a reload replaces the rows instead of duplicating them.
        items.clear();
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "FbVideoDownloader").listFiles();
        // listFiles gives null when the folder is missing or is not a directory, which leaves the
        // list empty.
        if (files != null)
            for (File file : files)
                items.add(new Item(file.getName(), Formatter.formatFileSize(this, file.length()),
                        new Date(file.lastModified()), file.getAbsolutePath()));
        // Comparing b to a sorts newest first: a file modified at 1_700_000_000_000 ms comes above
        // one at 1_000_000_000_000 ms.
        Collections.sort(items, (a, b) -> b.getDate().compareTo(a.getDate()));
        adapter.notifyDataSetChanged();
    }
}
