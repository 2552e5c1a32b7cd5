/*
 * Clears the fragment's search field on a click but skips a field that is already empty; clearing
 * it reaches SearchTextWatcher like any other edit.
 */
package com.lannera.droidenger;

import android.view.View;

final class ClearTextClickListener implements View.OnClickListener {
	final NewMessageFragment fragment;

	ClearTextClickListener(NewMessageFragment f) {
		fragment = f;
	}

	@Override
	public final void onClick(View v) {
		if (fragment.ui.searchEdit.getText().length() > 0)
			fragment.ui.searchEdit.setText(null);
	}
}
