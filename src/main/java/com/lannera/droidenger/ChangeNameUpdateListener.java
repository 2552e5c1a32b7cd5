package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Calls owner.dismiss(), then passes the index and the field text to the UserProfileManagerActivity from
 * owner.getActivity().
 */
final class ChangeNameUpdateListener implements DialogInterface.OnClickListener
{

 final ChangeNameDialog owner;

 private final int index;

 ChangeNameUpdateListener(ChangeNameDialog owner,int index)
 {
  this.owner=owner;
  this.index=index;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.dismiss();
  ((UserProfileManagerActivity)owner.getActivity()).updateAccountName(index,owner.nameEdit.getText().toString());
 }//onClick
}
