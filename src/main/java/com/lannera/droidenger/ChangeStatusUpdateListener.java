package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Reads the selected status code before calling owner.a(), then passes index and code to the
 * activity from owner.k().
 */
final class ChangeStatusUpdateListener implements DialogInterface.OnClickListener
{

 final ChangeStatusDialog owner;

 private final int index;

 ChangeStatusUpdateListener(ChangeStatusDialog owner,int index)
 {
  this.owner=owner;
  this.index=index;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  final int statusCode=Integer.valueOf(owner.statuses[owner.statusSpinner.getSelectedItemPosition()]).intValue();
  owner.a();
  ((UserProfileManagerActivity)owner.k()).updatePresence(index,statusCode);
 }//onClick
}
