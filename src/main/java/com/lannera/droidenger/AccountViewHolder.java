/*
 * Holds the looked-up text and image views of one account spinner row, stored as that row's tag.
 */
package com.lannera.droidenger;

import android.widget.ImageView;
import android.widget.TextView;

final class AccountViewHolder {
	final ContactAccountsSpinnerAdapter owner;
	
	TextView nicknameText;
	TextView accountText;
	
	ImageView photoView;
	ImageView typeView;
	ImageView statusView;
	ImageView arrowView;
	
	AccountViewHolder(ContactAccountsSpinnerAdapter owner) {
		this.owner = owner;
	}
}
