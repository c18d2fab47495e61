/*
 * Runs the system document pickers for two jobs: picking a file, which is copied into
 * cache/elegidos and reported by path, and saving an existing file to a place the user chooses.
 * elegir and guardar launch the picker on the UI thread and remember the label or source path.
 * Actividad forwards the result to resultado, which copies on a worker thread and appends a
 * newline-separated message to a queue that callers drain with tomar. limpiar empties the cache
 * folder when the activity is created.
 */
package com.milero.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Selector de archivos del sistema: lo elegido se copia a la caché
    y se entrega su ruta; guardar copia un archivo al destino elegido. */
public final class Archivos {
    /**
     * Request codes that Actividad.onActivityResult matches to route picker results here.
     */
    static final int ELEGIR = 7101;
    static final int GUARDAR = 7102;

    /** Tope de tamaño para copiar lo elegido. */
    private static final long MAXIMO = 100L * 1024 * 1024;

    /* CONCURRENTE: la llenan los hilos de elegir/guardar y la vacía
       quien llama a tomar. */
    private static final ConcurrentLinkedQueue<String> hechos =
            new ConcurrentLinkedQueue<>();
    /**
     * Only one label and one source path are kept, so a new request replaces the previous one
     * before its result arrives.
     */
    private static volatile String proposito = "";
    private static volatile String origen;

    private Archivos() {}

    public static void elegir(Activity actividad, String etiqueta, String tipos) {
        // The picker is launched on the UI thread and elegir returns at once; the outcome appears
        // later in the queue.
        actividad.runOnUiThread(() -> {
            proposito = etiqueta;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(tipos);
            try {
                actividad.startActivityForResult(intent, ELEGIR);
            } catch (RuntimeException error) {
                // If no app handles the intent, this is reported like a cancel: the label followed
                // by an empty path.
                hechos.add(etiqueta + "\n\n");
            }
        });
    }

    public static void guardar(Activity actividad, String ruta,
            String nombre, String tipos) {
        actividad.runOnUiThread(() -> {
            // origen is the path of the file that resultado later reads with FileInputStream.
            origen = ruta;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(tipos);
            // EXTRA_TITLE suggests the file name shown in the save dialog.
            intent.putExtra(Intent.EXTRA_TITLE, nombre);
            try {
                actividad.startActivityForResult(intent, GUARDAR);
            } catch (RuntimeException error) {
                // Save messages start with a "g" line; here the second line is the exception's
                // text.
                hechos.add("g\n" + error);
            }
        });
    }

    public static String tomar() {
        // Returns the oldest message or null when empty; each message is delivered once.
        return hechos.poll();
    }

    static void resultado(Activity actividad, int pedido, int codigo, Intent datos) {
        // A result other than RESULT_OK or missing data both give a null uri.
        Uri uri = codigo == Activity.RESULT_OK && datos != null ? datos.getData() : null;
        if (pedido == ELEGIR) {
            String etiqueta = proposito;
            if (uri == null) {
                // Pick messages are label, path and name on separate lines; an empty path means
                // nothing was copied, e.g. "foto\n\n" for a cancel.
                hechos.add(etiqueta + "\n\n");
                return;
            }
            ContentResolver resolver = actividad.getContentResolver();
            File carpeta = new File(actividad.getCacheDir(), "elegidos");
            /* La copia corre fuera del hilo principal. */
            new Thread(() -> {
                String nombre = nombreDe(resolver, uri);
                // The nanoTime prefix keeps two picks with the same name apart, e.g. "My
                // photo.jpg" becomes "<nanoTime>-My_photo.jpg".
                File destino = new File(carpeta, System.nanoTime() + "-" + limpio(nombre));
                try {
                    carpeta.mkdirs();
                    /* Copia con tope de MAXIMO bytes. */
                    try (InputStream entrada = resolver.openInputStream(uri);
                            OutputStream salida = new FileOutputStream(destino)) {
                        copiar(entrada, salida, MAXIMO);
                    }
                    hechos.add(etiqueta + "\n" + destino.getAbsolutePath() + "\n" + nombre);
                } catch (IOException | RuntimeException error) {
                    // The partial copy is deleted on any failure, including an oversized file, and
                    // the message keeps the name with an empty path.
                    destino.delete();
                    hechos.add(etiqueta + "\n\n" + nombre);
                }
            }, "elegir").start();
        } else if (pedido == GUARDAR) {
            String archivo = origen;
            // A null origen means no save was started.
            if (uri == null || archivo == null) {
                hechos.add("g\ncancelado");
                return;
            }
            ContentResolver resolver = actividad.getContentResolver();
            new Thread(() -> {
                try (InputStream entrada = new FileInputStream(archivo);
                        OutputStream salida = resolver.openOutputStream(uri)) {
                    if (salida == null) throw new IOException("sin destino");
                    copiar(entrada, salida, Long.MAX_VALUE);
                    // "g\nbien" means success and "g\ncancelado" a cancel; any other second line
                    // is an error message.
                    hechos.add("g\nbien");
                } catch (IOException | RuntimeException error) {
                    hechos.add("g\n" + error.getMessage());
                }
            }, "guardar").start();
        }
    }

    /** Copia capada: más de maximo bytes es un error, el borrado parcial
        lo hace quien llama. */
    private static void copiar(InputStream entrada, OutputStream salida,
                long maximo) throws IOException {
        if (entrada == null) throw new IOException("no se puede leer");
        byte[] buffer = new byte[65536];
        long total = 0;
        int leido;
        while ((leido = entrada.read(buffer)) != -1) {
            total += leido;
            // The check comes before the write, so at most maximo bytes reach the output: with the
            // 100 MiB cap, a read that takes total one byte over throws and that chunk is never
            // written.
            if (total > maximo) throw new IOException("demasiado grande");
            salida.write(buffer, 0, leido);
        }
    }

    private static String nombreDe(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String nombre = cursor.getString(0);
                if (nombre != null && !nombre.isEmpty()) return nombre;
            }
        } catch (RuntimeException ignored) {
        }
        // Used when the provider gives no name or an empty one, or when the query throws.
        return "archivo";
    }

    /** Nombre seguro para el sistema de archivos: solo caracteres
        simples y como mucho los últimos 80. */
    private static String limpio(String nombre) {
        // Anything other than ASCII letters, digits, dot, underscore and hyphen becomes "_", so
        // "año.pdf" gives "a_o.pdf".
        String seguro = nombre.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the last 80 characters keeps the extension.
        return seguro.length() > 80 ? seguro.substring(seguro.length() - 80) : seguro;
    }

    /** Borra lo elegido en sesiones anteriores; se llama al crear la
        actividad. */
    static void limpiar(Activity actividad) {
        File carpeta = new File(actividad.getCacheDir(), "elegidos");
        File[] archivos = carpeta.listFiles();
        // listFiles returns null when the folder does not exist yet, e.g. before any pick.
        if (archivos == null) return;
        for (File archivo : archivos) archivo.delete();
    }
}
