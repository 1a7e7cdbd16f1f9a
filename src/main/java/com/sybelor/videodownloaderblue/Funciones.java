/*
 * Offers the user a choice to download or play a video URL, and carries out that choice through
 * Android intents and the system DownloadManager. downloadVideo queues a file under the public
 * Movies folder and adds the returned id to the localEnqueue collections of MainActivity and
 * BrowserActivity. playVideoUrl, playVideoFile and shareVideo pass a URI to another app instead.
 * The nested task reads a page in the background to build a file title. A download or play choice
 * made before that task finishes is held in flags and carried out in onPostExecute.
 */
package com.sybelor.videodownloaderblue;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Funciones {

    static String TAG = "Funciones";
    /**
     * Set by the constructor and set again on each downloadVideo call, so downloads work even if
     * no Funciones instance was ever built.
     */
    private static DownloadManager downloadManager;
    /**
     * Desktop-free mobile browser identity sent by getPage, so the server answers with its mobile
     * markup.
     */
    public static String userAgent = "Mozilla/5.0 (Linux; Android 5.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36";

    public Funciones(Context ctx){
        downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Shows the download/play/cancel dialog at once in onPreExecute while it fetches the title in
     * the background. Expects two params: the video URL, then the id appended to the page query.
     */
    public static class showVideoOptionsWithTitle extends AsyncTask<String,Void,String[]>{
        Context ctx;
        ProgressDialog progressDialog;
        /**
         * Holds this task so the anonymous dialog listeners can query its status and cancel it.
         */
        AsyncTask asyncTask;
        /**
         * Set when Play or Download is pressed before the fetch ends, so onPostExecute performs
         * the action once the title is known.
         */
        boolean playPetition = false;
        boolean downloadPetition = false;

        String url = null;
        String videoTitle = null;

        public showVideoOptionsWithTitle(Context ctx) {
            this.ctx = ctx;
            asyncTask = this;
            progressDialog = new ProgressDialog(ctx);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(ctx.getString(R.string.cargando));
            showAlertDialogOptions();
        }

        /**
         * Catches every failure, including a missing element (first() yields null), and returns a
         * one-element array whose entry stays null in that case.
         */
        protected String[] doInBackground(String... url) {
            this.url = url[0];
            String data_ft = url[1];
            String[] videoTitle = {null};

            try {
                Document document = getPage("https://mbasic.facebook.com/video.php?v=" + data_ft);
                // Takes the text of the first element inside #m_story_permalink_view whose data-ft
                // attribute contains "*s".
                videoTitle[0] = document.select("#m_story_permalink_view [data-ft*='*s']").first().text();
                // Whitespace and '+' also survive this class. For example, "Gol! Final  10+"
                // becomes "Gol Final  10+", and the next line collapses it to "Gol Final 10+".
                videoTitle[0] = videoTitle[0].replaceAll("[^a-zA-Z0-9\\s+]", ""); //Elimina caracteres que no sean a-z A-Z 0-9 " " +
                videoTitle[0] = videoTitle[0].replaceAll("\\s+", " ");
                videoTitle[0] = videoTitle[0].trim();
            }catch (Exception e){
                Log.e(TAG, "Error al obtener titulo de video");
                e.printStackTrace();
            }
            return videoTitle;
        }

        protected void onPostExecute(String[] result) {

            // A null result leaves videoTitle as it was, so the pending action falls back to the
            // timestamp-named download.
            if(result[0] != null)
                if(result[0].equals(" ") || result[0].equals("")){
                    videoTitle = null;
                }else{
                    videoTitle = result[0];
                    Log.v("Titulo", videoTitle);
                    // Caps the title at 30 characters. Trimming afterwards can shorten it to 29 or
                    // fewer when the cut falls on a space.
                    if (videoTitle.length() > 30) {
                        videoTitle = videoTitle.substring(0, 30);
                        videoTitle = videoTitle.trim();
                    }
                }

            // Each flag is cleared before it is used, so a pending request runs at most once.
            if(downloadPetition){
                downloadPetition = false;
                if(videoTitle != null) {
                    Funciones.downloadVideo(ctx, url, videoTitle);
                }else
                    Funciones.downloadVideo(ctx, url);
            }
            if(playPetition){
                playPetition = false;
                Funciones.playVideoUrl(ctx, url);
            }

            // The dialog is only showing if a button was pressed early. It is nulled after
            // dismissal.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        private Document getPage(String url) throws IOException {
            return Jsoup
                    .connect(url)
                    .maxBodySize(0)
                    .userAgent(userAgent)
                    .timeout(10000)
                    .cookie("https://m.facebook.com", CookieManager.getInstance().getCookie("https://m.facebook.com"))
                    .get();
        }

        private void showAlertDialogOptions(){
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(R.string.app_name));
            builder.setMessage(ctx.getString(R.string.video_pregunta));
            builder.setCancelable(true)
                    .setPositiveButton(ctx.getString(R.string.descargar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the task has already finished, the title is available and the
                            // download starts now. Otherwise the request is deferred to
                            // onPostExecute and the progress dialog is shown meanwhile.
                            if(asyncTask.getStatus() == AsyncTask.Status.FINISHED){
                                if(videoTitle != null) {
                                    Funciones.downloadVideo(ctx, url, videoTitle);
                                }else
                                    Funciones.downloadVideo(ctx, url);
                            }else{
                                downloadPetition = true;
                                progressDialog.show();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(ctx.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling makes AsyncTask skip onPostExecute, so any pending flags
                            // are never acted on.
                            asyncTask.cancel(true);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(ctx.getString(R.string.reproducir), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(asyncTask.getStatus() == AsyncTask.Status.FINISHED){
                            Funciones.playVideoUrl(ctx, url);
                            }else{
                                playPetition = true;
                                progressDialog.show();
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Same three-button dialog without a title fetch, so Download always uses the timestamp name.
     */
    public static void showVideoOptions(final Context ctx, final String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.app_name));
        builder.setMessage(ctx.getString(R.string.video_pregunta));
        builder.setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.descargar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Funciones.downloadVideo(ctx, url);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(ctx.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(ctx.getString(R.string.reproducir), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Funciones.playVideoUrl(ctx, url);
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void playVideoFile(Context ctx, String url){
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i = new Intent(Intent.ACTION_VIEW);
            Uri videoUri = Uri.parse(url);
            File videoFile = new File(videoUri.getPath());
            Uri videoContentUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", videoFile);
            i.setDataAndType(videoContentUri, "video/*");
            // Lets the receiving player read the content URI without holding storage permission.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        }else{
            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), "video/*");
            ctx.startActivity(i);
        }
    }

    public static void playVideoUrl(Context ctx, String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url),"video/*");
        ctx.startActivity(i);
    }

    /**
     * Does nothing when the local file at the URL's path is missing. On N and later it shares a
     * FileProvider URI; before N it shares the original URI.
     */
    public static void shareVideo(Context ctx, String url){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri videoUri = Uri.parse(url);
            File video = new File(videoUri.getPath());
            if (video.exists()) {
                videoUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", video);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("video/*");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, videoUri);
                ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.compartir)));
            }
        }else {
            Uri video = Uri.parse(url);
            if (new File(video.getPath()).exists()) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("video/*");
                i.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.compartir)));
            }
        }
    }

    /**
     * The file is saved as the title plus ".mp4" in the app's subfolder of Movies. The caller must
     * pass a title that is usable in a file name.
     */
    public static void downloadVideo(Context ctx, String url, String titulo){
        downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Allows the media scanner to index the finished file so gallery apps can list it.
        request.allowScanningByMediaScanner();
        request.setTitle(titulo + ".mp4");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "FbVideoDownloader" + File.separator + titulo + ".mp4");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns the id the system later reports on completion. That id is stored in both
        // activities' collections.
        long id = downloadManager.enqueue(request);
        MainActivity.localEnqueue.add(id);
        BrowserActivity.localEnqueue.add(id);
    }

    /**
     * Names the file "VID_" followed by the local time as year, month, day, underscore, hour,
     * minute, second. Two calls in the same second therefore build the same name.
     */
    public static void downloadVideo(Context ctx, String url){
        downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fecha = formato.format(new Date());

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.allowScanningByMediaScanner();
        request.setTitle("VID_" + fecha + ".mp4");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "FbVideoDownloader" + File.separator + "VID_" + fecha + ".mp4");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = downloadManager.enqueue(request);
        MainActivity.localEnqueue.add(id);
        BrowserActivity.localEnqueue.add(id);
    }

    /**
     * Instance method, so it needs a Funciones object. The three registered ids make those devices
     * receive test ads.
     */
    public AdRequest getAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("8B5C1EFCA9C6DA3C05298F78A00A1A4A")
                .addTestDevice("B8E546DF78141F66BB605AFC1C19CC28")
                .build();
    }
}
