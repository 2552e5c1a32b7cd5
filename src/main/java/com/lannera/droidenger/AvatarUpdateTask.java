/*
 * Refreshes the cached avatars of one user's contacts in the background. setParams must supply the
 * user and contact list before execute. For each contact, the hash source depends on the user
 * type: the contact's avatar SHA1 for type 1, avatarTime for type 2, and the vCard hash otherwise.
 * onProgressUpdate pushes each result to the contact on the UI thread, and both completion and
 * cancellation clear user.avatarTask. Type 1 downloads go through AvatarRetrievalListener, which
 * signals this task's monitor.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnContactList;
import net.sf.jml.MsnObject;

import org.jivesoftware.smackx.packet.VCard;

/**
 * For each contact, compares the remote avatar hash with the one kept in avatarHash. Changed avatars are
 * saved to the avatars directory, and the hash and check time go to im_contacts_accounts.
 */
public final class AvatarUpdateTask extends AsyncTask {
	AccountType account;
	ArrayList<AccountType> accounts;
	
    AccountTypeUser user;
    MsnContactList contactList;
    MsnContact contact;
    MsnObject avatarObject;
    byte[] avatarBytes;
    VCard vCard;
    Bitmap bitmap;
    String email;
    int count;
    
    final ServiceNetworkMessaging messaging;
	
	public AvatarUpdateTask(ServiceNetworkMessaging sn) {
		super();
		messaging = sn;
	}
	
	private Void updateAvatars() {
		ContentValues value = new ContentValues();
		
		// Only type 1 needs the contact list and only types other than 1 and 2 need a VCard; type
		// 2 uses neither.
		if (user.type == 1) {
			contactList = user.messenger.getContactList();
		}
		else if (user.type != 2) {
			vCard = new VCard();
		}
		
			try {
				// File names are appended directly to this prefix, with no separator added.
				final String avatarsPath = Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.avatarsDirName;
				count = accounts.size();
				for (int i = 0; i < count; i++)  {
					account = accounts.get(i);
					try {
						String sha1;
						if (user.type == 1) {
							contact = contactList.getContactByEmail(Email.parseStr(account.name));
							avatarObject = contact.getAvatar();
							if (avatarObject != null) {
								sha1 = avatarObject.getSha1d();
							}
							else {
								sha1 = null;
							}
						}
						else if (user.type == 2) {
							// Type 2 uses avatarTime as the hash, so a new download happens whenever
							// avatarTime differs from the stored value.
							sha1 = Long.toString(account.avatarTime);
						}
						else {
							vCard.load(user.xmppConnection, account.name);
							sha1 = vCard.getAvatarHash();
						}
						
						//No hash
						if (sha1 == null) {
							//Probably no avatar, so delete and update accordingly
							File file = avatarFile(avatarsPath, account.type + "_" + account.name);
							if (file != null) {
								file.delete();
							}
							// An empty avatarHash marks no avatar.
							publishProgress(account, "");
							
							value.clear();
							value.put("avatar_hash", "");
							value.put("avatar_time", account.avatarTime);
							SQLiteDatabase database = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
							try {
								database.update("im_contacts_accounts", value, "id=" + account.id, null);
							}
							finally {
								database.close();
								ServiceNetworkMessaging.accountDatabase.close();
							}
						}
						//Check avatar hashes
						else if (!account.avatarHash.equals(sha1)) {
							if (user.type == 1) {
								// The display picture request needs a Looper on this background
								// thread. It is prepared once and quit after the loop.
								if (Looper.myLooper() == null) {
									Looper.prepare();
								}
								
								email = account.name;
								//Wait up to 10 seconds for the listener to deliver the picture; it is
								//asked for holding this monitor, so it can't come before the wait
								synchronized (this) {
									avatarBytes = null;
									user.messenger.retrieveDisplayPicture(avatarObject, new AvatarRetrievalListener(this, email));
									// The wait ends on notify from the listener or after 10000 ms.
									// On timeout avatarBytes stays null.
									this.wait(10000);
									email = " ";
								}
							}
							else if (user.type == 2) {
								bitmap = BitmapFactory.decodeStream(	new URL("http://img.msg.yahoo.com/avatar.php?yids=" + account.name).openStream());
							}
							else {
								avatarBytes = vCard.getAvatar();
							}
							
							value.clear();
							File file = avatarFile(avatarsPath, account.type + "_" + account.name);
							// When no data arrived or the path was rejected, " " is published and
							// avatar_hash is left out of the update, so the stored hash stays
							// unchanged.
							if (file != null && (avatarBytes != null || bitmap != null)) {
								file.createNewFile();
								BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
								if (bitmap != null) {
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
								}
								else {
									bufferedOutputStream.write(avatarBytes);
								}
								bufferedOutputStream.close();
								
								publishProgress(account, sha1);
								value.put("avatar_hash", sha1);
							}
							else {
								publishProgress(account, " ");
							}
							value.put("avatar_time", account.avatarTime);
							SQLiteDatabase database = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
							try {
								database.update("im_contacts_accounts", value, "id=" + account.id, null);
							}
							finally {
								database.close();
								ServiceNetworkMessaging.accountDatabase.close();
							}
						}	
						else {
							//Hash is the same, only update the check time
							value.clear();
							value.put("avatar_time", account.avatarTime);
							SQLiteDatabase database = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
							try {
								database.update("im_contacts_accounts", value, "id=" + account.id, null);
							}
							finally {
								database.close();
								ServiceNetworkMessaging.accountDatabase.close();
							}
						}
					}
					catch (Exception e) {
						Log.e("Total Messager XMPP", "AVATAR load ERROR for user: " + account.name + " - " + account.displayName + " : " + e.getMessage());
						// One failing contact stops the loop, leaving the remaining contacts
						// unchecked.
						break;
					}
					
					// Cancellation is seen only between contacts, never during a download or wait.
					if (isCancelled()) {
						break;
					}
				}
			}
			catch (Exception e) {
				Log.e("Total Messager XMPP", "AVATAR RETRIEVE FATAL ERROR : " + e.getMessage());
			}
			
			// Quits the Looper this thread may have prepared for type 1 downloads.
			if (user.type == 1) {
				if (Looper.myLooper() != null) {
					Looper.myLooper().quit();
				}
			}
			else if (user.type == 2) {
				
			}
			else {
				
			}
		
		return null;
	}
	
	/**
	 * Returns the file for fileName under avatarsPath, or null if its canonical path leaves that
	 * directory. Example: with avatarsPath "/sdcard/av/", the name "1_x/../../y" resolves to
	 * "/sdcard/y", which does not start with "/sdcard/av/", so the result is null.
	 */
	private static File avatarFile(String avatarsPath, String fileName) throws IOException {
		// Appending "_" makes getParentFile yield the directory itself when the prefix ends with a
		// separator: "/sdcard/av/_" has the parent "/sdcard/av".
		String dirPath = new File(avatarsPath + "_").getParentFile().getCanonicalPath();
		// The trailing separator stops a sibling such as "/sdcard/avx/..." from passing the prefix
		// check against "/sdcard/av".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		File file = new File(avatarsPath + fileName);
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			return null;
		}
		return file;
	}
	
	/**
	 * Must be called before execute; updateAvatars reads both fields without null checks.
	 */
	public final void setParams(AccountTypeUser user, ArrayList<AccountType> accounts) {
		this.user = user;
		this.accounts = accounts;
	}
	
	protected final Object doInBackground(Object... pars) {
		return updateAvatars();
	}
	
    protected final void onCancelled(Object result) {
    	// avatarTask is cleared on both cancellation and normal completion.
    	user.avatarTask = null;
    }
    
    protected final void onPostExecute(Object result) {
    	user.avatarTask = null;
    }
    
    /**
     * Runs on the UI thread, storing the hash, "" or " " into the contact's avatarHash.
     */
    protected final void onProgressUpdate(Object... pars) {
		((AccountType)pars[0]).avatarHash = (String)pars[1];
	}
}
