/*
 * Plain holder whose view fields the adapter fills once when it inflates a row and reads each time
 * the row is reused; the byte constructor only forwards to the private one.
 */
package com.lannera.droidenger;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's child views and is stored as the row's tag for reuse.
 */
final class ContactEntryViewHolder {
	
	final ContactAdapter adapter;

	private ContactEntryViewHolder(ContactAdapter contactAdapter) {
		adapter = contactAdapter;
	}

	ContactEntryViewHolder(ContactAdapter contactAdapter, byte unused) {
		this(contactAdapter);
	}

	ImageView[] accountIcons;
	ImageView[] statusIcons;
	TextView nameView;
	ImageView photoView;
}
