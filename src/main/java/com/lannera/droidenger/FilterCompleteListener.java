/*
 * Runs when the picker list finishes filtering. For contact rows in single-choice mode, when the
 * loaded list has no matches it checks whether the search text could itself be a recipient: any
 * text with an @, or a number with an optional leading +. It then shows the write-message bar with
 * a count of 1 or hides the bar. For account rows it refreshes the adapters and recomputes the
 * section starts.
 */
package com.lannera.droidenger;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;

final class FilterCompleteListener implements Filter.FilterListener {
	final NewMessageFragment fragment;

	FilterCompleteListener(NewMessageFragment f) {
		fragment = f;
	}

	@Override
	public final void onFilterComplete(int count) {
		if (fragment.contactsSource) {
			// Only an empty result, in single-choice mode with the data loaded, gets the
			// typed-text check; any other single-choice result hides the bar.
			if (count == 0 && fragment.ui.contactsList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE
					&& !fragment.contactsAdapter.isUnloaded()) {
				// A typed phone number or e-mail address counts as one recipient
				try {
					final String filter = fragment.ui.searchEdit.getText().toString();
					// The parse is the check: Long.valueOf throws for non-digits and for numbers
					// beyond the long range, sending control to the catch that hides the bar. For
					// example "+4915" passes and "12ab" fails, while an empty filter fails because
					// charAt(0) throws.
					if (!filter.contains("@")) {
						if (filter.charAt(0) == '+') {
							Long.valueOf(filter.substring(1));
						} else {
							Long.valueOf(filter);
						}
					}
					LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
					if (buttons.getVisibility() == View.INVISIBLE) {
						buttons.setEnabled(true);
						buttons.setVisibility(View.VISIBLE);

						AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
						fadeIn.setDuration(300);
						fadeIn.setFillAfter(true);
						buttons.startAnimation(fadeIn);
					}
					((MessageList) fragment.getActivity()).getWriteMessageCounter().setText("1");
				} catch (Exception e) {
					LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
					if (buttons.getVisibility() != View.INVISIBLE) {
						buttons.setEnabled(false);
						buttons.setVisibility(View.INVISIBLE);

						AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
						fadeOut.setDuration(300);
						fadeOut.setFillAfter(true);
						buttons.startAnimation(fadeOut);
					}
				}
			} else if (fragment.ui.contactsList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
				LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
				if (buttons.getVisibility() != View.INVISIBLE) {
					buttons.setEnabled(false);
					buttons.setVisibility(View.INVISIBLE);

					AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
					fadeOut.setDuration(300);
					fadeOut.setFillAfter(true);
					buttons.startAnimation(fadeOut);
				}
			}
		} else {
			// The section starts are computed from the adapter's accounts after refreshAdapters,
			// so they index the current filtered list.
			if (count >= 0) {
				fragment.refreshAdapters();
				fragment.sectionStarts = fragment.computeFriendSections(fragment.friendsAdapter.getAccounts());
			}
		}
	}
}
