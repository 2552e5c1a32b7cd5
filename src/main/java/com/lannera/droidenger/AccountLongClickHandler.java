package com.lannera.droidenger;

import com.jess.ui.TwoWayAdapterView;

final class AccountLongClickHandler implements TwoWayAdapterView.OnItemLongClickListener {

	final private ContactsAccountFragment owner;

	AccountLongClickHandler(ContactsAccountFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onItemLongClick(int position, long id) {
		// This mirrors the standard long-click listener. The row id becomes the selected id, and
		// returning true consumes the event.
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
