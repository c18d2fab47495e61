/*
 * Tests Pantalla, which asks for screen-capture consent from Actividad, runs the capture under the
 * Llamada foreground service, and hands out RGBA frames through tomarImagen. Every test first
 * starts the activity and the call service, since the capture runs inside that service. pedir
 * answers the consent request, and compartir then delivers the start intent the app sends after
 * consent. ProyeccionDelSistema plays the system projection, either showing frames with a given
 * row stride or stopping the projection. Pantalla.estado reports the stage as a string such as
 * pidiendo, activa, denegada, terminada or an error message, and it is empty after the call ends.
 */
package com.milero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ServiceInfo;

import com.milero.stubs.ProyeccionDelSistema;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


/** Compartir la pantalla: el consentimiento, el servicio con proyección y los cuadros RGBA. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class PantallaTest {

    private Application app;
    private Actividad actividad;
    private ServiceController<Llamada> servicio;

    @Before
    public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        actividad = ActividadTest.lanzar().get();
        Llamada.mostrar(app, "Sala azul", "3 personas", false, false, 1234L);
        servicio = LlamadaTest.arrancarPedido(app, null);
    }

    @After
    public void terminar() {
        Llamada.terminar(app);
    }

    /** Pide la pantalla; el sistema muestra el aviso y contesta con el código dado. */
    private void pedir(int codigo) {
        Pantalla.pedir(actividad);
        assertEquals("pidiendo", Pantalla.estado());
        ShadowActivity.IntentForResult aviso =
                shadowOf(actividad).getNextStartedActivityForResult();
        // The request code Pantalla uses for the consent screen.
        assertEquals(4107, aviso.requestCode);
        // Only an accepted reply carries the consent data from ProyeccionDelSistema; a refusal
        // carries none.
        shadowOf(actividad).receiveResult(aviso.intent, codigo,
                codigo == Activity.RESULT_OK ? ProyeccionDelSistema.consentimiento() : null);
    }

    /** El usuario acepta y el sistema vuelve a arrancar el servicio con la intención nueva. */
    private void compartir() {
        pedir(Activity.RESULT_OK);
        // After consent the app asks for the service again. Delivering that intent is what makes
        // the capture active.
        servicio = LlamadaTest.arrancarPedido(app, servicio);
    }

    private static byte[] cuadro(int ancho, int alto, int avance, int semilla) {
        // avance is the row stride in bytes and is at least ancho*4. The fill depends on the index
        // and on semilla, so each frame differs.
        byte[] rgba = new byte[avance * alto];
        for (int i = 0; i < rgba.length; i++) rgba[i] = (byte) (i * 7 + semilla);
        return rgba;
    }

    /** Los pixeles de un cuadro sin el relleno al final de cada fila. */
    private static byte[] sinRelleno(byte[] rgba, int ancho, int alto, int avance) {
        // Keeps the first ancho*4 bytes of each row and drops the padding. For example, it takes
        // 1280 of each 1344-byte row.
        byte[] limpio = new byte[ancho * alto * 4];
        for (int fila = 0; fila < alto; fila++) {
            System.arraycopy(rgba, fila * avance, limpio, fila * ancho * 4, ancho * 4);
        }
        return limpio;
    }

    private static byte[] esperarImagen(int[] tamano) throws InterruptedException {
        // Polls up to 5000 times at 1 ms.
        for (int i = 0; i < 5000; i++) {
            byte[] imagen = Pantalla.tomarImagen(tamano);
            if (imagen != null) return imagen;
            Thread.sleep(1);
        }
        throw new AssertionError("no llegó ningún cuadro");
    }

    private static void esperarEstado(String estado) throws InterruptedException {
        for (int i = 0; i < 500 && !estado.equals(Pantalla.estado()); i++) Thread.sleep(10);
        assertEquals(estado, Pantalla.estado());
    }

    @Test
    public void comparteLaPantalla() throws Exception {
        compartir();
        assertEquals("activa", Pantalla.estado());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                servicio.get().getForegroundServiceType()
                        & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        int[] tamano = new int[2];
        Pantalla.tamano(tamano);
        // The size is known as soon as capture is active, before any frame arrives.
        assertArrayEquals(new int[] {576, 1280}, tamano);

        byte[] rgba = cuadro(576, 1280, 576 * 4, 1);
        ProyeccionDelSistema.mostrar(rgba, 576 * 4);
        int[] dimensiones = new int[2];
        // A frame without padding comes back byte for byte with its width and height, and only
        // once.
        assertArrayEquals(rgba, esperarImagen(dimensiones));
        assertArrayEquals(new int[] {576, 1280}, dimensiones);
        assertNull(Pantalla.tomarImagen(dimensiones));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    public void rellenoPausaYGiro() throws Exception {
        compartir();
        // Rows of 1280 pixel bytes followed by 64 bytes of padding.
        int avance = 320 * 4 + 64;
        byte[] conRelleno = cuadro(320, 640, avance, 2);
        byte[] seguido = cuadro(320, 640, 320 * 4, 3);
        byte[] ultimo = cuadro(320, 640, 320 * 4, 4);
        int[] dimensiones = new int[2];
        ProyeccionDelSistema.mostrar(conRelleno, avance);
        // The first frame comes back with the padding removed.
        assertArrayEquals(sinRelleno(conRelleno, 320, 640, avance), esperarImagen(dimensiones));
        ProyeccionDelSistema.mostrar(seguido, 320 * 4);
        Thread.sleep(100);
        // A second frame shown right after it is dropped, because frames within 40 ms of the
        // previous one are skipped.
        assertNull("a menos de 40 ms del anterior", Pantalla.tomarImagen(dimensiones));

        // After switching to landscape, the next frame still comes back at the old size. tamano
        // turns to 640x320 once the capture follows the rotation.
        RuntimeEnvironment.setQualifiers("+land");
        ProyeccionDelSistema.mostrar(ultimo, 320 * 4);
        assertArrayEquals(ultimo, esperarImagen(dimensiones));
        int[] tamano = new int[2];
        for (int i = 0; i < 500 && tamano[0] != 640; i++) {
            Thread.sleep(10);
            Pantalla.tamano(tamano);
        }
        assertArrayEquals(new int[] {640, 320}, tamano);
        // Waits past the 40 ms gap so that the landscape frame is not skipped.
        Thread.sleep(50);
        byte[] tumbado = cuadro(640, 320, 640 * 4, 5);
        ProyeccionDelSistema.mostrar(tumbado, 640 * 4);
        assertArrayEquals(tumbado, esperarImagen(dimensiones));
        assertArrayEquals(new int[] {640, 320}, dimensiones);
    }

    @Test
    public void denegadaTerminadaYAlColgar() throws Exception {
        // Refusing consent sets denegada.
        pedir(Activity.RESULT_CANCELED);
        assertEquals("denegada", Pantalla.estado());

        compartir();
        assertEquals("activa", Pantalla.estado());
        // A stop from the system ends the capture asynchronously, so the state is polled until it
        // reads terminada.
        ProyeccionDelSistema.detenerDesdeElSistema();
        esperarEstado("terminada");

        compartir();
        assertEquals("activa", Pantalla.estado());
        // Ending the call stops the service and clears the state to empty. Frames shown afterwards
        // are not handed out.
        Llamada.terminar(app);
        assertEquals(Llamada.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", Pantalla.estado());
        ProyeccionDelSistema.mostrar(cuadro(576, 1280, 576 * 4, 6), 576 * 4);
        Thread.sleep(100);
        assertNull(Pantalla.tomarImagen(new int[2]));
    }

    @Test
    public void sinPrimerPlanoNoSeComparte() throws Exception {
        // If startForeground throws when the service restarts for the capture, Pantalla reports
        // this error. The call can still be shown again with a new start.
        shadowOf(servicio.get()).setThrowInStartForeground(new IllegalStateException("no"));
        compartir();
        assertEquals("error:Android did not allow the screen to be shared", Pantalla.estado());

        Llamada.mostrar(app, "Sala azul", "3 personas", false, false, 1234L);
        assertNotNull("vuelve a arrancar", LlamadaTest.arrancarPedido(app, servicio));
    }
}
