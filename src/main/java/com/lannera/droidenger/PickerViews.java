/*
 * Holds the picker screen's widgets for NewMessageFragment; the listeners reach them through
 * fragment.ui, e.g. the list, the search field and button, the mode radio group and the letter
 * index. The constructor taking a byte only forwards to the private one.
 */
package com.lannera.droidenger;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

final class PickerViews {
	final NewMessageFragment fragment;
	ProgressBar loadProgress;
	AlphabetIndexLayout indexLayout;
	EditText searchEdit;
	RadioGroup selectionModeGroup;
	ImageButton searchButton;
	ListView contactsList;
	TextView[] indexLetters;
	TextView titleText;

	private PickerViews(NewMessageFragment f) {
		fragment = f;
	}

	PickerViews(NewMessageFragment f, byte unused) {
		this(f);
	}
}
