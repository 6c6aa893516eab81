/*
 * Binder that lets local clients reach a service through a weak reference.
 */
package net.mivorio.dev622020.app687577;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds the service weakly so a bound client does not keep it alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() yields null once the service is collected, so check before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
