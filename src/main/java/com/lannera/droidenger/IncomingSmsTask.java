package com.lannera.droidenger;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//This class defines an AsyncTask that stores and displays a new incoming message

final class IncomingSmsTask extends AsyncTask {
	
	/**
	 * onPreExecute copies account data on the main thread, doInBackground parses and stores the
	 * SMS, and onProgressUpdate appends to the static lists on the main thread.
	 */
	final ServiceNetworkMessaging service;
	
	private String accountName, accountAddress;
	private boolean sendFlag;
	private Intent conversationIntent;
	private ConversationState notificationSettings;
	
	IncomingSmsTask(final ServiceNetworkMessaging netService) {
		service = netService;
	}
	
	// Define the operation in the background
	private Void parseSms(final Bundle... args) {
		
		SmsMessage[] sms = null;
		String sender;
		MessageDataType message;
		boolean showNotification = true;
		
		// Retrieve the new SMS messages
		Object[] pdus = (Object[]) args[0].get("pdus");
		// A long SMS arrives as several PDUs. Only the first sets the fields; later ones append
		// their body.
		sms = new SmsMessage[pdus.length];
		message = new MessageDataType();
		
		for (int i = 0; i < sms.length; i++){
			sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			// Dashes and spaces are stripped, e.g. "555-123 4567" becomes "5551234567".
			sender = sms[i].getOriginatingAddress().replaceAll("-", "").replaceAll(" ", "");
			
			if (i == 0) {
				
				// Message body
				message.text = sms[0].getMessageBody();
				// An empty first body becomes null, which also keeps later parts from being
				// appended.
				if (message.text != null && message.text.length() <= 0) {
					message.text = null;
				}
				
				message.object = null;
				
				Date messageTime = new Date(sms[i].getTimestampMillis());
				// Locale.US keeps the "yyyy-MM-dd;HH:mm:ss" digits ASCII whatever the device
				// locale.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss", Locale.US);
				
				// Formatted message timestamp
				message.receivedAt = df.format(messageTime);
				
				// The same timestamp again
				message.date = message.receivedAt;
				
				// Sender address
				message.account = sender;
				
				// Copied into the nickname field too
				message.nickname = message.account;
				
				// Message type
				message.type = 18;
				
				// Local account name
				message.userAccount = accountName;
				
				// Local account address
				message.userNickname = accountAddress;
				
				// Status and its string form
				message.status = 4;
				// With status 4 the status text is "4".
				message.statusText = Integer.toString(message.status);
				
				message.mediaPaths = null;
				message.mediaUris = null;
				message.media = null;
				message.mediaNumber = 0;
				
				message.category = 1;
				message.direction = 1;
				
				// No contact key yet
				message.key = null;

			} else if (message.text != null) {
				
				// Adding message body for split messages
				message.text += sms[i].getMessageBody();
			}
		}
		
		// Store the message
		
		conversationIntent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
		conversationIntent.putExtra("what", 5);
		
		// sendFlag is the value copied in onPreExecute, not a fresh read.
		String[] records = service.storeMessage(message, conversationIntent, sendFlag);
		
		// Needs at least two records. The array sent is records[0], key, records[1], which
		// onProgressUpdate reads as indices 0, 1 and 2.
		if (records != null && records.length > 1) {
			publishProgress(new String[]{records[0], message.key, records[1]});
		} else {
			// With null, onProgressUpdate still queues the intent but adds nothing to the lists.
			publishProgress(null);
		}
		
		// When a matching conversation is open and visible, it gets the intent directly and the
		// notification is skipped.
		synchronized (ServiceNetworkMessaging.sharedLock) {
			if (service.conversationShown || service.messageListShown) {
				if (service.conversationShown) {
					if (message.key != null){
						if (service.openAddress != null && records[0].equals(service.openContactUri)) {
							if (service.conversationVisible) {
								showNotification = false;
							}
							service.localBroadcastManager.sendBroadcast(conversationIntent);
						}
					} else {
						if (service.openAccountType != null) {
							String key = message.type + "_" + message.account;
							if (service.openAccountType.equals(key)) {
								if (service.conversationVisible) {
									showNotification = false;
								}
								service.localBroadcastManager.sendBroadcast(conversationIntent);
							}
						}
					}
				}
				// The message list is refreshed only when it is shown and no conversation, profile or
				// friends screen is.
				if (service.messageListShown && !service.conversationShown && !service.profilesShown && !service.friendsShown) {
					Intent messagesIntent = new Intent("ACTIVITY_MESSAGE_LIST");
					messagesIntent.putExtra("what", 15);
					service.localBroadcastManager.sendBroadcast(messagesIntent);
				}
			}
		}
		
		// Known senders are shown by the contact_name extra, unknown ones by their raw address.
		if (showNotification) {
			if (message.key != null) {
				service.showMessageNotification(conversationIntent.getStringExtra("contact_name"), message.key, message.type, notificationSettings);
			} else {
				service.showMessageNotification(message.nickname, message.account, message.type, notificationSettings);
			}
		}
		
		return null;
	}
	
	@Override
	protected final Object doInBackground(final Object... args) {
		return parseSms((Bundle[]) args);
	}
	
	// This block is executed on the main thread before the task
	@Override
	protected final void onPreExecute() {
		
		// Get the account address
		accountName = ((AccountTypeUser) service.accounts.get(service.smsAccountIndex)).name;
		// Both fields come from the account at smsAccountIndex, which must be a valid index.
		accountAddress = ((AccountTypeUser) service.accounts.get(service.smsAccountIndex)).displayName;
		
		notificationSettings = (ConversationState) service.accountSettings.get(service.smsUserIndex);
		
		sendFlag = ServiceNetworkMessaging.isSmsArchiving();
	}

	// This block is executed on the main thread when new message is reported
	@Override
	protected final void onProgressUpdate(final Object... params) {
		
		// The cast works because publishProgress received a String[] as its varargs array; after
		// publishProgress(null), params is null.
		String[] records = (String[]) params;
		
		// Queue the conversation intent
		service.intentQueue.add(conversationIntent);
		
		if (records != null) {
			// keyList and currentKeyList receive the same key so they stay in step.
			ServiceNetworkMessaging.keyList.add(records[1]);
			ServiceNetworkMessaging.currentKeyList.add(records[1]);
			// Keeps the text after the last '/', e.g. "a/b/Name" gives "Name". With no '/', the
			// whole string is kept.
			ServiceNetworkMessaging.contactIdList.add(records[0].substring(records[0].lastIndexOf('/') + 1));
			ServiceNetworkMessaging.contactNameList.add(records[2]);
		}
	}
}
