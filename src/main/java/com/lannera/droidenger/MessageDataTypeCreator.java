/*
 * Parcelable creator that rebuilds MessageDataType objects from a Parcel and allocates typed
 * arrays of them.
 */
package com.lannera.droidenger;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageDataTypeCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new MessageDataType(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new MessageDataType[size];
	}
}
