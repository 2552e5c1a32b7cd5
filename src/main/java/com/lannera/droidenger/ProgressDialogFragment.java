/*
 * Dialog fragment that shows a message and a progress bar. Callers may call setProgressMax and
 * setProgressValue before the dialog exists; the values are buffered in pendingMax and
 * pendingProgress and applied when onCreateDialog builds the bar. When the dialog is recreated,
 * the bar's max and value are carried through the saved instance state. onDismiss drops the bar,
 * so later updates are buffered again.
 */
package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

public final class ProgressDialogFragment extends android.support.v4.app.DialogFragment {

	/**
	 * Stored for callers only; nothing in this class reads it.
	 */
	private int requestCode;

	/**
	 * -1 means nothing is buffered, so onCreateDialog() falls back to max 100 and progress 0.
	 */
	int pendingMax = -1;
	int pendingProgress = -1;

	/**
	 * Non-null only between onCreateDialog and onDismiss; the setters use it to choose between
	 * updating the bar and buffering.
	 */
	ProgressBar progressBar;

	public static ProgressDialogFragment newImportContactsInstance() {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("message", R.string.DIALOG_PROGRESS_IMPORT_CONTACTS_TEXT); // app specific code
		// mode false selects a determinate bar.
		arguments.putBoolean("mode", false);
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * No mode is stored, so getBoolean's default of true makes this dialog indeterminate.
	 */
	public static ProgressDialogFragment newInstance(int messageResId) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("message", messageResId);
		fragment.setArguments(arguments);

		return fragment;
	}

	public final int getRequestCode() {
		return requestCode;
	}

	public final void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.dialog_inprogress_layout, null);

		TextView progressMessage = (TextView) dialogView.findViewById(R.id.txtProgressMessage);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.pgbProgressOperation);

		Bundle arguments = getArguments();

		progressMessage.setText(arguments.getInt("message"));

		if(arguments.getBoolean("mode", true)) {
			progressBar.setIndeterminate(true);
		} else {
			progressBar.setIndeterminate(false);
			// Fresh creation applies buffered values: e.g. setProgressMax(40) and
			// setProgressValue(10) before showing give a bar at 10 of 40, and nothing buffered
			// gives 0 of 100.
			if(savedInstanceState == null) {
				progressBar.setProgress(0);
				if(pendingMax >= 0)
					progressBar.setMax(pendingMax);
				else
					progressBar.setMax(100);
				if(pendingProgress >= 0)
					progressBar.setProgress(pendingProgress);
			} else {
				// On recreation the saved MAX and VAL override any buffered values; missing keys
				// give 0.
				progressBar.setMax(savedInstanceState.getInt("MAX", 0));
				progressBar.setProgress(savedInstanceState.getInt("VAL", 0));
			}
		}

		return new AlertDialog.Builder(getActivity()).setView(dialogView).create();
	}

	public final void setProgressMax(int max) {
		if(progressBar != null)
			progressBar.setMax(max);
		else
			pendingMax = max;
	}

	public final void setProgressValue(int value) {
		if(progressBar != null)
			progressBar.setProgress(value);
		else
			pendingProgress = value;
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		// Requires progressBar to be set, i.e. the dialog was created and not yet dismissed.
		savedInstanceState.putInt("MAX", progressBar.getMax());
		savedInstanceState.putInt("VAL", progressBar.getProgress());
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		// From now on, the setters buffer their values instead of touching a discarded view.
		progressBar = null;
		super.onDismiss(dialogInterface);
	}
}
