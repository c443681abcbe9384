/*
 * Holds the service it was built with and returns that same object, so a client in the same
 * process calls its methods directly.
 */
package net.mivorio.dev626263.app615903;

import android.os.Binder;

/**
 * Binder handed to a bound client, through which the client reaches the service itself.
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
