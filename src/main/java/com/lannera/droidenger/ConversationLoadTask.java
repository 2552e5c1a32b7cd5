/*
 * Builds the conversation list in the background from the local conversations_data table, merging
 * single-recipient conversations that resolve to the same device contact. onPreExecute takes
 * snapshots of the static key, id and name lists. loadConversations reads rows newest first,
 * resolves single-recipient rows to contacts and photos, and labels the other rows as group
 * conversations. onPostExecute publishes the list and two lookup maps to the service and, when the
 * message list is shown, broadcasts a refresh. Rows keep their date order, so a merged contact
 * sits at the position of its newest conversation.
 */
package com.lannera.droidenger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.SparseIntArray;

import com.lannera.droidengerlite.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

final class ConversationLoadTask extends AsyncTask {
    private ArrayList contactIds;
    private ArrayList contactKeys;
    private ArrayList contactNames;
    /**
     * Maps a contact URI, or the first account name when there is no contact, to the conversation
     * that has its own entry; handed to the service in onPostExecute.
     */
    private HashMap conversationsByKey;
    /**
     * Maps the lastMessageId of each conversation that has its own entry to that conversation;
     * merged rows are not added.
     */
    private HashMap conversationsById;
    final ServiceNetworkMessaging service;
    private boolean skipHidden;

    ConversationLoadTask(ServiceNetworkMessaging service) {
        super();
        this.service = service;
    }

    /**
     * The byte argument is unused, so this behaves like the one-argument constructor.
     */
    ConversationLoadTask(ServiceNetworkMessaging service, byte ignored) {
        this(service);
    }

    /**
     * Returns the list also stored in service.loadedConversations. On cancellation it stops after the
     * current row and returns what was built so far.
     */
    private ArrayList loadConversations() {
        boolean useExternalStorage;
        // Avatar files for conversations without a contact are read only when the external storage
        // state is "mounted".
        useExternalStorage = Environment.getExternalStorageState().matches("mounted");
        this.service.loadedConversations = new ArrayList();
        this.conversationsByKey = new HashMap();
        this.conversationsById = new HashMap();
        // Maps a contact _id to that contact's index in loadedConversations, so later conversations with
        // the same contact can be merged.
        SparseIntArray idToPosition = new SparseIntArray();
        ContentResolver contentResolver = this.service.getApplicationContext().getContentResolver();
        // The reads below use fixed indexes into this array: 4 recipients_number becomes type, 7
        // last_message_type becomes status, 8 last_message_status, 6 last_message_text, 9
        // last_message_date becomes sortKey, 10 last_message_id, 11 messages_unread.
        String[] columns = new String[]{"id", "key", "nickname", "account_type", "recipients_number", "key_valid", "last_message_text", "last_message_type", "last_message_status", "last_message_date", "last_message_id", "messages_unread"};
        MessagesDatabaseHelper messagesHelper = new MessagesDatabaseHelper(this.service.getApplicationContext());
        SQLiteDatabase database = messagesHelper.getReadableDatabase();
        try {
            // Newest rows come first, so the first row seen for a contact is its most recent one
            // and becomes the merged entry.
            Cursor cursor = database.query("conversations_data", columns, ((String) null), ((String[]) null), ((String) null), ((String) null), "last_message_date DESC");
            String uriString;
            try {
                int conversationCount = cursor.getCount();
                cursor.moveToFirst();
                for (int idx = 0; idx < conversationCount; idx = idx + 1) {
                    ConversationDataType conversation = new ConversationDataType();
                    conversation.id = cursor.getLong(0);
                    String key = cursor.getString(1);
                    // Null and empty keys both become null; the key, or null, is always the first
                    // element of messageKeys.
                    if (key == null) {
                        uriString = null;
                    } else if (key.length() <= 0) {
                        uriString = null;
                    } else {
                        uriString = key;
                    }
                    conversation.messageKeys = new ArrayList();
                    conversation.messageKeys.add(uriString);
                    conversation.contactUri = null;
                    // type holds the recipient count. A value of 1 takes the single-recipient
                    // path, and any other value takes the group path.
                    conversation.type = ((byte) cursor.getInt(4));
                    conversation.unreadCount = cursor.getInt(11);
                    conversation.photo = null;
                    boolean addNew = true;
                    Uri stateByte = null;
                    if (conversation.type == 1) {
                        // The contact is resolved through the snapshots, as in the contact loader:
                        // the key's index in contactKeys gives the contact id at the same index in
                        // contactIds.
                        int keyIndex = this.contactKeys.indexOf(uriString);
                        if (keyIndex >= 0) {
                            conversation.name = (String) this.contactNames.get(keyIndex);
                            int contactId = Integer.valueOf((String) this.contactIds.get(keyIndex));
                            // idToPosition stores the index that a contact's first conversation
                            // receives. The value is taken before the add, so it equals the
                            // current list size; e.g. with two conversations already listed, a new
                            // contact maps to 2.
                            int slot = idToPosition.indexOfKey(contactId);
                            // A further conversation with an already seen contact is folded into
                            // the first one: its key is appended to messageKeys and the unread counts
                            // are summed. No new entry is added.
                            if (slot >= 0) {
                                addNew = false;
                                keyIndex = idToPosition.valueAt(slot);
                                ConversationDataType existing = (ConversationDataType) this.service.loadedConversations.get(keyIndex);
                                existing.messageKeys.add(uriString);
                                existing.unreadCount = existing.unreadCount + conversation.unreadCount;
                            } else {
                                idToPosition.append(contactId, this.service.loadedConversations.size());
                                stateByte = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                                conversation.contactUri = stateByte.toString();
                            }
                        } else if (!(conversation.contactUri == null)) {
                            conversation.name = "contact not found";
                        }
                        // Only the first conversation for a contact, or one with no matching
                        // contact, gets its own entry.
                        if (addNew) {
                            conversation.accountNicks = new String[1];
                            conversation.accountNicks[0] = cursor.getString(2);
                            conversation.accountNames = new String[1];
                            conversation.accountNames[0] = cursor.getString(3);
                            conversation.lastMessageId = cursor.getLong(10);
                            conversation.status = ((byte) cursor.getInt(7));
                            // The title is the last message text only when last_message_type is
                            // 18. Otherwise it is the R.string.APP_LITE_TEXT resource.
                            if (!(conversation.status == 18)) {
                                conversation.title = this.service.getResources().getString(R.string.APP_LITE_TEXT);
                            } else {
                                conversation.title = cursor.getString(6);
                            }
                            // Byte.valueOf parses the column's text. Non-numeric text throws
                            // NumberFormatException and ends the load, though the finally blocks
                            // still close the cursor and the database.
                            conversation.lastMessageStatus = Byte.valueOf(cursor.getString(8));
                            conversation.sortKey = cursor.getString(9);
                            this.conversationsById.put(conversation.lastMessageId, conversation);
                            // A linked conversation is keyed by its contact URI and shows the
                            // contact photo. stateByte holds the same URI, set in the branch
                            // above.
                            if (!(conversation.contactUri == null)) {
                                this.conversationsByKey.put(conversation.contactUri, conversation);
                                conversation.linkedToContact = new boolean[1];
                                conversation.linkedToContact[0] = true;
                                InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, stateByte);
                                conversation.photo = BitmapFactory.decodeStream(photoStream);
                                if (photoStream != null) try { photoStream.close(); } catch (IOException e) { }
                            } else {
                                // Without a contact, the conversation is keyed by its account
                                // name. Its name is the nickname with each ',"' turned into ', ',
                                // e.g. 'a,"b' gives 'a, b'. Its photo is decoded from the avatars
                                // directory, in a file named after the account name, and any
                                // exception leaves photo null.
                                this.conversationsByKey.put(conversation.accountNames[0], conversation);
                                conversation.linkedToContact = new boolean[1];
                                conversation.linkedToContact[0] = false;
                                conversation.name = conversation.accountNicks[0].replaceAll(",\"", ", ");
                                if (useExternalStorage) {
                                    try {
                                        Bitmap decodedPhoto;
                                        String photoPath = ((Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.avatarsDirName) + conversation.accountNames[0]);
                                        decodedPhoto = BitmapFactory.decodeFile(photoPath);
                                        conversation.photo = decodedPhoto;
                                    } catch (Exception e) {
                                        conversation.photo = null;
                                    }
                                } else {
                                    conversation.photo = null;
                                }
                            }
                            this.service.loadedConversations.add(conversation);
                        }
                    } else {
                        // Group titles are a localized string, then a network label chosen by
                        // last_message_type 0 to 11 (any other value gives UNKNOWN), then the
                        // recipient count in brackets, e.g. four recipients add " [4] ".
                        conversation.name = this.service.getResources().getString(R.string.CODE_CONVERSATION_GROUP_TITLE);
                        conversation.status = ((byte) cursor.getInt(7));
                        switch (conversation.status) {
                            case 0:
                                conversation.name = conversation.name + " AIM";
                                break;
                            case 1:
                                conversation.name = conversation.name + " MSN";
                                break;
                            case 2:
                                conversation.name = conversation.name + " YAHOO";
                                break;
                            case 3:
                                conversation.name = conversation.name + " SKYPE";
                                break;
                            case 4:
                                conversation.name = conversation.name + " QQ";
                                break;
                            case 5:
                                conversation.name = conversation.name + " GOOGLE TALK";
                                break;
                            case 6:
                                conversation.name = conversation.name + " ICQ";
                                break;
                            case 7:
                                conversation.name = conversation.name + " JABBER";
                                break;
                            case 8:
                                conversation.name = conversation.name + " NETMEETING";
                                break;
                            case 9:
                                conversation.name = conversation.name + " FACEBOOK";
                                break;
                            case 10:
                                conversation.name = conversation.name + " WHATSAPP";
                                break;
                            case 11:
                                conversation.name = conversation.name + " VIBER";
                                break;
                            default:
                                conversation.name = conversation.name + " UNKNOWN";
                                break;
                        }
                        conversation.name = (conversation.name + " [") + conversation.type + "] ";
                        conversation.accountNicks = new String[1];
                        conversation.accountNicks[0] = cursor.getString(2);
                        conversation.accountNames = new String[1];
                        conversation.accountNames[0] = cursor.getString(3);
                        conversation.lastMessageId = cursor.getLong(10);
                        conversation.title = cursor.getString(6);
                        conversation.lastMessageStatus = Byte.valueOf(cursor.getString(8));
                        conversation.sortKey = cursor.getString(9);
                        // Group conversations are always keyed by account name. They are never
                        // merged and never get a photo.
                        this.conversationsById.put(conversation.lastMessageId, conversation);
                        this.conversationsByKey.put(conversation.accountNames[0], conversation);
                        this.service.loadedConversations.add(conversation);
                    }
                    // Cancellation is checked only after a row is handled, so the row in progress
                    // is still added.
                    if (this.isCancelled()) {
                        break;
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
            messagesHelper.close();
        }
        // The snapshots are dropped; the result stays reachable through
        // service.loadedConversations.
        this.contactIds = null;
        this.contactKeys = null;
        this.contactNames = null;
        System.gc();
        return this.service.loadedConversations;
    }

    /**
     * Runs loadConversations on the background thread and ignores params.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        return this.loadConversations();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A cancelled run skips publishing, so conversationList and the service maps keep their
        // old values. loadedConversations already points at the partial list.
        if (this.isCancelled()) {
            System.gc();
            return;
        }
        // The maps are handed over first, then the task clears its own references so only the
        // service holds them.
        this.service.conversationsByKey = this.conversationsByKey;
        this.service.conversationsById = this.conversationsById;
        this.service.conversationList = this.service.loadedConversations;
        this.conversationsByKey = null;
        this.conversationsById = null;
        // messageListShown is read under sharedLock, and the refresh broadcast is sent only when
        // it is set.
        synchronized(ServiceNetworkMessaging.sharedLock) {
            if (this.service.messageListShown) {
                Intent intent = new Intent("ACTIVITY_MESSAGE_LIST");
                intent.putExtra("what", 14);
                this.service.localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Runs on the main thread before loading, taking shallow snapshots of the static lists and
     * reading startupPending under sharedLock.
     */
    @Override
    protected final void onPreExecute() {
        this.contactIds = (ArrayList) ServiceNetworkMessaging.contactIdList.clone();
        this.contactKeys = (ArrayList) ServiceNetworkMessaging.keyList.clone();
        this.contactNames = (ArrayList) ServiceNetworkMessaging.contactNameList.clone();
        synchronized(ServiceNetworkMessaging.sharedLock) {
            this.skipHidden = !ServiceNetworkMessaging.startupPending;
        }
    }
}
