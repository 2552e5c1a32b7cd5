/*
 * Caches the views of one contact row so recycled rows skip repeated findViewById calls.
 * ContactListAdapter.getView fills it and stores it as the row's tag.
 */
package com.lannera.droidenger;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Holds the views of a contact list row
 *
 */
public final class ContactViewHolder {

  final ContactListAdapter adapter;

  TextView nickname;

  ImageView image;

  ImageView status;

  ImageView inPeopleAppIcon;

  View sideTop;

  View sideLeft;

  View sideRight;

  View sideBottom;

  public ContactViewHolder(ContactListAdapter adapter) {
    super();
    
    this.adapter = adapter;
  }
}
