package com.zentaza.reparto;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/**
 * Arranque de la app con Robolectric como anfitrión: crea MainActivity como el sistema, con el puente
 * de Capacitor y su WebView, y muestra lo que quedó andando. No es una prueba: se corre con
 * mvn -q test -Dtest=Arranque
 */
public class Arranque extends AppPrueba {

    @Test
    public void abrir() throws Exception {
        System.out.println("MainActivity abierta; plugin RepartoGps: "
            + (actividad.getBridge().getPlugin("RepartoGps") != null ? "registrado" : "falta"));
        System.out.println("Página cargada en el WebView: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("estado(): " + llamar("estado", "{}").getJSONObject("data"));
    }
}
