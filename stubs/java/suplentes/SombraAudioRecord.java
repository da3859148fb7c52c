package suplentes;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/*
 * Suplente del anfitrión (no es parte de la app): el micrófono del teléfono. El AudioRecord de
 * Robolectric no dice por qué dispositivo entra el audio; este lo hace como el sistema: por el
 * dispositivo preferido si se eligió uno, si no por el primer dispositivo de entrada. Entrega las
 * muestras que le da la corrida, a ritmo real. Se registra en robolectric.properties.
 */
@Implements(AudioRecord.class)
public class SombraAudioRecord {

    private static volatile short[] muestras = { 0 };

    @RealObject
    private AudioRecord real;

    /** Las muestras que "capta" el micrófono, repetidas en cada lectura. */
    public static void fijarMuestras(short... m) {
        muestras = m;
    }

    @Implementation
    protected int native_read_in_short_array(short[] destino, int desde, int cantidad, boolean bloquear) {
        short[] m = muestras;
        for (int i = 0; i < cantidad; i++) destino[desde + i] = m[i % m.length];
        // Una lectura bloqueante tarda lo que duran las muestras, como el micrófono.
        if (bloquear) {
            try {
                Thread.sleep(cantidad * 1000L / real.getSampleRate());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return cantidad;
    }

    @Implementation
    protected boolean native_setInputDevice(int id) {
        return true;
    }

    @Implementation
    protected AudioDeviceInfo getRoutedDevice() {
        if (real.getPreferredDevice() != null) return real.getPreferredDevice();
        AudioDeviceInfo[] entradas = RuntimeEnvironment.getApplication()
            .getSystemService(AudioManager.class).getDevices(AudioManager.GET_DEVICES_INPUTS);
        return entradas.length > 0 ? entradas[0] : null;
    }

    @Resetter
    public static void reiniciar() {
        muestras = new short[] { 0 };
    }
}
