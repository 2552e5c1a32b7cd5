package com.lannera.droidenger;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Holds the screen's views. Each array is indexed by account position, matching the view tags and
 * service.accounts.
 */
final class ActivityViews {
	ImageButton menuButton, settingsButtons[], avatarButtons[], deleteButtons[];
	Button addButton, importButton, connectButtons[], statusButtons[];
	ImageView avatars[];
	RelativeLayout rowLayouts[], tipContainer;
	Switch connectSwitches[];
	TextView nameViews[], statusViews[], statusTextViews[];
	final UserProfileManagerActivity activity;
	
	ActivityViews(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
}
