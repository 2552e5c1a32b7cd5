/*
 * Updates the contacts activity's account pages when a broadcast arrives, keyed by the integer
 * extra "what", and only while the activity holds a network service reference. Code 13 blanks
 * every page, code 16 refills each page from the service's friend lists and accounts, and code 24
 * refreshes the roster of the one page whose account type and name match the extras. The page
 * array is shared with the activity, and accountTypes and accountNames are read at the same index
 * as pageFragments.
 */
package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

final class AccountActionReceiver extends BroadcastReceiver {
	final ContactsAccountActivity activity;
	/**
	 * Keeps the last code read; a broadcast without the extra gives 0, which matches no case.
	 */
	int whatCode;
	
	private AccountActionReceiver(ContactsAccountActivity act) {
		this.activity = act;
	}

	AccountActionReceiver(ContactsAccountActivity act, byte flag) {
		this(act);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (this.activity.networkService != null) {
			whatCode = intent.getIntExtra("what", 0);
			switch (whatCode) {
			// A null list, zero count, zero sync value and false flag blank each existing page;
			// only attached pages are redrawn now, the others keep the blank data until they are
			// next drawn.
			case 13:
				for (int index = 0; index < this.activity.pageFragments.length; index++) {
					if (this.activity.pageFragments[index] != null) {
						this.activity.pageFragments[index].setAccounts(null, 0, 0,
								false);
						
						if (this.activity.pageFragments[index].attached) {
							this.activity.pageFragments[index].updateViews();
						}
					}
				}
				break;
			// Reloads each page from the service, with the same one-account shift when
			// smsUserIndex is 0 or more.
			case 16:
				for (int index = 0; index < this.activity.pageFragments.length; index++) {
					if (this.activity.pageFragments[index] != null) {
						int offset = (this.activity.networkService.smsUserIndex >= 0) ? 1
								: 0;

						ArrayList currentList = (ArrayList) this.activity.networkService.friendLists
								.get(index);
						
						// For example, with smsUserIndex 0, page 2 takes friend list 2 but account
						// 3.
						AccountTypeUser currentUser = (AccountTypeUser) this.activity.networkService.accounts
								.get(offset + index);
						
						this.activity.pageFragments[index].setAccounts(
								currentList,
								currentList.size(),
								currentUser.syncValue,
								currentUser.status > 0);

						if (this.activity.pageFragments[index].attached) {
							this.activity.pageFragments[index].updateViews();
						}
					}
				}
				break;
			case 24:
				String account = intent.getStringExtra("account");
				byte type = intent.getByteExtra("type", (byte)0);
				// Stops at the page whose type and name both match.
				for (int index = 0; index < this.activity.pageFragments.length; index++) {
					if (this.activity.accountTypes[index] == type) {
						if (this.activity.accountNames[index].equals(account)) {
							// A matching page without a fragment still ends the search.
							if (this.activity.pageFragments[index] != null) {
								this.activity.pageFragments[index].refreshRoster();
							}
							break;
						}
					}
				}
				break;
			}
		}
	}

}
