package com.zentaza.reparto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rastreo de la ubicación durante el turno.
 *
 * Foreground service con notificación fija y permanente (tipo `location`)
 * mientras se comparte la ubicación.
 *
 * Captura por FusedLocationProvider, filtra por precisión y distancia mínima,
 * encola los puntos en SharedPreferences (sobrevive al cierre de la app) y los
 * envía por lotes; los puntos enviados se quitan de la cola local.
 */
public class RepartoGpsService extends Service {

    static final String PREFS = "reparto_gps";
    static final String K_TOKEN = "token";
    static final String K_URL = "url";
    static final String K_COLA = "cola"; // JSON array de puntos pendientes
    static final String K_ULT_LAT = "ult_lat";
    static final String K_ULT_LNG = "ult_lng";
    static final String K_ULT_TS = "ult_ts";
    static final String K_ULTIMO_ENVIO = "ultimo_envio";
    static final String K_ERROR = "ultimo_error";

    /** Indica si las actualizaciones de ubicación están activas. */
    static volatile boolean corriendo = false;

    private static final String CANAL = "reparto_gps";
    private static final int NOTIF_ID = 4410;
    private static final float PRECISION_MAX_M = 60f;  // descartar lecturas menos precisas
    private static final float MIN_DISTANCIA_M = 25f;  // ~1 punto por cada 25 m de movimiento
    private static final long MIN_ENTRE_PUNTOS_S = 15; // pasado este lapso, el punto se acepta aunque no haya movimiento
    private static final long INTERVALO_PEDIDO_MS = 10_000;
    /**
     * Each POST carries at most this many points.
     */
    private static final int LOTE = 200;
    private static final int TOPE_COLA = 500; // más allá, se descartan los viejos
    /**
     * The lock is static so every instance and contarCola serialize the read-modify-write of the
     * queue string.
     */
    private static final Object LOCK = new Object();
    /**
     * Puntos que el tope quitó del frente de la cola; enviarCola descuenta del lote los que se
     * fueron durante el POST.
     */
    private static long recortados = 0;

    private FusedLocationProviderClient cliente;
    private LocationCallback callback;
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    static int contarCola(SharedPreferences sp) {
        try {
            synchronized (LOCK) {
                // A stored queue that can't be parsed counts as empty.
                return new JSONArray(sp.getString(K_COLA, "[]")).length();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        crearCanal();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = prefs(this);
        if (sp.getString(K_TOKEN, null) == null || sp.getString(K_URL, null) == null) {
            // Sin sesión vinculada no hay a dónde rastrear: no mostrar aviso vacío.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            ponerEnPrimerPlano();
        } catch (SecurityException e) {
            // Desde Android 14 el primer plano de tipo ubicación exige el permiso: sin él, se
            // guarda el error y el servicio se detiene, como en iniciarUbicacion.
            error("Falta el permiso de ubicación");
            stopSelf();
            return START_NOT_STICKY;
        }
        // This avoids registering a second callback when the service is started again while it is
        // already running.
        if (!corriendo) iniciarUbicacion();
        return START_STICKY;
    }

    private void ponerEnPrimerPlano() {
        Intent abrir = new Intent(this, MainActivity.class);
        PendingIntent tap = PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CANAL)
                .setContentTitle("NodCom")
                .setContentText("Compartiendo tu ubicación durante el turno")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tap)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The overload that takes a foreground service type exists only from Android 10.
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    private void crearCanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(CANAL, "Ubicación del turno",
                    NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Aviso fijo mientras se comparte la ubicación durante el turno");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(c);
        }
    }

    private void iniciarUbicacion() {
        cliente = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest req = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, INTERVALO_PEDIDO_MS)
                .setMinUpdateIntervalMillis(5_000)
                .setWaitForAccurateLocation(false)
                .build();
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult r) {
                // A single result can carry several fixes. Each one is checked against the base
                // saved by the previous fix.
                for (Location loc : r.getLocations()) procesar(loc);
            }
        };
        try {
            // Callbacks arrive on the main looper, so procesar and encolar run on the main thread.
            cliente.requestLocationUpdates(req, callback, Looper.getMainLooper());
            // The flag is set only after the request succeeds, so a later start can retry after a
            // SecurityException.
            corriendo = true;
            prefs(this).edit().remove(K_ERROR).apply();
        } catch (SecurityException e) {
            // The error is saved before stopping so it can still be read afterwards.
            error("Falta el permiso de ubicación");
            stopSelf();
        }
    }

    private void procesar(Location loc) {
        SharedPreferences sp = prefs(this);
        // Times are kept in seconds throughout.
        long ahora = System.currentTimeMillis() / 1000;
        // Solo con un punto guardado reciente (<10 min) se descartan lecturas
        // imprecisas; sin él, una lectura imprecisa se acepta igual.
        boolean frescaOK = sp.getLong(K_ULT_TS, 0) > 0
                && ahora - sp.getLong(K_ULT_TS, 0) < 600;
        if (loc.hasAccuracy() && loc.getAccuracy() > PRECISION_MAX_M && frescaOK) return;

        long ultTs = sp.getLong(K_ULT_TS, 0);
        if (ultTs > 0) {
            float[] d = new float[1];
            // Coordinates are stored as raw long bits because SharedPreferences has no double
            // type. The round trip is exact.
            Location.distanceBetween(
                    Double.longBitsToDouble(sp.getLong(K_ULT_LAT, 0)),
                    Double.longBitsToDouble(sp.getLong(K_ULT_LNG, 0)),
                    loc.getLatitude(), loc.getLongitude(), d);
            boolean ventanaCumplida = (ahora - ultTs) >= MIN_ENTRE_PUNTOS_S;
            // The movement threshold grows with the fix's error. Accuracy 50 m gives 35 m, while
            // accuracy 20 m gives 14 m, which is raised to the 25 m floor.
            float umbralMov = Math.max(MIN_DISTANCIA_M,
                    loc.hasAccuracy() ? loc.getAccuracy() * 0.7f : 0);
            // "Casi se mueve": salvo que haya pasado la ventana mínima, se descarta.
            if (!ventanaCumplida && d[0] < umbralMov) return;
        }

        // Punto aceptado: guardar la posición como nueva base y encolar su punto.
        // La hora sale del fix (no del momento de procesado), sin pasar de "ahora".
        long tsPunto = loc.getTime() > 0 ? loc.getTime() / 1000 : ahora;
        sp.edit()
                .putLong(K_ULT_LAT, Double.doubleToRawLongBits(loc.getLatitude()))
                .putLong(K_ULT_LNG, Double.doubleToRawLongBits(loc.getLongitude()))
                .putLong(K_ULT_TS, ahora)
                .apply();
        encolar(sp, loc.getLatitude(), loc.getLongitude(),
                loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : -1,
                Math.min(tsPunto, ahora));
        // A single-thread executor keeps sends from ever overlapping. Every accepted point
        // schedules one send.
        hilo.execute(this::enviarCola);
    }

    /** Nivel (%) y estado de carga del sistema; (-1, 0) si no hay dato. */
    static int[] bateria(Context c) {
        try {
            // A null receiver only returns the last sticky battery broadcast and registers
            // nothing.
            Intent i = c.getApplicationContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return new int[]{-1, 0};
            int nivel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int escala = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, a level of 45 on a scale of 50 gives 90%.
            int pct = (nivel >= 0 && escala > 0) ? Math.round(nivel * 100f / escala) : -1;
            int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean carga = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL
                    || i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            return new int[]{pct, carga ? 1 : 0};
        } catch (Exception e) {
            return new int[]{-1, 0};
        }
    }

    private void encolar(SharedPreferences sp, double lat, double lng, int precision, long ts) {
        synchronized (LOCK) {
            try {
                JSONArray cola = new JSONArray(sp.getString(K_COLA, "[]"));
                JSONObject p = new JSONObject();
                p.put("lat", lat);
                p.put("lng", lng);
                // A precision of -1 means the fix had no accuracy, so the field is omitted.
                if (precision >= 0) p.put("precision", precision);
                p.put("ts", ts);
                // Estado del celular al encolar el punto; bat -1 = sin dato → el campo se omite.
                int[] bat = bateria(this);
                if (bat[0] >= 0) p.put("bat", bat[0]);
                // carga is always sent and is 0 when there is no data.
                p.put("carga", bat[1]);
                cola.put(p);
                while (cola.length() > TOPE_COLA) { cola.remove(0); recortados++; }
                sp.edit().putString(K_COLA, cola.toString()).apply();
            } catch (Exception ignored) {
            }
        }
    }

    /** Envía la cola por lotes; N sobre el tope se procesa en varias vueltas. */
    private void enviarCola() {
        SharedPreferences sp = prefs(this);
        String url = sp.getString(K_URL, null);
        String token = sp.getString(K_TOKEN, null);
        if (url == null || token == null) return;

        // This loop ends when the queue is empty, on a 401, or on any status other than 200 or
        // 400. After a 200 or 400, the next batch is sent right away.
        while (true) {
            JSONArray lote = new JSONArray();
            long recorteAntes;
            synchronized (LOCK) {
                recorteAntes = recortados;
                try {
                    JSONArray cola = new JSONArray(sp.getString(K_COLA, "[]"));
                    // Up to LOTE points are taken from the front, so the oldest are sent first.
                    for (int i = 0; i < Math.min(cola.length(), LOTE); i++) lote.put(cola.get(i));
                } catch (Exception ignored) {
                }
            }
            // An unparseable queue also yields an empty batch and ends the send.
            if (lote.length() == 0) return;
            // The POST runs outside the lock, so queuing new points never waits on the network,
            // which can take up to 10 s to connect plus 15 s to read.
            int code = post(url + "/api/yo/posiciones", token, lote);
            if (code == 200) {
                synchronized (LOCK) {
                    try {
                        JSONArray cola = new JSONArray(sp.getString(K_COLA, "[]"));
                        JSONArray resto = new JSONArray();
                        // recorta lo que queda del lote (el tope pudo quitar parte de él durante
                        // el POST); los que entraron mientras tanto siguen para el próximo lote
                        for (int i = (int) Math.max(0, lote.length() - (recortados - recorteAntes));
                                i < cola.length(); i++) resto.put(cola.get(i));
                        sp.edit().putString(K_COLA, resto.toString())
                                .putLong(K_ULTIMO_ENVIO, System.currentTimeMillis() / 1000)
                                .remove(K_ERROR).apply();
                    } catch (Exception ignored) {
                    }
                }
            } else if (code == 401) {
                // Token inválido: se borra y el servicio se detiene.
                error("Sesión vencida: vinculá el celular de nuevo");
                // With the token removed, the next onStartCommand stops without going to the
                // foreground.
                sp.edit().remove(K_TOKEN).apply();
                detenerPorError();
                return;
            } else if (code == 400) {
                // Lote rechazado por el servidor: reenviarlo volvería a fallar, se descarta.
                synchronized (LOCK) {
                    try {
                        JSONArray cola = new JSONArray(sp.getString(K_COLA, "[]"));
                        JSONArray resto = new JSONArray();
                        // Only the rejected prefix is dropped. Points queued during the POST
                        // remain.
                        for (int i = (int) Math.max(0, lote.length() - (recortados - recorteAntes));
                                i < cola.length(); i++) resto.put(cola.get(i));
                        sp.edit().putString(K_COLA, resto.toString()).apply();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // A code of -1 means the request failed before any status came back. The queue is
                // kept, and the next accepted point triggers another send.
                error(code < 0 ? "Sin conexión: se reintenta" : "Error del servidor (" + code + ")");
                return;
            }
        }
    }

    private int post(String url, String token, JSONArray puntos) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);
            byte[] body = new JSONObject().put("puntos", puntos).toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
            int code = c.getResponseCode();
            // For status 400 and above, the body is read from the error stream, because
            // getInputStream throws on those codes.
            try (InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                if (is != null) {
                    byte[] buf = new byte[512];
                    while (is.read(buf) > 0) {
                        // drenar y descartar
                    }
                }
            }
            // Any status is returned as it is. Only 200 counts as delivered.
            return code;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void error(String msg) {
        prefs(this).edit().putString(K_ERROR, msg).apply();
    }

    private void detenerPorError() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The flag is reset so a new instance requests updates again.
        corriendo = false;
        try {
            if (cliente != null && callback != null) cliente.removeLocationUpdates(callback);
        } catch (Exception ignored) {
        }
        // shutdown still runs sends that were already submitted.
        hilo.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
