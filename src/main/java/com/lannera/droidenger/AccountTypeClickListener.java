package com.lannera.droidenger;

import android.view.View;

import com.lannera.droidengerlite.R;

/**
 * Handles taps on the account-type choices and keeps accountChecks behaving like a radio group, so
 * exactly one box ends up checked.
 */
final class AccountTypeClickListener implements View.OnClickListener {
    final AddAccountDialogFragment activity;

    AccountTypeClickListener(final AddAccountDialogFragment addAccountDialog) {
        this.activity = addAccountDialog;
    }

    public final void onClick(final View view) {
        // Each choice's tag must be a Number holding its index in accountChecks. Any other tag
        // throws here before any box changes.
        final int selectedAccount = ((Number) view.getTag()).intValue();

        for (int i = 0; i < activity.accountChecks.length; i++) {
            if (i != selectedAccount) {
                activity.accountChecks[i].setChecked(false);
            } else {
                activity.accountChecks[i].setChecked(true);

                // Each index maps to a fixed selectedType code and input hint. An index above 5
                // gets checked but leaves selectedType and the hint as they were.
                switch (i) {
                    case 0:  // Phone
                        activity.selectedType = 18;
                        activity.accountInput.setHint(R.string.ACCOUNT_PHONE_HINT);
                        break;
                    case 1:  // GTalk
                        activity.selectedType = 5;
                        activity.accountInput.setHint(R.string.ACCOUNT_GTALK_HINT);
                        break;
                    case 2:  // Facebook
                        activity.selectedType = 9;
                        activity.accountInput.setHint(R.string.ACCOUNT_FACEBOOK_HINT);
                        break;
                    case 3:  // Jabber
                        activity.selectedType = 7;
                        activity.accountInput.setHint(R.string.ACCOUNT_JABBER_HINT);
                        break;
                    case 4:  // MSN
                        activity.selectedType = 1;
                        activity.accountInput.setHint(R.string.ACCOUNT_MSN_HINT);
                        break;
                    case 5:  // Email
                        activity.selectedType = 19;
                        activity.accountInput.setHint(R.string.ACCOUNT_EMAIL_HINT);
                        break;
                }
            }
        }

        // The field is emptied on every tap, so the cursor lands at position 0.
        activity.accountInput.setText("");
        activity.accountInput.setSelection(activity.accountInput.getText().length());
    }
}
