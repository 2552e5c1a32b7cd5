/*
 * Each run collects into four private lists in syncKeys. syncKeys opens its own database helper,
 * walks keys_validity and queries the contacts provider once per row. publishLists then replaces
 * the service's static lists with these new objects in one step, so a reader never sees a list
 * half filled. A TRUE run publishes and wakes the waiter from doInBackground. Other runs publish
 * in onPostExecute, then notify the open screens or reload the account data.
 */
package com.lannera.droidenger;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Rebuilds the service's parallel key lists (keyList, currentKeyList, contactIdList, contactNameList) from the
 * keys_validity rows, each resolved through the phone contacts. The parameter is TRUE for the run
 * started by onCreate, which waits on ready meanwhile: that run sets the lists and signals ready
 * from the background thread. FALSE runs follow a contacts change; they set the lists on the main
 * thread and reload the contacts.
 */
final class ContactKeySyncTask extends AsyncTask<Boolean, Void, Boolean> {

	final ServiceNetworkMessaging service;
	/**
	 * Built on the worker thread and handed to the service whole. An AsyncTask can execute only
	 * once, so every sync needs a new task and so new lists.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> currentKeys = new ArrayList<String>();
	private ArrayList<String> contactIds = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();

	ContactKeySyncTask(ServiceNetworkMessaging service) {
		this.service = service;
	}

	/**
	 * Entry i of the lists is the stored key, the contact's current lookup key, its _id and its
	 * display name. Keys whose contact is gone are left out. A contact uri, name or lookup key that
	 * changed is written back to keys_validity.
	 */
	private void syncKeys() {
		MessagesDatabaseHelper helper = new MessagesDatabaseHelper(service.getApplicationContext());
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			// The order of this projection fixes the indexes read below: 0 id, 1 key, 2
			// contact_uri, 3 contact_name, 4 current_key.
			Cursor rows = database.query("keys_validity", new String[] { "id", "key", "contact_uri", "contact_name", "current_key" },
					null, null, null, null, null);
			try {
				for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
					String key = rows.getString(1);
					// A row with no stored key cannot be looked up; it is skipped and left out of
					// all four lists.
					if (key == null || key.length() <= 0) {
						continue;
					}
					// A lookup uri still finds the contact after its lookup key has changed.
					Cursor contact = service.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key),
							new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY },
							null, null, null);
					// A null cursor drops this row from the lists, the same as a contact that no
					// longer exists.
					if (contact == null) {
						continue;
					}
					try {
						// No row means the contact is gone. Nothing is added to the lists and the
						// keys_validity row keeps its old values.
						if (contact.moveToFirst()) {
							long id = contact.getLong(0);
							String name = contact.getString(1);
							String currentKey = contact.getString(2);
							// Rebuilt from the _id, so a contact whose _id changed shows up as a
							// changed uri in the comparison below.
							String contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id).toString();
							// String.valueOf keeps equals from being called on a null name or key.
							if (!contactUri.equals(rows.getString(2)) || !String.valueOf(name).equals(rows.getString(3))
									|| !String.valueOf(currentKey).equals(rows.getString(4))) {
								ContentValues values = new ContentValues();
								values.put("contact_uri", contactUri);
								values.put("contact_name", name);
								values.put("current_key", currentKey);
								// The update is keyed on the row's own id column, so only this
								// keys_validity row is rewritten.
								database.update("keys_validity", values, "id=?", new String[] { rows.getString(0) });
							}
							// keyList gets the stored key, not currentKey, so it still matches
							// keys_validity.key, which is never rewritten. currentKeyList carries
							// the new one.
							keys.add(key);
							currentKeys.add(currentKey);
							// The _id is kept as text, like the other three lists.
							contactIds.add(Long.toString(id));
							names.add(name);
						}
					}
					finally {
						contact.close();
					}
				}
			}
			finally {
				rows.close();
			}
		}
		finally {
			// Every resource is closed in its own finally, cursors first and then the database and
			// helper, even when a query throws.
			database.close();
			helper.close();
		}
	}

	private void publishLists() {
		ServiceNetworkMessaging.keyList = keys;
		ServiceNetworkMessaging.currentKeyList = currentKeys;
		ServiceNetworkMessaging.contactIdList = contactIds;
		ServiceNetworkMessaging.contactNameList = names;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		boolean first = params[0].booleanValue();
		try {
			syncKeys();
		}
		catch (Exception e) {
			// A failure is only printed. The lists keep the rows collected before it, and the
			// finally block still publishes them for the first run.
			e.printStackTrace();
		}
		finally {
			if (first) {
				// onCreate holds the main thread until ready is set, so this run cannot wait for
				// onPostExecute. It waits on the object ready held when the task started (FALSE).
				publishLists();
				Object waiting = ServiceNetworkMessaging.ready;
				synchronized (waiting) {
					// TRUE is written while the old object's lock is held, and notifyAll follows,
					// so a thread waiting on that object finds the new value when it wakes.
					ServiceNetworkMessaging.ready = Boolean.TRUE;
					waiting.notifyAll();
				}
			}
		}
		// Passed through so onPostExecute knows whether this run has already published.
		return params[0];
	}

	@Override
	protected void onPostExecute(Boolean first) {
		// A TRUE run has already published from the worker thread, and onCreate is not told again.
		if (first.booleanValue()) {
			return;
		}
		publishLists();
		// The screens drop the contacts they show (what 13) until the reload below sends them
		// again. The message list reloads the account data itself when it is loaded.
		boolean reload = true;
		// The broadcasts go through the local broadcast manager, so only receivers in this process
		// get what 13.
		synchronized (ServiceNetworkMessaging.sharedLock) {
			if (service.friendsShown) {
				Intent intent = new Intent("ACTIVITY_CONTACT_IM");
				intent.putExtra("what", 13);
				service.localBroadcastManager.sendBroadcast(intent);
			}
			if (service.messageListShown) {
				Intent intent = new Intent("ACTIVITY_MESSAGE_LIST");
				intent.putExtra("what", 13);
				intent.putExtra("only_contacts", true);
				service.localBroadcastManager.sendBroadcast(intent);
				reload = false;
			}
		}
		if (reload) {
			// Runs only when no message list is shown, for example when only the friends screen or
			// no screen is open.
			service.reloadAccountData();
		}
	}
}
