package com.lannera.droidenger;

import android.view.View;

/**
 * Calls ContactsAccountFragment.showDeleteNoSynchroDialog for its owner fragment whenever the view
 * is clicked.
 */
final class ManageAccountClickListener implements View.OnClickListener {

	final private ContactsAccountFragment owner;

	ManageAccountClickListener(ContactsAccountFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		ContactsAccountFragment.showDeleteNoSynchroDialog(owner);
	}

}
