package com.lannera.droidenger;

import android.view.ViewTreeObserver;

final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private int heightDiff;
	final MessageList activity;

	KeyboardLayoutListener(MessageList activity) {
		this.activity = activity;
	}

	@Override
	public final void onGlobalLayout() {
		// Window height minus content height, e.g. 1920 minus 1100 is 820, above 150, so the
		// keyboard counts as shown.
		heightDiff = activity.views.root.getRootView().getHeight() - activity.views.root.getHeight();

		if(heightDiff > 150) { // if more than 150 pixels, its probably a keyboard...
			if(!activity.keyboardVisible)
				activity.keyboardVisible = true;
		} else {
			// On hiding, if the new-message fragment is visible and the search field has focus
			// without being activated, focus moves to the radio group.
			if(activity.keyboardVisible) {
				activity.keyboardVisible = false;
				if(activity.newMessageFragment.isVisible()) {
					if(activity.newMessageFragment.getSearchEdit().isFocused() && !activity.newMessageFragment.getSearchEdit().isActivated()) {
						activity.newMessageFragment.getRadioGroup().requestFocus();
					}
				}
			}
		}
	}
}
