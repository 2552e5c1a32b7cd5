package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Click handler whose only action is calling owner.dismiss().
 */
final class DeleteAccountListener implements DialogInterface.OnClickListener
{

 final DeleteAccountDialog owner;

 DeleteAccountListener(DeleteAccountDialog owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.dismiss();
 }//onClick
}
