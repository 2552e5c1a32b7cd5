package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Calls owner.a(), then selects option 1 on the ContactsAccountFragment from owner.j().
 */
final class SecondaryOptionListener implements DialogInterface.OnClickListener
{

 final DeleteAccountDialogFragment3 owner;

 SecondaryOptionListener(DeleteAccountDialogFragment3 owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.a();
  ((ContactsAccountFragment)owner.j()).selectOption(1);
 }//onClick
}
