/*
 * Passes an incoming SMS broadcast's extras to ServiceNetworkMessaging, but only when the
 * sms_pref_pres file exists in the app's files directory and the broadcast has extras.
 */
package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class ReceiverIncomingSms extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (new File(context.getFilesDir() + File.separator
				+ "sms_pref_pres").exists()) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				final Intent serviceIntent = new Intent(context,
						ServiceNetworkMessaging.class);
				serviceIntent.putExtra(
						"com.lannera.droidenger.sms_data", extras);
				context.startService(serviceIntent);
				if (!context.getSharedPreferences("general_preferences",
						0).getBoolean("pref_key_sms_forward", false)) {
					// Stops other receivers of an ordered broadcast unless pref_key_sms_forward is
					// set.
					abortBroadcast();
				}
			}
		}
	}
}
