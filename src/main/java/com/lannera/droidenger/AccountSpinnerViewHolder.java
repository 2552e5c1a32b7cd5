/*
 * Caches the five child views of one account row, so AccountSpinnerAdapter looks them up only once
 * per inflated row; the constructor taking a byte just forwards to the private one.
 */
package com.lannera.droidenger;

import android.widget.ImageView;
import android.widget.TextView;

final class AccountSpinnerViewHolder {
	final AccountSpinnerAdapter adapter;
	ImageView photoView;
	ImageView typeIcon;
	ImageView statusIcon;
	TextView nicknameView;
	TextView accountView;

	private AccountSpinnerViewHolder(AccountSpinnerAdapter adapter) {
		this.adapter = adapter;
	}

	AccountSpinnerViewHolder(AccountSpinnerAdapter adapter, byte unused) {
		this(adapter);
	}
}
