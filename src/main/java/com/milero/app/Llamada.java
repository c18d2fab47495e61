/*
 * Runs a foreground service whose ongoing, low-importance notification shows the room title, a
 * chronometer and two buttons. Its declared foreground types follow what the call uses: always the
 * microphone, plus the camera and media projection when needed. The app calls mostrar on every
 * change, and mostrar only re-posts while the declared types still match; otherwise arrancar
 * restarts the service with an intent carrying the last saved notification data. onStartCommand
 * then tells Pantalla.alDeclarar whether the typed foreground start worked, which decides whether
 * screen capture may begin. Notification buttons come back into onStartCommand and leave a
 * one-shot action in accion for the app to poll.
 */
package com.milero.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Servicio en primer plano para avisarle al usuario que sigue en la sala.
 * Declara el uso del micro y, si hacen falta, de la camara y de la pantalla compartida.
 */
public final class Llamada extends Service {
    private static final String CANAL = "llamada";
    /**
     * The same id is used for startForeground, notify and cancel, so every update replaces the one
     * notification.
     */
    private static final int ID = 1;

    /** Acciones para los comandos fuera del servicio. */
    private static final String SILENCIAR = "com.milero.app.SILENCIAR";
    private static final String COLGAR = "com.milero.app.COLGAR";
    private static final String MOSTRAR = "com.milero.app.MOSTRAR";

    /**
     * True from the moment arrancar asks for the service until the start fails, the call ends or
     * the service is destroyed; mostrar relies on it to choose between a quick notify and a
     * restart.
     */
    private static volatile boolean activa;
    /** Lo que el servicio declaro la ultima vez que arranco. */
    private static volatile boolean conCamara;
    private static volatile boolean conPantalla;
    /**
     * Last values given to mostrar; arrancar copies them into the intent, which lets
     * declararPantalla restart the service without the caller resending them.
     */
    private static volatile String ultimoTexto;
    private static volatile String ultimoTitulo;
    private static volatile boolean ultimoSilenciado;
    private static volatile boolean ultimaCamara;
    /**
     * Hora desde la que cuenta el cronometro, para que no se reinicie
     * cuando se actualiza la notificacion.
     */
    private static volatile long ultimoDesde;
    /**
     * La ultima accion de la notificacion, esperando a que la app la tome.
     */
    private static final AtomicReference<String> accion =
            new AtomicReference<>();

    /** Textos de la notificacion y de su canal. */
    private static volatile String canalNombre = "Ongoing call";
    private static volatile String canalDescripcion = "Lets you know you are still in a Milero room.";
    private static volatile String textoSilenciar = "Mute me";
    private static volatile String textoActivar = "Unmute";
    private static volatile String textoSalir = "Leave the room";

    /** Cambia los textos de la notificacion segun el idioma del usuario. */
    public static void textos(String nombre,
                              String descripcion,
                              String silenciar,
                              String activar,
                              String salir) {
        // Only read when construir runs, so new texts appear on the next mostrar or restart;
        // construir recreates the channel each time, which carries the new name and description to
        // it.
        canalNombre = nombre;
        canalDescripcion = descripcion;
        textoSilenciar = silenciar;
        textoActivar = activar;
        textoSalir = salir;
    }

    /**
     * Muestra o actualiza la notificacion. Si cambio lo que el servicio tiene que declarar
     * (camara o pantalla), lo vuelve a arrancar.
     */
    public static void mostrar(Context contexto, String titulo, String texto,
                               boolean silenciado, boolean conCamara, long desde) {
        // The application context keeps the service and notification work independent of the
        // calling activity's lifetime.
        final Context app = contexto.getApplicationContext();

        ultimoTitulo = titulo;
        ultimoTexto = texto;
        ultimoSilenciado = silenciado;
        ultimaCamara = conCamara;
        // A desde of 0 counts from now, and later updates of the same call keep that start.
        ultimoDesde = desde != 0 ? desde
                : activa && ultimoDesde != 0 ? ultimoDesde : System.currentTimeMillis();

        // Example: turning the camera on while active makes conCamara differ, so the notify path
        // is skipped and the service restarts to add the camera type; a mute toggle alone only
        // re-posts.
        if (activa && conCamara == Llamada.conCamara
                && Pantalla.quiereServicio() == conPantalla) {
            final NotificationManager gestor =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            gestor.notify(ID, construir(app, titulo, texto, silenciado, ultimoDesde));
            return;
        }
        arrancar(app);
    }

    /**
     * Vuelve a arrancar el servicio para que declare la pantalla compartida.
     */
    static void declararPantalla(Context contexto) {
        // Called after the user grants screen capture; because Pantalla.quiereServicio is now
        // true, the restart makes onStartCommand add the media projection type.
        arrancar(contexto.getApplicationContext());
    }

    /**
     * Arranca el servicio en primer plano con los ultimos datos de la notificacion.
     */
    private static void arrancar(Context app) {
        // A desde of 0 means no start time was given, so the chronometer counts from now.
        final Intent intencion = new Intent(app, Llamada.class)
                .setAction(MOSTRAR)
                .putExtra("titulo", ultimoTitulo)
                .putExtra("texto", ultimoTexto)
                .putExtra("silenciado", ultimoSilenciado)
                .putExtra("camara", ultimaCamara)
                .putExtra("desde", ultimoDesde == 0 ? System.currentTimeMillis() : ultimoDesde);
        // The flags are set before the start request, so a mostrar arriving in between sees the
        // new declaration and does not restart again.
        activa = true;
        conCamara = ultimaCamara;
        conPantalla = Pantalla.quiereServicio();
        try {
            // If this throws, onStartCommand never runs, so Pantalla is told here that the
            // declaration failed, which drops any pending screen permission.
            app.startForegroundService(intencion);
        } catch (RuntimeException error) {
            // si Android no lo deja arrancar, la pantalla no se puede compartir
            activa = false;
            Pantalla.alDeclarar(app, false);
        }
    }

    /**
     * Saca la notificacion y apaga el servicio cuando el usuario cuelga. Tambien deja de
     * compartir la pantalla.
     */
    public static void terminar(Context contexto) {
        // Stops screen capture and clears the declaration flags, so the next mostrar starts the
        // service again instead of only notifying.
        Pantalla.detener();
        activa = false;
        conCamara = false;
        conPantalla = false;
        final Context app = contexto.getApplicationContext();
        // The system removes the foreground notification once the service stops.
        app.stopService(new Intent(app, Llamada.class));
    }

    /**
     * Saca la accion del boton que tocaron en la notificacion,
     * o null si no tocaron ninguno.
     */
    public static String tomarAccion() {
        // getAndSet hands each action out once; a second tap before the app polls replaces the
        // first, so only the latest one is kept.
        return accion.getAndSet(null);
    }

    @Override
    public int onStartCommand(Intent intencion, int marcas, int id) {
        // A null intent skips both button checks and stops the service below.
        final String accionPedida = intencion == null ? null : intencion.getAction();

        // botones de la notificacion: dejan la accion esperando a que la app la tome
        if (SILENCIAR.equals(accionPedida)) {
            // Button taps only record the action and return, leaving the current notification and
            // foreground state as they are.
            accion.set("silenciar");
            return START_NOT_STICKY;
        }
        if (COLGAR.equals(accionPedida)) {
            accion.set("colgar");
            // Leaving also brings the app forward so it can act on the action; if the package has
            // no launch activity, only the action is recorded.
            final Intent abrir = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
            if (abrir != null) {
                // desde un servicio hace falta una tarea nueva para abrir la app
                abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(abrir);
                } catch (RuntimeException ignorado) {
                }
            }
            return START_NOT_STICKY;
        }
        if (intencion == null) {
            // sin intencion no hay nada que mostrar
            stopSelf();
            return START_NOT_STICKY;
        }

        // The extras are the ones arrancar wrote; a missing title or text gets a default in
        // construir.
        final String titulo = intencion.getStringExtra("titulo");
        final String texto = intencion.getStringExtra("texto");
        final Notification notificacion = construir(this, titulo, texto,
                intencion.getBooleanExtra("silenciado", false),
                intencion.getLongExtra("desde", System.currentTimeMillis()));

        // el micro siempre; la camara y la pantalla solo si se estan usando
        final boolean camara = intencion.getBooleanExtra("camara", false);
        final boolean pantalla = Pantalla.quiereServicio();
        boolean enPrimerPlano = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Example: camera on and screen permission pending gives MICROPHONE | CAMERA |
                // MEDIA_PROJECTION; camera off with no screen gives MICROPHONE alone. Typed starts
                // exist only from Android Q, so older versions use the untyped call.
                int tipos = camara
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                if (pantalla) {
                    tipos = tipos | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                }
                startForeground(ID, notificacion, tipos);
            } else {
                startForeground(ID, notificacion);
            }
            enPrimerPlano = true;
        } catch (RuntimeException error) {
            // si Android no acepta los tipos se intenta sin ellos,
            // pero asi la pantalla no se puede compartir
            try {
                // The untyped retry keeps the service and notification up, but enPrimerPlano stays
                // false, so Pantalla refuses to start capture.
                startForeground(ID, notificacion);
            } catch (RuntimeException otra) {
                // Both attempts failed; clearing activa makes the next mostrar try a restart.
                activa = false;
                stopSelf();
            }
        }
        // Reported whether or not the start worked, so a pending screen permission is either used
        // or discarded.
        Pantalla.alDeclarar(this, enPrimerPlano);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intencion) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Lets mostrar notice the service is gone and restart it instead of only notifying.
        activa = false;
        super.onDestroy();
    }

    /**
     * Es lo mismo de colgar, pero cuando el usuario saca la app de las recientes.
     * Al final mata el proceso.
     */
    @Override
    public void onTaskRemoved(Intent intencion) {
        // Same cleanup as terminar, but here the service removes its own notification and stops
        // itself. The process kill at the end then ends everything else the app had running.
        Pantalla.detener();
        activa = false;
        conCamara = false;
        conPantalla = false;
        stopForeground(STOP_FOREGROUND_REMOVE);

        final NotificationManager gestor =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (gestor != null) {
            gestor.cancel(ID);
        }
        stopSelf();
        super.onTaskRemoved(intencion);
        // Must come last: nothing after it runs.
        Process.killProcess(Process.myPid());
    }

    /**
     * Arma la notificacion con botones para silenciar y salir sin abrir la app.
     * 
     * El canal tiene importancia baja para que no haga ruido.
     */
    private static Notification construir(Context contexto, String titulo, String texto,
                                          boolean silenciado, long desde) {
        // Builds the notification with buttons to mute and to leave without opening the app.
        // Creating the channel again with the same id is allowed and lets changes from textos
        // reach its name and description. IMPORTANCE_LOW keeps it silent, and setOnlyAlertOnce
        // avoids alerting again on each update.
        final NotificationManager gestor =
                (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel canal = new NotificationChannel(CANAL, canalNombre,
                NotificationManager.IMPORTANCE_LOW);
        canal.setDescription(canalDescripcion);
        canal.setShowBadge(false);
        gestor.createNotificationChannel(canal);

        final Notification.Builder constructor = new Notification.Builder(contexto, CANAL);

        // Tocar la notificacion vuelve a traer la aplicacion
        final Intent abrir = contexto.getPackageManager()
                .getLaunchIntentForPackage(contexto.getPackageName());
        // Without a launch intent the notification is still shown, only without a tap action.
        final PendingIntent alAbrir = abrir == null ? null
                : PendingIntent.getActivity(contexto, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Los botones no abren nada: mandan la accion al servicio y la app la procesa despues.
        final int marca = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes 1 and 2 with their distinct actions keep the two button intents separate
        // from each other and from the tap intent (code 0); FLAG_IMMUTABLE stops the receiver from
        // filling in the intent.
        final PendingIntent alSilenciar = PendingIntent.getService(contexto, 1,
                new Intent(contexto, Llamada.class).setAction(SILENCIAR), marca);
        final PendingIntent alColgar = PendingIntent.getService(contexto, 2,
                new Intent(contexto, Llamada.class).setAction(COLGAR), marca);

        // setWhen with the kept start time plus setUsesChronometer counts elapsed time from desde,
        // so re-posting does not reset it. The mute button shows the unmute text while muted.
        constructor
                .setSmallIcon(silenciado
                        ? android.R.drawable.stat_notify_call_mute
                        : android.R.drawable.sym_call_outgoing)
                .setContentTitle(titulo == null ? "Milero" : titulo)
                .setContentText(texto == null ? "" : texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(desde)
                .setUsesChronometer(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null,
                        silenciado ? textoActivar : textoSilenciar, alSilenciar).build())
                .addAction(new Notification.Action.Builder(null, textoSalir, alColgar).build());
        if (alAbrir != null) {
            constructor.setContentIntent(alAbrir);
        }
        return constructor.build();
    }
}
