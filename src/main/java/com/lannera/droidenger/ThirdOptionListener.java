package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Calls owner.a(), then calls selectThirdOption on the ContactsAccountFragment from owner.j().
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
  owner.a();
  ((ContactsAccountFragment)owner.j()).selectThirdOption();
 }//onClick
}
