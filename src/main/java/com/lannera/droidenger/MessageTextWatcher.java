/*
 * Enables or disables the send button on each text change and, for SMS, updates a length counter.
 * A positive mediaNumber always allows sending. Otherwise SMS text is measured with the platform
 * length calculation, and other text needs only to be non-empty, which may also trigger a single
 * typing notice.
 */
package com.lannera.droidenger;

import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;

final class MessageTextWatcher implements TextWatcher {

	/**
	 * Holds the SmsMessage.calculateLength result: index 0 is the message count, 1 the code units
	 * used, 2 the code units left in the current message.
	 */
	int[] lengthInfo;
	final ContactConversationActivity activity;

	MessageTextWatcher(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(final Editable s) {

	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count,
			final int after) {

	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before,
			final int count) {
		if (activity.currentMessage.mediaNumber > 0) {
			activity.viewHolder.sendButton.setEnabled(true);
		} else {
			if (activity.anySmsSelected) {
				lengthInfo = SmsMessage.calculateLength(s, false);
				activity.viewHolder.counterText.setText(lengthInfo[2] + " / " + lengthInfo[0]);
				// No code units used means empty text, so sending is disabled.
				if (lengthInfo[1] <= 0) {
					activity.viewHolder.sendButton.setEnabled(false);
				} else {
					activity.viewHolder.sendButton.setEnabled(true);
				}
			} else {
				if (s.length() <= 0) {
					activity.viewHolder.sendButton.setEnabled(false);
				} else {
					activity.viewHolder.sendButton.setEnabled(true);
					// Applies only with a single account group. The flag is set before
					// sendTypingState, so later keystrokes don't repeat the call.
					if (activity.accountGroups.length == 1 && !activity.typingSent) {
						if (activity.accountGroups[0][activity.recipientAccountIndex[0]].status > 0
								&& activity.networkService != null) {
							activity.typingSent = true;
							activity.networkService.sendTypingState(activity.typingSent,
									activity.accountGroups[0][activity.recipientAccountIndex[0]].name,
									activity.userAccountIndex[0]);
						}
					}
				}
			}
		}
	}

}
