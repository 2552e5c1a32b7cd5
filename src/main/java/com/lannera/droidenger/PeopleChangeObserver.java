/*
 * Turns bursts of content changes into a single signal. Each change removes any pending message 99
 * from the service handler and posts a new one 6000 ms later, so only a change followed by 6 s of
 * quiet delivers it.
 */
package com.lannera.droidenger;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

final class PeopleChangeObserver extends ContentObserver
{
    final ServiceNetworkMessaging service;

    public PeopleChangeObserver(ServiceNetworkMessaging service, Handler handler)
    {
        super(handler);
        this.service = service;
    }

    @Override
    public final boolean deliverSelfNotifications()
    {
        return false;
    }

    @Override
    public final void onChange(boolean selfChange)
    {
        Log.i("Total Messager", "A people change");
        service.serviceHandler.removeMessages(99);
        service.serviceHandler.sendMessageDelayed(service.serviceHandler.obtainMessage(99), 6000L);
    }
}
