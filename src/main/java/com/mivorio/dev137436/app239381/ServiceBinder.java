package com.mivorio.dev137436.app239381;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; all clients run in this process.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
