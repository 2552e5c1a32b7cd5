/*
 * Updates the profile manager's account rows from broadcasts, dispatching on the integer extra
 * what: connect results (17 and 22), disconnect results (18), status and status text changes (20,
 * 21), nickname changes (28) and a full refresh (19). Most cases look up a ProgressDialogFragment
 * by tag; when its request code equals the account index, the broadcast answers the user's own
 * action, so the case reports errors, re-enables the switch where there is one and dismisses the
 * dialog. Otherwise only successful changes reach the row, and failures pass without a message.
 */
package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

final class AccountStatusReceiver extends BroadcastReceiver {
	final UserProfileManagerActivity activity;
	/**
	 * Holds the code of the last broadcast that arrived while the service was set.
	 */
	int what;
	
	AccountStatusReceiver(UserProfileManagerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Do not continue if service is not yet bound
		if (activity.service == null) return;
		
		what = intent.getIntExtra("what", 0);
		
		switch (what) {
		// --------------------------------
		case 17: {
			// A missing index extra defaults to 0, meaning row 0; the index must equal the open
			// connect dialog's request code for the broadcast to count as that dialog's answer.
			int index = intent.getIntExtra("index", 0);
			boolean error = intent.getBooleanExtra("error", false);
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CONNECT_PROGRESS_DIALOG");
			if ((progress != null) && (progress.getRequestCode() == index)) {
				if (error) {
					// Cancel the clicking of the switch
					activity.suppressListeners = false;
					activity.accountViews.connectSwitches[index].setChecked(false);
					activity.suppressListeners = true;
					if (intent.getBooleanExtra("authentication", false)) {
						Toast.makeText(activity.getApplicationContext(), R.string.TOAST_ERROR_CONNECTING_AUTHENTICATION, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity.getApplicationContext(), R.string.TOAST_ERROR_CONNECTING_UNKNOWN, Toast.LENGTH_LONG).show();
					}
				} else {
					activity.refreshAccountRow(index);
				}
				// ConnectAccountCheckListener disabled the switch when it was flipped; it is
				// re-enabled on success and on failure alike.
				activity.accountViews.connectSwitches[index].setEnabled(true);
				activity.service.refreshPresence(activity.service.accounts.get(index));
				progress.dismiss();
			} else if (!error) {
				// A connect result with no matching dialog changes the row only on success; a
				// failure passes without a toast.
				activity.refreshAccountRow(index);
			}
		} break;
		// --------------------------------
		case 18: {
			// This broadcast names the account by name and type rather than by index, so the loop
			// finds its position; with no match, index becomes -1.
			String account = intent.getStringExtra("account");
			byte accountType = intent.getByteExtra("type", (byte) 0);
			// Find the specific account, if it is known to the activity
			int index;
			for (index = 0; index < activity.service.userCount; index++) {
				if ((activity.service.accounts.get(index).type == accountType) && (activity.service.accounts.get(index).name.equals(account))) break;
			}
			if (index == activity.service.userCount) index = -1;
			boolean error = intent.getBooleanExtra("error", false);
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DISCONNECT_DIALOG");
			if ((progress != null) && (progress.getRequestCode() == index)) {
				if (error) {
					// Cancel the clicking of the switch
					activity.suppressListeners = false;
					// A failed disconnect puts the switch back to checked, with suppressListeners
					// cleared for the same reason as in the connect case.
					activity.accountViews.connectSwitches[index].setChecked(true);
					activity.suppressListeners = true;
					Toast.makeText(activity.getApplicationContext(), R.string.TOAST_ERROR_DISCONNECTING_UNKNOWN, Toast.LENGTH_LONG).show();
				} else {
					// Icon status 0 matches the account.status value that the click listeners
					// treat as disconnected.
					activity.setAccountStatusIcon(index, (byte) 0);
				}
				activity.accountViews.connectSwitches[index].setEnabled(true);
				progress.dismiss();
			} else if (!error) {
				activity.setAccountStatusIcon(index, (byte) 0);
			}
		} break;
		// --------------------------------
		case 20: {
			int index = intent.getIntExtra("index", 0);
			// A status of -1, which is also the default for a missing extra, means the update
			// failed; any value from 0 up is cast to byte for the icon.
			int status = intent.getIntExtra("status", -1);
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("STATUS_PROGRESS_DIALOG");
			if ((progress != null) && (progress.getRequestCode() == index)) {
				if (status >= 0) {
					activity.setAccountStatusIcon(index, (byte) status);
				} else {
					Toast.makeText(activity.getApplicationContext(), R.string.TOAST_ERROR_UPDATING_STATUS, Toast.LENGTH_LONG).show();
				}
				progress.dismiss();
			} else if (status >= 0) {
				activity.setAccountStatusIcon(index, (byte) status);
			}
		} break;
		// --------------------------------
		case 21: {
			int index = intent.getIntExtra("index", 0);
			String statusText = intent.getStringExtra("status");
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("STATUSTEXT_PROGRESS_DIALOG");
			if ((progress != null) && (progress.getRequestCode() == index)) {
				// A null status text means the update failed.
				if (statusText != null) {
					activity.setStatusText(index, statusText);
				} else {
					Toast.makeText(activity.getApplicationContext(), R.string.TOAST_ERROR_UPDATING_STATUS, Toast.LENGTH_LONG).show();
				}
				progress.dismiss();
			} else if (statusText != null) {
				activity.setStatusText(index, statusText);
			}
		} break;
		// --------------------------------
		case 22: {
			// Same lookup as code 18; on failure this case always uses the unknown-error toast,
			// without the authentication check of code 17.
			String account = intent.getStringExtra("account");
			byte accountType = intent.getByteExtra("type", (byte) 0);
			// Find the specific account, if it is known to the activity
			int index;
			for (index = 0; index < activity.service.userCount; index++) {
				if ((activity.service.accounts.get(index).type == accountType) && (activity.service.accounts.get(index).name.equals(account))) break;
			}
			if (index == activity.service.userCount) index = -1;
			boolean error = intent.getBooleanExtra("error", false);
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CONNECT_PROGRESS_DIALOG");
			if ((progress != null) && (progress.getRequestCode() == index)) {
				if (error) {
					// Cancel the clicking of the switch
					activity.suppressListeners = false;
					activity.accountViews.connectSwitches[index].setChecked(false);
					activity.suppressListeners = true;
					Toast.makeText(activity.getApplicationContext(), R.string.TOAST_ERROR_CONNECTING_UNKNOWN, Toast.LENGTH_LONG).show();
				} else {
					activity.refreshAccountRow(index);
				}
				activity.accountViews.connectSwitches[index].setEnabled(true);
				progress.dismiss();
			} else if (!error) {
				activity.refreshAccountRow(index);
			}
		} break;
		// --------------------------------
		case 28: {
			// Nickname result, sent by NicknameUpdateTask once the name is stored.
			int index = intent.getIntExtra("index", 0);
			// The nickname text is set whether or not a dialog is waiting; only the dismissal
			// depends on the request code.
			activity.accountViews.nicknameViews[index].setText(intent.getStringExtra("name"));
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NAME_PROGRESS_DIALOG");
			if ((progress != null) && (progress.getRequestCode() == index)) {
				progress.dismiss();
			}
		} break;
		// --------------------------------
		case 19: {
			activity.refreshAccountViews();
		} break;
		}
	}
}
