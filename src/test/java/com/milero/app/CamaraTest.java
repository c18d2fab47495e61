/*
 * Tests Camara against Robolectric's camera manager and SensorCamara, whose entregar hands planes
 * to the capture once grabando is true. entregarCuadro builds a 640x480 frame whose Y, U and V
 * values are fixed functions of column and row, with U and V interleaved in one buffer. The tests
 * check that Camara.tomarImagen returns that frame rotated by the lens' sensor orientation, as
 * planar I420, together with the output width and height. Other tests cover lens choice, stopping
 * while a frame is being converted, and the error strings for no camera, no permission and a
 * disconnect. Camara.detener runs after each test so that no capture outlives it.
 */
package com.milero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.milero.stubs.Cuadros;
import com.milero.stubs.SensorCamara;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;

/** La cámara: elegir el lente, recibir cuadros del sensor y darlos derechos en I420. */
@RunWith(RobolectricTestRunner.class)
public class CamaraTest {

    private static final int ANCHO = 640;
    private static final int ALTO = 480;

    private Application app;
    private CameraManager gestor;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        gestor = app.getSystemService(CameraManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void apagar() {
        Camara.detener();
    }

    /**
     * Registers a camera id with a facing side and a sensor orientation in degrees. Camara reads
     * these to pick the lens and the rotation.
     */
    private void lente(String id, int lado, int orientacion) {
        CameraCharacteristics caracteristicas = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(caracteristicas).set(CameraCharacteristics.LENS_FACING, lado);
        shadowOf(caracteristicas).set(CameraCharacteristics.SENSOR_ORIENTATION, orientacion);
        shadowOf(gestor).addCamera(id, caracteristicas);
    }

    /**
     * Each plane's value is a distinct linear function of position, masked to a byte, so the value
     * found at an output index shows where it came from. For example, y(10, 2) = 56, u(10, 2) = 52
     * and v(10, 2) = 202.
     */
    private static int y(int x, int fila) {
        return (x * 5 + fila * 3) & 0xff;
    }

    private static int u(int x, int fila) {
        return (x * 3 + fila * 11) & 0xff;
    }

    private static int v(int x, int fila) {
        return (x * 7 + fila * 2 + 128) & 0xff;
    }

    private static void esperarGrabacion() throws InterruptedException {
        // Waits up to 500 times 10 ms for the stub to report that it is recording.
        for (int i = 0; i < 500 && !SensorCamara.grabando(); i++) Thread.sleep(10);
    }

    /** Espera a que el sensor grabe y le da un cuadro con U y V intercalados (paso de pixel 2). */
    private static void entregarCuadro() throws InterruptedException {
        esperarGrabacion();
        byte[] luz = new byte[ANCHO * ALTO];
        for (int fila = 0; fila < ALTO; fila++) {
            for (int x = 0; x < ANCHO; x++) luz[fila * ANCHO + x] = (byte) y(x, fila);
        }
        // Chroma is half size in both directions. Each of the 240 chroma rows is ANCHO bytes
        // holding 320 U,V pairs, so both planes share one buffer with a row stride of ANCHO.
        byte[] color = new byte[ANCHO * ALTO / 2];
        for (int fila = 0; fila < ALTO / 2; fila++) {
            for (int x = 0; x < ANCHO / 2; x++) {
                color[fila * ANCHO + 2 * x] = (byte) u(x, fila);
                color[fila * ANCHO + 2 * x + 1] = (byte) v(x, fila);
            }
        }
        ByteBuffer intercalado = ByteBuffer.wrap(color);
        // The U plane starts at byte 0 and the V plane at byte 1 of the same buffer, both with
        // pixel stride 2. Camara must follow the strides to split them into separate I420 planes.
        SensorCamara.entregar(Cuadros.plano(ByteBuffer.wrap(luz), ANCHO, 1),
                Cuadros.plano(intercalado.slice(), ANCHO, 2),
                Cuadros.plano(intercalado.position(1).slice(), ANCHO, 2));
    }

    /**
     * tamano receives the output width and height. Each image is handed out once, and later calls
     * return null until a new frame is converted.
     */
    private static byte[] esperarCuadro(int[] tamano) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            byte[] cuadro = Camara.tomarImagen(tamano);
            if (cuadro != null) return cuadro;
            Thread.sleep(10);
        }
        throw new AssertionError("no llegó ningún cuadro");
    }

    @Test
    public void daCuadrosDerechosDelSensor() throws Exception {
        lente("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        assertNull(Camara.iniciar(app, false));
        entregarCuadro();
        int[] tamano = new int[2];
        byte[] cuadro = esperarCuadro(tamano);
        // With a 90-degree sensor the output is 480 wide and 640 tall. The buffer holds a full Y
        // plane plus quarter-size U and V planes: 480*640*3/2 = 460800 bytes.
        assertArrayEquals(new int[] {ALTO, ANCHO}, tamano);
        assertEquals(ALTO * ANCHO * 3 / 2, cuadro.length);
        // El pixel (10, 2) del sensor queda, girado a la derecha, en (477, 10).
        assertEquals(y(10, 2), cuadro[10 * ALTO + 477] & 0xff);
        assertNull(Camara.tomarImagen(tamano));
    }

    @Test
    public void giraSegunElSensor() throws Exception {
        // Grados, ancho de salida, y dónde caen el pixel (10, 2) de Y y el de U y V.
        int[][] casos = {
            {0, ANCHO, 10, 2, 10, 2},
            {90, ALTO, 477, 10, 237, 10},
            {180, ANCHO, 629, 477, 309, 237},
            {270, ALTO, 2, 629, 2, 309},
        };
        // Each case registers a fresh camera 0, starts it and feeds one frame, then stops it and
        // removes the camera, so the next case opens a new session.
        for (int[] caso : casos) {
            lente("0", CameraCharacteristics.LENS_FACING_BACK, caso[0]);
            assertNull(Camara.iniciar(app, false));
            entregarCuadro();
            int[] tamano = new int[2];
            byte[] cuadro = esperarCuadro(tamano);
            int ancho = caso[1];
            // The output height follows from the pixel count, for example 640*480/480 = 640.
            int alto = ANCHO * ALTO / ancho;
            assertArrayEquals(new int[] {ancho, alto}, tamano);
            String grados = caso[0] + " grados";
            assertEquals(grados, y(10, 2), cuadro[caso[3] * ancho + caso[2]] & 0xff);
            // In I420, Y takes ancho*alto bytes, then U and V take a quarter of that each, with
            // rows ancho/2 wide. At 90 degrees, U starts at 307200 and V at 384000.
            int u = ancho * alto;
            int v = u + u / 4;
            int posicion = caso[5] * (ancho / 2) + caso[4];
            assertEquals(grados, u(10, 2), cuadro[u + posicion] & 0xff);
            assertEquals(grados, v(10, 2), cuadro[v + posicion] & 0xff);
            Camara.detener();
            shadowOf(gestor).removeCamera("0");
        }
    }

    @Test
    public void eligeElLente() throws Exception {
        // With only a back lens, asking for the front one still opens the back one. Once a front
        // lens exists, true selects it and false selects the back lens. The output size shows
        // which lens was used, because the two orientations differ.
        int[] tamano = new int[2];
        lente("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        assertNull(Camara.iniciar(app, true));
        entregarCuadro();
        esperarCuadro(tamano);
        assertArrayEquals("solo hay trasera", new int[] {ALTO, ANCHO}, tamano);

        lente("1", CameraCharacteristics.LENS_FACING_FRONT, 0);
        assertNull(Camara.iniciar(app, true));
        entregarCuadro();
        esperarCuadro(tamano);
        assertArrayEquals("frontal", new int[] {ANCHO, ALTO}, tamano);

        assertNull(Camara.iniciar(app, false));
        entregarCuadro();
        esperarCuadro(tamano);
        assertArrayEquals("trasera", new int[] {ALTO, ANCHO}, tamano);
    }

    /** Espera hasta medio segundo a que el hilo de la cámara esté convirtiendo un cuadro. */
    private static boolean convirtiendo() {
        // Busy-polls for 500 ms over all live threads, looking for one named camara whose stack
        // contains a method named convertir. This is how the test catches a frame while it is
        // being converted.
        for (long fin = System.currentTimeMillis() + 500; System.currentTimeMillis() < fin; ) {
            for (Thread hilo : Thread.getAllStackTraces().keySet()) {
                if (!hilo.getName().equals("camara")) continue;
                for (StackTraceElement paso : hilo.getStackTrace()) {
                    if (paso.getMethodName().equals("convertir")) return true;
                }
            }
        }
        return false;
    }

    @Test
    public void detenerMientrasLaCamaraTrabaja() throws Exception {
        lente("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        // Antes de que la cámara termine de abrirse: nada queda andando en el hilo de la cámara.
        for (int i = 0; i < 100; i++) {
            // Starting and stopping at once, 100 times, makes the stop race the opening of the
            // camera. Each start must still report no error.
            assertNull(Camara.iniciar(app, false));
            Camara.detener();
        }
        // Con un cuadro a medio convertir: después de detener no sale ningún cuadro.
        boolean adentro = false;
        // Retries up to 20 times until a stop lands while convertir is on the camera thread's
        // stack. After 300 ms, no image may have been published.
        for (int i = 0; i < 20 && !adentro; i++) {
            assertNull(Camara.iniciar(app, false));
            entregarCuadro();
            adentro = convirtiendo();
            Camara.detener();
        }
        assertTrue(adentro);
        Thread.sleep(300);
        assertNull(Camara.tomarImagen(new int[2]));
    }

    @Test
    public void sinPermisoSinCamaraDetenidaYDesconectada() throws Exception {
        // With no camera registered, iniciar returns this message instead of null.
        assertEquals("This phone has no camera", Camara.iniciar(app, false));

        lente("0", CameraCharacteristics.LENS_FACING_BACK, 0);
        // With the permission denied, permitida is false, iniciar returns the permission message,
        // and the sensor never starts recording.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(Camara.permitida(app));
        assertEquals("Milero does not have permission to use the camera",
                Camara.iniciar(app, false));
        Thread.sleep(100);
        assertFalse(SensorCamara.grabando());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertNull(Camara.iniciar(app, false));
        entregarCuadro();
        Thread.sleep(300);
        // A frame was delivered 300 ms earlier, yet after detener recording has stopped and no
        // image is available.
        Camara.detener();
        assertFalse(SensorCamara.grabando());
        assertNull(Camara.tomarImagen(new int[2]));

        assertNull(Camara.iniciar(app, false));
        esperarGrabacion();
        // A disconnect of the open camera must surface through Camara.error as this message. The
        // loop waits up to five seconds for the callback.
        shadowOf(gestor).triggerDisconnect();
        for (int i = 0; i < 500 && Camara.error() == null; i++) Thread.sleep(10);
        assertEquals("Another app is using the camera", Camara.error());
    }
}
