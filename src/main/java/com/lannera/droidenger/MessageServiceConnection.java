/*
 * Connects a MessageList activity to its bound service. On connect it stores the service, marks
 * the message list shown, gives the fragments the service's accounts, conversations and contacts,
 * sets per-account preference defaults, then applies any result left pending while unbound. On
 * disconnect it clears the bound flag and the service reference, which MessageBroadcastReceiver
 * checks before touching the service.
 */
package com.lannera.droidenger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lannera.droidengerlite.R;

final class MessageServiceConnection implements ServiceConnection {
	final MessageList activity;

	MessageServiceConnection(MessageList activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder, or the cast throws.
		activity.service = ((ServiceBinder) binder).getService();
		activity.bound = true;
		// messageListShown is written only while holding ServiceNetworkMessaging.sharedLock.
		synchronized(ServiceNetworkMessaging.sharedLock) {
			activity.service.messageListShown = true;
		}

		// Accounts are passed even when null; the loop below skips a null list.
		activity.conversationsFragment.setAccounts(activity.service.accounts);

		if(activity.service.accounts != null) {
			for(int i = 0; i < activity.service.accounts.size(); i++) {
				byte type = activity.service.accounts.get(i).type;

				// One preference file per account, e.g. type 3 named bob gives 3_bob_preferences.
				// readAgain true: Android keeps one "defaults applied" flag for all files, and the
				// defaults fill only the keys that a file lacks.
				String key = type + "_" + activity.service.accounts.get(i).name + "_preferences";

				// type 19 accounts use the e-mail preference defaults
				if(type == 19)
					PreferenceManager.setDefaultValues(activity.getApplicationContext(), key, 0, R.xml.preferences_account_email, true);
				else
					PreferenceManager.setDefaultValues(activity.getApplicationContext(), key, 0, R.xml.preferences_account, true);
			}
		}

		// A null list has not been loaded yet and is skipped here; broadcast codes 14 and 12 in
		// MessageBroadcastReceiver deliver the same data.
		if(activity.service.conversationList != null) {
			activity.conversationsFragment.setConversations(activity.service.conversationList, activity.service.conversationsByKey, activity.service.conversationsById);
			if(activity.conversationsFragment.visible)
				activity.conversationsFragment.refreshConversations();
		}

		if(activity.service.contactList != null)
			activity.newMessageFragment.updateContacts(activity.service.contactList, activity.service.allFriends);

		activity.service.clearMessageNotification();

		// pendingBack is set together with the tips; the second argument is true only when
		// userCount is 0.
		if(ServiceNetworkMessaging.shouldShowTips()) {
			activity.pendingBack = true;
			activity.conversationsFragment.showTips(true, activity.service.userCount == 0);
		}


		// pendingResult 1 repeats the full reset that broadcast code 13 does, and 2 only the
		// conversation part; each is set back to 0 first so it runs once.
		if(activity.pendingResult == 1) {
			activity.pendingResult = 0;
			activity.conversationsFragment.setConversations(null, null, null);
			activity.service.reloadConversations();
			activity.newMessageFragment.updateContacts(null, null);
			activity.service.reloadAccountData();
		} else if(activity.pendingResult == 2) {
			activity.pendingResult = 0;
			activity.conversationsFragment.setConversations(null, null, null);
			activity.service.reloadConversations();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Cleared so that handlers checking bound or a null service stop using it.
		activity.bound = false;
		activity.service = null;
	}
}
