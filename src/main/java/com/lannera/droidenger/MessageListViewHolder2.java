/*
 * Holds the MessageList activity's main views: root, write-message area, two buttons, a counter
 * and a progress bar; fields start null and are set from outside.
 */
package com.lannera.droidenger;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class MessageListViewHolder2 {
	final MessageList activity;

	View root;
	LinearLayout writeMessageLayout;
	ImageButton onlineFriendsButton;
	ImageButton newMessageButton;
	TextView writeMessageCounter;
	ProgressBar progressBar;

	private MessageListViewHolder2(MessageList activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored; this constructor only forwards to the private one.
	 */
	MessageListViewHolder2(MessageList activity, byte unused) {
		this(activity);
	}
}
