/*
 * Wraps a ServiceNetworkMessaging instance in a Binder, so holders of this binder reach it through
 * getService.
 */
package com.lannera.droidenger;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    final ServiceNetworkMessaging service;

    public ServiceBinder(ServiceNetworkMessaging service) {
        super();
        this.service = service;
    }

    final ServiceNetworkMessaging getService() {
        return service;
    }
}
