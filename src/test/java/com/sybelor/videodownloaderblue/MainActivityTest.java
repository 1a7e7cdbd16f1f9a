/*
 * Fills the folder that MainActivity reads with files of a chosen size and modification time. It
 * then starts the activity under Robolectric and checks the rows, the play and share intents, and
 * the reload when a download completes. Each test writes its files before iniciar, except the
 * reload test, which adds one afterwards to show that it appears only after the activity's own
 * download finishes.
 */
package com.sybelor.videodownloaderblue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File carpeta;
    private MainActivity activity;
    private ListView lista;

    @Before
    public void unirAlmacenamiento() {
        // Robolectric keeps the public folders apart from external storage's root, where a phone has them.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The same path that cargarVideos builds, so the files written here are the ones it lists.
        carpeta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FbVideoDownloader");
    }

    private File video(String nombre, int bytes, long fecha) throws IOException {
        carpeta.mkdirs();
        File file = new File(carpeta, nombre);
        // Writes that many zero bytes, which sets the size the row shows; 2000 bytes shows as
        // "2.00 kB".
        Files.write(file.toPath(), new byte[bytes]);
        // Sets the modification time, which orders the rows and appears in the second line.
        file.setLastModified(fecha);
        return file;
    }

    private void iniciar() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        lista = activity.findViewById(R.id.lista);
    }

    private String texto(int fila, int id) {
        // A null convertView makes the adapter build a fresh row for that position.
        return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(id)).getText().toString();
    }

    @Test
    public void muestraLosVideosDelMasNuevoAlMasViejoYElAnuncio() throws IOException {
        video("viejo.mp4", 10, 1_000_000_000_000L);
        video("nuevo.mp4", 2000, 1_700_000_000_000L);
        iniciar();
        assertEquals(2, lista.getCount());
        assertEquals("nuevo.mp4", texto(0, android.R.id.text1));
        // The second line starts with the formatted size, before the date.
        assertTrue(texto(0, android.R.id.text2).startsWith("2.00 kB"));
        assertEquals("viejo.mp4", texto(1, android.R.id.text1));
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).getRequest());
    }

    @Test
    public void alTocarReproduceYAlMantenerComparte() throws IOException {
        File file = video("uno.mp4", 10, 1_000_000_000_000L);
        iniciar();
        shadowOf(lista).performItemClick(0);
        Intent ver = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        // Play goes through the app's content provider URI, with read permission granted to the
        // player.
        assertEquals("content://com.sybelor.videodownloaderblue.provider/videos/uno.mp4", ver.getDataString());
        assertEquals("video/*", ver.getType());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // The started intent carries the ACTION_SEND in EXTRA_INTENT, and its stream is the same
        // URI as the play intent's.
        Intent enviar = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals(ver.getData(), enviar.getParcelableExtra(Intent.EXTRA_STREAM));

        file.delete();
        // With the file gone, a long press starts nothing, while the row stays because no reload
        // happened.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recargaAlTerminarUnaDescargaPropia() throws IOException {
        iniciar();
        assertEquals(0, lista.getCount());
        video("uno.mp4", 10, 1_000_000_000_000L);
        MainActivity.localEnqueue.add(5L);
        // 6 isn't in localEnqueue, so the list stays empty though the file exists; 5 is, so the
        // list reloads and 5 is removed.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 6L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lista.getCount());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lista.getCount());
        assertFalse(MainActivity.localEnqueue.contains(5L));
    }
}
