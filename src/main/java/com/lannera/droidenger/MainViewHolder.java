package com.lannera.droidenger;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

//----------------------
// MainViewHolder
//----------------------
final class MainViewHolder {

	/**
	 * Holds the main screen's views after a single lookup. Every field is null until assigned.
	 */
	ImageView headerIcon;
	RelativeLayout headerLayout;
	RelativeLayout footerLayout;
	ProgressBar loadingBar;
	TextView footerText;
	ListView list;
	View emptyView;
	ImageView[] leftIcons;
	ImageView[] rightIcons;

	MainViewHolder(){};
	
}
