/*
 * The picker's range and starting value come from initBounds and initValue. They must be called
 * before the dialog opens, because onCreateDialogView uses minValue, maxValue and value as they
 * are, which are all 0 otherwise. The picked number is stored only on a positive close. While the
 * dialog is open, onSaveInstanceState wraps the number in SavedState, so the recreated dialog
 * shows the same number.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Preference whose dialog picks a whole number, stored as an int under the preference's key (the
 * message delete limit, default 100).
 */
public final class NumberPickerPreference extends DialogPreference {

	int minValue;
	int maxValue;
	int value;

	/**
	 * Exists only while the dialog is open: created in onCreateDialogView and dropped in
	 * onDialogClosed.
	 */
	NumberPicker picker;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Sets the range the picker offers
	public final void initBounds() {
		minValue = 10;
		maxValue = 1000;
	}

	// Reads the stored value; 100 when none is stored
	public final void initValue() {
		value = getPersistedInt(100);
	}

	@Override
	protected final View onCreateDialogView() {
		picker = new NumberPicker(getContext());
		picker.setMinValue(minValue);
		picker.setMaxValue(maxValue);
		picker.setValue(value);
		// No wrapping, so scrolling past the maximum stops there instead of jumping to the
		// minimum.
		picker.setWrapSelectorWheel(false);
		return picker;
	}

	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Takes a number still being typed into the picker
			picker.clearFocus();
			value = picker.getValue();
			// value is updated as well, so the dialog shows the stored number when it opens again,
			// even without a new initValue.
			persistInt(value);
		}
		picker = null;
	}

	@Override
	protected final Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Only an open dialog has a picked number to keep
		if (picker == null) return superState;
		SavedState state = new SavedState(superState);
		state.value = picker.getValue();
		return state;
	}

	@Override
	protected final void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		// The superclass shows the dialog again, which creates the picker
		super.onRestoreInstanceState(savedState.getSuperState());
		// The check guards the case where the superclass did not reopen the dialog and no picker
		// was created.
		if (picker != null) picker.setValue(savedState.value);
	}

	/**
	 * The number picked in the open dialog, kept across recreation.
	 */
	static class SavedState extends Preference.BaseSavedState {
		int value;

		/**
		 * The framework uses CREATOR to rebuild a SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

		SavedState(Parcel source) {
			super(source);
			// Read after the superclass state, the same order in which writeToParcel writes it.
			value = source.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}
	}
}
