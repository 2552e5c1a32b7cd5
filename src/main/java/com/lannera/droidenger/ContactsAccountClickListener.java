/*
 * Opens the contacts manager with every account except types 18, 19 and -1 passed as numbered
 * extras, marking the clicked row's account as selected; a click on an SMS or mail row does
 * nothing.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.view.View;

final class ContactsAccountClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	ContactsAccountClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		int index = ((Number) view.getTag()).intValue();
		
		if ((activity.service.accounts.get(index).type == 18) || (activity.service.accounts.get(index).type == 19)) {
			// Contacts manager not supported for SMS or mail accounts
		} else {
			// Contacts Manager
			Intent intent = new Intent(activity.getApplicationContext(), ContactsAccountActivity.class);
			int numberOfAccounts = 0;
			// The loop index is an account position, which also indexes friendlistButtons.
			for (int position = 0; position < activity.service.userCount; position++) {
				AccountType account = activity.service.accounts.get(position);
				if ((account.type == 18) || (account.type == 19) || (account.type == -1)) {
					continue;
				}
				// Extras are numbered by the count of accounts added so far, not by position: with
				// accounts of types 18, 5 and 2, type 5 becomes ACCOUNT_NAME_0 and type 2 becomes
				// ACCOUNT_NAME_1.
				intent.putExtra("ACCOUNT_NAME_" + numberOfAccounts, account.name);
            	intent.putExtra("ACCOUNT_NICK_" + numberOfAccounts, account.displayName);
            	intent.putExtra("ACCOUNT_TYPE_" + numberOfAccounts, account.type);
            	if (view == activity.accountViews.friendlistButtons[position]) {
            		// This is the account whose button was clicked
            		intent.putExtra("ACCOUNT_SELECTED", numberOfAccounts);
            	}
            	numberOfAccounts++;
            }
			// ACCOUNTS_TO_SHOW carries that count; if no row's button matched the view,
			// ACCOUNT_SELECTED is not set.
			intent.putExtra("ACCOUNTS_TO_SHOW", numberOfAccounts);
			activity.startActivityForResult(intent, 0);
		}
	}
}
