/*
 * Tests Archivos, which asks the system pickers for a file to open or a place to save. It reports
 * each outcome as a newline-separated string read through Archivos.tomar. The nested Documentos
 * provider plays the document app: it names each URI by its last path segment and opens the file
 * at that path inside a temporary folder. Each test starts the activity, registers the provider
 * under com.milero.prueba, calls elegir or guardar, and answers the pending result request with
 * contestar. It then polls with esperar, because the copy finishes on another thread. A pick
 * replies with key, copy path and display name; a save replies with g and a result word or error
 * message.
 */
package com.milero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** Elegir y guardar archivos con los selectores del sistema, desde la actividad arrancada. */
@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {

    /** Hace de app de documentos: sirve los archivos de su carpeta por su ruta y su nombre. */
    public static class Documentos extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself. arrancar points it at a
         * fresh temporary directory before each test.
         */
        static File carpeta;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columnas, String donde, String[] argumentos,
                String orden) {
            // Only DISPLAY_NAME is offered, and its value is the decoded last path segment, so
            // documento("foto.jpg") is named foto.jpg.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
            // getPath() starts with a slash and is joined under carpeta. A missing file or a
            // missing parent folder fails here with FileNotFoundException, which the tests use for
            // unreadable sources and unwritable destinations.
            return ParcelFileDescriptor.open(new File(carpeta, uri.getPath()),
                    ParcelFileDescriptor.parseMode(modo));
        }

        /**
         * The remaining operations return null or 0. The tests only query names and open files.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues valores) {
            return null;
        }

        @Override
        public int delete(Uri uri, String donde, String[] argumentos) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues valores, String donde, String[] argumentos) {
            return 0;
        }
    }

    private Actividad actividad;

    @Before
    public void arrancar() throws Exception {
        actividad = ActividadTest.lanzar().get();
        Documentos.carpeta = Files.createTempDirectory("documentos").toFile();
        Robolectric.setupContentProvider(Documentos.class, "com.milero.prueba");
    }

    private static Uri documento(String nombre) {
        // Uri.encode escapes spaces, slashes and non-ASCII letters so the whole name stays one
        // segment. For example, no/hay/carpeta.txt is one segment whose decoded path still
        // contains the slashes.
        return Uri.parse("content://com.milero.prueba/" + Uri.encode(nombre));
    }

    /** Contesta el selector que abrió la app, como lo haría el sistema. */
    private Intent contestar(int pedido, int codigo, Uri uri) {
        // Fails unless the activity started a result request with the expected code. A null uri
        // gives a reply with no data, as a cancelled picker would.
        ShadowActivity.IntentForResult abierto =
                shadowOf(actividad).getNextStartedActivityForResult();
        assertEquals(pedido, abierto.requestCode);
        shadowOf(actividad).receiveResult(abierto.intent, codigo,
                uri == null ? null : new Intent().setData(uri));
        return abierto.intent;
    }

    /** Espera el mensaje que deja el hilo de la copia. */
    private static String esperar() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, since the copy runs off the test
        // thread.
        for (int i = 0; i < 1000; i++) {
            String hecho = Archivos.tomar();
            if (hecho != null) return hecho;
            Thread.sleep(10);
        }
        throw new AssertionError("sin respuesta de Archivos");
    }

    private File elegidos() {
        return new File(actividad.getCacheDir(), "elegidos");
    }

    @Test
    public void eligeYCopiaALaCache() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(new File(Documentos.carpeta, "foto.jpg").toPath(), bytes);

        Archivos.elegir(actividad, "foto", "image/*");
        Intent pedido = contestar(Archivos.ELEGIR, Activity.RESULT_OK, documento("foto.jpg"));
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());
        assertTrue(pedido.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", pedido.getType());
        // Split with limit -1 so that empty fields are kept: key, path of the copy, then the
        // original display name.
        String[] partes = esperar().split("\n", -1);
        assertEquals("foto", partes[0]);
        assertEquals("foto.jpg", partes[2]);
        File copia = new File(partes[1]);
        // The copy must sit directly in cache/elegidos and hold the same bytes as the source.
        assertEquals(elegidos(), copia.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copia.toPath()));

        // Picking the same document again yields a new copy path, so both copies remain in the
        // folder.
        Archivos.elegir(actividad, "foto", "image/*");
        contestar(Archivos.ELEGIR, Activity.RESULT_OK, documento("foto.jpg"));
        assertNotEquals(copia.getPath(), esperar().split("\n", -1)[1]);
        assertEquals(2, elegidos().list().length);
    }

    @Test
    public void cancelarIlegibleNombreRaroYDemasiadoGrande() throws Exception {
        Archivos.elegir(actividad, "doc", "*/*");
        contestar(Archivos.ELEGIR, Activity.RESULT_CANCELED, null);
        // A cancelled pick replies with the key and two empty fields.
        assertEquals("doc\n\n", esperar());

        Archivos.elegir(actividad, "doc", "*/*");
        // A document that cannot be opened keeps its display name but gets no copy path, and
        // nothing is written to the folder.
        contestar(Archivos.ELEGIR, Activity.RESULT_OK, documento("falta.pdf"));
        assertEquals("doc\n\nfalta.pdf", esperar());
        assertEquals(0, elegidos().list().length);

        Files.write(new File(Documentos.carpeta, "mi foto año.jpg").toPath(), new byte[] {7});
        Archivos.elegir(actividad, "doc", "*/*");
        contestar(Archivos.ELEGIR, Activity.RESULT_OK, documento("mi foto año.jpg"));
        String[] partes = esperar().split("\n", -1);
        // Spaces and ñ become underscores in the copy's file name, which ends in -mi_foto_a_o.jpg
        // after some prefix. The reported display name stays unchanged.
        assertTrue(partes[1], partes[1].endsWith("-mi_foto_a_o.jpg"));
        assertEquals("mi foto año.jpg", partes[2]);

        try (RandomAccessFile grande = new RandomAccessFile(
                new File(Documentos.carpeta, "grande.bin"), "rw")) {
            // 100 MiB plus one byte. This file is refused like an unreadable one, with no copy
            // path, so only the earlier copy stays in the folder.
            grande.setLength(100L * 1024 * 1024 + 1);
        }
        Archivos.elegir(actividad, "doc", "*/*");
        contestar(Archivos.ELEGIR, Activity.RESULT_OK, documento("grande.bin"));
        assertEquals("doc\n\ngrande.bin", esperar());
        assertEquals(1, elegidos().list().length);
    }

    @Test
    public void guardaEnElDestinoElegido() throws Exception {
        File origen = new File(actividad.getFilesDir(), "informe.txt");
        Files.write(origen.toPath(), "contenido".getBytes());

        // guardar takes the source path, the suggested title and the MIME type. Its replies start
        // with g.
        Archivos.guardar(actividad, origen.getPath(), "informe.txt", "text/plain");
        Intent pedido = contestar(Archivos.GUARDAR, Activity.RESULT_OK, documento("salida.txt"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.getAction());
        assertEquals("informe.txt", pedido.getStringExtra(Intent.EXTRA_TITLE));
        // Success reports bien, and the chosen destination then holds the source bytes.
        assertEquals("g\nbien", esperar());
        assertEquals("contenido", new String(Files.readAllBytes(
                new File(Documentos.carpeta, "salida.txt").toPath())));
    }

    @Test
    public void guardarCanceladoOSinDestino() throws Exception {
        File origen = new File(actividad.getFilesDir(), "informe.txt");
        Files.write(origen.toPath(), "contenido".getBytes());

        Archivos.guardar(actividad, origen.getPath(), "informe.txt", "text/plain");
        contestar(Archivos.GUARDAR, Activity.RESULT_CANCELED, null);
        assertEquals("g\ncancelado", esperar());

        // Opening this URI directly captures the exact message of the resolver's
        // FileNotFoundException. The failed save must then report g followed by that message.
        Uri sinCarpeta = documento("no/hay/carpeta.txt");
        String mensaje = null;
        try {
            actividad.getContentResolver().openOutputStream(sinCarpeta);
        } catch (FileNotFoundException error) {
            mensaje = error.getMessage();
        }
        Archivos.guardar(actividad, origen.getPath(), "informe.txt", "text/plain");
        contestar(Archivos.GUARDAR, Activity.RESULT_OK, sinCarpeta);
        assertEquals("g\n" + mensaje, esperar());
    }
}
