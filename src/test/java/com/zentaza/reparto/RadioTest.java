/*
 * Tests the plugin's calls that keep the radio running in the background and reach the user
 * outside the page: the foreground RadioService and its fixed notification, the talk button and
 * headset keys routed to the page, the wake-up notice shown only with the screen off or locked,
 * and the settings screens opened for permissions and battery. Helpers make a call, start whatever
 * services it requested with correrServicios, and idle the main looper before reading the
 * service's last foreground notification. teclas rebuilds the key events the page received from
 * the scripts logged by SombraWebView.
 */
package com.zentaza.reparto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Radio en segundo plano, teclas, aviso para despertar y pantallas de ajustes. */
public class RadioTest extends AppPrueba {

    /**
     * Order matters: the call only asks for the service, correrServicios creates or reuses and
     * starts it, and idling lets the notification post before it is read, so repeated calls update
     * one service.
     */
    private Notification radioEstado(String opciones) throws Exception {
        assertTrue(llamar("radioEstado", opciones).getBoolean("success"));
        correrServicios();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((RadioService) servicios.get(RadioService.class).get()).getLastForegroundNotification();
    }

    private static String texto(Notification n, String clave) {
        // String.valueOf yields the extra's text, or "null" when it is missing.
        return String.valueOf(n.extras.getCharSequence(clave));
    }

    /** Los eventos de tecla que recibió la página, en orden. */
    private static List<String> teclas() {
        // Each event is the text between the last (' and ') of a __nodcomTecla call, kept in
        // arrival order.
        return SombraWebView.scripts.stream().filter(s -> s.contains("__nodcomTecla('"))
            .map(s -> s.substring(s.lastIndexOf("('") + 2, s.lastIndexOf("')"))).collect(Collectors.toList());
    }

    @Test
    public void radioEstadoMuestraYActualizaLaNotificacionFija() throws Exception {
        Notification n = radioEstado("{\"titulo\":\"Canal 1\",\"texto\":\"Radio encendida\"}");
        assertEquals("Canal 1", texto(n, Notification.EXTRA_TITLE));
        assertEquals("Radio encendida", texto(n, Notification.EXTRA_TEXT));
        // While not talking, the notification's single action is "Hablar".
        assertEquals("Hablar", n.actions[0].title.toString());
        RadioService s = (RadioService) servicios.get(RadioService.class).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, s.getForegroundServiceType());

        // The microphone permission is granted before talking, so the service can add the
        // microphone type to its foreground types.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        n = radioEstado("{\"texto\":\"Hablando\",\"hablando\":true}");
        // A call without titulo keeps the title set by the previous one.
        assertEquals("Canal 1", texto(n, Notification.EXTRA_TITLE));
        assertEquals("Hablando", texto(n, Notification.EXTRA_TEXT));
        // While talking, the same action reads "Enviar".
        assertEquals("Enviar", n.actions[0].title.toString());
        // Talking adds the microphone type on top of media playback.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            s.getForegroundServiceType());
    }

    @Test
    public void sinTituloAlArrancarQuedaElDeSiempre() throws Exception {
        Notification n = radioEstado("{\"texto\":\"hola\",\"hablando\":true}");
        // With no title ever given, the default title is shown.
        assertEquals("NodCom \u00b7 radio", texto(n, Notification.EXTRA_TITLE));
        assertEquals("hola", texto(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void radioDetenerParaElServicio() throws Exception {
        radioEstado("{}");
        assertTrue(llamar("radioDetener", "{}").getBoolean("success"));
        // radioDetener asks the system to stop the service; the test checks that stop request.
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void elBotonDeLaNotificacionYLasTeclasDelCascoLleganALaPagina() throws Exception {
        Notification n = radioEstado("{}");
        // The action's PendingIntent goes to the service, which correrServicios delivers; one tap
        // gives the page both a down and an up.
        n.actions[0].actionIntent.send();
        correrServicios();
        esperar(() -> teclas().size() == 2);
        assertEquals(List.of("down", "up"), teclas());

        // El sistema entrega las teclas del casco a la sesión de medios activa del servicio.
        MediaSession sesion = ReflectionHelpers.getField(servicios.get(RadioService.class).get(), "sesion");
        for (int accion : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            ReflectionHelpers.callInstanceMethod(sesion, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo("android", 0, 0)),
                ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(accion, KeyEvent.KEYCODE_HEADSETHOOK))));
        }
        esperar(() -> teclas().size() == 4);

        KeyEvent abajo = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(actividad.dispatchKeyEvent(abajo));
        // The held key's repeat (repeat count 1) is consumed but adds no event, so three
        // dispatches give one down and one up, six events in all.
        assertTrue(actividad.dispatchKeyEvent(KeyEvent.changeTimeRepeat(abajo, abajo.getEventTime(), 1)));
        assertTrue(actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        esperar(() -> teclas().size() == 6);
        assertEquals(List.of("down", "up", "down", "up", "down", "up"), teclas());
    }

    @Test
    public void despertarAvisaSoloConLaPantallaApagadaOBloqueada() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        llamar("despertar", "{\"quien\":\"Ana\"}");
        // With the screen on and unlocked, no notice is posted.
        assertNull(shadowOf(nm).getNotification(4421));

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // With the screen off the notice is posted with the caller's name and a full-screen
        // intent.
        llamar("despertar", "{\"quien\":\"Ana\"}");
        Notification aviso = shadowOf(nm).getNotification(4421);
        assertEquals("Ana te está hablando", texto(aviso, Notification.EXTRA_TEXT));
        assertNotNull(aviso.fullScreenIntent);

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // A locked screen also triggers it, and an empty name gives the generic text.
        llamar("despertar", "{\"quien\":\"\"}");
        assertEquals("Te están hablando por la radio", texto(shadowOf(nm).getNotification(4421), Notification.EXTRA_TEXT));
    }

    @Test
    public void abrirDesdeElAvisoMuestraSobreElBloqueoHastaSalir() throws Exception {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        llamar("despertar", "{\"quien\":\"Ana\"}");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // getSavedIntent returns the intent inside the notice's full-screen PendingIntent, the one
        // a tap would launch.
        Intent tocar = shadowOf(shadowOf(nm).getNotification(4421).fullScreenIntent).getSavedIntent();

        // Opening the activity with that intent shows it over the lock screen, turns the screen
        // on, cancels the notice and removes the wake extra from the intent.
        ActivityController<MainActivity> otra = Robolectric.buildActivity(MainActivity.class, tocar).setup();
        assertTrue(shadowOf(otra.get()).getShowWhenLocked());
        assertTrue(shadowOf(otra.get()).getTurnScreenOn());
        assertNull(shadowOf(nm).getNotification(4421));
        assertFalse(otra.get().getIntent().hasExtra(RadioService.EXTRA_DESPERTAR));

        otra.pause().stop();
        // After pause and stop both lock-screen flags are cleared again.
        assertFalse(shadowOf(otra.get()).getShowWhenLocked());
        assertFalse(shadowOf(otra.get()).getTurnScreenOn());
    }

    @Test
    public void permisoDespertarAbreSusAjustesSoloSiSePideYFalta() throws Exception {
        // El Robolectric de API 35 no concede el permiso de pantalla completa.
        assertFalse(llamar("permisoDespertar", "{}").getJSONObject("data").getBoolean("ok"));
        // Without pedir the call only reports the state and opens no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(llamar("permisoDespertar", "{\"pedir\":true}").getJSONObject("data").getBoolean("ok"));
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        // With pedir and the permission missing, the app's own full-screen intent settings page
        // opens.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, ajustes.getAction());
        assertEquals("package:com.zentaza.reparto", ajustes.getDataString());
    }

    @Test
    public void abrirAjustesAbreLosDetallesDeLaApp() throws Exception {
        llamar("abrirAjustes", "{}");
        // abrirAjustes opens the app's details page addressed by its package.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.zentaza.reparto", i.getDataString());
    }

    @Test
    public void ajustesBateriaPideLaExencionOAbreLaLista() throws Exception {
        assertFalse(llamar("ajustesBateria", "{}").getJSONObject("data").getBoolean("yaExcluida"));
        // Not yet exempt, so the system exemption request is opened.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.zentaza.reparto", true);
        // Once exempt, the battery optimization list opens instead and yaExcluida is true.
        assertTrue(llamar("ajustesBateria", "{}").getJSONObject("data").getBoolean("yaExcluida"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
