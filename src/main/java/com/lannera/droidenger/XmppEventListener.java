package com.lannera.droidenger;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

/**
 * One instance serves one service; fields below are scratch state reused across callbacks, so
 * callbacks for this listener must not overlap.
 */
public final class XmppEventListener implements PacketListener, RosterListener, FileTransferListener {

	final ServiceNetworkMessaging service;
	public XmppEventListener(ServiceNetworkMessaging service){
		super();
		this.service = service;
	}
	private PacketExtension chatStateExtension;
	private String messageText;
	AccountTypeUser account;
	public final void setAccount(AccountTypeUser account) {
		this.account = account;
	}

	private int indexBuffer;
	private String fromAddress;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public final void processPacket(Packet packet) {
		fromAddress = packet.getFrom();
		// Every packet passed here must be a Message; any other packet type throws
		// ClassCastException.
		Message message = (Message)packet;
		messageText = message.getBody();
		if (messageText != null) {
			//if there is a message, then deliver it to user
			IncomingMessageTask task;
			task = new IncomingMessageTask(this.service);
			task.setAccount(account);
			// From SDK 11 on, plain execute() runs tasks one at a time on a single thread, so the
			// pool executor is used to let messages be processed in parallel.
			if (Build.VERSION.SDK_INT > 10){
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Message[]{message});
			}else{
				task.execute(new Message[]{message});
			}
		
		}else{
			//this might be an XEP-0085 chat state notification
			chatStateExtension = ((Message)packet).getExtension("http://jabber.org/protocol/chatstates");
			if (chatStateExtension != null){
				// The element name is the chat state itself, such as "composing" or "paused".
				messageText = chatStateExtension.getElementName();
				// The conversations know the contact by its bare address, as presenceChanged strips it.
				indexBuffer = fromAddress.lastIndexOf('/');
				if (indexBuffer > 0) fromAddress = fromAddress.substring(0, indexBuffer);
				synchronized (ServiceNetworkMessaging.sharedLock){
					//forward the chat state to the open conversation with this contact
					if (this.service.conversationShown && this.service.conversationAccountIndex.size() > 1){
						// Key example: account type 2 named "me@host" gives "2_me@host".
						accountIndex = (String)this.service.conversationAccountIndex.get(0).get(Integer.toString(account.type)+"_"+account.name);
						if (accountIndex != null) {
							indexes = (String)this.service.conversationAccountIndex.get(Integer.valueOf(accountIndex)).get(fromAddress);
							if (indexes != null){
								intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
								intent.putExtra("what", 26);
								intent.putExtra("xep-0085", messageText);
								intent.putExtra("accountsIndexes", indexes);
								this.service.localBroadcastManager.sendBroadcast(intent);
							}
						}
					}
				}
			}
		}
	}

	private String accountIndex;
	private String indexes;
	private Intent intent;
	@Override
	public final void presenceChanged(Presence presence) {
		fromAddress = presence.getFrom();
		// Strip the resource, e.g. "bob@host/phone" becomes "bob@host"; a missing or leading '/'
		// leaves the address unchanged.
		indexBuffer = fromAddress.lastIndexOf('/');
		if (indexBuffer > 0) fromAddress = fromAddress.substring(0, indexBuffer);
		// The roster presence merges all resources of the contact, while the broadcast below
		// carries the presence of this one resource.
		Presence rosterPresence = this.account.xmppConnection.getRoster().getPresence(fromAddress);
		Bundle params = new Bundle();
		params.putSerializable("pres_type", rosterPresence.getType());
		params.putSerializable("pres_mode", rosterPresence.getMode());
		params.putString("status", rosterPresence.getStatus());
		// statusMap writes are guarded by account.statusLock; readers must lock the same object.
		synchronized (account.statusLock){
			account.statusMap.put(fromAddress, params);
		}
		synchronized (ServiceNetworkMessaging.sharedLock){
			if (this.service.conversationShown && this.service.conversationAccountIndex.size() > 1){
				accountIndex = (String)this.service.conversationAccountIndex.get(0).get(Integer.toString(account.type)+"_"+account.name);
				if (accountIndex != null) {
					indexes = (String)this.service.conversationAccountIndex.get(Integer.valueOf(accountIndex)).get(fromAddress);
					if (indexes != null){
						intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
						intent.putExtra("what", 26);
						intent.putExtra("status", presence.getStatus());
						intent.putExtra("presence_type", presence.getType());
						intent.putExtra("presence_mode", presence.getMode());
						intent.putExtra("accountsIndexes", indexes);
						this.service.localBroadcastManager.sendBroadcast(intent);
					}
				}
			}
		}
	}

	@Override
	public final void entriesUpdated(Collection<String> addresses) {
	}

	@Override
	public final void entriesDeleted(Collection<String> addresses) {
	}

	private Roster currentRoster;
	private RosterEntry rosterEntry;
	private String nick;
	private ContactSyncTask task;
	ArrayList<String> newAddresses;
	ArrayList<String> addr;
	ArrayList<String> newNicknames;
	HashMap<String, String> knownNicknames;
	HashMap<String, String> displayNamesCopy;
	ArrayList<String> missingNames;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public final void entriesAdded(Collection<String> addresses) {
		// The first call after connecting treats the addresses as the whole roster and diffs it
		// against stored contacts; later calls only add contacts.
		if (!this.account.connected){
			//first roster push: compare the server roster with the stored contacts
			this.account.connected = true;
			synchronized (this.service.accountLock){
				if (this.service.friendLists == null){//if contact list is not yet loaded
					try {//wait for contact list to load
						// Waiting releases accountLock, which the loader takes to set the lists
						// and then notifies; this batch is then compared with them below.
						while (this.service.friendLists == null) this.service.accountLock.wait();
					} catch (InterruptedException e) {// do nothing if the thread is interrupted meanwhile
					}
				}
				synchronized (this.account.lock){
					// Work on a copy so matches can be removed without changing the shared list;
					// after the loop missingNames holds stored contacts absent from the roster.
					missingNames = (ArrayList<String>) account.friendNames.clone();
				}
				displayNamesCopy = (HashMap<String, String>) this.account.displayNames.clone();
			}
			currentRoster = account.xmppConnection.getRoster();
			newAddresses = null;
			newNicknames = null;
			knownNicknames = new HashMap<String, String>();

			boolean found;
			for (String address : addresses){
				found = false;
				for (int idx = 0; idx < missingNames.size(); idx++){
					if (missingNames.get(idx).equals(address)){
						rosterEntry = currentRoster.getEntry(address);
						nick = rosterEntry.getName();
						//if there is no nickName, then use address as a nickName
						if (nick == null || nick.length() <= 0) nick = address.substring(0,address.lastIndexOf('@') < 0 ? address.length() : address.lastIndexOf('@'));
						knownNicknames.put(address, nick);
						// Break right after removing, so idx never indexes the shortened list.
						missingNames.remove(idx);
						found = true;
						break;
					}
				}
				if (!found){
					rosterEntry = currentRoster.getEntry(address);
					// Only mutual subscriptions are added as new contacts.
					if (rosterEntry.getType() == ItemType.both){
						if (newAddresses == null){//set up arrays if this is the first occurence of new contacts
							newAddresses = new ArrayList<String>();
							newNicknames = new ArrayList<String>();
						}
						newAddresses.add(address);
						nick = rosterEntry.getName();
						//if there is no nickName, then use address as a nickName
						if (nick == null || nick.length() <= 0) nick = address.substring(0,address.lastIndexOf('@') < 0 ? address.length() : address.lastIndexOf('@'));
						newNicknames.add(nick);
					}
				}
			}
			//stored contacts missing from the roster are to be deleted
			if (missingNames.size() > 0){
				addr = new ArrayList<String>();
				for (int idx = 0; idx < missingNames.size(); idx++){
					addr.add(missingNames.get(idx));
				}
			}else{
				addr = null;
			}
			if (newAddresses != null || addr != null){//run the task only if there are contacts to delete/add
				task = new ContactSyncTask(this);
				task.setAccount(this.account);
				if (Build.VERSION.SDK_INT > 10){
					// Order must match ContactSyncTask: addresses to add, their nicknames,
					// addresses to delete; the first two are null together, and any list may be
					// null.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{newAddresses, newNicknames, addr});
				}else{
					task.execute(new ArrayList[]{newAddresses, newNicknames, addr});
				}
			}
			if (knownNicknames.size() > 0){
				NicknameUpdateTask2 nicknameTask = new NicknameUpdateTask2(this.service);
				if (Build.VERSION.SDK_INT > 10){
					// knownNicknames holds contacts already stored, with their current roster nicknames.
					nicknameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, knownNicknames, displayNamesCopy, (int)this.account.type);
				}else{
					nicknameTask.execute(knownNicknames, displayNamesCopy, (int)this.account.type);
				}
			}
		}else{
			synchronized (this.service.accountLock){
				if (this.service.friendLists == null){//if contact list is not yet loaded
					try {//wait for contact list to load, releasing accountLock for the loader
						while (this.service.friendLists == null) this.service.accountLock.wait();
					} catch (InterruptedException e) {// do nothing if the thread is interrupted meanwhile
					}
				}	
			}
			currentRoster = account.xmppConnection.getRoster();
			newAddresses = null;
			addr = null;
			for (String key:addresses){
				rosterEntry = currentRoster.getEntry(key);
				// Here addr holds nicknames, index-aligned with newAddresses, and the delete list is always
				// null.
				if (rosterEntry.getType() == ItemType.both){
					if (newAddresses == null){
						//set up a string array if this is new contact (first issue only)
						newAddresses = new ArrayList<String>();
						addr = new ArrayList<String>();
					}
					newAddresses.add(key);
					//if there is no nickName, then use address as a nickName
					String entryName = rosterEntry.getName();
					if (entryName == null || entryName.length() <= 0) entryName = key.substring(0,key.lastIndexOf('@') < 0 ? key.length() : key.lastIndexOf('@'));
					addr.add(entryName);
				}
			}
			if (newAddresses != null){
				task = new ContactSyncTask(this);
				task.setAccount(this.account);
				if (Build.VERSION.SDK_INT > 10){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{newAddresses, addr, null});
				}else{
					task.execute(new ArrayList[]{newAddresses, addr, null});
				}
			}
		}

	}

	@Override
	public final void fileTransferRequest(FileTransferRequest request) {
		Log.d("Total Messager XMPP", "Rejecting file transfer request from "+request.getRequestor()+" - type: "+request.getMimeType()+" - size: "+request.getFileSize());
		request.reject();
	}

}
