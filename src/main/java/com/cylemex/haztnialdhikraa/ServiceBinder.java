/*
 * Wraps a service object in an Android Binder, so a local client that binds gets that same
 * instance back from getService.
 */
package com.cylemex.haztnialdhikraa;

import android.os.Binder;

/**
 * Binder that hands a bound client the service it was made with.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
