/*
 * Groups the views of one account page: a container, a standard grid and a two-way grid, title and
 * subtitle texts, a count button, online, synchro and selection toggles, a delete button, a
 * progress bar and two lists.
 */
package com.lannera.droidenger;

import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jess.ui.TwoWayGridView;

import java.util.List;

final class MessageListViewHolder {

	LinearLayout containerLayout;
	GridView gridView;
	TwoWayGridView twoWayGrid;
	TextView titleText;
	TextView subtitleText;
	Button countButton;
	ToggleButton onlineToggle;
	ToggleButton synchroToggle;
	ToggleButton selectionToggle;
	ImageButton deleteButton;
	ProgressBar progressBar;
	List noSynchroImages;
	List noSynchroNames;

	MessageListViewHolder(){};
		
}
