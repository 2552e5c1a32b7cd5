package com.lannera.droidenger;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Holds the picker screen's views, which NewMessageFragment's listeners reach through ui.
 */
final class PickerViews {
	final NewMessageFragment fragment;
	ProgressBar progressBar;
	AlphabetIndexLayout indexLayout;
	EditText searchBox;
	RadioGroup radioGroup;
	ImageButton clearButton;
	ListView listView;
	TextView[] indexLabels;
	TextView selectionCount;

	private PickerViews(NewMessageFragment f) {
		fragment = f;
	}

	/**
	 * The byte argument is not read.
	 */
	PickerViews(NewMessageFragment f, byte unused) {
		this(f);
	}
}
