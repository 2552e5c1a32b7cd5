package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Writes roster additions and removals to the contact table in one transaction and passes each
 * inserted contact to the UI thread.
 */
final class ContactSyncTask extends AsyncTask<Object, Object, Object> {
	//syncs contacts from the XMPP roster with the local contact database
	ContactSyncTask(XmppEventListener dad) {
		super();
		owner = dad;
	}
	private AccountTypeUser account;
	final XmppEventListener owner;
	private byte accountType;
	private String accountName;
	private int syncFlag;
	public final void setAccount(AccountTypeUser account) {
		this.account = account;
		this.accountType = account.type;
		this.accountName = account.name;
		// Copied now so the background thread does not read the account's fields.
		this.syncFlag = account.syncValue;
	}
	//runs in different thread
	private ContentValues cv;
	private SQLiteDatabase db; 
	private Boolean saveContacts(ArrayList<String> ... lists) {
		//there are 3 arrays: the first holds XMPP addresses to add, the second the matching nicknames and the third the addresses of contacts to be removed
		cv = new ContentValues();
		db = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
		// All inserts and deletes commit together; an exception before setTransactionSuccessful
		// rolls back every change.
		db.beginTransaction();
		try {
			if (lists[0] != null){//new contacts to be added
				AccountType newAccount;
				
					for(int i=0,
							max=lists[0].size(); i<max; i++){
						newAccount = new AccountType();
						newAccount.key = null;
						newAccount.type = this.accountType;
						newAccount.syncValue = this.syncFlag;
						newAccount.userAccount = this.accountName;//user_account
						newAccount.name = lists[0].get(i);
						newAccount.lowerName = newAccount.name.toLowerCase(Locale.ENGLISH);
						// lists[1] must be index-aligned with lists[0] and at least as long.
						newAccount.displayName = lists[1].get(i);
						if (newAccount.displayName == null) {newAccount.displayName = newAccount.name;
						//extract the first part of address
						int index = newAccount.name.indexOf('@');
						// "bob@host" gives "bob"; an address without '@' or starting with it is
						// kept whole.
						if (index > 0) newAccount.displayName = newAccount.displayName.substring(0, index);//discard the domain part of address
				}   else if (newAccount.displayName.length() <= 0) {newAccount.displayName = newAccount.name;
						//extract the first part of address
						int index = newAccount.name.indexOf('@');
						if (index > 0) newAccount.displayName = newAccount.displayName.substring(0, index);//discard the domain part of address
				}
						newAccount.lowerDisplayName = newAccount.displayName.toLowerCase(Locale.ENGLISH);
						newAccount.status = 0;
						newAccount.statusMessage = null;
						newAccount.contactName = "~";
						newAccount.photo = null;
						newAccount.avatarTime = 0L;
						newAccount.avatarHash = "";
						
						//BEGIN: prepare Contacts insert statement
						//first clear old values
						cv.clear();
						cv.put("key", (String)null);
						cv.put("contact_name", "~");
						cv.put("sync", newAccount.syncValue);
						cv.put("nickname", newAccount.displayName);
						cv.put("account", newAccount.name);
						cv.put("status", (byte)0);
						cv.put("type", newAccount.type);
						cv.put("user_account", newAccount.userAccount);
						cv.put("avatar_hash", newAccount.avatarHash);
						cv.put("avatar_time", newAccount.avatarTime);
						
						//END: prepare Contacts insert statement
						//insert into database
						newAccount.id = db.insert("im_contacts_accounts", null, cv);
						// insert returns -1 on failure; only stored rows reach the UI.
						if (newAccount.id >= 0){
							publishProgress(newAccount);
						}
				}
			}
			if (lists[2] != null){//contacts to be deleted
				int max = lists[2].size();
				String toBeDeleted;
				for(int i=0; i<max; i++){
					toBeDeleted = lists[2].get(i);
					db.delete("im_contacts_accounts", "account=?", new String[]{toBeDeleted});
					//delete the stored avatar file of the contact
					try {
						// File name is the account type, '_' and the address, e.g. type 1 gives
						// "1_bob@host"; file deletion is not undone if the transaction rolls back.
						new File(Environment.getExternalStorageDirectory().getPath()+ServiceNetworkMessaging.avatarsDirName+String.valueOf(this.accountType)+"_"+toBeDeleted).delete();
					}catch (Exception e) {
						//it's not important if the file was not found
					}
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			db.close();
			// Closes the shared helper; the next getWritableDatabase reopens it.
			ServiceNetworkMessaging.accountDatabase.close();
		}
		// TRUE only when contacts were added; deletions alone do not trigger a refresh.
		return (lists[0] != null && lists[0].size() > 0) ? Boolean.TRUE:Boolean.FALSE;
	}

	//runs on different thread
	@Override
	protected Object doInBackground(Object ...params){
		return saveContacts((ArrayList<String>[])params);
	}

	//runs on UI thread
	@Override
	protected void onPostExecute(Object isSaved){
		// Identity comparison works because saveContacts only returns the Boolean constants.
		if (isSaved == Boolean.TRUE && owner.service.friendLists != null){
			// Sorting happens once, after every progress update has added its contact.
			Collections.sort(this.account.friendList);
			Collections.sort(owner.service.allFriends);
			synchronized (ServiceNetworkMessaging.sharedLock){
				//notify contact list activity to refresh its entries for this account
				if (owner.service.friendsShown){
					Intent i = new Intent("ACTIVITY_CONTACT_IM");
					i.putExtra("what", 24);
					i.putExtra("account", owner.account.name);
					i.putExtra("type", owner.account.type);
					owner.service.localBroadcastManager.sendBroadcast(i);
					
					
				}}}}

	//runs on UI thread
	@Override
	protected void onProgressUpdate(Object... values) {
		AccountType contact = (AccountType) values[0];
		synchronized (owner.service.accountLock){
			if (owner.service.friendLists != null){
				// These collections are updated together under accountLock; friendNames also
				// needs account.lock, as in XmppEventListener.
				this.account.friendList.add(contact);
				this.account.contactMap.put(contact.name, contact);
				this.account.displayNames.put(contact.name, contact.displayName);
				owner.service.allFriends.add(contact);
				synchronized (this.account.lock){
					this.account.friendNames.add(contact.name);
				}}}
	}
}
