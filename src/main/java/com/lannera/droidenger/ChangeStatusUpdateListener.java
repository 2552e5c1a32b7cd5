package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Reads the selected status code before calling owner.dismiss(), then passes index and code to the
 * activity from owner.getActivity().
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
  owner.dismiss();
  ((UserProfileManagerActivity)owner.getActivity()).updatePresence(index,statusCode);
 }//onClick
}
