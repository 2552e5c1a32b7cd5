/*
 * Reacts to picks in the conversation's user-account and recipient-account spinners, whose first
 * item is a label. When several account groups are shown, it opens an AccountSelectionDialog for
 * the chosen group, but only if that group has more than one option. With a single group, it
 * applies the pick at once through setOptionValue. Either way, the spinner is then reset to its
 * label.
 */
package com.lannera.droidenger;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/** Register to listen to account changes **/
final class SpinnerItemSelectedListener
	implements AdapterView.OnItemSelectedListener
{
	final ContactConversationActivity activity;
	
	SpinnerItemSelectedListener(ContactConversationActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		byte itemIndex;
		String accountDetail = null;
		
		// Position 0 does nothing, so the setSelection(0) reset below re-enters here without
		// effect.
		if(pos != 0)
		{
			// Ignore first item (label)
			pos--;
			// Real items start at 1, so pos 3 gives itemIndex 2. Being a byte, itemIndex holds only 0 to
			// 127.
			itemIndex = (byte) pos;
			
			if(activity.accountGroups.length > 1)
			{
				// The two spinners are told apart by the parent of the selected view.
				if(view.getParent() == activity.viewHolder.userAccountSpinner)
				{
					if(activity.accountDetails[itemIndex][activity.recipientAccountIndex[itemIndex]].length > 1)
					{
						// Any type not listed here leaves accountDetail null.
						switch(activity.accountGroups[itemIndex][activity.recipientAccountIndex[itemIndex]].type)
						{
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 9:
							case 10:
								accountDetail = "\n["+activity.accountGroups[itemIndex][activity.recipientAccountIndex[itemIndex]].displayName+"]";
								break;
							case 18:
							case 19:
								accountDetail = "\n["+activity.accountGroups[itemIndex][activity.recipientAccountIndex[itemIndex]].name+"]";
								break;
						}
						
						AccountSelectionDialog dialog = AccountSelectionDialog.newInstance(activity.accountTypes,
							itemIndex, true, activity.contactNames[itemIndex], accountDetail, activity.accountDetails[itemIndex][activity.recipientAccountIndex[itemIndex]], null);
						dialog.show(activity.getSupportFragmentManager(), "SELECT_USER_ACCOUNT_DIALOG");
						
					}
				}
				else if(view.getParent() == activity.viewHolder.recipientAccountSpinner)
				{
					if(activity.accountGroups[itemIndex].length > 1)
					{
						AccountSelectionDialog dialog = AccountSelectionDialog.newInstance(activity.accountGroups[itemIndex],
							itemIndex, false, activity.contactNames[itemIndex], null, null, activity.avatars[itemIndex]);
						dialog.show(activity.getSupportFragmentManager(), "SELECT_RECIPIENT_ACCOUNT_DIALOG");
					}
				}
			}
			else
			{
				// Set selected account immediately
				if(view.getParent() == activity.viewHolder.userAccountSpinner)
					activity.setOptionValue(0, activity.accountDetails[0][activity.recipientAccountIndex[0]][itemIndex], true);
				else if(view.getParent() == activity.viewHolder.recipientAccountSpinner)
					activity.setOptionValue(0, itemIndex, false);
			}
			
			((Spinner) view.getParent()).setSelection(0);
		}
	}
	
	/**
	 * Nothing needs doing when the selection clears.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent)
	{
		
	}
}
