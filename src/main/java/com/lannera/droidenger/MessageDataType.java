package com.lannera.droidenger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Message passed as a Parcelable. Its fields are named after the messages_data columns.
 * mediaNumber gives the number of media and the length of mediaTypes.
 */
public class MessageDataType implements Parcelable {
	
	//Instance variables
	
	public long id = -1;
    
	public String key = null;
    public String nickname = null;
    public String account = null;
    public byte type = -1;
    public String userAccount = null;
    public String userNickname = null;
    public byte category = 0;
    public String object = null;
    public String text = null;
    public String media = null;
    public byte mediaNumber = 0;
    public String date = null;
    public String receivedAt = null;
    public String displayTime = null;
    public String statusText = null;
    public byte status = 0;
    public byte direction = 0;
    public ArrayList<String> mediaPaths = null;
    public ArrayList<String> mediaUris = null;
    public int[] mediaTypes = null;
    public byte recipientsNumber = 1;
    public String displayDate = null;
    public String mediaData = null;
    public ArrayList<String> mediaExtras = null;
    
    
    public MessageDataType() {
		
	}
	
	
	public MessageDataType(Parcel in) {
		
		this();
		
		this.id = in.readLong();
		this.key = in.readString();
		this.nickname = in.readString();
		this.account = in.readString();
		this.type = in.readByte();
		this.userAccount = in.readString();
		this.userNickname = in.readString();
		this.category = in.readByte();
		this.object = in.readString();
	    this.text = in.readString();
		this.media = in.readString();
		this.mediaNumber = in.readByte();
		this.date = in.readString();
		this.receivedAt = in.readString();
		this.displayTime = in.readString();
		this.statusText = in.readString();
		this.status = in.readByte();
		this.direction = in.readByte();
		this.mediaPaths = new ArrayList<String>();
		in.readStringList(this.mediaPaths);
		this.mediaUris = new ArrayList<String>();
		in.readStringList(this.mediaUris);
		
		// The array must be created with the length that was written, because Parcel.readIntArray
		// throws on a length mismatch. When mediaNumber <= 0, writeToParcel writes a one-element array,
		// so one element is read.
		if (this.mediaNumber > 0) {
			
			this.mediaTypes = new int [this.mediaNumber];
			
		} else {
			
			this.mediaTypes = new int [1];
			
		}
		
		in.readIntArray(this.mediaTypes);
		this.recipientsNumber = in.readByte();
		
	}
	
	
	/**
	 * Copies the first mediaNumber entries of the media paths, uris and types into new lists and
	 * strings. If mediaNumber <= 0, the lists stay empty and mediaTypes stays null. Uris are
	 * copied only when the source list is not null.
	 */
	public MessageDataType(MessageDataType message) {
		
		
		this.id = message.id;
		this.key = message.key;
		this.nickname = message.nickname;
		this.account = message.account;
		this.type = message.type;
		this.userAccount = message.userAccount;
		this.userNickname = message.userNickname;
		this.category = message.category;
		this.object = message.object;
	    this.text = message.text;
		this.media = message.media;
		this.mediaNumber = message.mediaNumber;
		this.date = message.date;
		this.receivedAt = message.receivedAt;
		this.displayTime = message.displayTime;
		this.statusText = message.statusText;
		this.status = message.status;
		this.direction = message.direction;
		this.recipientsNumber = message.recipientsNumber;
		
		this.mediaPaths = new ArrayList<String>();
		this.mediaUris = new ArrayList<String>();
		
		if (this.mediaNumber > 0)
			this.mediaTypes = new int [this.mediaNumber];
		
		// The index is a byte like mediaNumber, so at most 127 media are copied.
		for (byte i = 0; i < this.mediaNumber; i++) {
			
			this.mediaPaths.add(new String((String) message.mediaPaths.get(i)));
			
			if (message.mediaUris != null)
				this.mediaUris.add(new String((String) message.mediaUris.get(i)));
			
			this.mediaTypes[i] = message.mediaTypes[i];
			
		}
		
	}
	
	
	@Override
	public int describeContents() {

		return 0;
		
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeLong(this.id);
		out.writeString(this.key);
		out.writeString(this.nickname);
		out.writeString(this.account);
		out.writeByte(this.type);
		out.writeString(this.userAccount);
		out.writeString(this.userNickname);
		out.writeByte(this.category);
		out.writeString(this.object);
	    out.writeString(this.text);
		out.writeString(this.media);
		out.writeByte(this.mediaNumber);
		out.writeString(this.date);
		out.writeString(this.receivedAt);
		out.writeString(this.displayTime);
		out.writeString(this.statusText);
		out.writeByte(this.status);
		out.writeByte(this.direction);
		out.writeStringList(this.mediaPaths);
		out.writeStringList(this.mediaUris);
		
		// For mediaNumber <= 0 this replaces mediaTypes with a single 0 before writing it. That
		// changes this object and matches the one-element array the reader allocates.
		if (this.mediaNumber <= 0)
			this.mediaTypes = new int [1];
		
		out.writeIntArray(this.mediaTypes);
		out.writeByte(this.recipientsNumber);
		
	}
	
	
	public static final Parcelable.Creator CREATOR = new MessageDataTypeCreator();
	
}
