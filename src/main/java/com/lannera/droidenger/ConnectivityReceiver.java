package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reacts to connectivity broadcasts, reconnecting users as soon as the network returns.
 */
final class ConnectivityReceiver extends android.content.BroadcastReceiver {
    final ServiceNetworkMessaging service;

    ConnectivityReceiver(ServiceNetworkMessaging service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
        // lastNoConnectivity holds the last seen noConnectivity value, so a repeated broadcast with the
        // same state does nothing.
        if (noConnectivity != this.service.lastNoConnectivity) {
            if (!noConnectivity) {
                try {
                    synchronized(ServiceNetworkMessaging.sharedLock) {
                        // Skipped once a stop has been requested. Any exception is swallowed so
                        // the reconnect step below still runs.
                        if (!ServiceNetworkMessaging.stopRequested) {
                            ServiceNetworkMessaging.destroyListener.a(ServiceNetworkMessaging.eventListener);
                        }
                    }
                } catch (Exception e) {
                    // Ignore exception
                }
                // Only when message 23 is queued: it is removed, and every user with a reconnectData has
                // that reconnectData cleared and is reconnected at once.
                if (this.service.serviceHandler.hasMessages(23)) {
                    this.service.serviceHandler.removeMessages(23);
                    for (int index = 0; index < this.service.userCount; ++index) {
                        AccountTypeUser account = (AccountTypeUser) this.service.accounts.get(index);
                        if (!(account.reconnectData == null)) {
                            account.reconnectData = null;
                            Log.i("Total XMPPclient", ("Try reconnecting immediately to " + account.type + "_") + account.name);
                            this.service.connectUser(account);
                        }
                    }
                }
            }
            this.service.lastNoConnectivity = noConnectivity;
        }
    }
}
