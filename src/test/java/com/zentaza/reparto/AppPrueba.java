package com.zentaza.reparto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Base de las pruebas: Robolectric crea MainActivity como lo hace el sistema, y la prueba llama al
 * plugin como la página, por la interfaz JS del puente de Capacitor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppPrueba {
    protected Application app;
    protected MainActivity actividad;
    protected WebView webView;
    /** Servicios creados por esta base, que hace de sistema. */
    protected final Map<Class<?>, ServiceController<? extends Service>> servicios = new HashMap<>();
    private int llamadas;

    @Before
    public void abrirApp() {
        SombraWebView.scripts.clear();
        app = RuntimeEnvironment.getApplication();
        PackageInfo webViewDelSistema = new PackageInfo();
        webViewDelSistema.packageName = "com.google.android.webview";
        webViewDelSistema.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewDelSistema);
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = actividad.getBridge().getWebView();
    }

    @After
    public void cerrarServicios() {
        for (ServiceController<? extends Service> s : servicios.values()) s.destroy();
    }

    /** Llama un método de RepartoGps como la página y espera su respuesta en el WebView. */
    protected JSONObject llamar(String metodo, String opciones) throws Exception {
        return respuesta(enviar(metodo, opciones));
    }

    /** Manda la llamada por la interfaz JS del puente, como native-bridge.js; devuelve su callbackId. */
    protected String enviar(String metodo, String opciones) {
        String id = "c" + (++llamadas);
        MessageHandler puente = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        puente.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id
            + "\",\"pluginId\":\"RepartoGps\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        return id;
    }

    /** La respuesta de una llamada: {success, data} o {success: false, error: {message, code}}. */
    protected JSONObject respuesta(String id) throws Exception {
        String js = esperarScript("\"callbackId\":\"" + id + "\"");
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** El primer script que llegó al WebView con ese texto, esperándolo si hace falta. */
    protected String esperarScript(String texto) {
        String[] hallado = new String[1];
        esperar(() -> {
            for (String s : SombraWebView.scripts) {
                if (s.contains(texto)) { hallado[0] = s; return true; }
            }
            return false;
        });
        return hallado[0];
    }

    /** Corre el looper principal (y deja correr los hilos de la app) hasta que se cumpla la condición. */
    protected void esperar(BooleanSupplier condicion) {
        long fin = System.nanoTime() + 30_000_000_000L;
        while (!condicion.getAsBoolean()) {
            if (System.nanoTime() > fin) throw new AssertionError("no llegó a tiempo");
            // El reloj de Robolectric avanza a la par del real, para las esperas con postDelayed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Hace de sistema: crea una vez y arranca cada servicio que la app pidió arrancar. */
    protected void correrServicios() throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> clase = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            ServiceController<? extends Service> s = servicios.get(clase);
            if (s == null) servicios.put(clase, s = Robolectric.buildService(clase, i).create());
            s.withIntent(i).startCommand(0, 1);
        }
    }
}
