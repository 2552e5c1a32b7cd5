package com.lannera.droidenger;

import android.net.Uri;

//This class defines a data structure to hold notification settings

public final class NotificationState {
	boolean showTips, smsForward, vibrate, playNotification;
	Uri soundUri;
	int vibrationMode;
	long vibrationLength;
	boolean smsArchive;
	int accountSelection;
	boolean dirty;
	boolean sendSplit; // pref_key_sms_split: each sms part is sent as its own numbered sms
	boolean smileysEnabled; // pref_key_smileys_enable
	
	public NotificationState(){
		// vibrationLength starts at -1. A new state shows tips, with every other flag off and counts
		// zero.
		vibrationLength = -1;
		showTips = true;
		smsForward = false;
		vibrate = false;
		playNotification = false;
		vibrationMode = 0;
		soundUri = null;
		smsArchive = false;
		accountSelection = 0;
		dirty = false;
	}

}
