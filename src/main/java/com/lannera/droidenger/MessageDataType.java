package com.lannera.droidenger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Message passed as a Parcelable. count gives the number of recipients and the length of
 * recipientStates.
 */
public class MessageDataType implements Parcelable {
	
	//Instance variables
	
	public long id = -1;
    
	public String sender = null;
    public String recipient = null;
    public String subject = null;
    public byte type = -1;
    public String body = null;
    public String timestamp = null;
    public byte state = 0;
    public String attachment = null;
    public String mimeType = null;
    public String fileName = null;
    public byte count = 0;
    public String thumbnail = null;
    public String senderNick = null;
    public String senderKey = null;
    public String conversationTitle = null;
    public byte priority = 0;
    public byte flags = 0;
    public ArrayList recipients = null;
    public ArrayList recipientNicks = null;
    public int[] recipientStates = null;
    
    
    public MessageDataType() {
		
	}
	
	
	public MessageDataType(Parcel in) {
		
		this();
		
		this.id = in.readLong();
		this.sender = in.readString();
		this.recipient = in.readString();
		this.subject = in.readString();
		this.type = in.readByte();
		this.body = in.readString();
		this.timestamp = in.readString();
		this.state = in.readByte();
		this.attachment = in.readString();
	    this.mimeType = in.readString();
		this.fileName = in.readString();
		this.count = in.readByte();
		this.thumbnail = in.readString();
		this.senderNick = in.readString();
		this.senderKey = in.readString();
		this.conversationTitle = in.readString();
		this.priority = in.readByte();
		this.flags = in.readByte();
		this.recipients = new ArrayList();
		in.readStringList(this.recipients);
		this.recipientNicks = new ArrayList();
		in.readStringList(this.recipientNicks);
		
		// The array must be created with the length that was written, because Parcel.readIntArray
		// throws on a length mismatch. When count <= 0, writeToParcel writes a one-element array,
		// so one element is read.
		if (this.count > 0) {
			
			this.recipientStates = new int [this.count];
			
		} else {
			
			this.recipientStates = new int [1];
			
		}
		
		in.readIntArray(this.recipientStates);
		
	}
	
	
	/**
	 * Copies the first count entries of the recipients, nicks and states into new lists and
	 * strings. If count <= 0, the lists stay empty and recipientStates stays null. Nicks are
	 * copied only when the source list is not null.
	 */
	public MessageDataType(MessageDataType message) {
		
		
		this.id = message.id;
		this.sender = message.sender;
		this.recipient = message.recipient;
		this.subject = message.subject;
		this.type = message.type;
		this.body = message.body;
		this.timestamp = message.timestamp;
		this.state = message.state;
		this.attachment = message.attachment;
	    this.mimeType = message.mimeType;
		this.fileName = message.fileName;
		this.count = message.count;
		this.thumbnail = message.thumbnail;
		this.senderNick = message.senderNick;
		this.senderKey = message.senderKey;
		this.conversationTitle = message.conversationTitle;
		this.priority = message.priority;
		this.flags = message.flags;
		
		this.recipients = new ArrayList();
		this.recipientNicks = new ArrayList();
		
		if (this.count > 0)
			this.recipientStates = new int [this.count];
		
		// The index is a byte like count, so at most 127 recipients are copied.
		for (byte i = 0; i < this.count; i++) {
			
			this.recipients.add(new String((String) message.recipients.get(i)));
			
			if (message.recipientNicks != null)
				this.recipientNicks.add(new String((String) message.recipientNicks.get(i)));
			
			this.recipientStates[i] = message.recipientStates[i];
			
		}
		
	}
	
	
	@Override
	public int describeContents() {

		return 0;
		
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeLong(this.id);
		out.writeString(this.sender);
		out.writeString(this.recipient);
		out.writeString(this.subject);
		out.writeByte(this.type);
		out.writeString(this.body);
		out.writeString(this.timestamp);
		out.writeByte(this.state);
		out.writeString(this.attachment);
	    out.writeString(this.mimeType);
		out.writeString(this.fileName);
		out.writeByte(this.count);
		out.writeString(this.thumbnail);
		out.writeString(this.senderNick);
		out.writeString(this.senderKey);
		out.writeString(this.conversationTitle);
		out.writeByte(this.priority);
		out.writeByte(this.flags);
		out.writeStringList(this.recipients);
		out.writeStringList(this.recipientNicks);
		
		// For count <= 0 this replaces recipientStates with a single 0 before writing it. That
		// changes this object and matches the one-element array the reader allocates.
		if (this.count <= 0)
			this.recipientStates = new int [1];
		
		out.writeIntArray(this.recipientStates);
		
	}
	
	
	public static final Parcelable.Creator CREATOR = new MessageDataTypeCreator();
	
}
