/*
 * Builds the confirmation dialog for deleting a contact, reusing the delete-account layout with
 * its account field hidden. The delete button goes through DeleteAccountConfirmListener2, which
 * casts getTargetFragment() to ContactsAccountFragment. Whoever shows this dialog must therefore
 * set such a target first.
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

public final class DeleteAccountDialogFragment2 extends DialogFragment
{

    /**
     * Takes no arguments, and the dialog reads no state from a Bundle.
     */
    public static DeleteAccountDialogFragment2 createInstance() { return new DeleteAccountDialogFragment2(); }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater;
        View inflatedDialog;
        TextView msgText;
        EditText accountText;
        AlertDialog.Builder builder;

        inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent, because AlertDialog.Builder.setView attaches it.
        inflatedDialog = inflater.inflate(R.layout.dialog_delete_account_layout, null);
        msgText = (TextView) inflatedDialog.findViewById(R.id.txtMessage);
        accountText = (EditText) inflatedDialog.findViewById(R.id.edtAccountToDelete);

        // Only the message is used here. GONE hides the account field and removes the space it
        // would take.
        accountText.setVisibility(View.GONE);
        msgText.setText(R.string.DIALOG_CONTACT_DELETE_TEXT);
        // The positive button also triggers progress display on the calling fragment. The negative
        // button only calls dismiss().
        builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.DIALOG_CONTACT_DELETE_TITLE)
            .setView(inflatedDialog)
            .setIcon(null)
            .setPositiveButton(R.string.BUTTON_DELETE, new DeleteAccountConfirmListener2(this))
            .setNegativeButton(R.string.BUTTON_CANCEL, new DeleteAccountCancelListener(this));

        return builder.create();
    }
    
    public void onDismiss(DialogInterface dialog) { super.onDismiss(dialog); }
    
}
