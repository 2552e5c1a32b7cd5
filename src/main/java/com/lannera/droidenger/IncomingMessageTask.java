/*
 * Turns the first chat message it is given into a received-message record on a background thread
 * and stores it through the service. It then queues the intent, adds the returned key, contact id
 * and name to the service's shared static lists, and forwards the message to a matching open
 * conversation or asks a shown message list to reload. A notification is shown unless the matching
 * conversation is visible. setAccount must be called before execute, because processMessages reads
 * only the fields it copied.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.os.AsyncTask;

import com.lannera.droidengerlite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;

final class IncomingMessageTask extends AsyncTask<Object, String, Object>{
	private String nickname;
	private String accountName;
	final ServiceNetworkMessaging service;
	private byte accountType;
	private ConversationState notificationSettings;
	IncomingMessageTask(ServiceNetworkMessaging service){
		super();
		this.service = service;
	}
	/**
	 * Copies account fields for the background thread; notificationSettings stays null if the account is not
	 * among the first userCount entries.
	 */
	public final void setAccount(AccountTypeUser account) {
		this.accountName = account.name;
		this.nickname = account.displayName;
		this.accountType = account.type;
		for (byte at = 0; at < this.service.userCount; at++){
			if (this.service.accounts.get(at).equals(account)){
				this.notificationSettings = (ConversationState) this.service.accountSettings.get(at);
				break;
			}}}

	private Intent intent;
	private MessageDataType receivedMessage;
	private Void processMessages(Message... messages){
		boolean showNotification = true;
		receivedMessage = new MessageDataType();
		receivedMessage.object = messages[0].getSubject();
		receivedMessage.text = messages[0].getBody();
		// The local receive time is written to both receivedAt and date.
		receivedMessage.receivedAt = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss", Locale.US).format(new Date());
		receivedMessage.date = receivedMessage.receivedAt;
		receivedMessage.account = messages[0].getFrom();
		// Example: "bob@host/phone" has its last '/' at 8, so the address becomes "bob@host". With
		// no '/', or one at index 0, the address is kept whole.
		int newLimit = receivedMessage.account.lastIndexOf('/');
		if (newLimit > 0){
			//strip the resource part of the sender address
			receivedMessage.account = receivedMessage.account.substring(0, newLimit);
		}
		receivedMessage.userAccount = this.accountName;
		//store recipient nickName too
		receivedMessage.userNickname = this.nickname;
		receivedMessage.type = this.accountType;
		receivedMessage.status = 4;
		receivedMessage.statusText = Integer.toString(receivedMessage.status);
		receivedMessage.mediaPaths = null;
		receivedMessage.mediaUris = null;
		receivedMessage.media = null;
		receivedMessage.mediaNumber = 0;
		receivedMessage.category = 1;
		receivedMessage.direction = 1;
		receivedMessage.key = null;
		this.intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
		this.intent.putExtra("what", 5);
		// receivedMessage.key is read after this call, so whatever key storeMessage leaves decides
		// both the conversation match used below and which notification branch runs.
		String[] results = this.service.storeMessage(receivedMessage, this.intent, false);
		receivedMessage.text = this.service.getResources().getString(R.string.APP_LITE_TEXT);
		// Passes the contact URI, the key and the contact name, in the order onProgressUpdate
		// reads them. Fewer than two results publish null, so no list entries are added.
		if (results != null && results.length > 1) publishProgress(results[0], receivedMessage.key, results[1]);
		else publishProgress((String[]) null);
		synchronized (ServiceNetworkMessaging.sharedLock){
			if (this.service.conversationShown || this.service.messageListShown){
				// A keyed message is matched by contact URI. An unkeyed one is matched by
				// "type_address": type 2 and "bob@host" give "2_bob@host".
				if (this.service.conversationShown){
					//pass the message to the conversation activity if it shows this conversation
					if (receivedMessage.key != null){
						if (this.service.openAddress != null){
							if (results[0].equals(this.service.openContactUri)){
								// While it is visible, a message for the conversation already shown
								// raises no notification.
								if (this.service.conversationVisible) showNotification = false;
								this.service.localBroadcastManager.sendBroadcast(intent);
							}}}else{
								if (this.service.openAccountType != null){
									String conversationKey = String.valueOf(receivedMessage.type)+"_"+receivedMessage.account;
									if (this.service.openAccountType.equals(conversationKey)){
										if (this.service.conversationVisible) showNotification = false;
										this.service.localBroadcastManager.sendBroadcast(intent);
									}}}}
				// The list reloads only when it is the screen on top, with no conversation,
				// profile or friend list shown.
				if (this.service.messageListShown && !this.service.conversationShown && !this.service.profilesShown && !this.service.friendsShown){
					//ask the message list to reload
					Intent listIntent = new Intent("ACTIVITY_MESSAGE_LIST");
					listIntent.putExtra("what", 15);
					this.service.localBroadcastManager.sendBroadcast(listIntent);
				}
			}}
		// With a key, the notification uses the contact_name extra from the intent. Otherwise it
		// uses the nickname and the bare sender address. notificationSettings may be null here.
		if (showNotification){
			if (receivedMessage.key != null){
				this.service.showMessageNotification(this.intent.getStringExtra("contact_name"), receivedMessage.key, receivedMessage.type, this.notificationSettings);
				
			}else {this.service.showMessageNotification(receivedMessage.nickname, receivedMessage.account, receivedMessage.type, this.notificationSettings);
				
			}}

		return null;
	}
	@Override
	protected Object doInBackground(Object ...params){
		return processMessages((Message[]) params);
	}

	//runs on UI thread
	@Override
	protected void onProgressUpdate(String... values){
		// The intent is queued even when no keys were published.
		this.service.intentQueue.add(this.intent);
		if (values != null){
			// Both key lists get the same key, keeping them aligned with contactIdList and contactNameList.
			ServiceNetworkMessaging.keyList.add(values[1]);
			ServiceNetworkMessaging.currentKeyList.add(values[1]);
			// Keeps only the text after the last '/': "x/42" becomes "42".
			ServiceNetworkMessaging.contactIdList.add(values[0].substring(values[0].lastIndexOf('/')+1));
			ServiceNetworkMessaging.contactNameList.add(values[2]);
		}
	}
}
