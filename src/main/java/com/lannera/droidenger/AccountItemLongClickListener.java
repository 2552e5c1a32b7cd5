package com.lannera.droidenger;

import android.view.View;
import android.widget.AdapterView;

final class AccountItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final private ContactsAccountFragment owner;

	AccountItemLongClickListener(ContactsAccountFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stores the row id, not the adapter position, as the fragment's selected id. The item
		// itself is still looked up by position.
		owner.selectedId = (int)id;
		AccountType accountType=(AccountType)owner.adapter.getItem(position);
		if (accountType.key != null) {
			ContactsAccountFragment.showEditDeleteSynchroDialog(owner);
		} else {
			ContactsAccountFragment.showAddSynchroDialog(owner);
		}
		return true;
	}
}
