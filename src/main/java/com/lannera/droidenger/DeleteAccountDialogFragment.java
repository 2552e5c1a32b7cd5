/*
 * Shows a confirmation dialog for deleting one account. newInstance puts the account name, its
 * index and an icon resource into the fragment arguments, which survive re-creation of the
 * fragment. onCreateDialog reads them back to fill the layout and build the dialog. The delete
 * button hands the index to DeleteAccountConfirmListener, and the cancel button uses
 * ConfirmDialogClickListener.
 */
package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

public final class DeleteAccountDialogFragment extends android.support.v4.app.DialogFragment {
	
	/**
	 * Fragments need a public no-argument constructor so the system can re-create them, which is
	 * why data goes through the arguments set by newInstance.
	 */
	public DeleteAccountDialogFragment() {
		super();
	}

	public static DeleteAccountDialogFragment newInstance(String account, int index, int icon) {
		DeleteAccountDialogFragment frag = new DeleteAccountDialogFragment();
		Bundle args = new Bundle();
		args.putString("account",account);
		args.putInt("index", index);
		args.putInt("icon", icon);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int index=getArguments().getInt("index");
		int icon=getArguments().getInt("icon");
		LayoutInflater inflater=LayoutInflater.from(getActivity());
		View textEntryView = inflater.inflate(R.layout.dialog_delete_account_layout, null);
		TextView messageText=(TextView)textEntryView.findViewById(R.id.txtMessage);
		// The account name is shown in an edit text, but nothing here reads its content back.
		EditText accountName=(EditText)textEntryView.findViewById(R.id.edtAccountToDelete);
		messageText.setText(R.string.DIALOG_DELETE_ACCOUNT_TEXT);
		accountName.setText(getArguments().getString("account"));
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.DIALOG_DELETE_ACCOUNT_TITLE)
		.setView(textEntryView)
		.setIcon(icon)
		.setPositiveButton(R.string.BUTTON_DELETE, new DeleteAccountConfirmListener(this,index))
		.setNegativeButton(R.string.BUTTON_CANCEL,	new ConfirmDialogClickListener(this))
		.create();		
	}
	
}
