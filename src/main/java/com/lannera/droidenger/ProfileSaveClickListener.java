/*
 * Handles the add-account dialog's confirm button: it dismisses the dialog, then passes the typed
 * account text and the selected type to the host UserProfileManagerActivity's addAccount.
 */
package com.lannera.droidenger;

import android.content.DialogInterface;

final class ProfileSaveClickListener implements DialogInterface.OnClickListener {

final AddAccountDialogFragment dialog;

ProfileSaveClickListener(final AddAccountDialogFragment dialog) {
    this.dialog = dialog;
}

@Override
public final void onClick(final DialogInterface dialogInterface, final int which) {
    this.dialog.dismiss();
    final UserProfileManagerActivity activity = (UserProfileManagerActivity) this.dialog.getActivity();
    activity.addAccount(this.dialog.accountInput.getText().toString(), this.dialog.selectedType);
}
}
