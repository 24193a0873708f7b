/*
 * The binder a service returns from onBind, holding that service only through a weak reference.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service's onBind returns: a bound screen reads the service back from serviceRef. The
 * reference is weak, so a binder kept by a screen does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // serviceRef.get() gives null once the service has been collected, so a bound screen has
        // to check it.
        serviceRef = new WeakReference<>(service);
    }
}
