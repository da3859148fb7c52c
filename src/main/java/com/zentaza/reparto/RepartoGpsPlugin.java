package com.zentaza.reparto;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Puente JavaScript <-> servicio GPS, radio en segundo plano y audio del casco
 * Bluetooth (micrófono nativo, canal SCO, pitidos y pruebas de micrófono).
 */
@CapacitorPlugin(
    name = "RepartoGps",
    permissions = {
        @Permission(alias = "ubicacion", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "notificaciones", strings = {
            Manifest.permission.POST_NOTIFICATIONS
        })
    }
)
public class RepartoGpsPlugin extends Plugin {
    /** Demora antes de cerrar el canal del casco al soltar el micro. */
    private static final int BT_SOLTAR_MS = 1200;

    private volatile boolean grabando = false;
    /** Sube en cada micNativo(on): la grabación anterior se apaga sola. */
    private volatile int micVuelta = 0;
    /** El canal SCO está conectado (lo actualiza el receptor de estado SCO). */
    private volatile boolean scoConectado = false;
    // Delayed closes, SCO polling, routing callbacks and the mic check all run on the main looper.
    private final Handler btH = new Handler(Looper.getMainLooper());
    private BroadcastReceiver scoRx;
    /** El canal de micro del casco está abierto. */
    private boolean scoAbierto = false;
    // A single Runnable instance, so removeCallbacks can cancel a scheduled close.
    private final Runnable btSoltar = this::scoCerrar;
    /** El canal se abrió por SCO clásico (startBluetoothSco) y no por dispositivo de comunicación. */
    private boolean scoLegacy = false;
    /** El modo abierto es LLAMADA: el audio va por una llamada gestionada, no por SCO.
        See LlamadaRadio. */
    private boolean modoLlamada = false;

    @PluginMethod
    public void iniciar(PluginCall call) {
        String url = call.getString("url");
        String token = call.getString("token");
        if (url == null || url.isEmpty() || token == null || token.isEmpty()) {
            call.reject("Faltan url o token");
            return;
        }

        SharedPreferences prefs = RepartoGpsService.prefs(getContext());
        prefs.edit()
            .putString(RepartoGpsService.K_URL, url.replaceAll("/+$", ""))
            .putString(RepartoGpsService.K_TOKEN, token)
            .remove(RepartoGpsService.K_ERROR)
            .apply();

        boolean ubicOk = getPermissionState("ubicacion") == PermissionState.GRANTED;
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so below that it counts as
        // granted.
        boolean notifOk = Build.VERSION.SDK_INT < 33
            || getPermissionState("notificaciones") == PermissionState.GRANTED;
        if (ubicOk && notifOk) {
            arrancar(call);
            return;
        }

        String[] aliases = Build.VERSION.SDK_INT >= 33
            ? new String[] { "ubicacion", "notificaciones" }
            : new String[] { "ubicacion" };
        // The callback name must match the @PermissionCallback method.
        requestPermissionForAliases(aliases, call, "permisosRespuesta");
    }

    @PermissionCallback
    private void permisosRespuesta(PluginCall call) {
        boolean ubicOk = getPermissionState("ubicacion") == PermissionState.GRANTED;
        if (!ubicOk) {
            call.reject("Permiso de ubicación denegado", "NOT_AUTHORIZED");
            return;
        }
        // Aunque se niegue la notificación igual se puede rastrear.
        arrancar(call);
    }

    private void arrancar(PluginCall call) {
        try {
            Context ctx = getContext();
            ContextCompat.startForegroundService(ctx, new Intent(ctx, RepartoGpsService.class));
            // Se ofrece UNA vez la exención de la optimización de batería.
            pedirBateriaUnaVez(ctx);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo iniciar el servicio: " + e.getMessage());
        }
    }

    private void pedirBateriaUnaVez(Context ctx) {
        SharedPreferences prefs = RepartoGpsService.prefs(ctx);
        android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Nothing is asked if it was asked before or the app is already exempt.
        if (prefs.getBoolean("bateria_pedida", false)
            || (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()))) {
            return;
        }
        // The flag is saved before the screen opens, so the request is never repeated, even if the
        // screen fails to open.
        prefs.edit().putBoolean("bateria_pedida", true).apply();
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            // el dispositivo no ofrece la pantalla de exención
        }
    }

    @PluginMethod
    public void detener(PluginCall call) {
        Context ctx = getContext();
        // Borrar token y cola antes de detener el servicio.
        RepartoGpsService.prefs(ctx).edit()
            .remove(RepartoGpsService.K_TOKEN).remove(RepartoGpsService.K_COLA).apply();
        ctx.stopService(new Intent(ctx, RepartoGpsService.class));
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        SharedPreferences prefs = RepartoGpsService.prefs(getContext());
        JSObject out = new JSObject();
        out.put("activo", RepartoGpsService.corriendo);
        out.put("ultimoEnvio", prefs.getLong(RepartoGpsService.K_ULTIMO_ENVIO, 0L));
        out.put("pendientes", RepartoGpsService.contarCola(prefs));
        String err = prefs.getString(RepartoGpsService.K_ERROR, null);
        out.put("ultimoError", err == null ? "" : err);
        // Batería leída en el momento: [nivel, cargando].
        int[] bat = RepartoGpsService.bateria(getContext());
        out.put("bateria", bat[0]);
        out.put("cargando", bat[1] == 1);
        // Versión de la APK instalada.
        try {
            out.put("versionApk", getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (Exception e) { out.put("versionApk", ""); }
        call.resolve(out);
    }

    /**
     * Devuelve una ubicación fresca. Si getCurrentLocation no da resultado (o se
     * cancela a los 8 s), se sirve la última ubicación conocida si tiene menos de
     * 2 min. Los rechazos llevan code para distinguir permiso denegado de
     * "todavía no hay ubicación".
     */
    @PluginMethod
    public void ubicacionActual(PluginCall call) {
        if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
            call.reject("Falta el permiso de ubicación", "NOT_AUTHORIZED");
            return;
        }
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getContext());
        CancellationTokenSource cts = new CancellationTokenSource();
        AtomicBoolean respondido = new AtomicBoolean(false);
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(cts::cancel, 8000);

        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.getToken())
            .addOnCompleteListener(task -> {
                // Drops the pending 8 s cancel. This handler belongs to this call only, so
                // clearing everything on it is enough.
                h.removeCallbacksAndMessages(null);
                Location loc = task.isSuccessful() ? task.getResult() : null;
                if (loc != null) {
                    responderUbicacion(call, respondido, loc);
                    return;
                }
                client.getLastLocation().addOnCompleteListener(t2 -> {
                    Location last = t2.isSuccessful() ? t2.getResult() : null;
                    // Age is in seconds. With no fix it is Long.MAX_VALUE so the 120 s test fails,
                    // and a timestamp from the future is clamped to 0.
                    long edad = last == null ? Long.MAX_VALUE
                        : Math.max(0, (System.currentTimeMillis() - last.getTime()) / 1000);
                    if (last != null && edad < 120) {
                        responderUbicacion(call, respondido, last);
                    } else if (respondido.compareAndSet(false, true)) {
                        call.reject("Sin ubicación disponible", "SIN_UBICACION");
                    }
                });
            });
    }

    /** Responde con la ubicación una sola vez. */
    private void responderUbicacion(PluginCall call, AtomicBoolean respondido, Location loc) {
        if (!respondido.compareAndSet(false, true)) return;
        long ahora = System.currentTimeMillis() / 1000;
        // Seconds. A fix with time 0 is stamped with the current time.
        long ts = loc.getTime() > 0 ? loc.getTime() / 1000 : ahora;
        JSObject out = new JSObject();
        out.put("lat", loc.getLatitude());
        out.put("lng", loc.getLongitude());
        // -1 means the fix carries no accuracy.
        out.put("precision", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : -1);
        // A future timestamp is clamped to now, so antiguedadSeg is never negative.
        out.put("ts", Math.min(ts, ahora));
        out.put("antiguedadSeg", Math.max(0, ahora - ts));
        call.resolve(out);
    }

    /** Micrófono nativo (PCM 16 kHz mono) -> webview como base64. Se prende con
        on=true y se apaga con on=false. */
    @PluginMethod
    public void micNativo(PluginCall call) {
        // A missing "on" means off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (!on) {
            // Resolves at once. The thread releases the mic when its current read returns.
            grabando = false; // el hilo se apaga solo y libera el micro
            call.resolve();
            return;
        }
        if (grabando) {
            call.resolve(); // ya está transmitiendo
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            call.reject("Sin permiso de micrófono");
            return;
        }
        AudioRecord rec;
        // Efectos de esta grabación: el hilo lector los libera con el micro.
        final java.util.List<android.media.audiofx.AudioEffect> efectos = new java.util.ArrayList<>();
        try {
            // The source defaults to "vc".
            int fuente = fuente(call.getString("fuente", "vc"));
            final int SR = 16000;
            int min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(fuente, SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, SR * 2 / 5));
            // A recorder that failed to initialise is released before rejecting.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                call.reject("No se pudo abrir el micrófono");
                return;
            }
            // Control de ganancia y supresor de ruido si el equipo los tiene.
            if (android.media.audiofx.AutomaticGainControl.isAvailable()) {
                android.media.audiofx.AutomaticGainControl agc =
                    android.media.audiofx.AutomaticGainControl.create(rec.getAudioSessionId());
                if (agc != null) { agc.setEnabled(true); efectos.add(agc); }
            }
            if (android.media.audiofx.NoiseSuppressor.isAvailable()) {
                android.media.audiofx.NoiseSuppressor ns =
                    android.media.audiofx.NoiseSuppressor.create(rec.getAudioSessionId());
                if (ns != null) { ns.setEnabled(true); efectos.add(ns); }
            }
            // Si hay entrada SCO se engancha el micro al casco.
            android.media.AudioDeviceInfo sco = entradaSco();
            // The preferred device is set before recording starts.
            if (sco != null) rec.setPreferredDevice(sco);
            rec.startRecording();
        } catch (Exception e) {
            call.reject("No se pudo abrir el micrófono: " + e.getMessage());
            return;
        }
        grabando = true;
        // Each on=true bumps micVuelta, and the reader thread and the delayed check keep their own
        // copy, so an older loop stops as soon as a newer recording starts.
        final int vuelta = ++micVuelta;
        // Con pb se reproduce silencio por el canal del casco mientras se graba.
        final boolean conSilencio = Boolean.TRUE.equals(call.getBoolean("pb", false));
        // Silence starts here and is stopped by the reader thread when it finishes, unless a newer
        // silencioOn or silencioOff already moved the round on.
        if (conSilencio) silencioOn();
        final int pb = pbVuelta;
        // Se informa el dispositivo también cuando el sistema cambia el ruteo.
        rec.addOnRoutingChangedListener(r -> informarMic(rec), btH);
        // 500 ms después, si el micro no quedó en el casco, volver a engancharlo por SCO.
        btH.postDelayed(() -> {
            // Skipped when recording stopped or a newer round exists, so it only touches the
            // recorder that is still in use.
            if (vuelta != micVuelta || !grabando) return;
            android.media.AudioDeviceInfo ruteo = rec.getRoutedDevice();
            if (ruteo == null || ruteo.getType() != android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                android.media.AudioDeviceInfo c = entradaSco();
                if (c != null) rec.setPreferredDevice(c);
            }
            informarMic(rec);
        }, 500);
        new Thread(() -> {
            final int TAMANO = 1600; // 100 ms
            short[] muestras = new short[TAMANO];
            byte[] bytes = new byte[TAMANO * 2];
            // The loop ends when grabando goes false or a newer round starts; cleanup then runs
            // below.
            while (grabando && vuelta == micVuelta) {
                // 1600 samples at 16000 Hz is 100 ms, so blocking reads send one chunk about every
                // 100 ms.
                int leidas = rec.read(muestras, 0, TAMANO); // bloquea: pace real
                // A negative count is a read error and ends the loop.
                if (leidas < 0) break; // error -> soltar
                for (int i = 0; i < leidas; i++) {
                    // Samples go out little-endian, low byte first: 0x1234 becomes 0x34, 0x12, and
                    // -2 (0xFFFE) becomes 0xFE, 0xFF.
                    bytes[i * 2] = (byte) muestras[i];
                    bytes[i * 2 + 1] = (byte) (muestras[i] >> 8);
                }
                // Only leidas*2 bytes are encoded, so a short read never resends stale bytes left
                // over from the previous chunk.
                MainActivity.mic(Base64.encodeToString(bytes, 0, leidas * 2, Base64.NO_WRAP));
            }
            // Solo el hilo de ESTA vuelta apaga la bandera.
            if (vuelta == micVuelta) grabando = false;
            if (conSilencio && pb == pbVuelta) silencioOff();
            // stop() may throw, but release() still runs.
            try { rec.stop(); } catch (Exception ignored) {}
            rec.release();
            for (android.media.audiofx.AudioEffect ef : efectos) ef.release();
        }, "nodcom-mic").start();
        call.resolve();
    }

    /** Dispositivo de ENTRADA SCO (el mic del casco). */
    private android.media.AudioDeviceInfo entradaSco() {
        for (android.media.AudioDeviceInfo d : ((AudioManager)
            getContext().getSystemService(Context.AUDIO_SERVICE))
            .getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (d.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return d;
        }
        return null;
    }

    /** Fuente del micro: "mic" usa el mic directo; si no, voice communication. */
    private static int fuente(String s) {
        return "mic".equals(s) ? MediaRecorder.AudioSource.MIC
            : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    /** Informa el dispositivo real del micro ("casco"/"celular"/"otro"). */
    private void informarMic(AudioRecord rec) {
        android.media.AudioDeviceInfo r;
        // If the route can't be read, nothing is reported.
        try { r = rec.getRoutedDevice(); } catch (Exception e) { return; }
        if (r == null) return;
        int t = r.getType();
        String disp = t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? "casco"
            : t == android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC ? "celular"
            : (t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                || t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET) ? "auricular con cable"
            : "otro (" + t + ")";
        MainActivity.micDisp(disp);
    }

    /** Receptor del estado SCO, registrado mientras viva el plugin. */
    @Override
    public void load() {
        scoRx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any state other than CONNECTED, including a missing extra (-1), counts as
                // disconnected.
                scoConectado = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                    == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            }
        };
        ContextCompat.registerReceiver(getContext(), scoRx,
            new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
            ContextCompat.RECEIVER_EXPORTED);
    }

    /** Abre (on=true) o suelta con demora (on=false) el canal del casco.
        Responde bt=true si el SCO quedó conectado dentro de 3 s. */
    @PluginMethod
    public void micBluetooth(final PluginCall call) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Any press or release cancels a pending delayed close, so pressing again within 1200 ms
        // keeps the channel open.
        btH.removeCallbacks(btSoltar);
        if (!Boolean.TRUE.equals(call.getBoolean("on", false))) {
            // Soltado: el canal se cierra un rato después.
            if (scoAbierto) btH.postDelayed(btSoltar, BT_SOLTAR_MS);
            call.resolve();
            return;
        }
        // Apretado: abrir el canal si no está abierto.
        if (!scoAbierto) scoConectado = false; // no heredar un estado anterior
        String modo = call.getString("modo", "com");
        if (!abrirModo(am, modo)) {
            JSObject no = new JSObject();
            no.put("bt", false);
            call.resolve(no);
            return;
        }
        // Polls every 50 ms on the main looper for up to 3000 ms. The call resolves exactly once,
        // with bt=false on timeout, while the channel stays marked open.
        long hasta = System.currentTimeMillis() + 3000; // techo de espera
        Runnable chequear = new Runnable() {
            @Override
            public void run() {
                if (scoConectado || System.currentTimeMillis() > hasta) {
                    JSObject out = new JSObject();
                    out.put("bt", scoConectado);
                    call.resolve(out);
                } else {
                    btH.postDelayed(this, 50);
                }
            }
        };
        btH.post(chequear);
    }

    /** Pitido PTT de inicio o de fin: por el canal del casco si está abierto,
        si no por el parlante. */
    @PluginMethod
    public void pitido(final PluginCall call) {
        boolean fin = "fin".equals(call.getString("tipo"));
        try {
            // Si el volumen está por debajo del 80 % se sube para el pitido y al
            // terminar se restituye.
            boolean scoAbierto = this.scoAbierto;
            int stream = scoAbierto ? AudioManager.STREAM_VOICE_CALL
                : AudioManager.STREAM_MUSIC;
            AudioManager am =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int vol = am.getStreamVolume(stream);
            // 80 % rounded up: a maximum of 15 gives 12, and 7 gives 6.
            int fijo = (int) Math.ceil(am.getStreamMaxVolume(stream) * 0.80);
            if (vol < fijo) {
                try { am.setStreamVolume(stream, fijo, 0); } catch (Exception ignored) {}
            }
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(scoAbierto
                    ? android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION
                    : android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            Uri uri = Uri.parse("android.resource://" + getContext().getPackageName()
                + "/" + (fin ? R.raw.ptt_fin : R.raw.ptt_inicio));
            mp.setDataSource(getContext(), uri);
            mp.setOnCompletionListener(m -> {
                m.release();
                // The volume is restored to the value read before the beep, and only if it was
                // raised.
                if (vol < fijo) {
                    try { am.setStreamVolume(stream, vol, 0); } catch (Exception ignored) {}
                }
            });
            mp.prepare();
            mp.start();
            call.resolve();
        } catch (Exception e) {
            call.reject("Sin pitido");
        }
    }

    /** Cierra el canal de micro (llamada, SCO o dispositivo de comunicación) y restituye. */
    private void scoCerrar() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Call mode only hangs up. The audio mode and SCO state are left as they are.
        if (modoLlamada) {
            modoLlamada = false;
            LlamadaRadio.colgar();
            scoAbierto = false;
            return;
        }
        try {
            if (scoLegacy) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            } else if (Build.VERSION.SDK_INT >= 31) {
                am.clearCommunicationDevice();
            }
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
        // The channel is marked closed even if one of the calls above throws.
        scoAbierto = false;
    }

    /** Abre el canal del casco en el modo pedido. true -> quedó abierto;
        false -> no hay casco o no se pudo abrir. */
    private boolean abrirModo(AudioManager am, String modo) {
        // LLAMADA: el audio va por una llamada gestionada; sin casco no se abre.
        if ("llamada".equals(modo) && Build.VERSION.SDK_INT >= 26) {
            if (scoAbierto && modoLlamada) return true;     // ya abierto
            if (scoAbierto) scoCerrar();                    // venía de SCO/dev
            // The call mode needs an SCO input or an SCO communication device, otherwise no call
            // is placed.
            if (entradaSco() == null && !tieneCasco(am)) return false;
            if (!LlamadaRadio.llamar(getContext())) return false;
            modoLlamada = true;
            scoAbierto = true;
            return true;
        }
        // Leaving call mode hangs up first, so a call and an SCO channel are never both open.
        if (scoAbierto && modoLlamada) scoCerrar();         // volviendo de llamada
        // Casco disponible como dispositivo de comunicación (Android 12+).
        android.media.AudioDeviceInfo dev = null;
        if (Build.VERSION.SDK_INT >= 31) {
            for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                if (d.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) { dev = d; break; }
        }
        if (dev == null && entradaSco() == null) return false;
        // SCO clásico si se pide "sco", en Android < 12 o sin dispositivo de comunicación.
        boolean legacy = "sco".equals(modo) || Build.VERSION.SDK_INT < 31 || dev == null;
        // Reuse the channel only if it is already open with the same kind. A different kind is
        // closed and reopened below.
        if (scoAbierto && legacy == scoLegacy) return true; // ya abierto
        try {
            if (scoAbierto) scoCerrar();                    // cambiar de canal
            // The audio mode is set to in-communication before SCO is started or the device is
            // chosen.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            scoLegacy = legacy;
            if (legacy) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else {
                am.setCommunicationDevice(dev);
            }
            scoAbierto = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** ¿Hay casco bluetooth disponible para el canal de comunicación? */
    private static boolean tieneCasco(AudioManager am) {
        if (Build.VERSION.SDK_INT >= 31) {
            for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                if (d.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
        }
        return false;
    }

    /** Prueba el micro en cada combinación de modo, fuente y silencio, y devuelve las mediciones. */
    @PluginMethod
    public void probarMic(final PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            call.reject("Sin permiso de micrófono");
            return;
        }
        if (grabando) {
            call.reject("Soltá la radio antes de probar");
            return;
        }
        new Thread(() -> {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            JSArray res = new JSArray();
            // modo + fuente + pb
            final String[][] CASOS = {
                { "com", "vc", "" }, { "com", "mic", "" }, { "sco", "vc", "" },
                { "sco", "mic", "" }, { "llamada", "vc", "" },
                // con silencio por el canal del casco
                { "com", "vc", "pb" }, { "sco", "vc", "pb" }, { "com", "mic", "pb" },
                // mic del celular, sin abrir el canal del casco
                { "celular", "mic", "" },
            };
            for (String[] caso : CASOS) {
                // "com" needs a communication device, which requires API 31.
                if ("com".equals(caso[0]) && Build.VERSION.SDK_INT < 31) continue;
                // These API checks match abrirModo. Without them, "llamada" below API 26 would
                // fall through to the SCO path and be reported under the wrong mode.
                if ("llamada".equals(caso[0]) && Build.VERSION.SDK_INT < 26) continue;
                JSObject caja = new JSObject();
                caja.put("modo", caso[0]);
                caja.put("fuente", caso[1]);
                caja.put("pb", "pb".equals(caso[2]));
                // Cancels a delayed close left over from an earlier release, so it cannot shut the
                // channel in the middle of a pass.
                btH.post(() -> btH.removeCallbacks(btSoltar));
                scoConectado = false; // anti-herencia entre pasadas
                if ("celular".equals(caso[0])) {
                    // Si había un canal abierto de antes, se cierra primero.
                    if (scoAbierto) scoCerrar();
                    dormir(400);
                    medir(fuente(caso[1]), 2500, caja, false);
                    res.put(caja);
                    continue;
                }
                if (!abrirModo(am, caso[0])) {
                    // Sin casco no hay captura posible: se reporta y se saltea.
                    caja.put("db", -200);
                    caja.put("disp", "sin casco");
                    res.put(caja);
                    continue;
                }
                // Espera a que el SCO conecte (más margen para la llamada).
                long hasta = System.currentTimeMillis() + ("llamada".equals(caso[0]) ? 4000 : 3000);
                while (!scoConectado && System.currentTimeMillis() < hasta) dormir(50);
                dormir(300); // que asiente el ruteo del micro
                if ("pb".equals(caso[2])) { silencioOn(); dormir(300); }
                // Stores whether SCO connected, even when the wait timed out.
                caja.put("sco", scoConectado);
                medir(fuente(caso[1]), 2500, caja, true);
                silencioOff();
                scoCerrar();
                // The pause after closing lets the next pass start with the channel shut.
                dormir(600); // la pasada siguiente arranca con el canal ya cerrado
                res.put(caja);
            }
            JSObject caja = new JSObject();
            caja.put("resultados", res);
            // The response is {resultados: [...]} with one entry per pass that ran.
            call.resolve(caja);
        }, "nodcom-prueba-mic").start();
    }

    /** Sube en cada silencioOn/silencioOff: el hilo de silencio anterior se apaga solo. */
    private volatile int pbVuelta = 0;

    /** Reproduce un silencio casi inaudible por el canal de comunicación hasta
        que silencioOff() corre la vuelta. */
    private void silencioOn() {
        // Each silencioOn or silencioOff bumps pbVuelta. That stops any earlier silence thread, so
        // at most one keeps writing.
        final int vuelta = ++pbVuelta;
        new Thread(() -> {
            AudioTrack t = null;
            try {
                // Track en MODE_STREAM con escritura bloqueante.
                final int SR = 16000;
                int min = AudioTrack.getMinBufferSize(SR,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                t = new AudioTrack.Builder()
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SR)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(Math.max(min, SR / 5 * 2))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
                t.play();
                // 16000/20 = 800 samples, which is 50 ms.
                short[] ruido = new short[SR / 20]; // 50 ms
                for (int i = 0; i < ruido.length; i++)
                    ruido[i] = (short) ((i & 1) == 0 ? 2 : -2); // casi inaudible
                while (vuelta == pbVuelta) t.write(ruido, 0, ruido.length);
            } catch (Exception ignored) {
            } finally {
                // The track is stopped and released even when building or playing it threw.
                if (t != null) { try { t.stop(); } catch (Exception ignored) {} t.release(); }
            }
        }, "nodcom-silencio").start();
    }

    private void silencioOff() { pbVuelta++; } // el hilo suelta el track

    private static void dormir(long ms) {
        // An interrupt is ignored, so the sleep may end early.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    /** Captura breve y reporta pico, potencia en dB, porcentaje de ceros y
        dispositivo de entrada. */
    private void medir(int fuente, int msTecho, JSObject caja, boolean audioOut) {
        AudioRecord r = null;
        try {
            final int SR = 16000;
            int min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
            r = new AudioRecord(fuente, SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, SR * 2 / 5));
            // Con casco se fuerza el ruteo a la entrada SCO.
            if (audioOut) {
                android.media.AudioDeviceInfo sco = entradaSco();
                if (sco != null) r.setPreferredDevice(sco);
            }
            r.startRecording();
            // 1600 samples is 100 ms per read.
            short[] b = new short[SR / 10];
            long fin = System.currentTimeMillis() + msTecho;
            double sum = 0; long ceros = 0, total = 0; int pico = 0;
            // Bounded by time. The last 100 ms read can go past msTecho, so 2500 ms means about 25
            // reads.
            while (System.currentTimeMillis() < fin) {
                int n = r.read(b, 0, b.length);
                if (n < 0) break;
                for (int i = 0; i < n; i++) {
                    // Each square is at most 2^30 and is summed in a double.
                    sum += (double) b[i] * b[i];
                    if (b[i] == 0) ceros++;
                    // The int cast makes -32768 give a peak of 32768.
                    pico = Math.max(pico, Math.abs((int) b[i]));
                }
                total += n;
            }
            caja.put("pico", pico);
            // With nothing read, ceros reports 100 and db about -180.
            caja.put("ceros", total > 0 ? Math.round(ceros * 100.0 / total) : 100);
            // RMS is normalised to full scale (32768), so the result is in dBFS. rms 0.01 gives
            // -40, and a full-scale sine gives about -3.
            double rms = total > 0 ? Math.sqrt(sum / total) / 32768.0 : 0;
            // The 1e-9 keeps the log finite, so pure silence reads -180 rather than -infinity.
            caja.put("db", Math.round(20 * Math.log10(rms + 1e-9)));
            // Dispositivo por el que entró el audio medido.
            android.media.AudioDeviceInfo rd = r.getRoutedDevice();
            caja.put("disp", rd == null ? "?"
                : rd.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? "casco"
                : rd.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC ? "celular"
                : "otro " + rd.getType());
        } catch (Exception e) {
            caja.put("db", -200);
            caja.put("disp", "error");
        } finally {
            if (r != null) { try { r.stop(); } catch (Exception ignored) {} r.release(); }
        }
    }

    @Override
    protected void handleOnDestroy() {
        grabando = false;
        // unregisterReceiver throws if the receiver is not registered, so the exception is
        // swallowed.
        try { getContext().unregisterReceiver(scoRx); } catch (Exception ignored) {}
        btH.removeCallbacks(btSoltar);
        // The channel is closed directly, since the pending delayed close was just cancelled.
        if (scoAbierto) scoCerrar(); // cierra el canal si el plugin muere con él abierto
    }

    /** Arranca o actualiza el servicio en primer plano de la radio con su título,
        texto y si se está hablando. */
    @PluginMethod
    public void radioEstado(PluginCall call) {
        try {
            RadioService.estado(getContext(),
                call.getString("titulo"), call.getString("texto"),
                Boolean.TRUE.equals(call.getBoolean("hablando", false)));
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo iniciar la radio en segundo plano: " + e.getMessage());
        }
    }

    /** Detiene el servicio de la radio. */
    @PluginMethod
    public void radioDetener(PluginCall call) {
        getContext().stopService(new Intent(getContext(), RadioService.class));
        call.resolve();
    }

    /** ¡DESPERTAR! — avisa al servicio de la radio de quién despierta. */
    @PluginMethod
    public void despertar(PluginCall call) {
        RadioService.despertar(getContext(), call.getString("quien"));
        call.resolve();
    }

    /** ¿Puede la alarma mostrarse a pantalla completa? En Android 14+ depende del
        permiso especial de full-screen intent; si falta y se pide, se abre su
        pantalla de ajustes. */
    @PluginMethod
    public void permisoDespertar(PluginCall call) {
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        // Below API 34 a full-screen alarm needs no special permission.
        boolean full = Build.VERSION.SDK_INT < 34
            || (nm != null && nm.canUseFullScreenIntent());
        // Settings open only when "pedir" is set. "ok" reports the state from before any change.
        if (!full && Boolean.TRUE.equals(call.getBoolean("pedir", false))) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        JSObject out = new JSObject();
        out.put("ok", full);
        call.resolve(out);
    }

    /** Abre la pantalla de ajustes de la app. */
    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /** Abre el pedido de exención de batería (o la lista de exenciones si ya está
        exenta) y responde si ya estaba excluida. */
    @PluginMethod
    public void ajustesBateria(PluginCall call) {
        Context ctx = getContext();
        android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // yaExcluida reports the state from before the screen opens.
        boolean exenta = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        Intent i;
        if (!exenta) {
            i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
        } else {
            i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (Exception e) {
            // If the exemption screen can't open, the app's details screen opens instead.
            Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.getPackageName(), null));
            fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(fb);
        }
        JSObject out = new JSObject();
        out.put("yaExcluida", exenta);
        call.resolve(out);
    }
}
