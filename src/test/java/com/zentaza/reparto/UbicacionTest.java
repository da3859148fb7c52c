/*
 * Tests location sharing end to end: iniciar stores the session and starts RepartoGpsService in
 * the foreground, SombraLocationServices delivers fixes, the service filters them and posts them
 * with battery data to a Node stub server, and estado, detener and ubicacionActual report or end
 * that work. The server is a child process on a free port whose printed lines are collected as the
 * points it accepted. Service state lives in the prefs shared with RepartoGpsService (url, token,
 * the queue cola, ultimo_error, ultimo_envio), and several tests seed or read them directly. Queue
 * tests show batching by 200, a 500-point cap and dropping of rejected batches.
 */
package com.zentaza.reparto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.BatteryManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import suplentes.SombraLocationServices;

/** Compartir la ubicación: iniciar, el servicio de rastreo contra el servidor de stubs/, detener, estado. */
public class UbicacionTest extends AppPrueba {
    /**
     * Node stub server process, started only by the tests that need it.
     */
    private Process servidor;
    /**
     * Each line the server prints after startup; filled by a reader thread, hence a thread-safe
     * list.
     */
    private final List<String> recibidos = new CopyOnWriteArrayList<>();
    /**
     * Base URL of the running stub server.
     */
    private String url;

    /** Arranca stubs/servidor/servidor.js en un puerto libre y junta los puntos que imprime. */
    private void arrancarServidor(String token) throws Exception {
        // Port 0 asks the server to pick a free port; the first line it prints carries that port.
        servidor = new ProcessBuilder("node", "stubs/servidor/servidor.js", "0", token).start();
        BufferedReader salida = new BufferedReader(new InputStreamReader(servidor.getInputStream(), UTF_8));
        url = "http://127.0.0.1:" + salida.readLine().replaceAll("\\D", "");
        // Later lines are read on a separate thread so the test never blocks on the server's
        // output.
        new Thread(() -> salida.lines().forEach(recibidos::add)).start();
    }

    @After
    public void pararServidor() {
        // Null when the test never started a server.
        if (servidor != null) servidor.destroy();
    }

    private void darPermisoDeUbicacion() {
        // POST_NOTIFICATIONS is granted too, so iniciar asks for no permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** iniciar como la página, y el sistema arranca el servicio que pidió. */
    private RepartoGpsService iniciar(String url, String token) throws Exception {
        darPermisoDeUbicacion();
        // The options are built as JSON so any URL or token is quoted correctly.
        JSONObject r = llamar("iniciar", new JSONObject().put("url", url).put("token", token).toString());
        assertTrue(r.toString(), r.getBoolean("success"));
        correrServicios();
        // The instance correrServicios created, which tests inspect for foreground type or stop.
        return (RepartoGpsService) servicios.get(RepartoGpsService.class).get();
    }

    private static Location lectura(double lat, double lng, float precision, long hace) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(precision);
        // The fix's time is hace ms in the past, which drives the freshness checks.
        l.setTime(System.currentTimeMillis() - hace);
        return l;
    }

    private SharedPreferences prefs() {
        // The same prefs the service reads and writes, so tests can seed or check its state.
        return RepartoGpsService.prefs(app);
    }

    private static String puntos(int n) throws Exception {
        JSONArray cola = new JSONArray();
        // Each point's lat equals its index, so order and dropped points can be checked: puntos(3)
        // gives lats 0, 1 and 2.
        for (int i = 0; i < n; i++) cola.put(new JSONObject().put("lat", i).put("lng", 1).put("ts", i).put("carga", 0));
        return cola.toString();
    }

    @Test
    public void iniciarGuardaLaSesionYArrancaElServicioEnPrimerPlano() throws Exception {
        RepartoGpsService s = iniciar("http://127.0.0.1:9//", "tok");
        // Trailing slashes are removed from the stored URL.
        assertEquals("http://127.0.0.1:9", prefs().getString("url", null));
        assertEquals("tok", prefs().getString("token", null));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, s.getForegroundServiceType());
        // corriendo is the service's static running flag, which estado also relies on.
        assertTrue(RepartoGpsService.corriendo);
        // La exención de batería se ofrece una sola vez.
        Intent bateria = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
        assertEquals("package:com.zentaza.reparto", bateria.getDataString());
        // A second iniciar opens no battery request, since the exemption is only offered once.
        llamar("iniciar", "{\"url\":\"http://127.0.0.1:9\",\"token\":\"tok\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** iniciar sin todos los permisos: pide ubicación y notificaciones, y el usuario niega lo no concedido. */
    private JSONObject iniciarNegandoLoQueFalta() throws Exception {
        // The previous request is kept so the wait below detects the new one by identity.
        ShadowActivity.PermissionsRequest antes = shadowOf(actividad).getLastRequestedPermission();
        String id = enviar("iniciar", "{\"url\":\"http://127.0.0.1:9\",\"token\":\"tok\"}");
        esperar(() -> shadowOf(actividad).getLastRequestedPermission() != antes);
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS), List.of(pedido.requestedPermissions));
        int[] resultados = new int[pedido.requestedPermissions.length];
        // Each permission is answered with its current grant state, so only what the test granted
        // counts as allowed.
        for (int i = 0; i < resultados.length; i++) resultados[i] = app.checkSelfPermission(pedido.requestedPermissions[i]);
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
        return respuesta(id);
    }

    @Test
    public void sinDatosOSinPermisoDeUbicacionSeRechaza() throws Exception {
        // Empty url fails before any permission request.
        JSONObject r = llamar("iniciar", "{\"url\":\"\",\"token\":\"tok\"}");
        assertEquals("Faltan url o token", r.getJSONObject("error").getString("message"));
        // Without location permission ubicacionActual fails with NOT_AUTHORIZED.
        assertEquals("NOT_AUTHORIZED", llamar("ubicacionActual", "{}").getJSONObject("error").getString("code"));

        assertEquals("NOT_AUTHORIZED", iniciarNegandoLoQueFalta().getJSONObject("error").getString("code"));
        // A denied location start must not start the service.
        assertNull(shadowOf(app).getNextStartedService());

        // Con la ubicación concedida se rastrea aunque se niegue la notificación.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(iniciarNegandoLoQueFalta().getBoolean("success"));
        assertEquals(RepartoGpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sinPermisoDeUbicacionElServicioGuardaElErrorYSeDetiene() throws Exception {
        // Sesión vinculada, pero el sistema (Android 14+) niega el primer plano de tipo ubicación sin el permiso.
        prefs().edit().putString("url", "http://127.0.0.1:9").putString("token", "tok").apply();
        ServiceController<RepartoGpsService> c = Robolectric.buildService(RepartoGpsService.class).create();
        servicios.put(RepartoGpsService.class, c);
        // The shadow makes startForeground throw, as the system does without the permission.
        shadowOf(c.get()).setThrowInStartForeground(new SecurityException("falta ACCESS_FINE_LOCATION"));
        c.startCommand(0, 1);
        // The service stops itself, stores a readable error and clears its running flag.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals("Falta el permiso de ubicación", prefs().getString("ultimo_error", null));
        assertFalse(RepartoGpsService.corriendo);
    }

    @Test
    public void lasLecturasLleganAlServidorConLaBateria() throws Exception {
        arrancarServidor("tok");
        // Sticky, so the service can read it later: level 45 of scale 50 is 90 %, and USB plugged
        // counts as charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // The trailing slash is given to show it does not break the posting URL.
        iniciar(url + "/", "tok");
        SombraLocationServices.entregar(lectura(-34.6, -58.4, 8, 1000));
        esperar(() -> recibidos.size() == 1);
        JSONObject p = new JSONObject(recibidos.get(0));
        assertEquals(-34.6, p.getDouble("lat"), 1e-9);
        assertEquals(-58.4, p.getDouble("lng"), 1e-9);
        assertEquals(8, p.getInt("precision"));
        // 45 out of 50 is sent as 90.
        assertEquals(90, p.getInt("bat"));
        // Plugged into USB is sent as carga 1.
        assertEquals(1, p.getInt("carga"));

        // Waiting for ultimo_envio makes estado reflect a finished send.
        esperar(() -> prefs().getLong("ultimo_envio", 0) > 0);
        JSONObject e = llamar("estado", "{}").getJSONObject("data");
        assertTrue(e.getBoolean("activo"));
        assertEquals(0, e.getInt("pendientes"));
        // A successful send leaves ultimoError empty.
        assertEquals("", e.getString("ultimoError"));
        assertEquals(90, e.getInt("bateria"));
        assertTrue(e.getBoolean("cargando"));
    }

    @Test
    public void descartaLecturasImprecisasYSinMovimiento() throws Exception {
        arrancarServidor("tok");
        iniciar(url, "tok");
        // The first fix is sent as is, and the following ones are judged against it.
        SombraLocationServices.entregar(lectura(-34.6, -58.4, 10, 0));
        esperar(() -> recibidos.size() == 1);
        SombraLocationServices.entregar(
            lectura(-34.60004, -58.4, 10, 0),   // 4 m: no se movió, dentro de los 15 s
            lectura(-34.61, -58.4, 100, 0),     // 1 km, pero con 100 m de error
            lectura(-34.62, -58.4, 10, 0));     // 2 km: se acepta
        esperar(() -> recibidos.size() == 2);
        // Only the third fix of the batch is sent; the first two are dropped.
        assertEquals(-34.62, new JSONObject(recibidos.get(1)).getDouble("lat"), 1e-9);
    }

    @Test
    public void enviaLaColaEnLotesDe200() throws Exception {
        arrancarServidor("tok");
        // 250 points are already queued before the service starts.
        prefs().edit().putString("cola", puntos(250)).apply();
        iniciar(url, "tok");
        SombraLocationServices.entregar(lectura(-34.6, -58.4, 10, 0));
        // 200 plus 50 queued points plus the new fix give 251 lines, and the queue must end empty.
        esperar(() -> recibidos.size() == 251 && RepartoGpsService.contarCola(prefs()) == 0);
    }

    @Test
    public void unLoteRechazadoSeDescarta() throws Exception {
        arrancarServidor("tok");
        // A point with a text lat that the server rejects.
        prefs().edit().putString("cola", "[{\"lat\":\"x\"}]").apply();
        iniciar(url, "tok");
        SombraLocationServices.entregar(lectura(-34.6, -58.4, 10, 0));
        esperar(() -> RepartoGpsService.contarCola(prefs()) == 0);
        // The rejected batch is dropped without being retried and without storing an error.
        assertTrue(recibidos.isEmpty());
        assertNull(prefs().getString("ultimo_error", null));
    }

    @Test
    public void unTokenVencidoLoBorraYDetieneElServicio() throws Exception {
        arrancarServidor("tok");
        // The server expects tok, so the token viejo is refused.
        RepartoGpsService s = iniciar(url, "viejo");
        SombraLocationServices.entregar(lectura(-34.6, -58.4, 10, 0));
        esperar(() -> shadowOf(s).isStoppedBySelf());
        assertNull(prefs().getString("token", null));
        assertEquals("Sesión vencida: vinculá el celular de nuevo", prefs().getString("ultimo_error", null));
        // A refused token clears it and stops the service, but the unsent fix stays queued.
        assertEquals(1, RepartoGpsService.contarCola(prefs()));
    }

    @Test
    public void sinServidorGuardaElErrorYConservaLaColaHastaSuTope() throws Exception {
        // 500 queued points; the new fix makes 501, so the oldest, lat 0, is dropped and the queue
        // stays at 500.
        prefs().edit().putString("cola", puntos(500)).apply();
        // Nothing answers on port 9, so each send fails to connect.
        iniciar("http://127.0.0.1:9", "tok");
        SombraLocationServices.entregar(lectura(-34.6, -58.4, 10, 0));
        esperar(() -> prefs().getString("ultimo_error", null) != null);
        JSONObject e = llamar("estado", "{}").getJSONObject("data");
        assertEquals("Sin conexión: se reintenta", e.getString("ultimoError"));
        assertEquals(500, e.getInt("pendientes"));
        assertTrue(e.getBoolean("activo"));
        // Pasado el tope se descarta el más viejo.
        assertEquals(1, new JSONArray(prefs().getString("cola", null)).getJSONObject(0).getInt("lat"));
    }

    @Test
    public void detenerBorraTokenYColaYParaElServicio() throws Exception {
        iniciar("http://127.0.0.1:9", "tok");
        SombraLocationServices.entregar(lectura(-34.6, -58.4, 10, 0));
        // The failed send leaves the fix queued.
        esperar(() -> RepartoGpsService.contarCola(prefs()) == 1);
        assertTrue(llamar("detener", "{}").getBoolean("success"));
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("cola", null));
        assertEquals(RepartoGpsService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service clears its running flag and its location subscription.
        servicios.remove(RepartoGpsService.class).destroy();
        assertFalse(RepartoGpsService.corriendo);
        assertEquals(0, SombraLocationServices.suscriptos());
    }

    @Test
    public void ubicacionActualFrescaOLaUltimaDeMenosDeDosMinutos() throws Exception {
        darPermisoDeUbicacion();
        // A current fix taken 3000 ms ago: precision 7.6 is rounded to 8 and its age comes out as
        // 3 s.
        SombraLocationServices.fijarActual(lectura(-34.6, -58.4, 7.6f, 3000));
        JSONObject d = llamar("ubicacionActual", "{}").getJSONObject("data");
        assertEquals(-34.6, d.getDouble("lat"), 1e-9);
        assertEquals(8, d.getInt("precision"));
        assertEquals(3, d.getInt("antiguedadSeg"));

        // With no current fix set, the answer comes from the last delivered reading, which at 60 s
        // old is accepted.
        SombraLocationServices.fijarActual(null);
        SombraLocationServices.entregar(lectura(-34.7, -58.5, 5, 60_000));
        assertEquals(-34.7, llamar("ubicacionActual", "{}").getJSONObject("data").getDouble("lat"), 1e-9);

        // A last reading 180 s old is past the two-minute limit, so the call fails with
        // SIN_UBICACION.
        SombraLocationServices.entregar(lectura(-34.7, -58.5, 5, 180_000));
        assertEquals("SIN_UBICACION", llamar("ubicacionActual", "{}").getJSONObject("error").getString("code"));
    }
}
