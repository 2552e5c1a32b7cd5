package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Button handler for DeleteAccountDialogFragment. It ignores which button was pressed and only
 * calls the fragment's dismiss().
 */
final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    final DeleteAccountDialogFragment fragment;

    ConfirmDialogClickListener(DeleteAccountDialogFragment accountDialogFragment) {
        this.fragment = accountDialogFragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int option) {
        fragment.dismiss();
    }
}
