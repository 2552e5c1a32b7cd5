/*
 * Starts account deletion for the row in the clicked view's tag by showing a confirmation dialog
 * with the account name, index and a protocol icon; a toast refuses the deletion while the
 * account's status is non-zero.
 */
package com.lannera.droidenger;

import android.view.View;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

final class DeleteAccountClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	DeleteAccountClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		int index = ((Number) view.getTag()).intValue();
		AccountType account = activity.service.accounts.get(index);
		// Status 0 is the value the other listeners treat as disconnected, so only such accounts
		// get past this check.
		if (account.status != 0) {
			Toast.makeText(activity.getApplicationContext(), R.string.TOAST_NO_DELETE_ACCOUNT_NOW, Toast.LENGTH_SHORT).show();
			// Returns before any dialog is created, so an account with a non-zero status is never
			// offered for deletion here.
			return;
		}
		
		DeleteAccountDialogFragment deleteFragment;
		// Each known type maps to its own drawable, except types 4, 8 and 11, which pass 0 as the
		// icon id.
		switch (account.type) {
		case 0:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.aim_48x48);
			break;
		case 6:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.icq_48x48);
			break;
		case 4:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, 0);
			break;
		case 19:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.mail_48x48);
			break;
		case 8:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, 0);
			break;
		case 9:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.facebook_48x48);
			break;
		case 5:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.gtalk_48x48);
			break;
		case 2:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.yahoo_48x48);
			break;
		case 1:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.msn_48x48);
			break;
		case 7:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.jabber_48x48);
			break;
		case 18:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.sms_48x48);
			break;
		case 3:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.skype_48x48);
			break;
		case 11:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, 0);
			break;
		case 10:
			deleteFragment = DeleteAccountDialogFragment.newInstance(account.name, index, R.drawable.whatsapp_48x48);
			break;
		default:
			// Unknown account type
			deleteFragment = DeleteAccountDialogFragment.newInstance("", index, R.drawable.chat_blue);
			break;
		}
		deleteFragment.show(activity.getSupportFragmentManager(), "DELETE_ACCOUNT_DIALOG");
	}
}
