/*
 * Tests Llamada, the foreground service behind the ongoing-call notification. Llamada.mostrar and
 * terminar ask for the service to be started or stopped. arrancarPedido plays the system: it takes
 * the next started-service intent and delivers it with startCommand, creating the service on the
 * first one. textos sets the strings before each test, and afterwards terminar and tomarAccion
 * clear the service and any pending action so that tests do not affect each other. The checks
 * cover notification id 1, its content, chronometer and buttons, the microphone and camera
 * foreground types, and removal of the task.
 */
package com.milero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

/** La notificación de la llamada: el servicio en primer plano, sus tipos y sus botones. */
@RunWith(RobolectricTestRunner.class)
public class LlamadaTest {

    static final int MICROFONO = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    static final int CAMARA = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;

    private Application app;
    private ServiceController<Llamada> servicio;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        Llamada.textos("Llamada en curso", "Sigues en una sala", "Silenciar", "Activar",
                "Salir");
    }

    @After
    public void terminar() {
        Llamada.terminar(app);
        Llamada.tomarAccion();
    }

    /** Hace de sistema: arranca el servicio con la intención que mandó la app, si mandó una. */
    static ServiceController<Llamada> arrancarPedido(Application app,
            ServiceController<Llamada> servicio) {
        // Returns null when the app asked for no start, which lets tests tell a restart from a
        // plain republish. An existing controller is reused so that later commands reach the same
        // service instance.
        Intent pedido = shadowOf(app).getNextStartedService();
        if (pedido == null) return null;
        if (servicio == null) servicio = Robolectric.buildService(Llamada.class, pedido).create();
        return servicio.withIntent(pedido).startCommand(0, 1);
    }

    private Notification notificacion() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Toca un botón de la notificación: el sistema entrega su intención al servicio. */
    private void tocar(int boton) throws Exception {
        // Sending the button's PendingIntent leaves a started-service intent, which arrancarPedido
        // must find and deliver.
        notificacion().actions[boton].actionIntent.send();
        assertNotNull(arrancarPedido(app, servicio));
    }

    @Test
    public void muestraLaLlamadaEnPrimerPlano() throws Exception {
        // The arguments are title, text, muted flag, camera flag and call start time in ms. The
        // start time becomes the notification's when and drives the chronometer.
        Llamada.mostrar(app, "Sala azul", "3 personas", false, false, 1234L);
        servicio = arrancarPedido(app, null);
        Notification aviso = shadowOf(servicio.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(servicio.get()).getLastForegroundNotificationId());
        // With the camera off, the only foreground type is the microphone.
        assertEquals(MICROFONO, servicio.get().getForegroundServiceType());
        assertEquals("Sala azul", shadowOf(aviso).getContentTitle());
        assertEquals("3 personas", shadowOf(aviso).getContentText());
        assertEquals(1234L, aviso.when);
        assertTrue(shadowOf(aviso).usesChronometer());
        assertEquals("Silenciar", aviso.actions[0].title);
        assertEquals("Salir", aviso.actions[1].title);
    }

    @Test
    public void cambiosYBotones() throws Exception {
        Llamada.mostrar(app, "Sala azul", "3 personas", false, false, 1234L);
        servicio = arrancarPedido(app, null);

        // Changing the text or the muted flag republishes notification 1 without a new start
        // request. The first button switches from Silenciar to Activar.
        Llamada.mostrar(app, "Sala azul", "4 personas", true, false, 1234L);
        assertNull("silenciar solo vuelve a publicar", shadowOf(app).getNextStartedService());
        assertEquals("4 personas", shadowOf(notificacion()).getContentText());
        assertEquals("Activar", notificacion().actions[0].title);

        // Turning the camera on does need a new start, so that the service can add the camera
        // type.
        Llamada.mostrar(app, "Sala azul", "4 personas", true, true, 1234L);
        arrancarPedido(app, servicio);
        assertEquals(MICROFONO | CAMARA, servicio.get().getForegroundServiceType());

        // Each button leaves one action for tomarAccion: the first gives silenciar and the second
        // gives colgar. The hang-up button also brings Actividad forward with
        // FLAG_ACTIVITY_NEW_TASK.
        tocar(0);
        assertEquals("silenciar", Llamada.tomarAccion());
        assertNull(Llamada.tomarAccion());
        tocar(1);
        assertEquals("colgar", Llamada.tomarAccion());
        Intent traer = shadowOf(app).getNextStartedActivity();
        assertEquals(Actividad.class.getName(), traer.getComponent().getClassName());
        assertTrue((traer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void terminarYQuitarLaTarea() {
        Llamada.mostrar(app, "Sala azul", "3 personas", false, false, 1234L);
        servicio = arrancarPedido(app, null);
        // terminar sends a stop for Llamada, and a later mostrar must issue a fresh start.
        Llamada.terminar(app);
        assertEquals(Llamada.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Llamada.mostrar(app, "Sala azul", "3 personas", false, false, 1234L);
        servicio = arrancarPedido(app, null);
        assertNotNull("tras terminar vuelve a arrancar", servicio);

        // Removing the task must stop the service itself, cancel the notification and kill the
        // process. A later mostrar still asks for a start.
        servicio.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        assertNull(notificacion());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Llamada.mostrar(app, "Sala azul", "3 personas", false, false, 1234L);
        assertNotNull("tras quitar la tarea vuelve a arrancar", arrancarPedido(app, null));
    }
}
