/*
 * Checks that opening MainActivity leaves the RepartoGps plugin registered and the local page
 * loaded, that the page served through the bridge carries both its own body and the injected
 * androidBridge script, and that a first estado call reports an idle tracker with an empty queue.
 */
package com.zentaza.reparto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AbrirAppTest extends AppPrueba {

    @Test
    public void abreConElPluginYLaPagina() throws Exception {
        assertNotNull(actividad.getBridge().getPlugin("RepartoGps"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // El WebView pide la página al servidor local del puente, que le suma el JS de Capacitor.
        WebResourceRequest pedido = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Reading the body returned by the WebView client's interceptor, not just the loaded URL,
        // is what proves the page really reaches the WebView with Capacitor's script added.
        String pagina = new String(shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, pedido).getData().readAllBytes(), "UTF-8");
        assertTrue(pagina.contains("<p>NodCom</p>"));
        assertTrue(pagina.contains("androidBridge"));

        // No iniciar has run yet, so estado must report activo false and zero queued points.
        JSONObject r = llamar("estado", "{}");
        assertTrue(r.getBoolean("success"));
        JSONObject d = r.getJSONObject("data");
        assertEquals(false, d.getBoolean("activo"));
        assertEquals(0, d.getInt("pendientes"));
        assertEquals("1.0", d.getString("versionApk"));
    }
}
