package com.lannera.droidenger;

import android.view.View;

final class TagClickListener implements View.OnClickListener {

	final ContactConversationActivity activity;

	TagClickListener(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		// The tag text is the media path to open. A view without a tag throws NullPointerException.
		ContactConversationActivity.openMedia(activity, v.getTag().toString());
	}

}
