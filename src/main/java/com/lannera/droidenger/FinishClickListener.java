/*
 * Closes the profile manager screen by finishing the activity whenever the attached view is
 * clicked.
 */
package com.lannera.droidenger;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
	final UserProfileManagerActivity activity;
	
	FinishClickListener(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		activity.finish();
	}
}
