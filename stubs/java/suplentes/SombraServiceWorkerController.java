package suplentes;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/*
 * Suplente del anfitrión (no es parte de la app): Robolectric no trae un proveedor de WebView y
 * ServiceWorkerController.getInstance() falla. Este controlador acepta el cliente que le da el
 * puente de Capacitor; aquí no corren service workers que pasarle. Se registra en
 * robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class SombraServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient cliente) {
            }
        };
    }
}
