/*
 * Logs the given MSN messenger out on a background thread, keeping the network call off the UI
 * thread. Any failure is only printed, and the task returns nothing.
 */
package com.lannera.droidenger;

import android.os.AsyncTask;

import net.sf.jml.MsnMessenger;

final class LogoutTask extends AsyncTask<Object, Void, Void> {
	private final MsnMessenger messenger;
	final ServiceNetworkMessaging service;

	LogoutTask(ServiceNetworkMessaging s, MsnMessenger m) {
		service = s;
		messenger = m;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			messenger.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
