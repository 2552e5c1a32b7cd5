/*
 * Switches the picker list between multiple and single choice when the selection-mode radio group
 * changes. Choosing radMultiContact enables multiple choice and, for the active adapter, shows the
 * write-message bar with the selected count or hides it. Any other choice returns to single
 * choice, clears the selection in both the activity and the active adapter, rebinds the list and
 * hides the bar.
 */
package com.lannera.droidenger;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lannera.droidengerlite.R;

final class MultiContactCheckListener implements RadioGroup.OnCheckedChangeListener {
	final NewMessageFragment fragment;

	MultiContactCheckListener(NewMessageFragment f) {
		fragment = f;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		// When handleCheckChanges is false the change is ignored entirely, including the tag reset
		// at the end.
		if (fragment.handleCheckChanges) {
			if (checkedId == R.id.radMultiContact) {
				fragment.ui.contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				if (fragment.contactsSource) {
					// Three cases: with selections, the bar is shown with their count; with none
					// and an empty filtered list under non-empty search text, it is hidden; with
					// none and rows showing, it is left as it was.
					if (fragment.contactsAdapter.selectedCount() > 0) {
						LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
						if (buttons.getVisibility() == View.INVISIBLE) {
							buttons.setEnabled(true);
							buttons.setVisibility(View.VISIBLE);

							AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
							fadeIn.setDuration(300);
							fadeIn.setFillAfter(true);
							buttons.startAnimation(fadeIn);
						}
						((MessageList) fragment.getActivity()).getWriteMessageCounter().setText(
								Integer.toString(fragment.contactsAdapter.selectedCount()));
					} else if (fragment.contactsAdapter.getCount() == 0
							&& fragment.ui.searchEdit.getText().length() > 0) {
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
					if (fragment.friendsAdapter.getSelectedCount() > 0) {
						LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
						if (buttons.getVisibility() == View.INVISIBLE) {
							buttons.setEnabled(true);
							buttons.setVisibility(View.VISIBLE);

							AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
							fadeIn.setDuration(300);
							fadeIn.setFillAfter(true);
							buttons.startAnimation(fadeIn);
						}
						((MessageList) fragment.getActivity()).getWriteMessageCounter().setText(
								Integer.toString(fragment.friendsAdapter.getSelectedCount()));
					} else if (fragment.friendsAdapter.getCount() == 0
							&& fragment.ui.searchEdit.getText().length() > 0) {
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
				}
			} else {
				// Leaving multiple choice drops every selection, so single choice starts from
				// nothing.
				fragment.ui.contactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				((MessageList) fragment.getActivity()).clearSelection(fragment.contactsSource);
				if (fragment.contactsSource) {
					fragment.contactsAdapter.clearSelection();
					// The list is told to rebind its rows after the adapter's selection has been
					// cleared.
					fragment.contactsAdapter.notifyDataSetChanged();

				} else {
					fragment.friendsAdapter.clearSelection();
					fragment.friendsAdapter.notifyDataSetChanged();
				}
				// Nothing is selected now, so the bar is hidden whenever it is still showing.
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
			// The tag is reset after every handled change, on both branches.
			group.setTag(null);
		}
	}
}
