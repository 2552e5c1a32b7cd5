/*
 * Builds the dialog that asks whether to synchronize contacts, reusing the delete-account layout
 * with only its message shown. The synchronize button is handled by ConfirmOkClickListener and the
 * cancel button by DismissClickListener, and each is given this fragment.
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

public final class ImportContactsDialogFragment extends android.support.v4.app.DialogFragment {

    public static ImportContactsDialogFragment createInstance() {
        return new ImportContactsDialogFragment();
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater;
        View inflatedDialog;
        TextView msgText;
        EditText accountText;
        AlertDialog.Builder builder;

        inflater = LayoutInflater.from(getActivity());
        // Shares the delete dialog's layout. The null parent lets the builder's setView attach it.
        inflatedDialog = inflater.inflate(R.layout.dialog_delete_account_layout, null);
        msgText = (TextView) inflatedDialog.findViewById(R.id.txtMessage);
        accountText = (EditText) inflatedDialog.findViewById(R.id.edtAccountToDelete);

        msgText.setText(R.string.DIALOG_IMPORT_CONTATCS_TEXT);
        // The account field is hidden as GONE, so the body is just the message text.
        accountText.setVisibility(View.GONE);
        builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DIALOG_IMPORT_CONTATCS_TITLE)
                .setView(inflatedDialog)
                .setPositiveButton(R.string.BUTTON_SYNCHRONIZE, new ConfirmOkClickListener(this))
                .setNegativeButton(R.string.BUTTON_CANCEL, new DismissClickListener(this));

        return builder.create();
    }

    /**
     * Only forwards to DialogFragment.onDismiss.
     */
    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
