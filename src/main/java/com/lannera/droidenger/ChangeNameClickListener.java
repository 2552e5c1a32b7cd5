/*
 * Opens the rename dialog for the account row in the clicked view's tag, using the nickname title
 * for account types 0 to 11 and the name title for type 19; any other type, including 18, does
 * nothing.
 */
package com.lannera.droidenger;

import android.view.View;

import com.lannera.droidengerlite.R;

final class ChangeNameClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	ChangeNameClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		int index = ((Number) view.getTag()).intValue();
		
		AccountType account = activity.service.accounts.get(index);
		
		switch (account.type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11: {
			String title = activity.getResources().getString(R.string.DIALOG_UPDATE_NICKNAME_TITLE);
			// The account type doubles as an index into protocolIconIds, so only types with a case
			// here reach that lookup.
			ChangeNameDialog modifyFragment = ChangeNameDialog.newInstance(index, ServiceNetworkMessaging.protocolIconIds[account.type], title);
			modifyFragment.show(activity.getSupportFragmentManager(), "CHANGE_NAME_ACCOUNT_DIALOG");
		} break;
		case 19: {
			String title = activity.getResources().getString(R.string.DIALOG_UPDATE_NAME_TITLE);
			ChangeNameDialog modifyFragment = ChangeNameDialog.newInstance(index, ServiceNetworkMessaging.protocolIconIds[account.type], title);
			modifyFragment.show(activity.getSupportFragmentManager(), "CHANGE_NAME_ACCOUNT_DIALOG");
		} break;
		default:
		}
	}
}
