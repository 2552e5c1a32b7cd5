package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Click handler whose only action is calling owner.dismiss().
 */
final class ChangeNameCancelListener implements DialogInterface.OnClickListener
{

 final ChangeNameDialog owner;

 ChangeNameCancelListener(ChangeNameDialog owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.dismiss();
 }//onClick
}
