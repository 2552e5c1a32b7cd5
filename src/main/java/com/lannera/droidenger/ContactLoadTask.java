/*
 * Builds the device-contact list and the per-user IM friend lists in the background, then hands
 * them to the service. onPreExecute runs on the main thread and takes snapshots of the service's
 * static key, id and name lists and of its phone and e-mail flags. loadContacts reads visible
 * contacts, then attaches phone numbers, IM accounts from the local accounts database, and e-mail
 * addresses to them by contact id, and sorts the results. onPostExecute publishes the lists under
 * accountLock, connects accounts when asked, and broadcasts refreshes to the screens that are
 * shown.
 */
package com.lannera.droidenger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class ContactLoadTask extends AsyncTask {
    /**
     * Every IM account row read from im_contacts_accounts, linked to a contact or not; sorted at
     * the end, handed to service.allFriends in onPostExecute, then dropped here.
     */
    private ArrayList contacts;
    /**
     * contactIds, contactKeys and contactNames are parallel snapshots from onPreExecute: entry i
     * of contactKeys is a lookup key whose contact _id, as a string, is contactIds[i] and whose
     * name is contactNames[i].
     */
    private ArrayList contactIds;
    private ArrayList contactKeys;
    private ArrayList contactNames;
    /**
     * Copy of the service's accountUsers list, using the same indexes as accountKeys inside
     * loadContacts.
     */
    private AccountTypeUser[] accountUsers;
    final ServiceNetworkMessaging service;
    /**
     * Set in onPreExecute from smsAccountIndex >= 0; turns on the phone pass and shifts
     * friend-list indexes by one.
     */
    private boolean includePhones;
    /**
     * Set in onPreExecute from emailAccountFound; turns on the e-mail pass.
     */
    private boolean includeEmails;

    ContactLoadTask(ServiceNetworkMessaging service) {
        super();
        this.service = service;
    }

    /**
     * The byte argument is unused, so this behaves like the one-argument constructor.
     */
    ContactLoadTask(ServiceNetworkMessaging service, byte ignored) {
        this(service);
    }

    /**
     * Runs up to four passes (visible contacts, phones, IM accounts, e-mails) and returns
     * service.loadedContacts, or null when cancelled between passes. Each later pass finds its
     * contact through idToPosition, so rows for contacts outside the first pass are not attached.
     */
    private ArrayList loadContacts() {
        int key;
        contacts = new ArrayList();
        // The service's loading fields are replaced with empty lists up front and fill as the
        // passes run; onPostExecute publishes them later.
        this.service.loadedContacts = new ArrayList();
        this.service.friendListsPerUser = new ArrayList();
        // friendListsPerUser gets no list for type 18 or 19 users, so when phones are included,
        // account-user indexes are shifted down by one to reach it. This relies on the phone user
        // coming before every IM user.
        int phoneOffset = this.includePhones ? 1 : 0;
        ArrayList accountKeys = new ArrayList();
        // accountUsers and accountKeys share indexes. accountKeys holds "type_name" strings, e.g.
        // type 5 and name "bob" give "5_bob"; the account pass uses them to find the user that
        // owns each row.
        this.accountUsers = new AccountTypeUser[this.service.accountUserCount];
        for (key = 0; key < (this.accountUsers.length); key = key + 1) {
            this.accountUsers[key] = (AccountTypeUser) this.service.accountUsers.get(key);
            // Phone (18) and e-mail (19) users get no friend list or maps. IM users get fresh ones
            // that the account pass fills.
            if (!(this.accountUsers[key].type == 18) && !(this.accountUsers[key].type == 19)) {
                this.service.friendListsPerUser.add(new ArrayList());
                this.accountUsers[key].friendNames = new ArrayList();
                this.accountUsers[key].contactMap = new HashMap();
                this.accountUsers[key].displayNames = new HashMap();
            }
            accountKeys.add((this.accountUsers[key].type + "_") + this.accountUsers[key].name);
        }
        // Maps a contact _id to its index in loadedContacts, so later passes can attach data without
        // scanning the list.
        SparseIntArray idToPosition = new SparseIntArray();
        String[] columns = new String[]{"_id", "display_name", "photo_thumb_uri", "lookup"};
        ContentResolver contentResolver = this.service.getApplicationContext().getContentResolver();
        this.service.getApplicationContext().getResources();
        // Only named contacts in a visible group are read, ordered by name ignoring case, so
        // loadedContacts keeps that order.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, columns, "display_name NOTNULL AND in_visible_group>0", null, "display_name COLLATE NOCASE ASC");
        int contactCount = cursor.getCount();
        cursor.moveToFirst();
        for (int counter = 0; (counter < contactCount) && !(this.isCancelled()); counter = counter + 1) {
            ContactEntry entry = new ContactEntry();
            // The static selection state is created only while it is still null. Each loaded id is
            // then recorded in it as unselected.
            if (ContactEntry.selectedIds == null) {
                ContactEntry.selectedIds = new SparseBooleanArray();
                ContactEntry.selectedCount = 0;
                ContactEntry.lastSelected = -1;
            }
            entry.id = cursor.getInt(0);
            ContactEntry.selectedIds.append(entry.id, false);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entry.id);
            entry.name = cursor.getString(1);
            // English locale rules are used for lower-casing, so searchName doesn't depend on the
            // device locale.
            entry.searchName = entry.name.toLowerCase(Locale.ENGLISH);
            // A photo is decoded only when the row has a thumbnail URI; otherwise photo stays
            // unset.
            if (!(cursor.getString(2) == null)) {
                InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);
                entry.photo = BitmapFactory.decodeStream(photoStream);
                if (photoStream != null) try { photoStream.close(); } catch (IOException e) { }
            }
            entry.key = cursor.getString(3);
            // An empty lookup key is stored as null, the same as a missing one.
            if ((entry.key != null) && (entry.key.length() <= 0)) {
                entry.key = null;
            }
            entry.accountCount = 0;
            entry.accounts = new ArrayList();
            entry.contactUri = uri.toString();
            // counter equals the entry's index in loadedContacts, because every row is appended
            // exactly once and in order.
            idToPosition.append(entry.id, counter);
            this.service.loadedContacts.add(entry);
            cursor.moveToNext();
        }
        cursor.close();
        if (this.isCancelled()) {
            return null;
        }
        if (this.includePhones) {
            AccountType account;
            // Every phone row is read, and the rows are walked from last to first, so a contact's
            // numbers are added in reverse provider order.
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            contactCount = cursor.getCount();
            if (contactCount > 0) {
                cursor.moveToLast();
                int contactIdColumn = cursor.getColumnIndexOrThrow("contact_id");
                int dataColumn = cursor.getColumnIndexOrThrow("data1");
                for (int counter = 0; (counter < contactCount) && !(this.isCancelled()); counter = counter + 1) {
                    // A result of -1 means the number belongs to a contact the first pass didn't
                    // load, and the row is skipped. Empty numbers are skipped too.
                    key = idToPosition.get(cursor.getInt(contactIdColumn), -1);
                    if (key >= 0) {
                        account = new AccountType();
                        account.name = cursor.getString(dataColumn);
                        if (account.name.length() > 0) {
                            // Dashes and spaces are stripped, e.g. "555-12 34" becomes "5551234".
                            // The stripped form serves as name, lowerName and display name.
                            account.name = account.name.replaceAll("-", "").replaceAll(" ", "");
                            account.lowerName = account.name;
                            account.displayName = account.name;
                            account.type = 18;
                            ContactEntry entry = (ContactEntry) this.service.loadedContacts.get(key);
                            entry.accounts.add(account);
                            entry.accountCount = entry.accountCount + 1;
                            entry.phoneCount = entry.phoneCount + 1;
                        }
                    }
                    cursor.moveToPrevious();
                }
            }
            cursor.close();
        }
        // The reads below use fixed indexes into this array: 0 key, 1 account, 2 type, 3 nickname,
        // 4 status, 5 user_account, 6 sync, 7 status_text, 9 id, 10 avatar_hash, 11 avatar_time.
        String[] accountColumns = new String[]{"key", "account", "type", "nickname", "status", "user_account", "sync", "status_text", "contact_name", "id", "avatar_hash", "avatar_time"};
        // The cursor and the database are closed in finally blocks, so they are released even when
        // a row throws.
        AccountDatabaseHelper accountHelper = new AccountDatabaseHelper(this.service.getApplicationContext());
        SQLiteDatabase database = accountHelper.getReadableDatabase();
        try {
            cursor = database.query("im_contacts_accounts", accountColumns, null, null, null, null, "type ASC");
            try {
                contactCount = cursor.getCount();
                cursor.moveToFirst();
                for (int index = 0; (index < contactCount) && !(this.isCancelled()); index = index + 1) {
                    AccountType account = new AccountType();
                    account.id = cursor.getLong(9);
                    account.type = ((byte) cursor.getInt(2));
                    account.name = cursor.getString(1);
                    account.key = cursor.getString(0);
                    if (account.key != null) {
                        if (account.key.length() <= 0) {
                            account.key = null;
                        } else {
                            // A row is linked to a device contact in two steps: its key is looked
                            // up in the contactKeys snapshot, and the contact id at that index is
                            // mapped through idToPosition. If either step fails, the row gets the
                            // placeholder contact name and joins no entry, but it still goes into
                            // its user's friend list below. A row with no key skips both steps and
                            // gets no contact name.
                            int keyIndex = this.contactKeys.indexOf(account.key);
                            if (keyIndex >= 0) {
                                key = idToPosition.get(Integer.valueOf((String) this.contactIds.get(keyIndex)).intValue(), -1);
                                if (key >= 0) {
                                    ContactEntry entry = (ContactEntry) this.service.loadedContacts.get(key);
                                    account.contactName = (String) this.contactNames.get(keyIndex);
                                    account.lowerContactName = account.contactName.toLowerCase(Locale.ENGLISH);
                                    entry.accounts.add(account);
                                    entry.accountCount = entry.accountCount + 1;
                                } else {
                                    account.contactName = "contact not visible";
                                    account.lowerContactName = account.contactName.toLowerCase(Locale.ENGLISH);
                                    Log.e("Total Messager", ("Contact " + this.contactIds.get(keyIndex)) + " not found: " + (account.type + "_") + account.name);
                                }
                            } else {
                                account.contactName = "contact not visible";
                                account.lowerContactName = account.contactName.toLowerCase(Locale.ENGLISH);
                                Log.e("Total Messager", ("Key not found: '" + account.key));
                            }
                        }
                    }
                    // lowerName is the lower-cased name. lowerDisplayName is the lower-cased nickname, or a
                    // single space when there is none, so it is never null.
                    account.lowerName = account.name.toLowerCase(Locale.ENGLISH);
                    account.displayName = cursor.getString(3);
                    if (account.displayName != null) {
                        if (account.displayName.length() > 0) {
                            account.lowerDisplayName = account.displayName.toLowerCase(Locale.ENGLISH);
                        } else {
                            account.displayName = null;
                            account.lowerDisplayName = " ";
                        }
                    } else {
                        account.lowerDisplayName = " ";
                    }
                    account.status = ((byte) cursor.getInt(4));
                    account.statusMessage = cursor.getString(7);
                    // An empty status message is stored as null, like an empty key.
                    if ((account.statusMessage != null) && (account.statusMessage.length() <= 0)) {
                        account.statusMessage = null;
                    }
                    account.syncValue = cursor.getInt(6);
                    account.userAccount = cursor.getString(5);
                    account.avatarHash = cursor.getString(10);
                    // avatarHash is never left null; a missing hash becomes an empty string.
                    if (account.avatarHash == null) {
                        account.avatarHash = "";
                    }
                    account.avatarTime = cursor.getLong(11);
                    // The owning user is found by rebuilding its "type_userAccount" key, e.g. type
                    // 5 and user "me" give "5_me". That index picks the user, and the same index
                    // minus phoneOffset picks its friend list, so with phones included user 3
                    // fills list 2.
                    key = accountKeys.indexOf((account.type + "_") + account.userAccount);
                    ((ArrayList) this.service.friendListsPerUser.get(key - phoneOffset)).add(account);
                    this.accountUsers[key].friendNames.add(account.name);
                    this.accountUsers[key].contactMap.put(account.name, account);
                    this.accountUsers[key].displayNames.put(account.name, account.displayName);
                    // contacts collects every IM account for service.allFriends, whether or not it
                    // was attached to an entry.
                    this.contacts.add(account);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
            accountHelper.close();
        }
        if (this.isCancelled()) {
            return null;
        }
        // cancellation is checked once more before the e-mail pass
        if (this.isCancelled()) {
            return null;
        }
        // E-mail rows are read in provider order. Each non-empty address becomes a type 19 account
        // on its contact, with name and display name kept as given and only lowerName lower-cased.
        if (this.includeEmails) {
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
            contactCount = cursor.getCount();
            if (contactCount > 0) {
                cursor.moveToFirst();
                int contactIdColumn = cursor.getColumnIndexOrThrow("contact_id");
                int dataColumn = cursor.getColumnIndexOrThrow("data1");
                for (int counter = 0; (counter < contactCount) && !(this.isCancelled()); counter = counter + 1) {
                    key = idToPosition.get(cursor.getInt(contactIdColumn), -1);
                    if (key >= 0) {
                        AccountType account = new AccountType();
                        account.name = cursor.getString(dataColumn);
                        if (account.name.length() > 0) {
                            account.lowerName = account.name.toLowerCase(Locale.ENGLISH);
                            account.displayName = account.name;
                            account.type = 19;
                            ContactEntry entry = (ContactEntry) this.service.loadedContacts.get(key);
                            entry.accounts.add(account);
                            entry.accountCount = entry.accountCount + 1;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // The snapshots are dropped once every pass is done. Then each friend list and the full
        // account list are sorted by AccountType's natural ordering.
        this.contactIds = null;
        this.contactKeys = null;
        this.contactNames = null;
        key = 0;
        while (key < this.service.friendListsPerUser.size()) {
            Collections.sort((List) this.service.friendListsPerUser.get(key));
            key = key + 1;
        }
        Collections.sort(this.contacts);
        System.gc();
        return this.service.loadedContacts;
    }

    /**
     * Runs loadContacts on the background thread and ignores params.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        return this.loadContacts();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A cancelled load skips publishing, so contactList, friendLists and allFriends keep their
        // old values. loadedContacts and friendListsPerUser were already replaced during loading.
        if (this.isCancelled()) {
            System.gc();
            return;
        }
        // When connectAfterLoad is set, each IM user is given its list and woken, enabled
        // accounts are connected, and the flag is cleared, so this branch runs once per setting.
        if (this.service.connectAfterLoad) {
            synchronized(this.service.accountLock) {
                this.service.friendLists = this.service.friendListsPerUser;
                // Wakes the roster listeners that wait for the lists on accountLock.
                this.service.accountLock.notifyAll();
                int index = 0;
                while (index < this.service.userCount) {
                    AccountTypeUser user = (AccountTypeUser) this.service.accounts.get(index);
                    if (!(user.type == 18) && !(user.type == 19)) {
                        // When smsUserIndex is set, an earlier slot has no list, so the user index
                        // is shifted by one, as phoneOffset does during loading.
                        if (this.service.smsUserIndex >= 0) {
                            user.friendList = (ArrayList) this.service.friendLists.get(index - 1);
                        } else {
                            user.friendList = (ArrayList) this.service.friendLists.get(index);
                        }
                        synchronized(user) {
                            user.notify();
                        }
                    }
                    index = index + 1;
                }
            }
            // Runs after accountLock is released, when every IM user already has its list.
            this.service.connectEnabledAccounts();
            this.service.connectAfterLoad = false;
        } else {
            synchronized(this.service.accountLock) {
                this.service.friendLists = this.service.friendListsPerUser;
                // Wakes the roster listeners that wait for the lists on accountLock.
                this.service.accountLock.notifyAll();
                this.service.updatePresenceStatus();
            }
        }
        // These fields are published after the lock blocks. loadedContactCount keeps a static copy
        // of the new size.
        this.service.allFriends = this.contacts;
        this.service.contactList = this.service.loadedContacts;
        ServiceNetworkMessaging.loadedContactCount = this.service.contactList.size();
        // The task drops its own references, leaving the service as the only holder.
        this.contacts = null;
        this.accountUsers = null;
        // friendsShown and messageListShown are read under sharedLock, and each one triggers its broadcast
        // only when set.
        synchronized(ServiceNetworkMessaging.sharedLock) {
            Intent intent;
            if (this.service.friendsShown) {
                intent = new Intent("ACTIVITY_CONTACT_IM");
                intent.putExtra("what", 16);
                this.service.localBroadcastManager.sendBroadcast(intent);
            }
            if (this.service.messageListShown) {
                intent = new Intent("ACTIVITY_MESSAGE_LIST");
                intent.putExtra("what", 12);
                this.service.localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Runs on the main thread before loadContacts. It takes shallow copies of the static lists so
     * the background pass reads a fixed snapshot, and it fixes the phone and e-mail flags for the
     * whole run.
     */
    @Override
    protected final void onPreExecute() {
        this.contactIds = (ArrayList) ServiceNetworkMessaging.contactIdList.clone();
        this.contactKeys = (ArrayList) ServiceNetworkMessaging.keyList.clone();
        this.contactNames = (ArrayList) ServiceNetworkMessaging.contactNameList.clone();
        this.includePhones = this.service.smsAccountIndex >= 0;
        this.includeEmails = this.service.emailAccountFound;
    }
}
