/*
 * Opens one camera2 device, streams 640x480 YUV frames into an ImageReader on a dedicated handler
 * thread at a requested 15 fps, and turns each frame into an upright I420 byte array kept in a
 * single slot. iniciar picks the lens, records the sensor orientation in giro, and starts the
 * thread and reader before asking for the device. The open callback then builds the capture
 * session and repeating request asynchronously, so failures after iniciar returns show up only
 * through error(). convertir fills the slot under cerrojo and tomarImagen empties it, so each
 * frame is handed out at most once and untaken frames are replaced. All state is static, so only
 * one camera is open at a time.
 */
package com.milero.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Maneja la camara del telefono con camera2. Los cuadros llegan en un hilo aparte, se giran
 * segun el sensor y quedan esperando a que alguien los tome con tomarImagen.
 */
public final class Camara {
    private static final int ANCHO = 640;
    private static final int ALTO = 480;

    private static CameraDevice dispositivo;
    private static CameraCaptureSession sesion;
    private static HandlerThread hilo;
    private static Handler manejador;
    private static ImageReader lector;
    /**
     * Written from the camera-thread callbacks and read by callers of error(), hence volatile;
     * null means no failure has been reported since the last iniciar.
     */
    private static volatile String error;

    /** Grados que la camara(sensor) esta girada respecto a la pantalla del celular. Se lee de
     * SENSOR_ORIENTATION. */
    private static int giro;

    private static final Object cerrojo = new Object();
    /**
     * Latest converted frame waiting to be taken, or null; the two sizes below describe it and
     * mean something only while it is non-null.
     */
    private static byte[] ultima;
    private static int ultimaAncho;
    private static int ultimaAlto;

    private Camara() {
    }

    /**
     * Checks the runtime CAMERA grant; iniciar refuses to open anything without it.
     */
    public static boolean permitida(Context contexto) {
        return contexto.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Abre la camara. Devuelve null si salio bien o el texto de lo que paso.
     */
    @SuppressLint("MissingPermission")
    public static synchronized String iniciar(Context contexto, boolean frontal) {
        // Releases any previous session, device, reader and thread first, so calling iniciar twice
        // never leaves two captures running.
        detener();
        if (!permitida(contexto)) {
            return "Milero does not have permission to use the camera";
        }
        error = null;
        try {
            CameraManager gestor = (CameraManager) contexto.getSystemService(Context.CAMERA_SERVICE);
            // The first id is kept as a fallback and the loop stops at the first lens matching the
            // request. Example: ids [back "0", front "1"] with frontal true take "0", then replace
            // it with "1" and break; a phone with only a back lens still gets "0".
            String elegida = null;
            for (String id : gestor.getCameraIdList()) {
                CameraCharacteristics caracteristicas = gestor.getCameraCharacteristics(id);
                Integer lado = caracteristicas.get(CameraCharacteristics.LENS_FACING);
                boolean esFrontal = lado != null && lado == CameraCharacteristics.LENS_FACING_FRONT;
                if (elegida == null || esFrontal == frontal) {
                    elegida = id;
                    if (esFrontal == frontal) {
                        break;
                    }
                }
            }
            if (elegida == null) {
                return "This phone has no camera";
            }

            // que tan girado esta el sensor de la camara
            Integer orientacionSensor = gestor.getCameraCharacteristics(elegida)
                    .get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing value counts as 0, which leaves frames unrotated; 90, 180 and 270 each get
            // their own mapping in copiar.
            giro = orientacionSensor == null ? 0 : orientacionSensor;

            hilo = new HandlerThread("camara");
            hilo.start();
            manejador = new Handler(hilo.getLooper());

            // Only two images are held at once, and acquireLatestImage drops older ones, so a slow
            // conversion skips frames instead of queueing them.
            lector = ImageReader.newInstance(ANCHO, ALTO, ImageFormat.YUV_420_888, 2);
            lector.setOnImageAvailableListener(lectorImagen -> {
                // Runs under the lock detener holds, so the reader is never closed under a frame
                // being converted, and a frame left from a reader already closed is skipped.
                synchronized (Camara.class) {
                    if (lectorImagen != lector) {
                        return;
                    }
                    Image imagen = lectorImagen.acquireLatestImage();
                    if (imagen == null) {
                        return;
                    }
                    try {
                        convertir(imagen);
                    } finally {
                        // Closing in finally returns the buffer to the reader even if conversion
                        // throws; otherwise both slots would stay taken and frames would stop
                        // arriving.
                        imagen.close();
                    }
                }
            }, manejador);

            // al abrirse la camara se arma la sesion de captura, todo en el hilo aparte
            gestor.openCamera(elegida, new CameraDevice.StateCallback() {
                // Runs on manejador's thread; the device is stored so detener can close it, and
                // empezar continues the setup. A device that opens after detener, or after a
                // later iniciar replaced this thread, is closed at once.
                @Override
                public void onOpened(CameraDevice abierta) {
                    synchronized (Camara.class) {
                        if (manejador == null || manejador.getLooper() != Looper.myLooper()) {
                            abierta.close();
                            return;
                        }
                        dispositivo = abierta;
                        empezar(abierta);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice abierta) {
                    // Callers learn of this only by polling error(), since iniciar has already
                    // returned null.
                    error = "Another app is using the camera";
                    abierta.close();
                }

                @Override
                public void onError(CameraDevice abierta, int codigo) {
                    error = "Could not open the camera: error " + codigo;
                    abierta.close();
                }
            }, manejador);
            // Null only means the open request was sent; the device opens later on the camera
            // thread.
            return null;
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // Tears down the thread and reader created before the failure.
            detener();
            return "Could not open the camera: " + e.getMessage();
        }
    }

    /**
     * Runs once the device is open: builds a recording-template request aimed only at the reader's
     * surface, creates a session with that one surface and, once configured, repeats the request
     * until the session closes. Errors are stored in error rather than thrown, because this runs
     * on the camera thread.
     */
    private static void empezar(CameraDevice abierta) {
        try {
            final Surface destino = lector.getSurface();
            final CaptureRequest.Builder peticion =
                    abierta.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            peticion.addTarget(destino);
            // Pins auto-exposure to exactly 15 frames per second, which bounds how often convertir
            // runs.
            peticion.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(15, 15));
            abierta.createCaptureSession(Collections.singletonList(destino),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configurada) {
                            // Stored so detener can close it.
                            sesion = configurada;
                            try {
                                configurada.setRepeatingRequest(peticion.build(), null, manejador);
                            } catch (CameraAccessException | IllegalStateException e) {
                                error = "Could not start recording: " + e.getMessage();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession configurada) {
                            error = "The camera does not accept the configuration";
                        }
                    }, manejador);
        } catch (CameraAccessException | IllegalStateException e) {
            error = "Could not start recording: " + e.getMessage();
        }
    }

    /** Cierra la camara y suelta todo lo que tenia abierto. */
    public static synchronized void detener() {
        // Closes the producers first (session, then device), then the reader they deliver into,
        // then the thread that runs the callbacks.
        if (sesion != null) {
            try {
                sesion.close();
            } catch (RuntimeException ignorado) {
            }
            sesion = null;
        }
        if (dispositivo != null) {
            dispositivo.close();
            dispositivo = null;
        }
        if (lector != null) {
            lector.close();
            lector = null;
        }
        if (hilo != null) {
            hilo.quitSafely();
            hilo = null;
            manejador = null;
        }
        // Drops any pending frame so tomarImagen after detener returns null.
        synchronized (cerrojo) {
            ultima = null;
        }
    }

    /**
     * Vuelve el ultimo cuadro o null si no llego ninguno nuevo desde la ultima vez.
     */
    public static byte[] tomarImagen(int[] dimensiones) {
        // dimensiones needs at least two slots and is written only when a frame is returned. The
        // array is handed over as is; convertir always allocates a fresh one, so the caller may
        // keep it.
        byte[] imagen;
        synchronized (cerrojo) {
            imagen = ultima;
            // Clearing the slot makes a second call before the next frame return null.
            ultima = null;
            if (imagen != null) {
                dimensiones[0] = ultimaAncho;
                dimensiones[1] = ultimaAlto;
            }
        }
        return imagen;
    }

    public static String error() {
        return error;
    }

    /**
     * Pasa el cuadro YUV de la camara a I420 (Y, despues U, despues V) y lo deja esperando.
     * Los pixeles se dan vuelta segun el giro del sensor para que el video se vea derecho.
     */
    private static void convertir(Image imagen) {
        // Clearing the low bit makes both sizes even so the half-size chroma planes divide
        // exactly, e.g. 641 becomes 640.
        int ancho = imagen.getWidth() & ~1;
        int alto = imagen.getHeight() & ~1;

        // 90 o 270 grados: el ancho y el alto se intercambian
        boolean rotada = giro == 90 || giro == 270;
        // Example: giro 90 with a 640x480 frame gives a 480x640 output.
        int anchoSalida = rotada ? alto : ancho;
        int altoSalida = rotada ? ancho : alto;

        // I420 needs a full-size Y plane plus two quarter-size planes: 640*480*3/2 = 460800 bytes.
        byte[] salida = new byte[anchoSalida * altoSalida * 3 / 2];
        Image.Plane[] planos = imagen.getPlanes();

        copiar(planos[0], ancho, alto, salida, 0, anchoSalida);

        int uvAlto = alto / 2;
        int uvAncho = ancho / 2;
        int uvAnchoSalida = anchoSalida / 2;

        // despues del Y van el plano U y el plano V, cada uno de un cuarto del tamaño
        copiar(planos[1], uvAncho, uvAlto, salida, anchoSalida * altoSalida, uvAnchoSalida);
        // V follows U: for a 480x640 output, U starts at 307200 and V at 307200 + 76800 = 384000.
        copiar(planos[2], uvAncho, uvAlto, salida,
                anchoSalida * altoSalida + (anchoSalida * altoSalida) / 4, uvAnchoSalida);

        // Publishes the frame and its size together under cerrojo so tomarImagen never pairs a
        // frame with another frame's size.
        synchronized (cerrojo) {
            ultima = salida;
            ultimaAncho = anchoSalida;
            ultimaAlto = altoSalida;
        }
    }

    /** Pega un plano volteando los pixeles segun que tan girada viene la camara. */
    private static void copiar(Image.Plane plano, int ancho, int alto, byte[] destino,
            int inicio, int anchoDestino) {
        // Reads one plane through its row and pixel strides, which covers chroma planes with
        // interleaved samples (pixel stride 2) as well as packed ones, and writes each sample at
        // its rotated position in destino, starting at inicio with rows anchoDestino long.
        ByteBuffer buffer = plano.getBuffer();
        int avance = plano.getRowStride();
        int paso = plano.getPixelStride();
        int limite = buffer.limit();
        for (int fila = 0; fila < alto; fila++) {
            int offset = fila * avance;
            for (int columna = 0; columna < ancho; columna++) {
                int origen = offset + columna * paso;
                // Positions at or past the buffer limit are written as 0 instead of raising an
                // exception.
                byte valor = origen < limite ? buffer.get(origen) : 0;
                int finalX;
                int finalY;
                switch (giro) {
                    case 90:
                        // Clockwise quarter turn: source (column 0, row 0) of a 640x480 Y plane
                        // lands at x 479, y 0, the top-right corner of the 480-wide output.
                        finalX = alto - 1 - fila;
                        finalY = columna;
                        break;
                    case 180:
                        // Half turn mirrors both axes; the output keeps the source width.
                        finalX = ancho - 1 - columna;
                        finalY = alto - 1 - fila;
                        break;
                    case 270:
                        // Counter-clockwise quarter turn: source (0,0) of a 640x480 plane lands at
                        // x 0, y 639.
                        finalX = fila;
                        finalY = ancho - 1 - columna;
                        break;
                    default:
                        // Any other giro value, including 0, copies without rotation.
                        finalX = columna;
                        finalY = fila;
                        break;
                }
                destino[inicio + finalY * anchoDestino + finalX] = valor;
            }
        }
    }
}
