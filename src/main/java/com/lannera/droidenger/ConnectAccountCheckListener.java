/*
 * Reacts when an account's connect switch changes: checking it opens the connect dialog, and
 * unchecking it disconnects at once.
 */
package com.lannera.droidenger;

import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;

final class ConnectAccountCheckListener implements CompoundButton.OnCheckedChangeListener {
	final UserProfileManagerActivity activity;
	
	ConnectAccountCheckListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// AccountStatusReceiver clears suppressListeners around its own setChecked calls, so those
		// changes skip this block.
		if (activity.suppressListeners) {
			// The switch stays disabled until a matching result broadcast re-enables it.
			buttonView.setEnabled(false);
			
			int index = ((Number) buttonView.getTag()).intValue();
			
			if (isChecked) {
				AccountType account = activity.service.accounts.get(index);
	    		DialogFragment connectFragment = ConnectAccountDialog.newInstance(account.name, index, ServiceNetworkMessaging.protocolIconIds[account.type]);
	    		connectFragment.show(activity.getSupportFragmentManager(), "CONNECT_ACCOUNT_DIALOG");
			} else {
				activity.disconnectAccount(index);
			}
		}
	}
}
