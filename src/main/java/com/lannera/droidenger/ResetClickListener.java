package com.lannera.droidenger;

import android.view.View;

final class ResetClickListener implements View.OnClickListener {

	final ContactConversationActivity activity;

	ResetClickListener(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		// olderMessageIndex is the index of the newest message not shown yet.
		ContactConversationActivity.showOlderMessages(activity, activity.olderMessageIndex);
	}

}
