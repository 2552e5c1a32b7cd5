/*
 * Row view for the account list: a LinearLayout that inflates the single-row layout into itself
 * when constructed, which gives AccountListAdapter.getView the child views it looks up by id.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lannera.droidengerlite.R;

public final class AccountListItemView extends LinearLayout {

    final AccountListAdapter adapter;

    public AccountListItemView(final AccountListAdapter acctListAdapter, final Context context) {
        super(context);
        this.adapter = acctListAdapter;

        LayoutInflater.from(context).inflate(R.layout.friends_online_list_singleview_layout, this);
    }
}
