/*
 * Groups the views of the main screen so they can be kept together: the menu button, header and
 * tip layouts, loading bar, tip text, list with its empty view, and arrays of account icons and
 * account status icons.
 */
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

	ImageView menuButton;
	RelativeLayout headerLayout;
	RelativeLayout tipLayout;
	ProgressBar loadingBar;
	TextView tipText;
	ListView list;
	View emptyView;
	ImageView[] accountIcons;
	ImageView[] accountStatusIcons;

	MainViewHolder(){};
	
}
