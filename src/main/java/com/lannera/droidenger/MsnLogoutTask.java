/*
 * Logs a jml MsnMessenger out on an AsyncTask worker thread, keeping the network call off the main
 * thread; any exception is printed and swallowed, and the task ends with null.
 */
package com.lannera.droidenger;

import android.os.AsyncTask;

import net.sf.jml.MsnMessenger;

final class MsnLogoutTask extends AsyncTask {

private final MsnMessenger messenger;

final ServiceNetworkMessaging messaging;

MsnLogoutTask(final ServiceNetworkMessaging messaging, final MsnMessenger messenger) {
    this.messaging = messaging;
    this.messenger = messenger;
}

private Void logout() {
    try {
        messenger.logout();
    } catch (Exception e) {
        e.printStackTrace();
    }
    return null;
}

@Override
protected final Object doInBackground(Object ... objects) {
    return logout();
}
}
