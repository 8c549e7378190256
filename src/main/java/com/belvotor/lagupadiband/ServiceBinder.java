package com.belvotor.lagupadiband;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: it hands the bound client the service object itself. The reference is
 * weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
