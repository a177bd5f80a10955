/*
 * Gives clients a way back to the bound service. Clients call serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.Velmerel.Velmerel;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the audio and cache services. It holds the service only weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
