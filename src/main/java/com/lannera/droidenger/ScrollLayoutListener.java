package com.lannera.droidenger;

import android.view.View;

final class ScrollLayoutListener implements View.OnLayoutChangeListener {

	final ContactConversationActivity activity;

	ScrollLayoutListener(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onLayoutChange(final View v, final int left, final int top, final int right,
			final int bottom, final int oldLeft, final int oldTop, final int oldRight,
			final int oldBottom) {
		int listSize, i;
		// The flags are checked in order: layoutChanged, then olderMessagesAdded, then messageResized. Only
		// the first one set is handled and cleared on this pass.
		if (activity.layoutChanged) {
			if (!activity.compact) {
				// Scrolls to the full width here, while the olderMessagesAdded branch scrolls only by the
				// growth since the old edge.
				activity.viewHolder.horizontalScroll.scrollTo(right - left, 0);
				listSize = activity.enlargeButtons.size();
				// enlargeButtons and messageViews are parallel lists: entry i of one pairs with
				// entry i of the other, so both are filled and cleared together.
				for (i = 0; i < listSize; i++) {
					if (activity.messageViews.get(i).getHeight() > activity.maxMessageHeight) {
						activity.enlargeButtons.get(i).setVisibility(View.VISIBLE);
					}
				}
				activity.enlargeButtons.clear();
				activity.messageViews.clear();
			} else {
				activity.viewHolder.scrollView.scrollTo(0, bottom - top);
			}
			activity.layoutChanged = false;
		} else {
			if (activity.olderMessagesAdded) {
				if (!activity.compact) {
					activity.viewHolder.horizontalScroll.scrollTo(right - oldRight, 0);
					listSize = activity.enlargeButtons.size();
					for (i = 0; i < listSize; i++) {
						if (activity.messageViews.get(i).getHeight() > activity.maxMessageHeight) {
							activity.enlargeButtons.get(i).setVisibility(View.VISIBLE);
						}
					}
					activity.enlargeButtons.clear();
					activity.messageViews.clear();
				} else {
					activity.viewHolder.scrollView.scrollTo(0, bottom - oldBottom);
				}
				activity.olderMessagesAdded = false;
			} else {
				if (activity.messageResized) {
					listSize = activity.enlargeButtons.size();
					for (i = 0; i < listSize; i++) {
						// Hides buttons on views no taller than maxMessageHeight, the reverse of the test
						// that shows them.
						if (activity.messageViews.get(i).getHeight() <= activity.maxMessageHeight) {
							activity.enlargeButtons.get(i).setVisibility(View.INVISIBLE);
						}
					}
					activity.enlargeButtons.clear();
					activity.messageViews.clear();
					activity.messageResized = false;
				}
			}
		}
	}

}
