package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Calls owner.a(), then selects option 0 on the ContactsAccountFragment from owner.j().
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
  owner.a();
  ((ContactsAccountFragment)owner.j()).selectOption(0);
 }//onClick
}
