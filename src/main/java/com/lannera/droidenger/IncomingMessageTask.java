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
	private AccountRecord session;
	IncomingMessageTask(ServiceNetworkMessaging service){
		super();
		this.service = service;
	}
	/**
	 * Copies account fields for the background thread; session stays null if the account is not
	 * among the first userCount entries.
	 */
	public final void setAccount(AccountTypeUser account) {
		this.accountName = account.name;
		this.nickname = account.displayName;
		this.accountType = account.type;
		for (byte at = 0; at < this.service.userCount; at++){
			if (this.service.accounts.get(at).equals(account)){
				this.session = this.service.accountSettings.get(at);
				break;
			}}}

	private Intent intent;
	private MessageDataType m;
	private Void processMessages(Message... messages){
		boolean showNotification = true;
		m = new MessageDataType();
		m.attachment = messages[0].getSubject();
		m.mimeType = messages[0].getBody();
		// Local time in "yyyy-MM-dd;HH:mm:ss" form; Locale.US keeps ASCII digits whatever the
		// device locale.
		m.senderNick = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss", Locale.US).format(new Date());
		m.thumbnail = m.senderNick;
		m.subject = messages[0].getFrom();
		// Strip the resource, e.g. "bob@host/phone" becomes "bob@host".
		int newLimit = m.subject.lastIndexOf('/');
		if (newLimit > 0){
			//strip the resource part of the sender address
			m.subject = m.subject.substring(0, newLimit);
		}
		m.body = this.accountName;
		//store recipient nickName too
		m.timestamp = this.nickname;
		m.type = this.accountType;
		m.priority = 4;
		m.conversationTitle = Integer.toString(m.priority);
		m.recipients = null;
		m.recipientNicks = null;
		m.fileName = null;
		m.count = 0;
		m.state = 1;
		m.flags = 1;
		m.sender = null;
		this.intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
		this.intent.putExtra("what", 5);
		// results[0] and results[1] are used only when at least two results come back.
		String[] results = this.service.storeMessage(m, this.intent, false);
		// Replaced after storing, so the stored copy keeps the message body.
		m.mimeType = this.service.getResources().getString(R.string.APP_LITE_TEXT);
		if (results != null && results.length > 1) publishProgress(results[0], m.sender, results[1]);
		else publishProgress((String[]) null);
		synchronized (ServiceNetworkMessaging.stateLock){
			if (this.service.connecting || this.service.loaded){
				if (this.service.connecting){
					//pass the message to the conversation activity if it shows this conversation
					if (m.sender != null){
						if (this.service.reservedText1 != null){
							if (results[0].equals(this.service.reservedText2)){
								// While syncing, a message for the conversation already shown
								// raises no notification.
								if (this.service.syncing) showNotification = false;
								this.service.localBroadcastManager.a(intent);
							}}}else{
								if (this.service.reservedText3 != null){
									String conversationKey = String.valueOf(m.type)+"_"+m.subject;
									if (this.service.reservedText3.equals(conversationKey)){
										if (this.service.syncing) showNotification = false;
										this.service.localBroadcastManager.a(intent);
									}}}}
				if (this.service.loaded && !this.service.connecting && !this.service.dirty && !this.service.sendingPending){
					//ask the message list to reload
					Intent listIntent = new Intent("ACTIVITY_MESSAGE_LIST");
					listIntent.putExtra("what", 15);
					this.service.localBroadcastManager.a(listIntent);
				}
			}}
		if (showNotification){
			if (m.sender != null){
				this.service.showMessageNotification(this.intent.getStringExtra("contact_name"), m.sender, m.type, this.session);
				
			}else {this.service.showMessageNotification(m.recipient, m.subject, m.type, this.session);
				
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
		// The intent is queued on every update, with or without values.
		this.service.intentQueue.add(this.intent);
		if (values != null){
			// Both key lists get the same key, keeping them aligned with contactNames and labels.
			ServiceNetworkMessaging.keyList.add(values[1]);
			ServiceNetworkMessaging.keyListMirror.add(values[1]);
			// Keeps the text after the last '/'; without a '/' the whole string is kept.
			ServiceNetworkMessaging.contactNames.add(values[0].substring(values[0].lastIndexOf('/')+1));
			ServiceNetworkMessaging.labels.add(values[2]);
		}
	}
}
