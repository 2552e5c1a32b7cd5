package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Calls owner.dismiss(), then passes the index and field text to the UserProfileManagerActivity from
 * owner.getActivity().
 */
final class ChangeStatusTextUpdateListener implements DialogInterface.OnClickListener
{

 final ChangeStatusTextDialog owner;

 private final int index;

 ChangeStatusTextUpdateListener(ChangeStatusTextDialog owner,int index)
 {
  this.owner=owner;
  this.index=index;
 }
 public final void onClick(final DialogInterface dialog, final int button)
 {
  owner.dismiss();
  ((UserProfileManagerActivity)owner.getActivity()).updateStatusText(index,owner.statusTextEdit.getText().toString());
 }//onClick
}//ChangeStatusTextUpdateListener
