/*
 * Exercises the plugin's radio audio calls against Robolectric's audio, telecom and media player
 * shadows: native microphone PCM streamed to the page, a Bluetooth headset channel opened in three
 * modes, the delayed release of that channel, beeps at raised volume, and the microphone
 * self-test. Helpers play the system's part: casco registers a SCO headset, darMicrofono grants
 * RECORD_AUDIO and scoConectado sends the SCO-connected broadcast the app waits for.
 * SombraAudioRecord feeds fixed samples, so byte contents and measured levels are predictable.
 */
package com.zentaza.reparto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.util.Base64;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.util.DataSource;

import suplentes.SombraAudioRecord;

/** Audio de la radio: micrófono nativo, canal del casco, modo llamada, pitidos y prueba del micrófono. */
public class AudioTest extends AppPrueba {
    /**
     * Fetched again before each test from the test application; the assertions read mode,
     * communication device and volumes from it.
     */
    private AudioManager am;

    @Before
    public void audio() {
        am = app.getSystemService(AudioManager.class);
    }

    private AudioDeviceInfo casco() {
        // The headset has to be both an input device and an available communication device; with
        // neither, micBluetooth reports bt false and leaves the mode normal, as sinCascoNoHayCanal
        // shows.
        AudioDeviceInfo casco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(am).addInputDevice(casco, false);
        shadowOf(am).setAvailableCommunicationDevices(List.of(casco));
        return casco;
    }

    private void darMicrofono() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** El sistema avisa que el canal SCO conectó. */
    private void scoConectado() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
    }

    /**
     * Only advances the main looper's clock, with no real sleep, so it fires postDelayed timers
     * without giving worker threads time.
     */
    private void pasan(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void micNativoMandaPcmYElDispositivoALaPagina() throws Exception {
        darMicrofono();
        casco();
        SombraAudioRecord.fijarMuestras((short) 0x1234, (short) -2);
        assertTrue(llamar("micNativo", "{\"on\":true,\"fuente\":\"mic\"}").getBoolean("success"));
        String js = esperarScript("window.__nodcomMic && window.__nodcomMic('");
        // The chunk arrives as Base64 inside window.__nodcomMic('...'); the text between the
        // opening (' and the last ') is decoded.
        byte[] pcm = Base64.decode(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")), Base64.DEFAULT);
        assertEquals(3200, pcm.length); // 100 ms de 16 kHz mono 16 bit
        // Samples are 16-bit little-endian: 0x1234 becomes 34 12 and -2 becomes FE FF.
        assertArrayEquals(new byte[] { 0x34, 0x12, (byte) 0xFE, (byte) 0xFF }, Arrays.copyOf(pcm, 4));
        // Besides the audio, the page is told which input is in use, here the headset.
        esperarScript("window.__nodcomMicDisp('casco')");

        assertTrue(llamar("micNativo", "{\"on\":false}").getBoolean("success"));
        Thread.sleep(300); // el hilo termina la lectura en curso
        pasan(10);
        // The script count is taken after the stop, then checked unchanged 300 ms later, which
        // shows no more chunks are posted once the microphone is off.
        int trozos = SombraWebView.scripts.size();
        Thread.sleep(300);
        pasan(10);
        assertEquals(trozos, SombraWebView.scripts.size());
    }

    @Test
    public void sinPermisoDeMicrofonoSeRechaza() throws Exception {
        // Both calls check RECORD_AUDIO before doing anything, so neither opens a recorder without
        // it.
        assertEquals("Sin permiso de micrófono",
            llamar("micNativo", "{\"on\":true}").getJSONObject("error").getString("message"));
        assertEquals("Sin permiso de micrófono",
            llamar("probarMic", "{}").getJSONObject("error").getString("message"));
    }

    /** Aprieta el micro en ese modo; el sistema avisa que el SCO conectó una vez abierto el canal. */
    private boolean abrirCanal(String modo) throws Exception {
        // Sent without waiting because the answer only comes once SCO connects; the test first
        // waits for communication mode, then plays the system's broadcast, then reads the answer.
        String id = enviar("micBluetooth", "{\"on\":true,\"modo\":\"" + modo + "\"}");
        esperar(() -> am.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        scoConectado();
        return respuesta(id).getJSONObject("data").getBoolean("bt");
    }

    @Test
    public void micBluetoothAbreElCanalDelCasco() throws Exception {
        AudioDeviceInfo casco = casco();
        // In com mode the headset becomes the AudioManager communication device.
        assertTrue(abrirCanal("com"));
        assertEquals(casco, am.getCommunicationDevice());

        // "sco" cambia al canal clásico.
        assertTrue(llamar("micBluetooth", "{\"on\":true,\"modo\":\"sco\"}").getBoolean("success"));
        // Switching to sco clears the communication device and uses the classic Bluetooth SCO
        // switch instead.
        assertNull(am.getCommunicationDevice());
        assertTrue(am.isBluetoothScoOn());
    }

    @Test
    public void alSoltarElCanalSeCierraA1200msSalvoQueSeVuelvaAApretar() throws Exception {
        casco();
        abrirCanal("com");
        llamar("micBluetooth", "{\"on\":false}");
        // Released, then 1000 ms later the channel is still open, so the close has not fired yet.
        pasan(1000);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // Pressing again before the close fires cancels it: 2000 more ms pass and the mode stays
        // in communication.
        assertTrue(llamar("micBluetooth", "{\"on\":true}").getJSONObject("data").getBoolean("bt"));
        pasan(2000);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

        llamar("micBluetooth", "{\"on\":false}");
        // A second release closes after 1300 ms, so the delay lies between 1000 and 1300 ms.
        pasan(1300);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void sinCascoNoHayCanal() throws Exception {
        assertFalse(llamar("micBluetooth", "{\"on\":true}").getJSONObject("data").getBoolean("bt"));
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void modoLlamadaHaceUnaLlamadaPropiaPorElCasco() throws Exception {
        casco();
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // In MANUAL mode the outgoing call waits until the test allows it, so the test acts as the
        // user accepting it.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        String id = enviar("micBluetooth", "{\"on\":true,\"modo\":\"llamada\"}");
        // Telecom atiende el pedido en el hilo principal y abre la conexión en LlamadaRadio.
        esperar(() -> !telecom.getAllOutgoingCalls().isEmpty());
        telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
        scoConectado();
        assertTrue(respuesta(id).getJSONObject("data").getBoolean("bt"));
        // LlamadaRadio.actual holds the connection the app opened for the call.
        Connection llamada = LlamadaRadio.actual;
        assertEquals(Connection.STATE_ACTIVE, llamada.getState());
        assertEquals(Connection.PROPERTY_SELF_MANAGED, llamada.getConnectionProperties());

        llamar("micBluetooth", "{\"on\":false}");
        pasan(1300);
        // Releasing ends the call after the same delay as the channel and leaves the connection
        // disconnected.
        assertFalse(LlamadaRadio.activa());
        assertEquals(Connection.STATE_DISCONNECTED, llamada.getState());
    }

    @Test
    public void pitidoSubeElVolumenAl80YLoRestituye() throws Exception {
        // Checks the resource ids point at the two beep sounds before their Uris are registered
        // below.
        assertEquals("ptt_inicio", app.getResources().getResourceEntryName(R.raw.ptt_inicio));
        assertEquals("ptt_fin", app.getResources().getResourceEntryName(R.raw.ptt_fin));
        for (int id : new int[] { R.raw.ptt_inicio, R.raw.ptt_fin }) {
            // Each beep's resource Uri gets a 500 ms media entry in the shadow player so it can be
            // played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://com.zentaza.reparto/" + id)), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // A known starting volume of 3 lets the restore be checked.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        for (String tipo : new String[] { "inicio", "fin" }) {
            assertTrue(llamar("pitido", "{\"tipo\":\"" + tipo + "\"}").getBoolean("success"));
            // Volume is raised to the ceiling of 80 % of the maximum, e.g. a maximum of 15 gives
            // 12.
            assertEquals((int) Math.ceil(max * 0.8), am.getStreamVolume(AudioManager.STREAM_MUSIC));
            // Once the beep ends the previous volume of 3 returns; esperar advances the clock past
            // the 500 ms sound.
            esperar(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        }
    }

    @Test
    public void probarMicMideCadaCaso() throws Exception {
        darMicrofono();
        // Alternating ±3277 is about a tenth of full scale, which is why the phone microphone
        // reads about -20 dB with that peak and no zero samples.
        SombraAudioRecord.fijarMuestras((short) 3277, (short) -3277);
        JSONArray res = llamar("probarMic", "{}").getJSONObject("data").getJSONArray("resultados");
        // Nine results: the first eight need a headset and, without one, report "sin casco" at
        // -200 dB; the ninth is the phone's own microphone.
        assertEquals(9, res.length());
        for (int i = 0; i < 8; i++) {
            assertEquals("sin casco", res.getJSONObject(i).getString("disp"));
            assertEquals(-200, res.getJSONObject(i).getInt("db"));
        }
        JSONObject celular = res.getJSONObject(8);
        assertEquals("celular", celular.getString("modo"));
        assertEquals(-20, celular.getInt("db"));
        assertEquals(3277, celular.getInt("pico"));
        assertEquals(0, celular.getInt("ceros"));

        // Con el micrófono nativo abierto, no se prueba.
        llamar("micNativo", "{\"on\":true}");
        assertEquals("Soltá la radio antes de probar",
            llamar("probarMic", "{}").getJSONObject("error").getString("message"));
        llamar("micNativo", "{\"on\":false}");
    }
}
