/*
 * Checks that the launcher intent declared for the package starts Actividad, and what that start
 * does. It adds an invisible EditText to the content view, removes a file left earlier under
 * cache/elegidos, and cancels notification 2 when the activity resumes. It also checks that a view
 * link delivered through onNewIntent is handed out once by tomarEnlace, and that a later intent
 * that is not a link leaves a pending link in place. The static lanzar helper is shared with the
 * other test classes so that they all start the activity the same way.
 */
package com.milero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Arranque de la actividad desde el manifiesto y entrega de enlaces. */
@RunWith(RobolectricTestRunner.class)
public class ActividadTest {

    /** Lanza la actividad que nombra el intent de arranque del manifiesto. */
    static ActivityController<Actividad> lanzar() throws Exception {
        // Resolving the launch intent through the package manager makes the test fail if the
        // manifest stops naming Actividad as the launcher entry. setup() then takes the activity
        // through create, start and resume.
        Context contexto = RuntimeEnvironment.getApplication();
        Intent arranque = contexto.getPackageManager()
                .getLaunchIntentForPackage(contexto.getPackageName());
        assertEquals(Actividad.class.getName(), arranque.getComponent().getClassName());
        return Robolectric.buildActivity(Actividad.class, arranque).setup();
    }

    @Test
    public void arrancaDesdeElLanzador() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        assertEquals("com.milero.app", contexto.getPackageName());
        // A file placed under cache/elegidos before launch must be gone afterwards, so starting
        // the activity clears that folder.
        File viejo = new File(contexto.getCacheDir(), "elegidos/viejo.txt");
        viejo.getParentFile().mkdirs();
        assertTrue(viejo.createNewFile());

        ActivityController<Actividad> controlador = lanzar();
        Actividad actividad = controlador.get();
        ViewGroup contenido = actividad.findViewById(android.R.id.content);
        // Looks at each direct child of the content view for an EditText whose alpha is exactly 0.
        // The |= keeps the flag true once any child matches.
        boolean campo = false;
        for (int i = 0; i < contenido.getChildCount(); i++) {
            campo |= contenido.getChildAt(i) instanceof EditText
                    && contenido.getChildAt(i).getAlpha() == 0f;
        }
        assertTrue("el campo invisible del teclado", campo);
        assertFalse(viejo.exists());

        // Channel actualizaciones and id 2 are the ones Actualizar posts after an update. A pause
        // followed by a resume must cancel that notice.
        NotificationManager gestor = contexto.getSystemService(NotificationManager.class);
        gestor.createNotificationChannel(new NotificationChannel("actualizaciones", "Updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        gestor.notify(2, new Notification.Builder(contexto, "actualizaciones")
                .setSmallIcon(contexto.getApplicationInfo().icon).build());
        controlador.pause().resume();
        assertNull(shadowOf(gestor).getNotification(2));
    }

    @Test
    public void entregaElEnlaceUnaSolaVez() throws Exception {
        ActivityController<Actividad> controlador = lanzar();
        // newIntent delivers the link to the running activity. tomarEnlace returns it once and
        // then null.
        controlador.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("milero://sala/abc")));
        assertEquals("milero://sala/abc", Actividad.tomarEnlace());
        assertNull(Actividad.tomarEnlace());

        // A MAIN intent arriving after an unread link does not replace it, so the earlier link is
        // still returned.
        controlador.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("milero://sala/xyz")));
        controlador.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("milero://sala/xyz", Actividad.tomarEnlace());
    }
}
