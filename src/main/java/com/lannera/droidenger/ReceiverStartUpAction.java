/*
 * Starts ServiceNetworkMessaging on every broadcast it receives, with the
 * com.lannera.droidenger.BOOT extra set to true; the broadcast's action is not checked.
 */
package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverStartUpAction extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Intent serviceIntent = new Intent(context,
				ServiceNetworkMessaging.class);
		serviceIntent.putExtra("com.lannera.droidenger.BOOT", true);
		context.startService(serviceIntent);
	}
}
