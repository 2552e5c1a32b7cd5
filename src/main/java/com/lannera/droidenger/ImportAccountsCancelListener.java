package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Negative-button handler for ImportAccountsDialogFragment. It calls dismiss() and nothing else,
 * whatever button index arrives.
 */
final class ImportAccountsCancelListener implements DialogInterface.OnClickListener {
    final ImportAccountsDialogFragment fragment;

    ImportAccountsCancelListener(ImportAccountsDialogFragment importDialogFragment) {
        this.fragment = importDialogFragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int option) {
        fragment.dismiss();
    }
}
