/*
 * Holds references to the profile manager's views; each array field has one slot per account row,
 * indexed by the same position that the listeners read from view tags and use in the service's
 * account list.
 */
package com.lannera.droidenger;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

final class ActivityViews {
	ImageButton appIconButton, statusIconButtons[], avatarButtons[], accountSettingsButtons[];
	Button importContactsButton, importAccountsButton, friendlistButtons[], deleteAccountButtons[];
	ImageView protocolIconViews[];
	RelativeLayout rowLayouts[], addAccountLayout;
	Switch connectSwitches[];
	TextView nicknameViews[], accountNameViews[], statusTextViews[];
	final UserProfileManagerActivity activity;
	
	ActivityViews(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
}
