package com.lannera.droidenger;

import android.content.DialogInterface;

final class DeleteAccountConfirmListener2 implements DialogInterface.OnClickListener {
    final DeleteAccountDialogFragment2 fragment;

    DeleteAccountConfirmListener2(DeleteAccountDialogFragment2 accountDialogFragment) {
        this.fragment = accountDialogFragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int option) {
        // The value from j() must be a ContactsAccountFragment. The cast runs after a(), so a
        // wrong type throws with a() already done.
        fragment.a();
        ((ContactsAccountFragment)fragment.j()).showDeleteProgress();
    }
}
