/*
 * Builds a dialog from the delete-account layout with its text field hidden, used here for contact
 * management: operation 0 offers synchronize and cancel, operation 1 offers edit, delete and
 * cancel, and any other value shows a dialog titled No Function with no buttons. newInstance
 * stores the operation in the fragment's arguments, which Android keeps when the fragment is
 * recreated.
 */
package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

public final class DeleteAccountDialogFragment3 extends DialogFragment {

	public static DeleteAccountDialogFragment3 newInstance(int operation) {

		DeleteAccountDialogFragment3 deleteFragment = new DeleteAccountDialogFragment3();
		Bundle bundle = new Bundle();
		// onCreateDialog reads this value back; a fragment created with the bare constructor would
		// have null arguments there.
		bundle.putInt("operation", operation);
		deleteFragment.setArguments(bundle);
		return deleteFragment;
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		
		int operation = getArguments().getInt("operation");
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogLayout = inflater.inflate(R.layout.dialog_delete_account_layout, null);
		TextView messageText = (TextView) dialogLayout.findViewById(R.id.txtMessage);
		EditText nameText = (EditText) dialogLayout.findViewById(R.id.edtAccountToDelete);
		// The layout's name field is hidden, and nothing in this dialog reads it.
		nameText.setVisibility(View.GONE);
		
		switch (operation) {
		
		case 0:
			messageText.setText(R.string.DIALOG_CONTACT_MANAGEMENT_TEXT_ADD);
			// In operation 0 the negative button uses CancelListener, while operation 1 uses
			// DismissListener.
			dialog = (new AlertDialog.Builder(getActivity())
			.setTitle(R.string.DIALOG_CONTACT_MANAGEMENT_TITLE)
			.setView(dialogLayout)
			.setIcon(null)
			.setPositiveButton(R.string.BUTTON_SYNCHRONIZE, new PrimaryOptionListener(this))
			.setNegativeButton(R.string.BUTTON_CANCEL, new CancelListener(this))
			.create());
			break;
		
		case 1:
			messageText.setText(R.string.DIALOG_CONTACT_MANAGEMENT_TEXT_EDITDEL);
			dialog = (new AlertDialog.Builder(getActivity())
			.setTitle(R.string.DIALOG_CONTACT_MANAGEMENT_TITLE)
			.setView(dialogLayout)
			.setIcon(null)
			.setPositiveButton(R.string.BUTTON_EDIT, new SecondaryOptionListener(this))
			.setNeutralButton(R.string.BUTTON_DELETE, new ThirdOptionListener(this))
			.setNegativeButton(R.string.BUTTON_CANCEL, new DismissListener(this))
			.create());
			break;
			
		default:
			// This fallback sets neither buttons nor message text.
			dialog = (new AlertDialog.Builder(getActivity())
			.setTitle("No Function")
			.setView(dialogLayout)
			.setIcon(null)
			.create());
		}
		
		return dialog;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
