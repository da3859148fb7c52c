package com.zentaza.reparto;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

/*
 * Servicio en primer plano de la radio.
 *
 * Mantiene una notificación fija con el botón para hablar, recibe las
 * teclas multimedia por un MediaSession propio y las pasa al JS, y muestra
 * el aviso que enciende la pantalla cuando alguien habla por la radio con
 * el equipo apagado o bloqueado.
 */
public class RadioService extends Service {

    static final String ACCION_ESTADO = "com.zentaza.reparto.RADIO_ESTADO";
    static final String ACCION_TOQUE  = "com.zentaza.reparto.RADIO_TOQUE";
    static final String EXTRA_DESPERTAR = "nodcom_despertar";
    private static final String CANAL = "nodcom_radio";
    // canal del aviso de mensaje: importancia alta, visible sobre el bloqueo
    private static final String CANAL_AVISO = "nodcom_llamada";
    /**
     * The id of the fixed notification that startForeground shows.
     */
    private static final int NOTIF_ID = 4420;
    // id distinto del de la notificación fija: el aviso se quita por separado
    private static final int NOTIF_AVISO = 4421;

    /**
     * true only after the first onStartCommand has called startForeground; false again in
     * onDestroy.
     */
    static volatile boolean corriendo;
    /**
     * Set in onCreate and cleared in onDestroy; non-null means the service instance exists in this
     * process.
     */
    private static RadioService yo = null;

    // sesión de medios que recibe las teclas del auricular
    private MediaSession sesion;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String notaTexto = "Radio encendida";
    private String notaTitulo = "NodCom \u00b7 radio";
    private boolean notaHablando = false;

    // Actualiza la notificación; si el servicio no corre, lo arranca con
    // el estado en el intent.
    static void estado(Context ctx, String titulo, String texto,
            boolean hablando) {
        // If the service already exists, the fields change on the main thread, the same thread as
        // onStartCommand. A null titulo or texto keeps the previous value, while hablando is
        // always replaced.
        RadioService s = yo;
        if (s != null) {
            s.main.post(() -> {
                if (titulo != null) s.notaTitulo = titulo;
                if (texto != null) s.notaTexto = texto;
                s.notaHablando = hablando;
                s.primerPlano();
            });
            return;
        }
        // With no instance, the state travels in the intent, where a null titulo or texto also keeps
        // the default. The system requires startForeground soon after startForegroundService, and
        // onStartCommand does that through primerPlano.
        ContextCompat.startForegroundService(ctx,
            new Intent(ctx, RadioService.class)
                .setAction(ACCION_ESTADO)
                .putExtra("titulo", titulo)
                .putExtra("texto", texto)
                .putExtra("hablando", hablando));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        yo = this;
        // Channels must exist before any notification is posted on them.
        crearCanales();
        // MediaSession propia: las teclas multimedia llegan al JS como
        // press/release.
        sesion = new MediaSession(this, "NodCom");
        sesion.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent event) {
                KeyEvent key = event.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (key == null) return false;
                int kc = key.getKeyCode();
                if (kc != KeyEvent.KEYCODE_HEADSETHOOK
                        && kc != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        && kc != KeyEvent.KEYCODE_MEDIA_PLAY
                        && kc != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    return false;
                }
                if (key.getAction() == KeyEvent.ACTION_DOWN
                        && key.getRepeatCount() == 0) {
                    MainActivity.tecla("down");
                } else if (key.getAction() == KeyEvent.ACTION_UP) {
                    MainActivity.tecla("up");
                }
                return true; // repeticiones absorbidas
            }
        });
        // Reporting a playing state with play/pause actions makes the system route headset buttons
        // to this active session.
        android.media.session.PlaybackState st =
            new android.media.session.PlaybackState.Builder()
            .setActions(android.media.session.PlaybackState.ACTION_PLAY
                | android.media.session.PlaybackState.ACTION_PAUSE
                | android.media.session.PlaybackState.ACTION_PLAY_PAUSE)
            .setState(android.media.session.PlaybackState.STATE_PLAYING,
                0L,
                1f)
            .build();
        sesion.setPlaybackState(st);
        sesion.setActive(true);
        // primerPlano() se llama en onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action only refreshes the notification.
        String accion = intent == null ? null : intent.getAction();
        if (ACCION_ESTADO.equals(accion)) {
            if (intent.getStringExtra("texto") != null) notaTexto = intent.getStringExtra("texto");
            if (intent.getStringExtra("titulo") != null) notaTitulo = intent.getStringExtra("titulo");
            notaHablando = intent.getBooleanExtra("hablando", false);
        } else if (ACCION_TOQUE.equals(accion)) {
            // el botón de la notificación: una pulsación corta, 'down' y,
            // 60 ms después, 'up'
            MainActivity.tecla("down");
            main.postDelayed(() -> MainActivity.tecla("up"), 60);
        }
        // Runs for every start command, including ACCION_TOQUE, so each startForegroundService is
        // matched by a startForeground call.
        primerPlano();
        corriendo = true;
        // Not restarted after the system kills it; it comes back only through estado().
        return START_NOT_STICKY;
    }

    private void primerPlano() {
        // los intents de la notificación no se modifican: FLAG_IMMUTABLE
        Intent aMain = new Intent(this, MainActivity.class);
        PendingIntent tapPI = PendingIntent.getActivity(this, 0, aMain,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // botón Hablar/Enviar: vuelve a este servicio con ACCION_TOQUE
        Intent toqueI = new Intent(this, RadioService.class)
            .setAction(ACCION_TOQUE);
        // Request codes 0 and 1 keep the tap and button PendingIntents apart; they must not
        // collide with code 2 in despertar().
        PendingIntent toquePI = PendingIntent.getService(this, 1, toqueI,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // siempre el mismo id (NOTIF_ID): la notificación se actualiza sin
        // volver a sonar
        androidx.core.app.NotificationCompat.Builder b =
            new androidx.core.app.NotificationCompat.Builder(this, CANAL)
            .setContentTitle(notaTitulo)
            .setContentText(notaTexto)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(androidx.core.app.NotificationCompat
                .VISIBILITY_PUBLIC)
            .setContentIntent(tapPI)
            .addAction(0, notaHablando ? "Enviar" : "Hablar", toquePI)
            .setStyle(new androidx.media.app.NotificationCompat
                .MediaStyle()
                .setShowActionsInCompactView(0)
                .setMediaSession(android.support.v4.media.session
                    .MediaSessionCompat.Token
                    .fromToken(sesion.getSessionToken())))
            .setCategory(androidx.core.app.NotificationCompat
                .CATEGORY_SERVICE);
        android.app.Notification n = b.build();
        // Declaring the microphone type without RECORD_AUDIO makes startForeground throw on recent
        // Android versions, so the service still starts as media playback.
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.R) {
            // API 30+: el tipo micrófono sólo si ya se concedió el permiso
            // de grabar
            int tipo = ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
                ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            startForeground(NOTIF_ID, n, tipo);
        } else if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.Q) {
            // Typed startForeground exists only from API 29 (Q).
            startForeground(NOTIF_ID, n,
                android.content.pm.ServiceInfo
                    .FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    // ==== Aviso de mensaje entrante ====

    /**
     * Con la pantalla apagada o bloqueada, muestra un aviso de pantalla
     * completa con el nombre de quien habla; al tocarlo abre la app sobre
     * el bloqueo.
     */
    static void despertar(Context ctx, String de) {
        android.os.PowerManager pm = (android.os.PowerManager)
            ctx.getSystemService(POWER_SERVICE);
        android.app.KeyguardManager km = (android.app.KeyguardManager)
            ctx.getSystemService(KEYGUARD_SERVICE);
        // A missing PowerManager or KeyguardManager counts as screen on or not locked; with both
        // missing, no notice is shown.
        boolean pantallaVelada = pm != null && !pm.isInteractive();
        boolean sobreBloqueo = km != null && km.isKeyguardLocked();
        // With the screen on and unlocked, nothing is shown; the fixed notification is enough.
        if (pantallaVelada || sobreBloqueo) {
            Intent tapI =
                new Intent(ctx, MainActivity.class)
                    .putExtra(EXTRA_DESPERTAR, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Extras do not count when PendingIntents are matched. Reusing code 0 would make
            // FLAG_UPDATE_CURRENT add EXTRA_DESPERTAR to the normal tap intent of the fixed
            // notification.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2, tapI,
                PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
            // The same pi serves as the tap action and as the full-screen intent, so both open
            // MainActivity with EXTRA_DESPERTAR.
            android.app.Notification n =
                new androidx.core.app.NotificationCompat.Builder(
                        ctx, CANAL_AVISO)
                    .setContentTitle("NodCom")
                    .setContentText(de == null || de.isEmpty()
                        ? "Te están hablando por la radio"
                        : de + " te está hablando")
                    .setSmallIcon(
                        android.R.drawable.ic_btn_speak_now)
                    .setPriority(
                        androidx.core.app.NotificationCompat
                            .PRIORITY_MAX)
                    .setCategory(
                        androidx.core.app.NotificationCompat
                            .CATEGORY_CALL)
                    .setVisibility(
                        androidx.core.app.NotificationCompat
                            .VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    // si nadie lo mira, el aviso se va solo a los 30 s
                    .setTimeoutAfter(30 * 1000L)
                    .setContentIntent(pi)
                    .setFullScreenIntent(pi, true)
                    .build();
            NotificationManager nm = ctx.getSystemService(
                NotificationManager.class);
            // Always the same id, so a new message replaces the previous notice instead of
            // stacking.
            if (nm != null) nm.notify(NOTIF_AVISO, n);
        }
    }

    /** Quita el aviso de mensaje (la notificación fija queda). */
    static void quitarAviso(Context ctx) {
        NotificationManager nm = ctx.getSystemService(
            NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_AVISO);
    }

    private void crearCanales() {
        // Below Android 8.0 there are no channels, and the channel ids given to the builders are
        // ignored.
        if (android.os.Build.VERSION.SDK_INT
                < android.os.Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Once a channel exists, creating it again only updates its name and description. Its
        // importance, sound and lock-screen visibility keep their first values.
        NotificationChannel ch = new NotificationChannel(CANAL,
            "Radio", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(
            "Aviso fijo con el botón para hablar con la pantalla bloqueada");
        ch.setLockscreenVisibility(
            android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
        // importancia alta para que el aviso salga sobre el bloqueo, sin
        // sonido propio
        NotificationChannel cw = new NotificationChannel(CANAL_AVISO,
            "Mensajes de radio", NotificationManager.IMPORTANCE_HIGH);
        cw.setDescription(
            "Prende la pantalla cuando te hablan por la radio");
        // No channel sound: the high importance only serves to show the notice over the lock
        // screen.
        cw.setSound(null, null);
        cw.setLockscreenVisibility(
            android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(cw);
    }

    @Override
    public void onDestroy() {
        // The flags are cleared first, so estado() stops posting to this instance and starts a new
        // service instead.
        corriendo = false;
        yo = null;
        if (sesion != null) {
            sesion.setActive(false);
            sesion.release();
        }
        // que no quede el aviso huérfano
        quitarAviso(this);
        super.onDestroy();
    }

    @Override
    public android.os.IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
