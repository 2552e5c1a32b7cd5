package com.lannera.droidenger;

import android.view.View;
import android.widget.ToggleButton;

/**
 * When the selection toggle is switched off, this clears the adapter's selection, redraws the
 * list, disables the count button and resets its text to 0. Switching the toggle on does nothing
 * here.
 */
final class SelectionToggleListener implements View.OnClickListener {

	final private ContactsAccountFragment owner;

	SelectionToggleListener(ContactsAccountFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		ToggleButton selectionToggle=(ToggleButton)v;
		if (!selectionToggle.isChecked()) {
			owner.adapter.clearSelection();
			owner.adapter.notifyDataSetChanged();
			owner.views.countButton.setEnabled(false);
			owner.views.countButton.setText("0");
		}
	}

}
