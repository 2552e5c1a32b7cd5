package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class ReceiverIncomingSms extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Forwards SMS extras to the service only when the file sms_pref_pres exists.
		if (new File(context.getFilesDir() + File.separator
				+ "sms_pref_pres").exists()) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				final Intent intent2 = new Intent(context,
						ServiceNetworkMessaging.class);
				intent2.putExtra(
						"com.lannera.droidenger.sms_data", extras);
				context.startService(intent2);
				if (!context.getSharedPreferences("general_preferences",
						0).getBoolean("pref_key_sms_forward", false)) {
					// Without forwarding enabled, later receivers never see this SMS broadcast.
					abortBroadcast();
				}
			}
		}
	}
}
