/*
 * Holds one account or contact entry and passes it between components as a Parcel. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and CREATOR
 * supplies the creator object that the Parcelable contract requires. compareTo sorts mixed entries
 * by the name each one shows, ignoring case: contactName for an entry with a key, and displayName
 * for one without.
 */
package com.lannera.droidenger;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class AccountType implements Parcelable, Comparable {

	//Instance variables
	
    public long id = -1;
    public String name = null;

    public String lowerName = null;
    public String displayName = null;
    public String lowerDisplayName = null;
    public byte type = -1;

    public byte status = 0;
    public String statusMessage = null;
    public Bitmap photo = null;
    public String userAccount = null;
    public boolean highlighted = false;

    /**
     * -Integer.MAX_VALUE is -2147483647, which is one above Integer.MIN_VALUE.
     */
    public int syncValue = -Integer.MAX_VALUE;
    public String key = null;
    public String contactName = null;
    public String lowerContactName = null;

    public String avatarHash = null;
    public long avatarTime = 0;

    

    public AccountType() {
    	
    }
    
    /**
     * Fields must be read in exactly the order writeToParcel writes them. lowerName, lowerDisplayName, lowerContactName and
     * avatarTime are not parceled and keep their defaults.
     */
    public AccountType(Parcel in) {
    	
        this.id = in.readLong();
        this.name = in.readString();
        this.displayName = in.readString();
        this.type = in.readByte();
        this.status = in.readByte();
        this.statusMessage = in.readString();
        // photo may be null, because writeParcelable accepts null and readParcelable then returns
        // null.
        this.photo = in.readParcelable(this.getClass().getClassLoader());
        this.userAccount = in.readString();
        // highlighted travels as a byte, where 1 means true and anything else false.
        this.highlighted = in.readByte() == 1;
        this.syncValue = in.readInt();
        this.key = in.readString();
        this.contactName = in.readString();
        this.avatarHash = in.readString();
        
        //Just in case
        if (this.avatarHash == null)
        	this.avatarHash = "";
        
    }
    

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	
        out.writeLong(this.id);
        out.writeString(this.name);
        out.writeString(this.displayName);
        out.writeByte(this.type);
        out.writeByte(this.status);
        out.writeString(this.statusMessage);
        out.writeParcelable(this.photo, flags);
        out.writeString(this.userAccount);
        out.writeByte((this.highlighted) ? (byte) 1 : (byte) 0);
        out.writeInt(this.syncValue);
        out.writeString(this.key);
        out.writeString(this.contactName);
        out.writeString(this.avatarHash);
        
    }
    
    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
    	
        return 0;
        
    }

    public static final Parcelable.Creator CREATOR = new AccountTypeCreator();

	
	/**
	 * The argument must be an AccountType, or the cast throws ClassCastException, and the name
	 * chosen on each side must be non-null. Example: this entry has a null key and displayName
	 * "ann", and the other has a key and contactName "Bob". "ann".compareToIgnoreCase("Bob") is
	 * negative, so this entry sorts first.
	 */
	@Override
	public int compareTo(Object contact) {
		
		AccountType account = (AccountType) contact;
		
		if (this.key == null) {
			
			if (account.key == null)
				
				return this.displayName.compareToIgnoreCase(account.displayName);
			
			else
			
				return this.displayName.compareToIgnoreCase(account.contactName);
			
		} else {
			
			if (account.key == null)
				
				return this.contactName.compareToIgnoreCase(account.displayName);
			
			else
			
				return this.contactName.compareToIgnoreCase(account.contactName);
			
		}
		
	}
    
}
