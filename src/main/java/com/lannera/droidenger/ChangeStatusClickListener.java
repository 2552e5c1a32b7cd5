/*
 * Opens the status picker for an account of type 0 to 11 whose row index is in the clicked view's
 * tag; any other type is ignored.
 */
package com.lannera.droidenger;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

final class ChangeStatusClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	ChangeStatusClickListener(UserProfileManagerActivity activity) {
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
			// The status can only be changed while the account is connected
			if (account.status == 0) {
				Toast.makeText(activity.getApplicationContext(), R.string.TOAST_NO_UPDATE_STATUS_NOW, Toast.LENGTH_SHORT).show();
			} else {
	            // Statuses offered for this account type
	            int[] possibleStatusList;
	            // Type 9 offers one status, type 1 offers four, and every other type in the range
	            // offers three; the dialog gets the list and the position to preselect.
	            if (account.type == 9) {
	            	possibleStatusList = new int[]{5};
	            } else if (account.type == 1) {
	            	possibleStatusList = new int[]{1, 2, 4, 5};
	            } else {
	            	possibleStatusList = new int[]{2, 4, 5};
	            }
	            // Position 0 is kept when the current status is absent from the list; for example,
	            // status 1 on a type 5 account preselects status 2.
	            int selectedPosition = 0;
	            // Preselect the current status if it is in the list
	    		for (int i = 0; i < possibleStatusList.length; i++) {
	    			if (account.status == possibleStatusList[i]) {
	    				selectedPosition = i;
	    				break;
	    			}
	    		}
				// Launch the status dialog
	    		DialogFragment statusFragment = ChangeStatusDialog.newInstance(index, ServiceNetworkMessaging.protocolIconIds[account.type], possibleStatusList, selectedPosition);
	    		statusFragment.show(activity.getSupportFragmentManager(), "CHANGE_STATUS_ACCOUNT_DIALOG");
			}
		} break;
		default:
		}
	}
}
