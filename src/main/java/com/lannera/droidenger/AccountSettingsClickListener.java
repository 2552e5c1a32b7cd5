/*
 * Opens the settings screen of the account row whose index is in the clicked view's tag, picking
 * the V11 activity when the SDK level is above 10.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.os.Build;
import android.view.View;

final class AccountSettingsClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	AccountSettingsClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		int index = ((Number) v.getTag()).intValue();
		
		AccountType account = activity.service.accounts.get(index);
		
		Intent intent;
		if (Build.VERSION.SDK_INT > 10) intent = new Intent(activity.getApplicationContext(), SettingsAccountActivityV11.class); else intent = new Intent(activity.getApplicationContext(), SettingsAccountActivity.class);
		// For type 5 and name user1 the file name is 5_user1_preferences; the request code index +
		// 1 gives row 0 code 1, which keeps it apart from the contacts screen's code 0.
		intent.putExtra("filename", account.type + "_" + account.name + "_preferences");
		intent.putExtra("account_type", account.type);
		activity.startActivityForResult(intent, index + 1);
	}
}
