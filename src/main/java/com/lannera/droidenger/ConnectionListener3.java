/*
 * Handles an MSN session ending after a successful login. LoginTask.onPostExecute registers it on
 * the account's messenger once the login result is 1. On a drop it clears the account's online
 * state, disconnects, and sends local broadcasts with what 18, the account name and type to the
 * screens the service flags as shown. exceptionCaught also schedules a RECONNECT_MESSAGE on the
 * service handler 40 seconds later and keeps its Bundle in reconnectData. logout forwards to
 * exceptionCaught while loginPassword is set; otherwise it clears the same state plus savedStatus
 * and schedules nothing. Both read the shown flags under ServiceNetworkMessaging.sharedLock.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnMessengerListener;

final class ConnectionListener3 implements MsnMessengerListener {
	
	/**
	 * The LoginTask that registered this listener; every callback reaches the account and the
	 * service through it.
	 */
	final LoginTask task;
	
	ConnectionListener3(LoginTask task) {
		this.task=task;
	}
	
	/**
	 * Also called from logout with e null, in which case the log message just shows null as the
	 * error.
	 */
	public final void exceptionCaught(MsnMessenger messenger, Throwable e) {
		// Unexpected disconnect
    	Log.e("Total Messager XMPP", "Aborted from "+this.task.account.messenger.getConnection().getRemoteIP()+" due to error: "+e);
		// Stops any running avatar work before the connection it depends on is torn down.
		if (this.task.account.avatarTask!=null) this.task.account.avatarTask.cancel(true);
		// Status 0 is set before disconnect, so code that reads status sees the account as offline
		// from here on.
		this.task.account.status=0;
		// resetPresences and statusMap change only under the account.statusLock lock.
		synchronized(this.task.account.statusLock) {
			this.task.account.resetPresences=true;
			this.task.account.statusMap.clear();
		}
		// Called after the presence state is reset, so the cleared statusMap is in place when the
		// session goes away.
		this.task.account.disconnect();
		synchronized(ServiceNetworkMessaging.sharedLock) {
			// Conversation and profile screens take precedence; the message list is told only when
			// neither of them is shown.
			if (this.task.service.profilesShown || this.task.service.conversationShown) {
				if (this.task.service.conversationShown) {
	        	        // Element 0 of conversationAccountIndex is a map keyed by type, underscore
	        	        // and name; for example type 1 and name "user@host" give "1_user@host".
	        	        // The conversation screen is told only when the open conversation belongs
	        	        // to this account.
	        	        if (((HashMap) this.task.service.conversationAccountIndex.get(0)).containsKey(new StringBuilder().append(this.task.account.type).append("_").append(this.task.account.name).toString())) {
	        	        	final Intent statusIntent=new Intent("ACTIVITY_CONTACT_CONVERSATION");
	        	        	statusIntent.putExtra("what", 18);
	        	        	statusIntent.putExtra("account", this.task.account.name);
	        	        	statusIntent.putExtra("type", this.task.account.type);
	        	        	this.task.service.localBroadcastManager.sendBroadcast(statusIntent);
	        	        }
        		}
				if (this.task.service.profilesShown) {
	        	        final Intent statusIntent=new Intent("ACTIVITY_USER_PROFILE");
	        	        statusIntent.putExtra("what", 18);
	        	        statusIntent.putExtra("account", this.task.account.name);
	        	        statusIntent.putExtra("type", this.task.account.type);
	        	        this.task.service.localBroadcastManager.sendBroadcast(statusIntent);
				}
			}
			else if (this.task.service.messageListShown) {
        	        final Intent statusIntent=new Intent("ACTIVITY_MESSAGE_LIST");
        	        statusIntent.putExtra("what", 18);
        	        statusIntent.putExtra("account", this.task.account.name);
        	        statusIntent.putExtra("type", this.task.account.type);
        	        this.task.service.localBroadcastManager.sendBroadcast(statusIntent);
			}
			// Schedule a reconnect through the service handler
			final Message message=Message.obtain();
			// The Bundle holds the same name and type keys that LoginTask puts into its retry
			// messages.
			message.what=ServiceNetworkMessaging.RECONNECT_MESSAGE;
			final Bundle messageData=new Bundle();
			messageData.putString("account", this.task.account.name);
			messageData.putByte("type", this.task.account.type);
			message.obj=messageData;
			// reconnectData refers to the same Bundle that the message carries;
			// LoginTask.onPostExecute sets it back to null when the attempt finishes.
			this.task.account.reconnectData=messageData;
	        // The delay is in milliseconds, so 40000 gives the 40 seconds.
	        this.task.service.serviceHandler.sendMessageDelayed(message, 40000); // reconnect after 40 secs
		}	
	}

	/**
	 * This listener is added only after login has finished, so a second completion is only logged.
	 */
	public final void loginCompleted(MsnMessenger messenger) {
		Log.e("Total Messager XMPP", "MSN Login already done: ERROR");
	}

	public final void logout(MsnMessenger messenger) {
		// A logout while loginPassword is still set counts as an unexpected drop and reconnects.
		// Otherwise it is treated as deliberate: the state is cleared and screens are told, but no
		// reconnect is scheduled.
		if (this.task.account.loginPassword!=null) this.exceptionCaught(messenger, null);
		else {
	    	Log.i("Total XMPPclient", "Disconnected from "+this.task.account.messenger.getConnection().getRemoteIP());	
			if (this.task.account.avatarTask!=null) this.task.account.avatarTask.cancel(true);
			this.task.account.status=0;
			// Already null on this path. savedStatus 0 makes the next login start online.
			this.task.account.loginPassword=null;
			this.task.account.savedStatus=0;
			synchronized(this.task.account.statusLock) {
				this.task.account.resetPresences=true;
				this.task.account.statusMap.clear();
			}
			this.task.account.disconnect();
			synchronized(ServiceNetworkMessaging.sharedLock) {
				if (this.task.service.profilesShown || this.task.service.conversationShown) {
					if (this.task.service.conversationShown) {
		        	        if (((HashMap) this.task.service.conversationAccountIndex.get(0)).containsKey(new StringBuilder().append(this.task.account.type).append("_").append(this.task.account.name).toString())) {
		        	        	final Intent statusIntent=new Intent("ACTIVITY_CONTACT_CONVERSATION");
		        	        	statusIntent.putExtra("what", 18);
		        	        	statusIntent.putExtra("account", this.task.account.name);
		        	        	statusIntent.putExtra("type", this.task.account.type);
		        	        	this.task.service.localBroadcastManager.sendBroadcast(statusIntent);
		        	        }
	        		}
					if (this.task.service.profilesShown) {
		        	        final Intent statusIntent=new Intent("ACTIVITY_USER_PROFILE");
		        	        statusIntent.putExtra("what", 18);
		        	        statusIntent.putExtra("account", this.task.account.name);
		        	        statusIntent.putExtra("type", this.task.account.type);
		        	        this.task.service.localBroadcastManager.sendBroadcast(statusIntent);
					}
				}
				else if (this.task.service.messageListShown) {
	        	        final Intent statusIntent=new Intent("ACTIVITY_MESSAGE_LIST");
	        	        statusIntent.putExtra("what", 18);
	        	        statusIntent.putExtra("account", this.task.account.name);
	        	        statusIntent.putExtra("type", this.task.account.type);
	        	        this.task.service.localBroadcastManager.sendBroadcast(statusIntent);
				}
			}
		}
	}
}
