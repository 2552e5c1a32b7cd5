/*
 * Dismisses the owning AddAccountDialogFragment whenever a dialog button is clicked.
 */
package com.lannera.droidenger;

import android.content.DialogInterface;

final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    final AddAccountDialogFragment fragment;

    DialogClickListener(AddAccountDialogFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
    }
}
