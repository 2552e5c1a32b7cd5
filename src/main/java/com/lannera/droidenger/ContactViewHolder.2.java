package com.lannera.droidenger;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's child views and is stored as the row's tag for reuse.
 */
final class ContactViewHolder {
	
	final ContactAdapter adapter;

	private ContactViewHolder(ContactAdapter contactAdapter) {
		adapter = contactAdapter;
	}

	ContactViewHolder(ContactAdapter contactAdapter, byte unused) {
		this(contactAdapter);
	}

	ImageView[] accountIcons;
	ImageView[] statusIcons;
	TextView nameView;
	ImageView photoView;
}
