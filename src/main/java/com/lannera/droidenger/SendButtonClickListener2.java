/*
 * Handles the send button on the new-message screen. With result code 1, it starts either a
 * recipients activity built from the selected recipients or a new conversation for the text typed
 * in the search field.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.view.View;

final class SendButtonClickListener2 implements View.OnClickListener {
	final MessageList activity;

	SendButtonClickListener2(MessageList activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if(activity.newMessageFragment.isContactsSource()) {
			if(activity.selectedRecipients.size() > 0) {
				// Clicks on a view that is not VISIBLE do nothing here.
				if(v.getVisibility() == View.VISIBLE) {
					if(activity.bound)
						activity.service.refreshAllPresences();

					Intent intent = activity.buildRecipientsIntent(true);
					activity.startActivityForResult(intent, 1);
				}
			} else {
				// With no recipients selected, typed text starts a conversation only when bound
				// and smsUserIndex is non-negative; empty text does nothing.
				if(v.getVisibility() == View.VISIBLE && activity.bound && activity.service.smsUserIndex >= 0) {
					String inputText = activity.newMessageFragment.getSearchEdit().getText().toString();
					if(inputText.length() > 0) {
						Intent intent;
						if(inputText.contains("@")) {
							intent = activity.buildNewConversationIntent(inputText, false);
							activity.startActivityForResult(intent, 1);
						} else {
							intent = activity.buildNewConversationIntent(inputText, true);
							activity.startActivityForResult(intent, 1);
						}
					}
				}
			}
		} else {
			if(activity.selectedRecipients.size() > 0) {
				if(v.getVisibility() == View.VISIBLE) {
					if(activity.bound)
						activity.service.refreshAllPresences();

					Intent intent = activity.buildRecipientsIntent(true);
					activity.startActivityForResult(intent, 1);
				}
			} else {
				// In the non-contacts source, the recipients intent starts even with nothing
				// selected and without a visibility check.
				if(activity.bound)
					activity.service.refreshAllPresences();

				Intent intent = activity.buildRecipientsIntent(true);
				activity.startActivityForResult(intent, 1);
			}
		}
	}
}
