/*
 * Builds a password prompt from the arguments set by newInstance and sends its outcome to
 * UserProfileManagerActivity.connectAccount. Connect passes true, the row index and the typed
 * text; a cancel passes false and null. The index, title and icon are read from the fragment
 * arguments on each use, so they are still there after the fragment is recreated. passwordEdit is
 * bound in onCreateDialog and released in onDestroyView. dismissPending lets the switch be
 * unticked at most once, and never after a connect.
 */
package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

/**
 * Asks for the password of an IM account whose connect switch was turned on. Connect logs the
 * account in through the activity; cancel, or leaving the dialog with back, unticks the switch.
 */
public final class ConnectAccountDialog extends android.support.v4.app.DialogFragment
	implements DialogInterface.OnClickListener
{
	/**
	 * Bound to the layout's edit field in onCreateDialog and cleared in onDestroyView, so onClick
	 * can read it only while the dialog's view exists.
	 */
	EditText passwordEdit;

	/**
	 * True until a button has handled the dialog. A cancel without a button still unticks the
	 * switch.
	 */
	boolean dismissPending = true;

	/**
	 * The bundle keys "account", "index" and "icon" are the ones DeleteAccountDialogFragment uses.
	 */
	public static ConnectAccountDialog newInstance(String account, int index, int icon) {
		// The values go into the argument bundle, not into fields, because the framework restores
		// a fragment's arguments when it recreates it and fields would start empty.
		ConnectAccountDialog frag = new ConnectAccountDialog();
		Bundle args = new Bundle();
		args.putString("account", account);
		args.putInt("index", index);
		args.putInt("icon", icon);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Reads the row index from the arguments on every call, so the fragment must have been made by
	 * newInstance; otherwise getArguments() is null.
	 */
	public final int getConnectIndex() {
		return getArguments().getInt("index");
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reuses the delete-account layout: its message and its edit field, here for the password.
		View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_account_layout, null);
		TextView messageText = (TextView) textEntryView.findViewById(R.id.txtMessage);
		passwordEdit = (EditText) textEntryView.findViewById(R.id.edtAccountToDelete);
		messageText.setText(R.string.DIALOG_CONNECT_ACCOUNT_TEXT);
		// The password variation applies only together with TYPE_CLASS_TEXT, and it masks the
		// typed characters.
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The title is the account name and the icon the one passed in. The positive button
		// reports to this fragment's onClick; the negative goes to a DialogDismissListener that
		// holds this fragment.
		return new AlertDialog.Builder(getActivity())
		.setTitle(getArguments().getString("account"))
		.setView(textEntryView)
		.setIcon(getArguments().getInt("icon"))
		.setPositiveButton(R.string.BUTTON_CONNECT, this)
		.setNegativeButton(R.string.BUTTON_CANCEL, new DialogDismissListener(this))
		.create();
	}

	// Connect button
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cleared before the activity is called, so if onCancel still runs for this dialog it
		// skips cancelConnect and does not undo the connect.
		dismissPending = false;
		((UserProfileManagerActivity) getActivity()).connectAccount(true, getConnectIndex(), passwordEdit.getText().toString());
	}

	// Unticks and re-enables the switch of the account
	final void cancelConnect() {
		((UserProfileManagerActivity) getActivity()).connectAccount(false, getConnectIndex(), null);
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Check and clear together: a second onCancel finds the flag false, so the switch is
		// unticked only once.
		if (dismissPending) {
			dismissPending = false;
			cancelConnect();
		}
		super.onCancel(dialog);
	}

	@Override
	public final void onDestroyView() {
		// The next onCreateDialog rebuilds the view, so the field is cleared to stop it holding
		// the destroyed view's EditText.
		passwordEdit = null;
		super.onDestroyView();
	}
}
