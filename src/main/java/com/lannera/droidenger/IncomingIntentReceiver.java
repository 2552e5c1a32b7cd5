package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class IncomingIntentReceiver extends BroadcastReceiver {

	final ContactConversationActivity activity;

	private IncomingIntentReceiver(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	// Package-level entry point; the byte parameter is unused.
	IncomingIntentReceiver(final ContactConversationActivity activity, final byte unused) {
		this(activity);
	}

	@Override
	public final void onReceive(final Context context, Intent receivedIntent) {
		// Broadcasts arriving while networkService is null are dropped rather than queued.
		if (activity.networkService != null) {
			if (activity.messages != null) {
				activity.handleServiceEvent(receivedIntent);
			} else {
				// Queue the intent until the messages are available.
				activity.pendingIntents.add(receivedIntent);
			}
		}
	}

}
