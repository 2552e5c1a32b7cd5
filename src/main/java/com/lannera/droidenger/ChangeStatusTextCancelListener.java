package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Click handler that only calls owner.dismiss(), leaving the status text unchanged.
 */
final class ChangeStatusTextCancelListener implements DialogInterface.OnClickListener
{

 final ChangeStatusTextDialog owner;

 ChangeStatusTextCancelListener(ChangeStatusTextDialog owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog, final int button)
 {
  owner.dismiss();
 }//onClick
}//ChangeStatusTextCancelListener
