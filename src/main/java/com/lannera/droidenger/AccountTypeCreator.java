/*
 * Rebuilds AccountType objects from a Parcel and allocates AccountType arrays, serving as the
 * Parcelable creator for that type.
 */
package com.lannera.droidenger;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates AccountType instances from a Parcel
 */
final class AccountTypeCreator implements Parcelable.Creator<Object>
{
	@Override
	public final Object createFromParcel(Parcel source)
	{
		return new AccountType(source);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new AccountType[size];
	}
}
