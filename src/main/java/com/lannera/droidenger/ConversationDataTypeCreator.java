/*
 * Rebuilds ConversationDataType items from a Parcel and allocates typed arrays of them, as Android
 * parceling requires.
 */
package com.lannera.droidenger;

import android.os.Parcel;
import android.os.Parcelable;

final class ConversationDataTypeCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return new ConversationDataType(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new ConversationDataType[size];
	}
	
}
