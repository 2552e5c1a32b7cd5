/*
 * Opens the status text dialog for the account row in the clicked view's tag; only types 0 to 8,
 * 10 and 11 qualify, so type 9, like 18, 19 and any other type, is ignored.
 */
package com.lannera.droidenger;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

final class ChangeStatusTextClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	ChangeStatusTextClickListener(UserProfileManagerActivity activity) {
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
		case 10:
		case 11: {
			// The status text can only be changed while the account is connected
			if (account.status == 0) {
				Toast.makeText(activity.getApplicationContext(), R.string.TOAST_NO_UPDATE_STATUS_NOW, Toast.LENGTH_SHORT).show();
			} else {
	    		// Only the row index and the protocol icon for the account's type are passed to
	    		// the dialog.
	    		DialogFragment statusFragment = ChangeStatusTextDialog.newInstance(index, ServiceNetworkMessaging.protocolIconIds[account.type]);
	    		statusFragment.show(activity.getSupportFragmentManager(), "CHANGE_STATUSTEXT_ACCOUNT_DIALOG");
			}
		} break;
		default:
		}
	}
}
