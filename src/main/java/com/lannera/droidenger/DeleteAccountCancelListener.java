package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Negative-button handler for DeleteAccountDialogFragment2. It calls dismiss() and nothing else,
 * whatever button index arrives.
 */
final class DeleteAccountCancelListener implements DialogInterface.OnClickListener {
    final DeleteAccountDialogFragment2 fragment;

    DeleteAccountCancelListener(DeleteAccountDialogFragment2 accountDialogFragment) {
        this.fragment = accountDialogFragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int option) {
        fragment.dismiss();
    }
}
