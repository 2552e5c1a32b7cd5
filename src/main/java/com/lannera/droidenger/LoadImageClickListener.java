/*
 * Handles a click on an account row's image button: for types 0 to 11 it refuses with a toast
 * while the status is 0 and otherwise shows a LOAD IMAGE toast; types 18 and 19 show that toast at
 * once, and any other type is ignored.
 */
package com.lannera.droidenger;

import android.view.View;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

final class LoadImageClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	LoadImageClickListener(UserProfileManagerActivity activity) {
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
		case 11:
			if (account.status == 0) {
				Toast.makeText(activity.getApplicationContext(), R.string.TOAST_NO_LOAD_IMAGE_NOW, Toast.LENGTH_SHORT).show();
			} else {
	            Toast.makeText(activity.getApplicationContext(), "LOAD IMAGE", Toast.LENGTH_SHORT).show();
			}
			break;
		case 18:
		case 19:
            // SMS and mail accounts skip the status check that the other types need.
            Toast.makeText(activity.getApplicationContext(), "LOAD IMAGE", Toast.LENGTH_SHORT).show();
            break;
		default:
			break;
		}
	}
}
