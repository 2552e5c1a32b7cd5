package com.lannera.droidenger;

import android.net.Uri;

//This class defines a data structure to hold conversation settings

public final class ConversationState {
	boolean active, pinned;
	Uri soundUri;
	int vibrateMode;
	long lastMessageId;
	String contactName;
	
	public ConversationState(){
		// -1 is the initial value, before any message id is recorded.
		lastMessageId = -1;
		soundUri = null;
		active = false;
		pinned = false;
		vibrateMode = 0;
		contactName = null;
	}
}
