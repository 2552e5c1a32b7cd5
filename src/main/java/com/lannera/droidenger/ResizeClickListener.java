/*
 * Widens message text fields by 200 pixels per click and re-flows media thumbnails to fit the new
 * width. Each field's current max width is kept as its tag, which is read back, increased and
 * written again. A click from the compose area widens the subject and message inputs. A click
 * inside a message view widens that view's fields and queues the button and view for the next
 * layout pass of ScrollLayoutListener.
 */
package com.lannera.droidenger;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

final class ResizeClickListener implements View.OnClickListener {

	final ContactConversationActivity activity;

	ResizeClickListener(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view) {
		TextView messageObject, editMessage;
		int resizedLength;
		LinearLayout messageViewRoot;
		RelativeLayout sendEditView;
		TextView messageText;
		// A parent that is not a LinearLayout throws ClassCastException, which selects the
		// compose-area path; that parent is then cast to RelativeLayout.
		try {
			messageViewRoot = (LinearLayout) view.getParent();
		} catch (final ClassCastException ccEx) {
			// The button sits in the compose area rather than in a message view
			sendEditView = (RelativeLayout) view.getParent();
			messageObject = activity.viewHolder.subjectInput;
			// The tag must already hold the width as an integer string; a null or non-numeric tag
			// throws.
			resizedLength = Integer.valueOf(messageObject.getTag().toString()) + 200;
			messageObject.setMaxWidth(resizedLength);
			messageObject.setTag(resizedLength);
			editMessage = activity.viewHolder.messageInput;
			resizedLength = Integer.valueOf(editMessage.getTag().toString()) + 200;
			editMessage.setMaxWidth(resizedLength);
			editMessage.setTag(resizedLength);
			final DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The column count is the message input's new width divided by 60dp in pixels,
			// truncated to a byte; for example, 600 px at density 2 gives 600 / 120 = 5 columns.
			activity.columnCount = (byte) (resizedLength / TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 60, metrics));
			ContactConversationActivity.rearrangeNewMediaRows(sendEditView, activity.columnCount);
			// Makes the next layout pass scroll to the far edge.
			activity.layoutChanged = true;
			return;
		}
		messageObject = (TextView) messageViewRoot.findViewById(R.id.txtMessageObject);
		// Only this field is checked for null; the other three lookups are used directly.
		if (messageObject != null) {
			resizedLength = Integer.valueOf(messageObject.getTag().toString()) + 200;
			messageObject.setMaxWidth(resizedLength);
			messageObject.setTag(resizedLength);
		}
		editMessage = (TextView) messageViewRoot.findViewById(R.id.txtMessageAccounts);
		resizedLength = Integer.valueOf(editMessage.getTag().toString()) + 200;
		editMessage.setMaxWidth(resizedLength);
		editMessage.setTag(resizedLength);
		editMessage = (TextView) messageViewRoot.findViewById(R.id.txtMessageAccounts2);
		resizedLength = Integer.valueOf(editMessage.getTag().toString()) + 200;
		editMessage.setMaxWidth(resizedLength);
		editMessage.setTag(resizedLength);
		messageText = (TextView) messageViewRoot.findViewById(R.id.txtMessageText);
		resizedLength = Integer.valueOf(messageText.getTag().toString()) + 200;
		messageText.setMaxWidth(resizedLength);
		messageText.setTag(resizedLength);
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The columns follow the message text width, the last value resized, divided by 60dp in
		// pixels.
		byte length = (byte) (resizedLength / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				60, metrics));
		ContactConversationActivity.rearrangeMediaRows(messageViewRoot, length);
		// These pairs are consumed on the next layout pass. messageResized, with the other two flags
		// cleared, routes that pass to the resize branch.
		activity.enlargeButtons.add((ImageButton) view);
		activity.messageViews.add(messageViewRoot);
		activity.messageResized = true;
		activity.layoutChanged = false;
		activity.olderMessagesAdded = false;
	}

}
