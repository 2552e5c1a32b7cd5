/*
 * Holds the six child views of one account row. They are looked up once in
 * AccountListAdapter.getView and kept as the row's tag, so reused rows skip the findViewById
 * calls.
 */
package com.lannera.droidenger;

import android.widget.ImageView;
import android.widget.TextView;

final class AccountViewHolder2 {

    TextView nameView;
    TextView nicknameView;
    ImageView photoView;
    ImageView accountIconView;
    ImageView statusView;
    ImageView peopleAppView;
    final AccountListAdapter adapter;

    private AccountViewHolder2(AccountListAdapter accountListAdapter) {
        this.adapter = accountListAdapter;
    }

    AccountViewHolder2(AccountListAdapter accountListAdapter, byte b) {
        this(accountListAdapter);
    }
}
