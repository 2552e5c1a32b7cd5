/*
 * Disconnects a Smack XMPPConnection on an AsyncTask worker thread, keeping the network call off
 * the main thread. Any exception is printed and swallowed, and the task ends with null.
 */
package com.lannera.droidenger;

import android.os.AsyncTask;

import org.jivesoftware.smack.XMPPConnection;

final class XmppConnectionDisconnectTask extends AsyncTask {

private final XMPPConnection connection;

final ServiceNetworkMessaging messaging;

XmppConnectionDisconnectTask(final ServiceNetworkMessaging messaging, final XMPPConnection connection) {
    this.messaging = messaging;
    this.connection = connection;
}

private Void disconnect() {
    try {
        connection.disconnect();
    } catch (Exception e) {
        e.printStackTrace();
    }
    return null;
}

@Override
protected final Object doInBackground(Object ... objects) {
    return disconnect();
}
}
