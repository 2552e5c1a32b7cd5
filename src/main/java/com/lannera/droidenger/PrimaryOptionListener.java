package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Calls owner.dismiss(), then picks a contact with request 0 on the ContactsAccountFragment from
 * owner.getTargetFragment().
 */
final class PrimaryOptionListener implements DialogInterface.OnClickListener
{

 final DeleteAccountDialogFragment3 owner;

 PrimaryOptionListener(DeleteAccountDialogFragment3 owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.dismiss();
  ((ContactsAccountFragment)owner.getTargetFragment()).pickContact(0);
 }//onClick
}
