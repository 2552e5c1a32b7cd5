package com.lannera.droidenger;

import android.view.View;

final class ResetClickListener implements View.OnClickListener {

	final ContactConversationActivity activity;

	ResetClickListener(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		// Passes the activity's current account count through unchanged.
		ContactConversationActivity.showOlderMessages(activity, activity.accountsCount);
	}

}
