package com.BelbeLor.PandaRadioApp;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: it hands the bound client the service itself. */
public class ServiceBinder<T extends Service> extends Binder {

    /** Weak, so a client that keeps the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
