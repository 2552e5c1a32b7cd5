package com.lannera.droidenger;

import android.net.Uri;

//This class defines a data structure to hold notification settings

public final class NotificationState {
	boolean enabled, muted, vibrate, notify;
	Uri soundUri;
	int lightColor;
	long lastUpdate;
	boolean locked;
	int count;
	boolean dirty;
	boolean sendSplit; // pref_key_sms_split: each sms part is sent as its own numbered sms
	boolean homeEnabled; // pref_key_smileys_enable
	
	public NotificationState(){
		// lastUpdate starts at -1. A new state is enabled, with every other flag off and counts
		// zero.
		lastUpdate = -1;
		enabled = true;
		muted = false;
		vibrate = false;
		notify = false;
		lightColor = 0;
		soundUri = null;
		locked = false;
		count = 0;
		dirty = false;
	}

}
