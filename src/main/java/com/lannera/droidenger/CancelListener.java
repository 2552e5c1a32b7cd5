package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Click handler whose only action is calling owner.dismiss().
 */
final class CancelListener implements DialogInterface.OnClickListener
{

 final DeleteAccountDialogFragment3 owner;

 CancelListener(DeleteAccountDialogFragment3 owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.dismiss();
 }//onClick
}
