/*
 * Connects the contacts activity to the network service: on connect it stores the service taken
 * from the binder, marks it bound, sets friendsShown under the service's shared lock, then fills
 * and redraws every existing page. On disconnect it clears both fields, which makes
 * AccountActionReceiver ignore later broadcasts.
 */
package com.lannera.droidenger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

final class AccountServiceConnection implements ServiceConnection {
	final ContactsAccountActivity activity;
	
	AccountServiceConnection(ContactsAccountActivity act) {
		this.activity = act;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		this.activity.networkService = ((ServiceBinder) service)
				.getService();
		this.activity.serviceBound = true;

		synchronized (ServiceNetworkMessaging.sharedLock) {
			this.activity.networkService.friendsShown = true;
		}

		for (int index = 0; index < this.activity.pageFragments.length; index++) {
			// With friendLists null no page is filled, yet the service still counts as bound.
			if ((this.activity.pageFragments[index] != null)
					&& (this.activity.networkService.friendLists != null)) {
				// When smsUserIndex is 0 or more, pages are shifted by one against the accounts
				// list: page 0 reads account 1, page 1 reads account 2.
				int offset = this.activity.networkService.smsUserIndex >= 0 ? 1
						: 0;

				ArrayList currentList = (ArrayList) this.activity.networkService.friendLists
						.get(index);

				AccountTypeUser currentUser = (AccountTypeUser) this.activity.networkService.accounts
						.get(offset + index);

				// Presence is refreshed before the page is filled, which the receiver's reload
				// does not do; pages are redrawn here whether attached or not.
				this.activity.networkService.refreshPresence(currentUser);

				this.activity.pageFragments[index].setAccounts(currentList, currentList
						.size(), currentUser.syncValue, currentUser.status > 0);
				this.activity.pageFragments[index].updateViews();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBound = false;
		this.activity.networkService = null;
	}
}
