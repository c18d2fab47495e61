/*
 * Installs a downloaded APK over the running app through a PackageInstaller session and reports
 * the outcome. instalar saves the notification texts to preferences, streams the file into a
 * session and commits it with a broadcast back to this receiver. onReceive turns the installer's
 * status into a string in a static slot that tomarEstado hands out once. After a successful
 * update, MY_PACKAGE_REPLACED makes onReceive post an "updated" notification built from the saved
 * texts, and the activity's onResume removes it through quitarAviso.
 */
package com.milero.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** Instala una actualización descargada mediante PackageInstaller. */
public final class Actualizar extends BroadcastReceiver {
    private static final String RESULTADO = "com.milero.app.RESULTADO_INSTALACION";
    /**
     * Last status: "instalando", "confirmar", "hecho", "cancelada" or "error:" plus details; null
     * before any install or once taken.
     */
    private static final AtomicReference<String> estado = new AtomicReference<>();

    public static void instalar(Context base, String ruta, String app,
                                String hecha, String texto) throws Exception {
        Context contexto = base.getApplicationContext();
        /* Guardar textos antes de instalar: el aviso tras
           MY_PACKAGE_REPLACED los lee de las preferencias. */
        contexto.getSharedPreferences(PREFERENCIAS,
                Context.MODE_PRIVATE).edit().putString("canal", app)
                .putString("titulo", hecha).putString("texto", texto)
                .putBoolean("avisar", true).apply();
        PackageInstaller instalador =
                contexto.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parametros =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Tying the session to this app's package name means it only accepts an APK for the same
        // package.
        parametros.setAppPackageName(contexto.getPackageName());
        /* Desde Android 12 se pide instalar sin confirmación del usuario. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parametros.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The session id is also the PendingIntent request code below, so each session gets its
        // own broadcast.
        int sesion = instalador.createSession(parametros);
        PackageInstaller.Session abierta = instalador.openSession(sesion);
        try {
            File apk = new File(ruta);
            try (InputStream entrada = new FileInputStream(apk);
                    OutputStream salida = abierta.openWrite(
                            "milero.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int leido;
                while ((leido = entrada.read(buffer)) > 0) salida.write(buffer, 0, leido);
                // fsync forces the written bytes to storage before the commit.
                abierta.fsync(salida);
            }
            // From API 31 a mutability flag is required, and FLAG_MUTABLE lets the installer add
            // EXTRA_STATUS and the other extras to this intent.
            PendingIntent meta = PendingIntent.getBroadcast(contexto, sesion,
                    new Intent(contexto, Actualizar.class).setAction(RESULTADO),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            // Set before commit, so the result broadcast, which writes its own status, comes
            // later.
            estado.set("instalando");
            abierta.commit(meta.getIntentSender());
        } catch (Exception error) {
            // Any failure abandons the session and rethrows; close in finally runs on both paths.
            abierta.abandon();
            throw error;
        } finally {
            abierta.close();
        }
    }

    public static String tomarEstado() {
        return estado.getAndSet(null);
    }

    @Override
    public void onReceive(Context contexto, Intent intento) {
        String accion = intento.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion)) {
            avisarActualizada(contexto);
            return;
        }
        // Other actions are ignored, and a result without EXTRA_STATUS counts as STATUS_FAILURE.
        if (!RESULTADO.equals(accion)) return;
        int estadoInstalacion = intento.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (estadoInstalacion == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // When the user must still confirm, the system supplies the confirmation screen as
            // EXTRA_INTENT; NEW_TASK is needed because a receiver has no task to start it in.
            Intent confirmacion = intento.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmacion != null) {
                confirmacion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    contexto.startActivity(confirmacion);
                    estado.set("confirmar");
                    return;
                } catch (Exception error) {
                    estado.set("error:" + error.getMessage());
                    return;
                }
            }
            estado.set("error:sin ventana de confirmación");
            return;
        }
        if (estadoInstalacion == PackageInstaller.STATUS_SUCCESS) {
            estado.set("hecho");
            return;
        }
        /* Cualquier otro resultado es un fallo: no hay que avisar de
           una actualización que no ocurrió. */
        contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
                .edit().putBoolean("avisar", false).apply();
        // Without a message the numeric status is used, e.g. a STATUS_FAILURE with no message
        // gives "error:1".
        String mensaje = intento.getStringExtra(
                PackageInstaller.EXTRA_STATUS_MESSAGE);
        /* Cancelada se distingue de un fallo. */
        estado.set(estadoInstalacion == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "cancelada"
                : "error:" + (mensaje == null ? estadoInstalacion : mensaje));
    }

    /**
     * A fixed id lets quitarAviso cancel exactly the notification that avisarActualizada posts.
     */
    private static final int ID_AVISO = 2;
    private static final String CANAL = "actualizaciones";
    private static final String PREFERENCIAS = "actualizar";

    /** Quita de la barra el aviso de actualización. */
    public static void quitarAviso(Context contexto) {
        NotificationManager gestor =
                contexto.getSystemService(NotificationManager.class);
        if (gestor != null) gestor.cancel(ID_AVISO);
    }

    private static void avisarActualizada(Context contexto) {
        SharedPreferences preferencias = contexto.getSharedPreferences(
                PREFERENCIAS, Context.MODE_PRIVATE);
        if (!preferencias.getBoolean("avisar", false)) return;
        // The flag is cleared before posting, so a repeated broadcast posts nothing; the same
        // preference is set by instalar and cleared by a failed result.
        preferencias.edit().putBoolean("avisar", false).apply();
        NotificationManager gestor =
                contexto.getSystemService(NotificationManager.class);
        if (gestor == null) return;
        // Creating a channel that already exists keeps it, so this can run on every update; the
        // defaults apply if nothing was saved.
        gestor.createNotificationChannel(new NotificationChannel(CANAL,
                preferencias.getString("canal", "Updates"),
                NotificationManager.IMPORTANCE_DEFAULT));
        /* Al tocar el aviso se abre la actividad principal. */
        PendingIntent ir = PendingIntent.getActivity(contexto, 0,
                new Intent(contexto, Actividad.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel removes the notice on tap; otherwise onResume's quitarAviso does.
        gestor.notify(ID_AVISO, new Notification.Builder(contexto, CANAL)
                .setSmallIcon(contexto.getApplicationInfo().icon)
                .setContentTitle(
                        preferencias.getString("titulo", "Milero updated"))
                .setContentText(
                        preferencias.getString("texto", "Tap to open it."))
                .setContentIntent(ir).setAutoCancel(true).build());
    }
}
