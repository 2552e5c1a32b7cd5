package com.lannera.droidenger;

import android.content.DialogInterface;

final class ImportAccountsConfirmListener implements DialogInterface.OnClickListener {
    final ImportAccountsDialogFragment fragment;

    ImportAccountsConfirmListener(ImportAccountsDialogFragment importDialogFragment) {
        this.fragment = importDialogFragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int option) {
        // The value from getActivity() must be a UserProfileManagerActivity. The cast runs after dismiss(), so a
        // wrong type throws with dismiss() already done.
        fragment.dismiss();
        ((UserProfileManagerActivity) fragment.getActivity()).confirmImportAccounts();
    }
}
