/*
 * Drives BrowserActivity under Robolectric by calling its WebViewClient directly with video links,
 * then answering the options dialog and checking what was downloaded or played. PaginaVideo serves
 * titles for ids over HTTPS. Background title loads are queued in cargas instead of run, so each
 * test decides when a load ends. Helpers go in order: tocar, then terminarCarga and pulsar in the
 * order under test, then tituloDescargado to read the last enqueued request.
 */
package com.sybelor.videodownloaderblue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import mbasic.PaginaVideo;

// The stand-in page server runs on the JVM's own TLS, which can't start with Conscrypt as first provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static final String SRC = "https://video.example/v.mp4";
    private static final String ENLACE = "https://m.facebook.com/video_redirect/?src=" + SRC;
    /**
     * Name expected when no title is found: VID_, eight digits, an underscore, six digits, then
     * .mp4.
     */
    private static final String FECHA = "VID_\\d{8}_\\d{6}\\.mp4";
    private static HttpsServer server;
    private final ArrayList<Runnable> cargas = new ArrayList<>();
    private BrowserActivity activity;

    @BeforeClass
    public static void iniciarPagina() throws Exception {
        server = PaginaVideo.iniciar(Collections.singletonMap("7", "Summer trip, to the coast... with friends!"));
    }

    @AfterClass
    public static void pararPagina() {
        server.stop(0);
    }

    @Before
    public void iniciar() {
        // The title needs this cookie: sinTituloElNombreLlevaLaFecha removes it and gets the VID_
        // name even for a known id.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        // Tasks land in cargas instead of running, and stay there after terminarCarga has run
        // them.
        ShadowPausedAsyncTask.overrideExecutor(cargas::add);
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Both lists are static and keep ids between tests, so they are emptied after setup.
        MainActivity.localEnqueue.clear();
        BrowserActivity.localEnqueue.clear();
    }

    private boolean tocar(String url) {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // True when the activity handles the link itself, false when the WebView would load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private void terminarCarga() {
        // Runs every queued load on this thread, then idles the main looper so the results posted
        // back to it are handled.
        for (Runnable carga : cargas)
            carga.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pulsar(int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tituloDescargado() {
        // Every download id is expected in both lists, in the same order.
        assertEquals(MainActivity.localEnqueue, BrowserActivity.localEnqueue);
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(MainActivity.localEnqueue.get(MainActivity.localEnqueue.size() - 1));
        // The destination must be the folder that MainActivity lists.
        assertTrue(shadowOf(request).getDestination().getPath().contains("/Movies/FbVideoDownloader/"));
        return shadowOf(request).getTitle().toString();
    }

    private String descargar(String enlace) {
        assertTrue(tocar(enlace));
        terminarCarga();
        pulsar(AlertDialog.BUTTON_POSITIVE);
        return tituloDescargado();
    }

    private void pulsarReproducir(String enlace) {
        tocar(enlace);
        terminarCarga();
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(SRC, intent.getDataString());
        assertEquals("video/*", intent.getType());
    }

    @Test
    public void descargaConElTituloDeLaPagina() {
        // The page title "Summer trip, to the coast... with friends!" gives this name, with the
        // punctuation gone and only the first six words kept.
        assertEquals("Summer trip to the coast with.mp4", descargar(ENLACE + "&id=7"));
        assertEquals(1, MainActivity.localEnqueue.size());
    }

    @Test
    public void descargaPedidaMientrasCargaEsperaAlTitulo() {
        tocar(ENLACE + "&id=7");
        // Download is pressed before the load ends: a progress dialog shows, and nothing is
        // enqueued until terminarCarga.
        pulsar(AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progreso.isShowing());
        assertTrue(MainActivity.localEnqueue.isEmpty());
        terminarCarga();
        assertEquals("Summer trip to the coast with.mp4", tituloDescargado());
        assertEquals(1, MainActivity.localEnqueue.size());
        assertFalse(progreso.isShowing());
    }

    @Test
    public void reproduceOCancela() {
        pulsarReproducir(ENLACE + "&id=7");
        tocar(ENLACE + "&id=7");
        // Neutral cancels: the load still finishes but enqueues nothing.
        pulsar(AlertDialog.BUTTON_NEUTRAL);
        terminarCarga();
        assertTrue(MainActivity.localEnqueue.isEmpty());
    }

    @Test
    public void sinTituloElNombreLlevaLaFecha() {
        // Id 99 is unknown to PaginaVideo, which answers 404.
        assertTrue(descargar(ENLACE + "&id=99").matches(FECHA));
        CookieManager.getInstance().removeAllCookies(null);
        assertTrue(descargar(ENLACE + "&id=7").matches(FECHA));
    }

    @Test
    public void enlaceSinIdDaLasOtrasOpciones() {
        // Without an id no load is queued, as the last assertion checks, and the name takes the
        // VID_ pattern.
        assertTrue(descargar(ENLACE).matches(FECHA));
        pulsarReproducir(ENLACE);
        assertTrue(cargas.isEmpty());
    }

    @Test
    public void otrosEnlacesLosCargaElNavegador() {
        // False and no dialog: the WebView loads the link itself.
        assertFalse(tocar("https://m.facebook.com/home.php"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void avisaSoloDeSusDescargas() {
        // Only BrowserActivity is built here, so only its receiver hears these broadcasts; 6 isn't
        // listed, 5 is.
        BrowserActivity.localEnqueue.add(5L);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 6L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Descarga completada", ShadowToast.getTextOfLatestToast());
        assertTrue(BrowserActivity.localEnqueue.isEmpty());
    }
}
