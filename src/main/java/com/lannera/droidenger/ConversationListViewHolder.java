/*
 * Holds the text and image views of one conversation row, looked up once when the row is inflated
 * and kept in the row's tag for reuse.
 */
package com.lannera.droidenger;

import android.widget.ImageView;
import android.widget.TextView;

final class ConversationListViewHolder {

	TextView titleText;
	TextView bodyText;
	TextView numberText;
	TextView primaryInfo;
	TextView secondaryInfo;
	ImageView photo;
	ImageView peopleIcon;
	ImageView typeIcon;
	ImageView connectedPrimary;
	ImageView connectedSecondary;

	ConversationListViewHolder() {}
	
}
