package com.lannera.droidenger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Runs delayed service work. RECONNECT_MESSAGE reconnects the account named in a Bundle, and code 99 calls
 * syncContactKeys(false).
 */
final class ReconnectHandler extends Handler {
	
	private WeakReference messagingRef;
	
	public ReconnectHandler(ServiceNetworkMessaging messaging) {
		messagingRef = new WeakReference(messaging);
	}
	
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		//This instance is weak-referenced, so it won't hold the service in memory
		final ServiceNetworkMessaging netService = (ServiceNetworkMessaging) messagingRef.get();
		
		// Messages that arrive after the service has been collected are dropped without effect.
		if (netService != null) {
			String userName;
			byte accountType;
			
			switch(msg.what) {
			case ServiceNetworkMessaging.RECONNECT_MESSAGE:
				Bundle messageData = (Bundle) msg.obj;
				userName = messageData.getString("account");
				accountType = messageData.getByte("type");
				Log.i("Total XMPPclient", "Try reconnecting to " + accountType + "_" + userName);
				netService.connectUserByKey(userName, accountType);
				break;
			case 99:
				Log.i("Total XMPPclient", "Launching people update");
				netService.syncContactKeys(Boolean.FALSE);
			}
		}
	}
}
