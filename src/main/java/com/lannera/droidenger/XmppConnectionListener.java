package com.lannera.droidenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import org.jivesoftware.smack.ConnectionListener;

//This class defines an instance to handle connection events

final class XmppConnectionListener implements ConnectionListener {

	/**
	 * The login task that owns this listener; every callback reaches the account and the service
	 * through it.
	 */
	final LoginTask wrapper;
	
	XmppConnectionListener(final LoginTask wrapper) {
		this.wrapper = wrapper;
	}
	
	// Overriding the disconnect methods
	@Override
	public final void connectionClosed() {
		
		Log.i("Total XMPPclient", "Disconnected from " + wrapper.account.xmppConnection.getHost());
		
		// Cancel the running task
		if (wrapper.account.avatarTask != null) {
			wrapper.account.avatarTask.cancel(true);
		}
		
		// Clearing loginPassword here means a later connectionClosedOnError for this account takes the
		// plain close path and schedules no reconnect.
		wrapper.account.status = 0;
		wrapper.account.loginPassword = null;
		wrapper.account.savedStatus = 0;
		
		// resetPresences and statusMap change together under the account's statusLock, so code
		// holding that lock sees both or neither.
		synchronized (wrapper.account.statusLock) {
			wrapper.account.resetPresences = true;
			// Clear the status map
			wrapper.account.statusMap.clear();
		}

		wrapper.account.disconnect();
		
		// The service flags are read under sharedLock. The conversation and profile screens are
		// told only while conversationShown or profilesShown; the message list is told only when neither is set.
		synchronized (ServiceNetworkMessaging.sharedLock) {
			if (wrapper.service.profilesShown || wrapper.service.conversationShown) {
				// Expects conversationAccountIndex to hold at least one map while conversationShown is set. The key is
				// type + "_" + name, e.g. type 18 and name "user" give "18_user".
				if (wrapper.service.conversationShown && ((HashMap) wrapper.service.conversationAccountIndex.get(0)).containsKey(wrapper.account.type + "_" + wrapper.account.name)) {
					Intent intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
					intent.putExtra("what", 18);
					intent.putExtra("account", wrapper.account.name);
					intent.putExtra("type", wrapper.account.type);
					wrapper.service.localBroadcastManager.sendBroadcast(intent);
				}
				if (wrapper.service.profilesShown) {
					Intent intent = new Intent("ACTIVITY_USER_PROFILE");
					intent.putExtra("what", 18);
					intent.putExtra("account", wrapper.account.name);
					intent.putExtra("type", wrapper.account.type);
					wrapper.service.localBroadcastManager.sendBroadcast(intent);
				}
			} else if (wrapper.service.messageListShown) {
				Intent intent = new Intent("ACTIVITY_MESSAGE_LIST");
				intent.putExtra("what", 18);
				intent.putExtra("account", wrapper.account.name);
				intent.putExtra("type", wrapper.account.type);
				wrapper.service.localBroadcastManager.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Same teardown as connectionClosed, plus a delayed reconnect when a session was active.
	 */
	@Override
	public final void connectionClosedOnError(Exception e) {
		
		// Without a login password, for example after connectionClosed cleared it, the error is
		// handled as an ordinary close.
		if (wrapper.account.loginPassword == null) {
			connectionClosed();
		} else {		
			// Cancel the running task
			if (wrapper.account.avatarTask != null) {
				wrapper.account.avatarTask.cancel(true);
			}
			
			Log.e("Total XMPPclient", "Aborted from " + wrapper.account.xmppConnection.getHost() + " due to error: " + e);
			
			// DEBUG
			if (e.getMessage() != null && e.getMessage().startsWith("Attr.value missing")) {
				Log.e("Total XMPPclient", Log.getStackTraceString(e));
			}
			
			// loginPassword and savedStatus are left as they are here, unlike in connectionClosed.
			wrapper.account.status = 0;
			
			synchronized (wrapper.account.statusLock) {
				wrapper.account.resetPresences = true;
				// Clear the status map
				wrapper.account.statusMap.clear();
			}

			wrapper.account.disconnect();
			
			synchronized (ServiceNetworkMessaging.sharedLock) {
				if (wrapper.service.profilesShown || wrapper.service.conversationShown) {
					if (wrapper.service.conversationShown && ((HashMap) wrapper.service.conversationAccountIndex.get(0)).containsKey(wrapper.account.type + "_" + wrapper.account.name)) {
						Intent intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
						intent.putExtra("what", 18);
						intent.putExtra("account", wrapper.account.name);
						intent.putExtra("type", wrapper.account.type);
						wrapper.service.localBroadcastManager.sendBroadcast(intent);
					}
					if (wrapper.service.profilesShown) {
						Intent intent = new Intent("ACTIVITY_USER_PROFILE");
						intent.putExtra("what", 18);
						intent.putExtra("account", wrapper.account.name);
						intent.putExtra("type", wrapper.account.type);
						wrapper.service.localBroadcastManager.sendBroadcast(intent);
					}
				} else if (wrapper.service.messageListShown) {
					Intent intent = new Intent("ACTIVITY_MESSAGE_LIST");
					intent.putExtra("what", 18);
					intent.putExtra("account", wrapper.account.name);
					intent.putExtra("type", wrapper.account.type);
					wrapper.service.localBroadcastManager.sendBroadcast(intent);
				}
				// Schedule a reconnection attempt
				Message msg = Message.obtain();
				// ReconnectHandler's RECONNECT_MESSAGE case reads the "account" and "type" keys set below, so the
				// names must stay in step.
				msg.what = ServiceNetworkMessaging.RECONNECT_MESSAGE;
				Bundle data = new Bundle();
				data.putString("account", wrapper.account.name);
				data.putByte("type", wrapper.account.type);
				msg.obj = data;
				// Remember this one
				wrapper.account.reconnectData = data;					
				// The retry fires after 40000 ms, i.e. 40 seconds.
				wrapper.service.serviceHandler.sendMessageDelayed(msg, 40000L);
			}
		}
	}
	
	/**
	 * Smack's own reconnection must stay off, because reconnects are scheduled above with a
	 * delayed message. Any call here fails at once.
	 */
	@Override
	public final void reconnectingIn(int seconds) {
		throw new IllegalStateException("Reconnecting is not permitted");
	}
	
	@Override
	public final void reconnectionFailed(Exception e) {
		throw new IllegalStateException("Reconnecting is not permitted");
	}
	
	@Override
	public final void reconnectionSuccessful() {
		throw new IllegalStateException("Reconnecting is not permitted");
	}
}
