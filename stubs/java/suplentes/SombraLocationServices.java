package suplentes;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/*
 * Suplente del proveedor de ubicación fusionada de Google Play services (un programa del teléfono que
 * aquí no está). LocationServices.getFusedLocationProviderClient da un cliente que atiende las
 * llamadas de la app (requestLocationUpdates, removeLocationUpdates, getCurrentLocation,
 * getLastLocation) con las lecturas que le da la corrida: fijarActual() y entregar().
 * Se registra en robolectric.properties.
 */
@Implements(LocationServices.class)
public class SombraLocationServices {

    /** Lectura que responde getCurrentLocation; null = el proveedor no consigue una. */
    private static Location actual;
    /** Última lectura conocida: la última entregada. */
    private static Location ultima;
    private static final Map<LocationCallback, Looper> suscriptos = new LinkedHashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context ctx) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
            FusedLocationProviderClient.class.getClassLoader(),
            new Class<?>[] { FusedLocationProviderClient.class },
            (proxy, metodo, args) -> {
                switch (metodo.getName()) {
                    case "requestLocationUpdates":
                        suscriptos.put((LocationCallback) args[1], (Looper) args[2]);
                        return Tasks.forResult(null);
                    case "removeLocationUpdates":
                        suscriptos.remove(args[0]);
                        return Tasks.forResult(null);
                    case "getCurrentLocation":
                        return Tasks.forResult(actual);
                    case "getLastLocation":
                        return Tasks.forResult(ultima);
                    default:
                        throw new UnsupportedOperationException(metodo.getName());
                }
            });
    }

    /** La lectura que dará getCurrentLocation. */
    public static void fijarActual(Location loc) {
        actual = loc;
    }

    /** Entrega las lecturas a cada suscripto, en su looper, y la última queda como conocida. */
    public static void entregar(Location... lecturas) {
        ultima = lecturas[lecturas.length - 1];
        LocationResult r = LocationResult.create(Arrays.asList(lecturas));
        for (Map.Entry<LocationCallback, Looper> s : suscriptos.entrySet()) {
            LocationCallback cb = s.getKey();
            new Handler(s.getValue()).post(() -> cb.onLocationResult(r));
        }
    }

    /** Cantidad de suscriptos a las actualizaciones. */
    public static int suscriptos() {
        return suscriptos.size();
    }

    @Resetter
    public static void reiniciar() {
        actual = null;
        ultima = null;
        suscriptos.clear();
    }
}
