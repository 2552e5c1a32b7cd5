package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * OK handler for the license dialog; it only calls the owner's dismiss().
 */
final class LicenseDismissClickListener implements DialogInterface.OnClickListener {
	final LicenseDialogFragment owner;

	LicenseDismissClickListener(LicenseDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.dismiss();
	}
}
