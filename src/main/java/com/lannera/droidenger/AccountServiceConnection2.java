/*
 * Links the profile manager activity to its service: on connect it stores the service and the
 * bound flag on the activity, marks profiles as shown, and then either refreshes the account views
 * and tips or, if resumeHandled is false, sets refreshNeeded instead. On disconnect it clears both
 * fields; AccountStatusReceiver checks the service field before touching any row.
 */
package com.lannera.droidenger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import com.lannera.droidengerlite.R;

final class AccountServiceConnection2 implements ServiceConnection {
	final UserProfileManagerActivity activity;
	
	AccountServiceConnection2(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		activity.service = ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		// profilesShown is written under the shared lock that the service's own code uses.
		synchronized (ServiceNetworkMessaging.sharedLock) {
			activity.service.profilesShown = true;
		}
		if (activity.resumeHandled) {
			activity.refreshAccountViews();
			// Tips need both the shouldShowTips check and an existing add-account tip view;
			// tipsVisible records that they were shown.
			if (ServiceNetworkMessaging.shouldShowTips()) {
				View tipParent = activity.findViewById(R.id.rlaTipAddAccount);
				if (tipParent != null) {
					activity.tipsVisible = true;
					tipParent.setVisibility(View.VISIBLE);
					activity.findViewById(R.id.rlaTipImportData).setVisibility(View.VISIBLE);
					// Determine if the connect tip should be shown; the SMS (18) and mail (19) types get none
					byte firstType = 18;
					// With no accounts firstType stays 18 and no connect tip appears; with
					// accounts of types 18 then 5, the else branch finds type 5 second and shows
					// the tip.
					if (activity.service.userCount > 0) firstType = activity.service.accounts.get(0).type;
					if ((firstType != 18) && (firstType != 19)) {
						activity.findViewById(R.id.rlaTipConnectAccount).setVisibility(View.VISIBLE);
					} else {
						if (activity.service.userCount > 1) {
							byte secondType = activity.service.accounts.get(1).type;
							if ((secondType != 18) && (secondType != 19)) {
								activity.findViewById(R.id.rlaTipConnectAccount).setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		} else {
			activity.refreshNeeded = true;
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.serviceBound = false;
		activity.service = null;
	}
}
