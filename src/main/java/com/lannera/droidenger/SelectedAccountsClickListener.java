/*
 * Starts a chat with every checked account in the fragment's adapter. It collects the checked
 * items into an array, refreshes the page presence, asks ContactsAccountActivity to build the chat
 * intent from them and starts it with request code 1.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;

final class SelectedAccountsClickListener implements View.OnClickListener {

	final private ContactsAccountFragment owner;

	SelectedAccountsClickListener(ContactsAccountFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		AccountType[] selectedItems=new AccountType[owner.adapter.getSelectedCount()];
		SparseBooleanArray selectionStatus=owner.adapter.getCheckedStates();
		int[] itemsIndexes=new int[selectedItems.length];
		for (int i=0; i<selectedItems.length; i++) {
			// indexOfValue finds only the first true entry, so each found entry is set to false to
			// reach the next one. Their indexes are kept for the restore loop. Setting an entry to
			// false keeps it in the array, so those indexes stay valid.
			itemsIndexes[i]=selectionStatus.indexOfValue(true);
			selectedItems[i]=(AccountType)owner.accounts.get(owner.adapter.getPositionAt(itemsIndexes[i]));
			selectionStatus.put(selectionStatus.keyAt(itemsIndexes[i]), false);
		}
		// restore the selection cleared while collecting the items
		for (int i=0; i<selectedItems.length; i++) {
			selectionStatus.put(selectionStatus.keyAt(itemsIndexes[i]), true);
		}
		((ContactsAccountActivity)owner.getActivity()).refreshPagePresence(owner.index);
		Intent chatIntent=((ContactsAccountActivity)owner.getActivity()).buildChatIntent(selectedItems);
		owner.getActivity().startActivityForResult(chatIntent, 1);
	}

}
