/*
 * Builds the row view for one contact by inflating the single-contact layout into this
 * LinearLayout. ContactListAdapter.getView then finds the row's child views by id.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lannera.droidengerlite.R;

/*
 * Row view inflated for each entry of the contact list
 *
 */
public final class ContactSingleLayout extends LinearLayout {

  final ContactListAdapter adapter;

  public ContactSingleLayout(ContactListAdapter adapter, Context c) {
    super(c);
    
    this.adapter = adapter;

    LayoutInflater.from(c).inflate(R.layout.account_contact_list_single_layout,
        this);
  }
}
