package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Calls owner.dismiss(), then calls removeContactAccount on the ContactsAccountFragment from
 * owner.getTargetFragment().
 */
final class ThirdOptionListener implements DialogInterface.OnClickListener
{

 final DeleteAccountDialogFragment3 owner;

 ThirdOptionListener(DeleteAccountDialogFragment3 owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.dismiss();
  ((ContactsAccountFragment)owner.getTargetFragment()).removeContactAccount();
 }//onClick
}
