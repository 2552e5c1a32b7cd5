/*
 * Shows a new LicenseDialogFragment under the tag "LICENSE_DIALOG" on the InfoAppActivity's
 * support fragment manager.
 */
package com.lannera.droidenger;

import android.view.View;

final class OpenLicenseClickListener implements View.OnClickListener {
	final InfoAppActivity activity;

	OpenLicenseClickListener(InfoAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		LicenseDialogFragment dialog = LicenseDialogFragment.newInstance();
		// Not cancelable, so back presses and outside touches leave it open and only its OK button
		// closes it.
		dialog.setCancelable(false);
		dialog.show(activity.getSupportFragmentManager(), "LICENSE_DIALOG");
	}
}
