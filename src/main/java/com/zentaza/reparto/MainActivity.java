package com.zentaza.reparto;

import android.os.Build;

import com.getcapacitor.BridgeActivity;

// Registra el plugin del GPS propio.
public class MainActivity extends BridgeActivity {
    // actividad viva, para llegar al JS del WebView desde el código nativo
    private static java.lang.ref.WeakReference<MainActivity> actual
        = new java.lang.ref.WeakReference<>(null);

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Registered before super.onCreate, where BridgeActivity builds the bridge from the
        // plugins registered so far.
        registerPlugin(RepartoGpsPlugin.class);
        super.onCreate(savedInstanceState);
        // A weak reference, so the static field does not keep a destroyed activity alive; the most
        // recently created activity wins.
        actual = new java.lang.ref.WeakReference<>(this);
        // puede llegar por el intent del aviso de mensaje
        revisarDespertar(getIntent());
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        revisarDespertar(intent);
    }

    private void revisarDespertar(android.content.Intent intent) {
        if (intent != null && intent.getBooleanExtra(
                RadioService.EXTRA_DESPERTAR, false)) {
            // The extra is removed so the same intent, delivered again through getIntent() after a
            // recreation, does not wake the screen a second time.
            intent.removeExtra(RadioService.EXTRA_DESPERTAR);
            // encender la pantalla sin desbloquear
            sobreBloqueo(true);
            // el aviso ya cumplió su función
            RadioService.quitarAviso(this);
        }
    }

    // Mostrar la actividad sobre el bloqueo y encender la pantalla, sin
    // desbloquear.
    private void sobreBloqueo(boolean on) {
        // API 27 and later use the activity methods; older versions fall back to the window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        } else if (on) {
            getWindow().addFlags(
                android.view.WindowManager.LayoutParams
                    .FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams
                    .FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(
                android.view.WindowManager.LayoutParams
                    .FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams
                    .FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the foreground undoes the lock-screen display, so the app only shows over the
        // lock screen right after a notice.
        sobreBloqueo(false);
    }

    // Teclas multimedia (botón del auricular, play/pausa): con el WebView
    // disponible se pasan al JS como press/release y se consumen, para que
    // no lleguen a la acción por defecto del sistema.
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int kc = event.getKeyCode();
        // Keys are intercepted only when a WebView exists; otherwise they get the default system
        // handling.
        if ((kc == android.view.KeyEvent.KEYCODE_HEADSETHOOK
                || kc == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || kc == android.view.KeyEvent.KEYCODE_MEDIA_PLAY
                || kc == android.view.KeyEvent.KEYCODE_MEDIA_PAUSE)
                && getBridge() != null
                && getBridge().getWebView() != null) {
            // Only the first down counts (repeat count 0), so a held key sends one "down" and one
            // "up".
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                tecla("down");
            } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                tecla("up");
            }
            return true; // las repeticiones también se consumen
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Callable from any thread: the script is posted to the WebView's thread. Without an activity,
     * bridge or WebView the event is dropped. The window.__nodcomTecla && guard makes the call a
     * no-op until the page defines the function. micDisp and mic follow the same pattern.
     */
    static void tecla(String lado) {
        MainActivity a = actual.get();
        if (a == null || a.getBridge() == null) return;
        android.webkit.WebView w = a.getBridge().getWebView();
        if (w == null) return;
        w.post(() -> w.evaluateJavascript(
            "window.__nodcomTecla && window.__nodcomTecla('" + lado + "')",
            null));
    }

    static void micDisp(String estado) {
        MainActivity a = actual.get();
        if (a == null || a.getBridge() == null) return;
        android.webkit.WebView w = a.getBridge().getWebView();
        if (w == null) return;
        w.post(() -> w.evaluateJavascript(
            "window.__nodcomMicDisp && window.__nodcomMicDisp('"
            + estado + "')", null));
    }

    static void mic(String estado) {
        MainActivity a = actual.get();
        if (a == null || a.getBridge() == null) return;
        android.webkit.WebView w = a.getBridge().getWebView();
        if (w == null) return;
        w.post(() -> w.evaluateJavascript(
            "window.__nodcomMic && window.__nodcomMic('" + estado + "')",
            null));
    }
}
