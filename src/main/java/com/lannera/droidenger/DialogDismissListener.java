/*
 * Handles a click on a ConnectAccountDialog button by clearing the dialog's pending-dismiss flag,
 * then cancelling its connection attempt.
 */
package com.lannera.droidenger;

import android.content.DialogInterface;

final class DialogDismissListener
	implements DialogInterface.OnClickListener
{
	final ConnectAccountDialog owner;
	
	DialogDismissListener(ConnectAccountDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Reset flag
		owner.dismissPending = false;
		owner.cancelConnect();
	}
}
