/*
 * Captures the screen through MediaProjection into an RGBA ImageReader and keeps the newest frame,
 * scaled so its longer side is at most 1280 pixels and copied at most once every 40 ms. Starting
 * takes three steps. pedir shows the system consent prompt, resultado stores the granted intent
 * and has Llamada restart its service, and the service's onStartCommand calls alDeclarar, which
 * starts capture only if the typed foreground start worked. Frames rotate among three arrays under
 * cerrojo so the capture thread rarely allocates and a consumer can keep a frame until its next
 * tomarImagen call. estado reports progress as text: empty, pidiendo, denegada, activa, terminada,
 * or error: followed by a message.
 */
package com.milero.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;

/**
 * Saca el video de la pantalla con MediaProjection.
 * 
 * Android solo lo permite si el usuario acepta un aviso; la respuesta llega a resultado y la
 * captura empieza cuando el servicio en primer plano ya declaro la proyeccion.
 */
public final class Pantalla {
    /** Lado mas grande del video. Menos = menos trabajo */
    private static final int LADO_MAXIMO = 1280;
    /** Milisegundos minimos entre cuadros copiados: 1000/40 = 25 por segundo como mucho */
    private static final long PAUSA = 40;
    /** Codigo de la peticion del permiso en startActivityForResult */
    static final int PETICION = 4107;

    /**
     * Consent result waiting for alDeclarar; it is consumed once and cleared, and while it or a
     * projection exists the service keeps the projection type.
     */
    private static Intent permiso;
    private static int permisoCodigo;
    private static MediaProjection proyeccion;
    private static VirtualDisplay pantalla;
    private static ImageReader lector;
    private static HandlerThread hilo;
    private static Handler manejador;
    /** El tamaño que estoy capturando */
    private static volatile int ancho;
    /**
     * Volatile because tamano may read ancho and alto on any thread while medir rewrites them on
     * rotation.
     */
    private static volatile int alto;
    /**
     * Densidad de la pantalla virtual, escalada igual que el tamaño.
     */
    private static int densidad;
    /**
     * Orientation measured by medir; girarSiHaceFalta compares it with the live display to detect
     * rotation.
     */
    private static boolean tumbada;
    /**
     * Time of the last copied frame; only the capture thread reads and writes it.
     */
    private static long ultimaVez;
    /**
     * Tres buffers: el cuadro listo para tomar, el que se esta escribiendo y el que tiene
     * prestado quien tomo el ultimo, para no bloquear la captura.
     */
    private static byte[] lista;
    private static byte[] escribiendo;
    private static byte[] prestada;
    /**
     * Set when lista holds a frame not yet taken.
     */
    private static boolean hayNueva;
    private static int listaAncho;
    private static int listaAlto;
    private static final Object cerrojo = new Object();
    private static volatile String estado = "";

    private Pantalla() {
    }

    /**
     * Le muestra al usuario el aviso de Android para que deje compartir la pantalla.
     */
    public static void pedir(final Activity activity) {
        // Any running capture is stopped before asking, since the consent starts a fresh
        // projection.
        detener();
        estado = "pidiendo";

        // startActivityForResult is issued on the UI thread, so pedir can be called from any
        // thread.
        activity.runOnUiThread(() -> {
            try {
                final MediaProjectionManager gestor =
                        (MediaProjectionManager) activity.getSystemService(
                                Context.MEDIA_PROJECTION_SERVICE);
                activity.startActivityForResult(gestor.createScreenCaptureIntent(), PETICION);
            } catch (RuntimeException error) {
                estado = "error:" + error.getMessage();
            }
        });
    }

    /**
     * Recibe la respuesta del permiso. No empieza a capturar aca: guarda el permiso y vuelve
     * a arrancar el servicio, que despues llama a alDeclarar.
     */
    static void resultado(Activity activity, int codigo, Intent datos) {
        // A cancelled prompt or missing data stores nothing and leaves any running capture
        // untouched.
        if (codigo != Activity.RESULT_OK || datos == null) {
            estado = "denegada";
            return;
        }
        // Locks Pantalla.class, the monitor the static synchronized methods use, so alDeclarar
        // never sees half of the pair.
        synchronized (Pantalla.class) {
            permiso = datos;
            permisoCodigo = codigo;
        }

        Llamada.declararPantalla(activity);
    }

    /** Dice si el servicio tiene que declarar la proyeccion de pantalla */
    static synchronized boolean quiereServicio() {
        // True while a permission waits or capture runs; Llamada uses it to add the media
        // projection type.
        return permiso != null || proyeccion != null;
    }

    /**
     * Se llama cuando el servicio ya intento pasar a primer plano. Si no pudo, la pantalla
     * no se puede compartir.
     */
    static synchronized void alDeclarar(Context contexto, final boolean arrancado) {
        // Taking and clearing permiso makes this one-shot: later service restarts, for example
        // from a camera toggle, call here again but find nothing to start.
        final Intent datos = permiso;
        if (datos == null) {
            return;
        }
        permiso = null;

        // Without a foreground start declaring media projection, getMediaProjection is not
        // attempted and the consent is thrown away.
        if (!arrancado) {
            estado = "error:Android did not allow the screen to be shared";
            return;
        }
        try {
            empezar(contexto.getApplicationContext(), datos);
            estado = "activa";
        } catch (RuntimeException error) {
            // Undoes whatever empezar managed to create before it threw, and stops the
            // projection if it was already granted.
            detener();
            estado = "error:" + error.getMessage();
        }
    }

    private static void empezar(Context contexto, Intent datos) {
        final MediaProjectionManager gestor =
                (MediaProjectionManager) contexto.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // permisoCodigo holds the RESULT_OK saved by resultado.
        proyeccion = gestor.getMediaProjection(permisoCodigo, datos);
        if (proyeccion == null) {
            throw new IllegalStateException("no projection");
        }
        hilo = new HandlerThread("pantalla");
        hilo.start();
        manejador = new Handler(hilo.getLooper());

        // Si Android o el usuario paran la proyeccion, se suelta todo
        final MediaProjection esta = proyeccion;
        // The callback runs on the capture thread; comparing with esta ignores a late stop from a
        // projection that was already replaced or released.
        proyeccion.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                synchronized (Pantalla.class) {
                    if (proyeccion != esta) {
                        return;
                    }
                    soltar();
                }
                // Only an active capture is marked terminada, so an error or empty status is not
                // overwritten.
                if ("activa".equals(estado)) {
                    estado = "terminada";
                }
            }
        }, manejador);

        // medir must run before nuevoLector and createVirtualDisplay, because both use the sizes
        // it sets.
        medir(contexto);
        lector = nuevoLector(contexto);
        // AUTO_MIRROR makes the virtual display show the default screen's content, which is
        // delivered into the reader's surface.
        pantalla = proyeccion.createVirtualDisplay("Milero",
                ancho, alto, densidad,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                lector.getSurface(), null, manejador);
    }

    /** Calcula el tamaño de captura: la pantalla entera, con el lado mayor en LADO_MAXIMO como mucho */
    private static void medir(Context contexto) {
        final WindowManager ventana = (WindowManager) contexto.getSystemService(Context.WINDOW_SERVICE);
        final Display display = ventana.getDefaultDisplay();
        final Point tamaño = new Point();
        display.getRealSize(tamaño);
        final DisplayMetrics metricas = new DisplayMetrics();
        display.getRealMetrics(metricas);

        // ancho y alto pares, porque el video los necesita asi
        final float escala = Math.min(1f, (float) LADO_MAXIMO
                / Math.max(tamaño.x, tamaño.y));
        // Example: a 1080x2400 screen gives escala 1280/2400 ≈ 0.533, so ancho 576 and alto 1280;
        // clearing the low bit keeps both even and the floor of 2 avoids a zero size. Screens
        // already within 1280 keep escala 1.
        ancho = Math.max(2, Math.round(tamaño.x * escala) & ~1);
        alto = Math.max(2, Math.round(tamaño.y * escala) & ~1);
        // Density shrinks by the same factor, e.g. 420 dpi becomes 224, and never goes below 120.
        densidad = Math.max(120, Math.round(metricas.densityDpi * escala));
        // Captures the orientation at the same moment as the sizes, so the rotation check compares
        // against the size actually in use.
        tumbada = tamaño.x > tamaño.y;
    }

    private static ImageReader nuevoLector(final Context contexto) {
        // Two images at most; acquireLatestImage drops older ones, so a busy copy skips frames
        // rather than stalling the display.
        final ImageReader nuevo = ImageReader.newInstance(ancho, alto,
                PixelFormat.RGBA_8888, 2);
        nuevo.setOnImageAvailableListener(lectorImagen -> {
            // Runs under the lock detener holds, so the reader is never closed under a frame being
            // copied, and frames from a reader already replaced or closed are skipped.
            synchronized (Pantalla.class) {
                if (lectorImagen != lector) {
                    return;
                }
                final Image imagen;
                try {
                    imagen = lectorImagen.acquireLatestImage();
                } catch (RuntimeException error) {
                    return;
                }
                if (imagen == null) {
                    return;
                }
                try {
                    // A monotonic clock, so a wall clock set back does not stop the copies.
                    final long ahora = System.nanoTime() / 1_000_000;
                    // Throttle example: with frames every 16 ms, those at 0 and 48 ms are copied
                    // and those at 16 and 32 ms are only closed, which caps copies at 25 per
                    // second.
                    if (ahora - ultimaVez >= PAUSA) {
                        ultimaVez = ahora;
                        copiar(imagen);
                    }
                } finally {
                    // Every acquired image is closed whether copied or not, which frees the
                    // reader's two slots.
                    imagen.close();
                }
                // si el telefono giro, se rehace la captura con el nuevo tamaño
                girarSiHaceFalta(contexto);
            }
        }, manejador);
        return nuevo;
    }

    /** Rehace el lector y la pantalla virtual si el telefono paso entre vertical y horizontal */
    private static synchronized void girarSiHaceFalta(Context contexto) {
        // Rebuilds the reader and virtual display when the phone turns between portrait and
        // landscape. It runs after every frame but acts only when the orientation differs from
        // tumbada, and the guard skips frames still arriving after soltar.
        if (pantalla == null || lector == null) {
            return;
        }
        final WindowManager ventana = (WindowManager) contexto.getSystemService(Context.WINDOW_SERVICE);
        final Point tamaño = new Point();
        ventana.getDefaultDisplay().getRealSize(tamaño);
        if ((tamaño.x > tamaño.y) == tumbada) {
            return;
        }
        try {
            // The old reader is closed only after the display points at the new surface, so the
            // display never draws into a closed surface; any failure here is ignored.
            final ImageReader viejo = lector;
            medir(contexto);
            lector = nuevoLector(contexto);
            pantalla.resize(ancho, alto, densidad);
            pantalla.setSurface(lector.getSurface());
            viejo.close();
        } catch (RuntimeException ignorado) {
        }
    }

    /** Copia el cuadro RGBA al buffer libre y lo deja listo para tomar. */
    private static void copiar(Image imagen) {
        final int cuadroAncho = imagen.getWidth();
        final int cuadroAlto = imagen.getHeight();
        final Image.Plane plano = imagen.getPlanes()[0];
        final ByteBuffer buffer = plano.getBuffer();
        final int avance = plano.getRowStride();
        // Only 4-byte pixels are copied; any other layout drops the frame.
        if (plano.getPixelStride() != 4) {
            return;
        }
        final int necesita = cuadroAncho * cuadroAlto * 4;
        byte[] destino;
        synchronized (cerrojo) {
            // The spare buffer is taken out under the lock and filled without it, so tomarImagen
            // is never blocked by a copy.
            destino = escribiendo;
            escribiendo = null;
        }
        // A new array is allocated the first time, after soltar, or when the frame's byte size
        // changes.
        if (destino == null || destino.length != necesita) {
            destino = new byte[necesita];
        }
        // Fast path: without row padding the whole frame is one bulk copy. Otherwise each row is
        // copied alone, skipping the padding at its end, e.g. a row stride of 2368 for a 576-pixel
        // row of 2304 bytes.
        if (avance == cuadroAncho * 4 && buffer.remaining() >= destino.length) {
            buffer.get(destino, 0, destino.length);
        } else {
            for (int fila = 0; fila < cuadroAlto; fila++) {
                final int inicio = fila * avance;
                // A row that would read past the limit ends the copy, and the remaining rows keep
                // whatever the array already held.
                if (inicio + cuadroAncho * 4 > buffer.limit()) {
                    break;
                }
                buffer.position(inicio);
                buffer.get(destino, fila * cuadroAncho * 4, cuadroAncho * 4);
            }
        }
        synchronized (cerrojo) {
            // A frame published but never taken goes back as the next writing buffer, so it is
            // overwritten rather than delivered.
            if (lista != null) {
                escribiendo = lista;
            }
            lista = destino;
            listaAncho = cuadroAncho;
            listaAlto = cuadroAlto;
            hayNueva = true;
        }
    }

    /**
     * Vuelve el ultimo cuadro o null si no hay uno nuevo. El cuadro queda prestado hasta la
     * proxima llamada.
     */
    public static byte[] tomarImagen(final int[] dimensiones) {
        // The returned array becomes prestada and must not be used after the next call, when it
        // may be recycled into escribiendo and overwritten by the capture thread.
        synchronized (cerrojo) {
            if (!hayNueva || lista == null) {
                return null;
            }
            final byte[] cuadro = lista;
            // The previously lent array goes back to the writing slot only if that slot is empty;
            // otherwise it is dropped.
            final byte[] sobrante = prestada;
            prestada = lista;
            lista = null;
            if (escribiendo == null) {
                escribiendo = sobrante;
            }
            // dimensiones needs two entries and is written only when a frame is returned.
            hayNueva = false;
            dimensiones[0] = listaAncho;
            dimensiones[1] = listaAlto;
            return cuadro;
        }
    }

    /** Deja las dimensiones de lo que vamos a capturar. */
    public static void tamano(int[] salida) {
        // Values are 0 until medir first runs and then follow the latest rotation.
        salida[0] = ancho;
        salida[1] = alto;
    }

    public static String estado() {
        return estado;
    }

    /** Apaga la captura del todo. Android pide otro permiso si se quiere volver a empezar. */
    public static synchronized void detener() {
        permiso = null;
        // soltar clears proyeccion before stop is called, so the onStop identity check returns
        // early and cleanup is not repeated.
        final MediaProjection anterior = proyeccion;
        soltar();
        if (anterior != null) {
            try {
                anterior.stop();
            } catch (RuntimeException ignorado) {
            }
        }
        // Clearing estado means a later onStop cannot report terminada.
        estado = "";
    }

    private static void soltar() {
        // Always runs holding the class lock, taken by alDeclarar, detener or the onStop callback,
        // and releases the display, then the reader, then the thread.
        proyeccion = null;
        if (pantalla != null) {
            try {
                pantalla.release();
            } catch (RuntimeException ignorado) {
            }
            pantalla = null;
        }
        if (lector != null) {
            try {
                lector.close();
            } catch (RuntimeException ignorado) {
            }
            lector = null;
        }
        if (hilo != null) {
            hilo.quitSafely();
            hilo = null;
            manejador = null;
        }
        // All three buffers are dropped and hayNueva is cleared, so tomarImagen returns null until
        // a new capture produces a frame.
        synchronized (cerrojo) {
            lista = null;
            escribiendo = null;
            prestada = null;
            hayNueva = false;
        }
    }
}
