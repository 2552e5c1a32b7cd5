package com.lannera.droidenger;

import android.net.Uri;

//This class defines a data structure to hold conversation settings

public final class ConversationState {
	boolean customNotification, playNotification;
	Uri soundUri;
	int vibrateMode;
	long vibrationLength;
	String contactName;
	
	public ConversationState(){
		// -1 is the initial value, before the settings are read.
		vibrationLength = -1;
		soundUri = null;
		customNotification = false;
		playNotification = false;
		vibrateMode = 0;
		contactName = null;
	}
}
