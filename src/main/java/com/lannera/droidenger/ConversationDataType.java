/*
 * Carries one conversation's summary between components as a Parcel: message keys, account names
 * and nicks, title, photo, unread count and last message details. The Parcel constructor mirrors
 * writeToParcel field for field. compareTo orders conversations by sortKey, ignoring case, in
 * descending order.
 */
package com.lannera.droidenger;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConversationDataType implements Parcelable, Comparable {

	//Instance variables
	
	public long id = -1;
	public ArrayList messageKeys = null;
    
	public String [] accountNames = null;
	public String [] accountNicks = null;
	
	public String name = null;
	public String contactUri = null;
	public byte type = 0;
	
	public int unreadCount = 0;
	public Bitmap photo = null;
	public long lastMessageId = -1;
	
	public String sortKey = null;
	public String title = null;
	public byte status = -1;
	
	public byte lastMessageStatus = 0;
	public boolean linkedToContact[] = null;


	public ConversationDataType() {
		
	}
	
	
	/**
	 * Fields must be read in the order writeToParcel writes them. messageKeys goes through
	 * Serializable, so every element must be serializable.
	 */
	public ConversationDataType(Parcel in) {
		
		this.id = in.readLong();
		
		this.messageKeys = (ArrayList) in.readSerializable();
		
		// createStringArray and createBooleanArray return null when null was written, so these
		// arrays may be null after unparceling.
		this.accountNames = in.createStringArray();
		this.accountNicks = in.createStringArray();
		
		this.name = in.readString();
		this.contactUri = in.readString();

		this.type = in.readByte();
		this.unreadCount = in.readInt();
		this.photo = in.readParcelable(this.getClass().getClassLoader());
		this.lastMessageId = in.readLong();

		this.sortKey = in.readString();
	    this.title = in.readString();
	    this.status = in.readByte();
	    
	    this.lastMessageStatus = in.readByte();
	    this.linkedToContact = in.createBooleanArray();
	    
	}
	
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeLong(this.id);
		out.writeSerializable(this.messageKeys);
		
		out.writeStringArray(this.accountNames);
		out.writeStringArray(this.accountNicks);
		
		out.writeString(this.name);
		out.writeString(this.contactUri);
		
		out.writeByte(this.type);
		out.writeInt(this.unreadCount);
		out.writeParcelable(this.photo, flags);
		out.writeLong(this.lastMessageId);
		
		out.writeString(this.sortKey);
		out.writeString(this.title);
		out.writeByte(this.status);
	    
		out.writeByte(this.lastMessageStatus);
		out.writeBooleanArray(this.linkedToContact);
		
	}

	
	@Override
	public int describeContents() {
		
		return 0;
		
	}

	
	//Creator
	public static final Parcelable.Creator CREATOR = new ConversationDataTypeCreator();

	
	/**
	 * Negating the result reverses the order. Example: sortKey "b" against "a" gives a positive
	 * value, which becomes negative, so "b" sorts first. Both sortKeys must be non-null.
	 */
	@Override
	public int compareTo(Object o) {

		ConversationDataType type = (ConversationDataType) o;
		int result = this.sortKey.compareToIgnoreCase(type.sortKey);
		
		return result * -1;
		
	}


}
