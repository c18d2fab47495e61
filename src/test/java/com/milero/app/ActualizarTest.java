/*
 * Drives Actualizar.instalar against Robolectric's package installer. It writes a small file to
 * the cache and installs it, then plays the installer's replies by sending status intents through
 * the receiver kept by SombraSesionInstalador. Each reply is checked through tomarEstado, which
 * yields the pending state string once and then null. After a successful install, a
 * MY_PACKAGE_REPLACED broadcast must post notification 2 on the actualizaciones channel with the
 * texts given to instalar. Launching the activity clears that notice, and later broadcasts do not
 * bring it back.
 */
package com.milero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.milero.stubs.SombraSesionInstalador;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Instalar una actualización con el instalador del sistema y avisar cuando quedó instalada. */
@RunWith(RobolectricTestRunner.class)
public class ActualizarTest {

    /**
     * Arbitrary bytes; the test only checks that the install session receives exactly these.
     */
    private static final byte[] APK = {0x50, 0x4b, 3, 4, 42};

    private Application app;
    private NotificationManager gestor;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        gestor = app.getSystemService(NotificationManager.class);
    }

    private void instalar() throws Exception {
        File apk = new File(app.getCacheDir(), "milero.apk");
        Files.write(apk.toPath(), APK);
        // Besides the path, instalar takes the channel name, title and text that the post-update
        // notification shows later.
        Actualizar.instalar(app, apk.getPath(), "Actualizaciones", "Milero actualizado",
                "Toca para abrirla");
    }

    /** El instalador contesta por el receptor que recibió la sesión confirmada. */
    private void contestar(Intent estado) throws Exception {
        // Request code 0, no finish callback and no handler: only the status extras built by
        // estado matter.
        SombraSesionInstalador.receptor().sendIntent(app, 0, estado, null, null);
        // Idling the main looper lets the reply be handled before the test reads the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent estado(int codigo) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, codigo);
    }

    private void reemplazado() {
        // Plays the system's notice that the app was replaced. setPackage limits the broadcast to
        // this app.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(
                app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void instalaYAvisaHastaVolverALaApp() throws Exception {
        instalar();
        // Right after instalar the state is instalando. The single session must name this package,
        // and the bytes the stub recorded must equal APK.
        assertEquals("instalando", Actualizar.tomarEstado());
        PackageInstaller.SessionInfo sesion =
                app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.milero.app", sesion.getAppPackageName());
        assertArrayEquals(APK, SombraSesionInstalador.escrito());

        contestar(estado(PackageInstaller.STATUS_SUCCESS));
        assertEquals("hecho", Actualizar.tomarEstado());
        // A state is consumed when it is read, so a second read with nothing new returns null.
        assertNull(Actualizar.tomarEstado());

        reemplazado();
        Notification aviso = shadowOf(gestor).getNotification(2);
        assertEquals("actualizaciones", aviso.getChannelId());
        assertEquals("Actualizaciones", gestor.getNotificationChannel("actualizaciones").getName());
        assertEquals("Milero actualizado", shadowOf(aviso).getContentTitle());
        assertEquals("Toca para abrirla", shadowOf(aviso).getContentText());
        assertEquals(app.getApplicationInfo().icon, aviso.getSmallIcon().getResId());
        assertEquals(Actividad.class.getName(),
                shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());

        // Launching the activity cancels the notice, and a second replacement broadcast does not
        // post it again.
        ActividadTest.lanzar();
        assertNull(shadowOf(gestor).getNotification(2));
        reemplazado();
        assertNull(shadowOf(gestor).getNotification(2));
    }

    @Test
    public void estadosDelInstalador() throws Exception {
        instalar();
        // Discards the initial instalando state so that each reply below is checked on its own.
        Actualizar.tomarEstado();

        Intent confirmar = new Intent("com.android.packageinstaller.CONFIRMAR");
        // A pending-user-action reply that carries EXTRA_INTENT must start that intent as an
        // activity and report confirmar. The same reply without the extra reports the error text
        // below.
        contestar(estado(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        assertEquals("confirmar", Actualizar.tomarEstado());
        assertEquals(confirmar.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        contestar(estado(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("error:sin ventana de confirmación", Actualizar.tomarEstado());

        contestar(estado(PackageInstaller.STATUS_FAILURE_ABORTED));
        // An aborted install maps to cancelada.
        assertEquals("cancelada", Actualizar.tomarEstado());

        // Other failures report error: followed by the installer's message when one is given, or
        // by the numeric status code when not.
        contestar(estado(PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "firma distinta"));
        assertEquals("error:firma distinta", Actualizar.tomarEstado());
        contestar(estado(PackageInstaller.STATUS_FAILURE_STORAGE));
        assertEquals("error:" + PackageInstaller.STATUS_FAILURE_STORAGE, Actualizar.tomarEstado());
        assertNull(Actualizar.tomarEstado());

        // No success was reported in this test, so a replacement broadcast must not post the
        // notice.
        reemplazado();
        assertNull(shadowOf(gestor).getNotification(2));
    }
}
