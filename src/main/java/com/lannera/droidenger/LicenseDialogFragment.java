/*
 * Dialog fragment that shows the license notices layout in an AlertDialog whose OK button
 * dismisses it through LicenseDismissClickListener.
 */
package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lannera.droidengerlite.R;

public final class LicenseDialogFragment extends android.support.v4.app.DialogFragment {

	public static LicenseDialogFragment newInstance() {
		LicenseDialogFragment fragment = new LicenseDialogFragment();
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with a null parent because the AlertDialog, not a container, takes the view.
		View dialogView = inflater.inflate(R.layout.dialog_license_layout, null);

		return new AlertDialog.Builder(getActivity()).setTitle("NOTICES for:")
			.setView(dialogView)
			.setPositiveButton(R.string.BUTTON_OK, new LicenseDismissClickListener(this))
			.create();
	}

	/**
	 * Only forwards to the superclass; nothing extra happens on dismiss.
	 */
	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
	}
}
