/*
 * A contact list row that inflates the single contact row layout into itself and keeps a reference
 * to the adapter that created it.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lannera.droidengerlite.R;

public final class ContactRowView extends LinearLayout {
	final ContactAdapter adapter;

	public ContactRowView(ContactAdapter contactAdapter, Context context) {
		super(context);
		this.adapter = contactAdapter;
		LayoutInflater.from(context).inflate(
				R.layout.contacts_list_singleview_layout, this);

	}
}
