/*
 * Makes the account-type checkboxes of AddAccountDialogFragment behave as a single choice. The
 * clicked view's tag gives the chosen index, and every other checkbox is unchecked. The dialog's
 * selectedType and input hint are set to match, then the input is emptied.
 */
package com.lannera.droidenger;

import android.view.View;

import com.lannera.droidengerlite.R;

final class AccountTypeClickListener implements View.OnClickListener {
    final AddAccountDialogFragment dialog;

    AccountTypeClickListener(final AddAccountDialogFragment addAccountDialog) {
        this.dialog = addAccountDialog;
    }

    public final void onClick(final View view) {
        // The tag must be a Number holding an index into accountChecks, because any other tag type
        // throws ClassCastException.
        final int selectedAccount = ((Number) view.getTag()).intValue();

        for (int i = 0; i < dialog.accountChecks.length; i++) {
            if (i != selectedAccount) {
                dialog.accountChecks[i].setChecked(false);
            } else {
                dialog.accountChecks[i].setChecked(true);

                // Each index maps to a type code: 0 gives 18, 1 gives 5, 2 gives 9, 3 gives 7, 4
                // gives 1 and 5 gives 19. An index above 5 still checks its box but leaves
                // selectedType and the hint as they were.
                switch (i) {
                    case 0:  // Phone
                        dialog.selectedType = 18;
                        dialog.accountInput.setHint(R.string.ACCOUNT_PHONE_HINT);
                        break;
                    case 1:  // GTalk
                        dialog.selectedType = 5;
                        dialog.accountInput.setHint(R.string.ACCOUNT_GTALK_HINT);
                        break;
                    case 2:  // Facebook
                        dialog.selectedType = 9;
                        dialog.accountInput.setHint(R.string.ACCOUNT_FACEBOOK_HINT);
                        break;
                    case 3:  // Jabber
                        dialog.selectedType = 7;
                        dialog.accountInput.setHint(R.string.ACCOUNT_JABBER_HINT);
                        break;
                    case 4:  // MSN
                        dialog.selectedType = 1;
                        dialog.accountInput.setHint(R.string.ACCOUNT_MSN_HINT);
                        break;
                    case 5:  // Email
                        dialog.selectedType = 19;
                        dialog.accountInput.setHint(R.string.ACCOUNT_EMAIL_HINT);
                        break;
                }
            }
        }

        // Text typed for the previous type is cleared, and the cursor goes to the end of the now
        // empty field, which is position 0.
        dialog.accountInput.setText("");
        dialog.accountInput.setSelection(dialog.accountInput.getText().length());
    }
}
