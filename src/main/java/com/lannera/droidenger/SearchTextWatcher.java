package com.lannera.droidenger;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.lannera.droidengerlite.R;

/**
 * Refilters the list on each text change and swaps the search icon for a clear button.
 */
final class SearchTextWatcher implements TextWatcher {
	final NewMessageFragment fragment;

	SearchTextWatcher(NewMessageFragment f) {
		fragment = f;
	}

	@Override
	public final void onTextChanged(CharSequence input, int start, int before, int count) {
		// An edit at offset 0 that inserts nothing counts as emptied. This also matches deleting
		// only leading characters, e.g. removing 'a' from "ab".
		if (count <= 0 && start <= 0) {
			// Clickability doubles as the state flag, so each icon swap happens once per
			// transition.
			if (fragment.ui.clearButton.isClickable()) {
				fragment.ui.clearButton.setImageResource(R.drawable.ic_search_menu);
				fragment.ui.clearButton.setClickable(false);
				fragment.ui.indexLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (!fragment.ui.clearButton.isClickable()) {
				fragment.ui.clearButton.setImageResource(R.drawable.ic_clear);
				fragment.ui.clearButton.setClickable(true);
				fragment.ui.indexLayout.setVisibility(View.INVISIBLE);
			}
		}
		if (fragment.contactsSource) {
			// Forward and share modes pass the listener so typed text can count as a recipient.
			// Plain mode filters without it.
			if (((MessageList) fragment.k()).isForwardMode())
				fragment.contactsAdapter.getSearchFilter().filter(input, fragment.filterListener);
			else if (((MessageList) fragment.k()).isShareMode())
				fragment.contactsAdapter.getSearchFilter().filter(input, fragment.filterListener);
			else
				fragment.contactsAdapter.getSearchFilter().filter(input);
		} else {
			// The friends list gets the listener only for empty input.
			if (input.length() > 0) {
				fragment.friendsAdapter.getNameFilter().runFilter(input, null);
			} else {
				fragment.friendsAdapter.getNameFilter().runFilter(input, fragment.filterListener);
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
