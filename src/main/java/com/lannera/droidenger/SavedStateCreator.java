/*
 * Rebuilds NumberPickerPreference.SavedState objects from a Parcel through the SavedState
 * constructor that takes a Parcel, and creates arrays of the requested size, as Parcelable.Creator
 * requires.
 */
package com.lannera.droidenger;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<NumberPickerPreference.SavedState> {
  @Override
  public final NumberPickerPreference.SavedState createFromParcel(Parcel in) {
    return new NumberPickerPreference.SavedState(in);
  }

  @Override
  public final NumberPickerPreference.SavedState[] newArray(int size) {
    return new NumberPickerPreference.SavedState[size];
  }
}
