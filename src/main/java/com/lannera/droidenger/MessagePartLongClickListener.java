/*
 * Removes a pending attachment when its thumbnail is long-pressed, then decides again whether
 * sending is allowed.
 */
package com.lannera.droidenger;

import android.view.View;
import android.widget.LinearLayout;

final class MessagePartLongClickListener implements View.OnLongClickListener {

	final ContactConversationActivity activity;

	MessagePartLongClickListener(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(final View view) {
		// The thumbnail's column is its index in its row layout, and its row is that row's index
		// in the enclosing rows layout.
		final LinearLayout rowLayout = (LinearLayout) view.getParent();
		final int columnIndex = rowLayout.indexOfChild(view);
		final LinearLayout rowsLayout = (LinearLayout) rowLayout.getParent();
		final int rowIndex = rowsLayout.indexOfChild(rowLayout);
		ContactConversationActivity.removeAttachment(activity, columnIndex, rowIndex);
		// Send stays enabled while mediaNumber is positive or the text field is non-empty.
		if (activity.currentMessage.mediaNumber > 0) {
			activity.viewHolder.sendButton.setEnabled(true);
		} else {
			if (activity.viewHolder.messageInput.getText().toString().length() > 0) {
				activity.viewHolder.sendButton.setEnabled(true);
			} else {
				activity.viewHolder.sendButton.setEnabled(false);
			}
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

}
