package com.mivorio.dev627071.app635327;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound local service hands its clients: a weak reference to itself, so that a client that
 * outlives the binding does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
