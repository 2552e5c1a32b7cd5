/*
 * Builds the dialog that asks whether to import accounts, reusing the delete-account layout with
 * only its message shown. The import button ends in ImportAccountsConfirmListener, which casts
 * getActivity() to UserProfileManagerActivity, so only such an activity may host this fragment.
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

public final class ImportAccountsDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Takes no arguments, so the dialog needs nothing restored from a Bundle.
     */
    public static ImportAccountsDialogFragment createInstance() {
        return new ImportAccountsDialogFragment();
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater;
        View inflatedDialog;
        TextView msgText;
        EditText accountText;
        AlertDialog.Builder builder;

        inflater = LayoutInflater.from(getActivity());
        // Same layout as the delete dialog. It is inflated with a null parent because the
        // builder's setView attaches it.
        inflatedDialog = inflater.inflate(R.layout.dialog_delete_account_layout, null);
        msgText = (TextView) inflatedDialog.findViewById(R.id.txtMessage);
        accountText = (EditText) inflatedDialog.findViewById(R.id.edtAccountToDelete);

        msgText.setText(R.string.DIALOG_IMPORT_ACCOUNTS_TEXT);
        // GONE hides the account field and removes its space, leaving a body with only the
        // message.
        accountText.setVisibility(View.GONE);
        // The positive button runs confirmImportAccounts on the host. The negative button only
        // calls dismiss().
        builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DIALOG_IMPORT_ACCOUNTS_TITLE)
                .setView(inflatedDialog)
                .setPositiveButton(R.string.BUTTON_IMPORT, new ImportAccountsConfirmListener(this))
                .setNegativeButton(R.string.BUTTON_CANCEL, new ImportAccountsCancelListener(this));

        return builder.create();
    }

    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
