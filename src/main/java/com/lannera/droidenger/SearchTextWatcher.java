/*
 * Reacts to each edit of the picker's search field. It swaps the search button between a
 * non-clickable search icon with the letter index shown and a clickable clear icon with the index
 * hidden, then filters the active adapter with the new text. Only onTextChanged does any work; the
 * other two callbacks are empty.
 */
package com.lannera.droidenger;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.lannera.droidengerlite.R;

final class SearchTextWatcher implements TextWatcher {
	final NewMessageFragment fragment;

	SearchTextWatcher(NewMessageFragment f) {
		fragment = f;
	}

	@Override
	public final void onTextChanged(CharSequence input, int start, int before, int count) {
		// Only an empty field counts as emptied.
		if (input.length() <= 0) {
			// The clickable flag records which icon is showing, so the swap happens only when the
			// field goes between empty and non-empty, not on every keystroke.
			if (fragment.ui.searchButton.isClickable()) {
				fragment.ui.searchButton.setImageResource(R.drawable.ic_search_menu);
				fragment.ui.searchButton.setClickable(false);
				fragment.ui.indexLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (!fragment.ui.searchButton.isClickable()) {
				fragment.ui.searchButton.setImageResource(R.drawable.ic_clear);
				fragment.ui.searchButton.setClickable(true);
				fragment.ui.indexLayout.setVisibility(View.INVISIBLE);
			}
		}
		if (fragment.contactsSource) {
			// With an SMS or an e-mail account the listener is passed, so typed text can count as
			// a recipient. Otherwise the list is filtered without it.
			if (((MessageList) fragment.getActivity()).hasSmsAccount())
				fragment.contactsAdapter.contactFilter().filter(input, fragment.filterListener);
			else if (((MessageList) fragment.getActivity()).hasEmailAccount())
				fragment.contactsAdapter.contactFilter().filter(input, fragment.filterListener);
			else
				fragment.contactsAdapter.contactFilter().filter(input);
		} else {
			// For accounts, filterListener is passed only for empty text, so its completion work
			// runs only when the filter is cleared.
			if (input.length() > 0) {
				fragment.friendsAdapter.getAccountFilter().filterAccounts(input, null);
			} else {
				fragment.friendsAdapter.getAccountFilter().filterAccounts(input, fragment.filterListener);
			}
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}
}
