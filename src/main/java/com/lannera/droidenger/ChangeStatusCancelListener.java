package com.lannera.droidenger;

import android.content.DialogInterface;

/**
 * Click handler whose only action is calling owner.dismiss().
 */
final class ChangeStatusCancelListener implements DialogInterface.OnClickListener
{

 final ChangeStatusDialog owner;

 ChangeStatusCancelListener(ChangeStatusDialog owner)
 {
  this.owner=owner;
 }

 public final void onClick(final DialogInterface dialog,final int button)
 {
  owner.dismiss();
 }//onClick
}
