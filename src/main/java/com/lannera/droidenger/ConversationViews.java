/*
 * Holds references to one conversation screen's views, from the scroll areas and attachment rows
 * to the send and load buttons, text inputs and the two account spinners.
 */
package com.lannera.droidenger;

import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

final class ConversationViews {
	final ContactConversationActivity activity;
	
	ScrollView scrollView;
	LinearLayout contentLayout;
	HorizontalScrollView horizontalScroll;
	LinearLayout attachmentRowsLayout;
	LinearLayout firstAttachmentRow;
	RelativeLayout mediaButtonsLayout;
	ImageButton sendButton;
	ImageButton loadOlderButton;
	TextView statusMessageText;
	TextView statusLabelText;
	TextView conversationTitle;
	TextView counterText;
	EditText subjectInput;
	EditText messageInput;
	Spinner recipientAccountSpinner;
	Spinner userAccountSpinner;
	
	/**
	 * Private, so holders are made only through the byte-taking constructor, which passes the
	 * activity on; the view fields start null.
	 */
	private ConversationViews(final ContactConversationActivity activity) {
		this.activity = activity;
	}
	
	// Package-level entry point; the byte parameter is unused.
	ConversationViews(final ContactConversationActivity activity, final byte unused) {
		this(activity);
	}
}
