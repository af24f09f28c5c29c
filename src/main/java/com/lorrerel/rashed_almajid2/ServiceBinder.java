/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive, and get() may return null.
 */
package com.lorrerel.rashed_almajid2;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service returns from onBind: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
