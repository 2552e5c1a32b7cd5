/*
 * Receives broadcasts for a MessageList activity and, by the integer "what" extra, pushes the
 * bound service's conversations, accounts, contacts or account status into the activity's
 * fragments. Nothing happens while activity.service is null, so broadcasts that arrive before the
 * service connects or after it disconnects are dropped. Several cases act only while the
 * conversations fragment is marked visible.
 */
package com.lannera.droidenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MessageBroadcastReceiver extends BroadcastReceiver {
	final MessageList activity;
	/**
	 * Last received code; it is only read inside onReceive.
	 */
	int what;

	private MessageBroadcastReceiver(MessageList activity) {
		this.activity = activity;
	}

	MessageBroadcastReceiver(MessageList activity, byte unused) {
		this(activity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if(activity.service != null) {
			// A missing extra gives 0, which matches no case, so nothing is done.
			what = intent.getIntExtra("what", 0);

			switch(what) {

				case 14:
					// The service's list and both lookup maps go over in one call; the refresh
					// runs only if the fragment is visible.
					activity.conversationsFragment.setConversations(activity.service.conversationList, activity.service.conversationsByKey, activity.service.conversationsById);
					if(activity.conversationsFragment.visible)
						activity.conversationsFragment.refreshConversations();
					break;

				case 15:
					if(activity.conversationsFragment.visible)
						activity.conversationsFragment.refreshConversations();
					break;

				case 19:
					activity.conversationsFragment.setAccounts(activity.service.accounts);
					break;

				case 12:
					activity.newMessageFragment.updateContacts(activity.service.contactList, activity.service.allFriends);
					break;

				case 13:
					// Unless only contacts changed, conversations are cleared and reloaded;
					// contacts are cleared and account data reloaded in both cases.
					if(!intent.getBooleanExtra("only_contacts", false)) {
						// only when deleting sensitive data
						activity.conversationsFragment.setConversations(null, null, null);
						activity.service.reloadConversations();
					}

					activity.newMessageFragment.updateContacts(null, null);
					activity.service.reloadAccountData();

					break;

				case 17:
					if(activity.conversationsFragment.visible)
						activity.conversationsFragment.setAccountStatus(intent.getIntExtra("index", 0), (byte) 5);
					break;

				case 20:
					// The status int is cast to a byte, so values outside -128 to 127 wrap, e.g.
					// 300 becomes 44.
					if(activity.conversationsFragment.visible)
						activity.conversationsFragment.setAccountStatus(intent.getIntExtra("index", 0), (byte) intent.getIntExtra("status", 0));
					break;

				case 18:
					if(activity.conversationsFragment.visible) {
						String target = intent.getStringExtra("account");
						byte type = intent.getByteExtra("type", (byte) 0);

						int accountIndex = -1;

						// Finds the first of the first userCount accounts whose type and name both
						// match; a null "account" extra matches nothing, and accountIndex then
						// stays -1 and is passed on as is.
						for(int i = 0; i < activity.service.userCount; i++) {
							if(activity.service.accounts.get(i).type == type && activity.service.accounts.get(i).name.equals(target)) {
								accountIndex = i;
								break;
							}
						}

						activity.conversationsFragment.setAccountStatus(accountIndex, (byte) 0);
					}

					break;

				case 22:
					if(activity.conversationsFragment.visible) {
						String target = intent.getStringExtra("account");
						byte type = intent.getByteExtra("type", (byte) 0);
						byte status = intent.getByteExtra("status", (byte) 0);

						int accountIndex = -1;

						// Same lookup as the previous case, but the status byte comes from the
						// intent instead of the fixed 0.
						for(int i = 0; i < activity.service.userCount; i++) {
							if(activity.service.accounts.get(i).type == type && activity.service.accounts.get(i).name.equals(target)) {
								accountIndex = i;
								break;
							}
						}

						activity.conversationsFragment.setAccountStatus(accountIndex, status);
					}

					break;
			}
		}
	}
}
