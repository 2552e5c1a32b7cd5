/*
 * Opens a conversation screen when a row of the conversation list is tapped. The choice depends on
 * the item's contact link and its first account string, and only type 1 items react. Each branch
 * asks the MessageList activity to build an intent and starts it with request code 1. For plain
 * protocol accounts it reads the account row from the im_contacts_accounts table and the live
 * presence held by the bound service's accounts. It turns that presence into a status level from 0
 * to 5 and passes it, with a photo, to the full conversation intent.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.sf.jml.MsnUserStatus;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;

final class ConversationItemClickListener implements
		AdapterView.OnItemClickListener {
	
	final private ConversationsFragment owner;

	ConversationItemClickListener(ConversationsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ConversationDataType cData=(ConversationDataType)owner.conversations.get(position);
		// Items of any other type are ignored. For a type 1 item, the activity's selection is
		// cleared before anything is opened.
		if (cData.type==1) {
			((MessageList)owner.getActivity()).clearSelection(true);
			// With linkedToContact[0] set, nothing happens unless a service is bound. A contact that
			// still has accounts is opened as a new conversation with all of them; otherwise the
			// stored conversation is opened by its key.
			if (cData.linkedToContact[0]) {
				// A linked item opens nothing while the activity has no bound service.
				if (((MessageList)owner.getActivity()).service!=null) {
					((MessageList)owner.getActivity()).connectAccounts();
					// The item's contact URI is passed to selectRecipientByUri. If that returns
					// true, the recipients intent is opened. If it returns false, a message intent
					// is built from the first message key, the name, the first account string and
					// the URI.
					if (!((MessageList)owner.getActivity()).selectRecipientByUri(((ConversationDataType)owner.conversations.get(position)).contactUri)) {
						Intent conversationIntent=((MessageList)owner.getActivity()).buildMessageIntent((String)cData.messageKeys.get(0), cData.name, cData.accountNames[0], cData.contactUri);
						owner.getActivity().startActivityForResult(conversationIntent, 1);
					} else {
						Intent conversationIntent=((MessageList)owner.getActivity()).buildRecipientsIntent(true);
						owner.getActivity().startActivityForResult(conversationIntent, 1);
					}
				}
			} else {
				// An account string containing a comma followed by a quote goes to the message
				// intent as it is, with no contact URI.
				if (cData.accountNames[0].contains(",\"")) {
					Intent conversationIntent=((MessageList)owner.getActivity()).buildMessageIntent((String)cData.messageKeys.get(0), cData.name, cData.accountNames[0], null);
					owner.getActivity().startActivityForResult(conversationIntent, 1);
				} else {
					// Any other account string is split at its first underscore into a numeric
					// type and an account. For example, "5_alice" gives type 5 and account
					// "alice".
					byte cType=Byte.valueOf(cData.accountNames[0].substring(0, cData.accountNames[0].indexOf("_")));
					String account = cData.accountNames[0].substring(cData.accountNames[0].indexOf("_")+1);
					// Types 18 and 19 open a typed conversation only if the activity lists an
					// account of the same type. If it doesn't, they fall back to the message
					// intent.
					if (cType==18||cType==19) {
						boolean isFound=false;
						ArrayList<AccountTypeUser> accounts=((MessageList)owner.getActivity()).getAccountTypes();
						for (int i=0; i<accounts.size(); i++) {
							if (accounts.get(i).type==cType) {
								isFound=true;
								break;
							}
						}
						if (isFound) {
							Intent conversationIntent=((MessageList)owner.getActivity()).buildConversationIntent((String)cData.messageKeys.get(0), cData.name, account, cType, cData.photo);
							owner.getActivity().startActivityForResult(conversationIntent, 1);
						} else {
							Intent conversationIntent=((MessageList)owner.getActivity()).buildMessageIntent((String)cData.messageKeys.get(0), cData.name, cData.accountNames[0], null);
							owner.getActivity().startActivityForResult(conversationIntent, 1);
						}
					} else {
						// Every other type looks up its local account row. The cursor, database
						// and helper are closed in finally blocks even when the query throws.
						AccountDatabaseHelper dbHelper=new AccountDatabaseHelper(owner.getActivity());
						SQLiteDatabase contactsDb=dbHelper.getReadableDatabase();
						String userAccount=null;
						String key=null;
						boolean hasAccountRow=false;
						Cursor userCursor;
						try {
							// The byte type is joined into the selection as a number, while the
							// account is bound as an argument. Only the first matching row is
							// read.
							userCursor=contactsDb.query("im_contacts_accounts", new String [] {"user_account", "key"}, "account=? AND type="+cType, new String [] {account}, null, null, null);
							try {
								if (userCursor.getCount()>0) {
									hasAccountRow=true;
									userCursor.moveToFirst();
									userAccount=userCursor.getString(0);
									key=userCursor.getString(1);
								}
							} finally {
								userCursor.close();
							}
						} finally {
							contactsDb.close();
							dbHelper.close();
						}
						// A full conversation is built only when a row exists and its key column
						// is null.
						if (hasAccountRow&&key==null) {
							String statusText=null;
							Bundle userStatus=null;
							byte contactStatus=0;
							// Presence starts at status 0 with no text. If several service
							// accounts match, the last one that has an entry for this contact sets
							// the values.
							ArrayList<AccountTypeUser> accounts = ((MessageList)owner.getActivity()).service.accounts;
							for (int i=0; i<accounts.size(); i++) {
								AccountTypeUser userItem=accounts.get(i);
								// Only connected accounts (status above 0) of the same type and
								// user name are checked. onlineMap is tried first, then statusMap
								// under the account's lock.
								if (userItem.status>0&&userItem.type==cType&&userItem.name.equals(userAccount)) {
									userStatus=(Bundle)userItem.onlineMap.get(account);
									if (userStatus==null) {
										synchronized (userItem.lock) {
											userStatus=(Bundle)userItem.statusMap.get(account);
										}
									}
									if (userStatus!=null) {
										// Type 1 reads a presence string. Offline and hidden give
										// 0, online and on the phone give 5, busy gives 4, idle
										// gives 3, and anything else gives 2.
										if (cType==1) {
											MsnUserStatus msnStatus=MsnUserStatus.parseStr(userStatus.getString("presence"));
											if (msnStatus==MsnUserStatus.OFFLINE||msnStatus==MsnUserStatus.HIDE) {
												contactStatus=0;
											} else if (msnStatus==MsnUserStatus.ONLINE||msnStatus==MsnUserStatus.ON_THE_PHONE) {
												contactStatus=5;
											} else if (msnStatus==MsnUserStatus.BUSY) {
												contactStatus=4;
											} else if (msnStatus==MsnUserStatus.IDLE) {
												contactStatus=3;
											} else {
												contactStatus=2;
											}
											statusText=userStatus.getString("status");
										} else if (cType!=2) {
											Presence.Type presenceType=(Presence.Type)userStatus.getSerializable("pres_type");
											if (presenceType==Presence.Type.unavailable) {
												contactStatus=0;
											} else {
												Mode presenceMode=(Mode)userStatus.getSerializable("pres_mode");
												if (presenceMode==null) {
													contactStatus=5;
												} else if (presenceMode==Mode.available) {
													contactStatus=5;
												} else if (presenceMode==Mode.chat) {
													contactStatus=5;
												} else if (presenceMode==Mode.away) {
													contactStatus=3;
												} else if (presenceMode==Mode.xa) {
													contactStatus=2;
												} else if (presenceMode==Mode.dnd) {
													contactStatus=4;
												} else {
													contactStatus=0;
												}
											}
											statusText=userStatus.getString("status");
										}
									}
								}
							}
							Intent conversationIntent;
							// The item's own photo is preferred. Without one, the service's image
							// cache is read under the key type_account, for example "1_alice".
							if (cData.photo!=null) {
								conversationIntent=((MessageList)owner.getActivity()).buildConversationIntentFull((String)cData.messageKeys.get(0), cData.name, account, cType, userAccount, statusText, contactStatus, cData.photo);
							} else {
								String imageName=cType+"_"+account;
								Bitmap cachedPhoto=(Bitmap)ServiceNetworkMessaging.imageCache.get(imageName);			
								conversationIntent=((MessageList)owner.getActivity()).buildConversationIntentFull((String)cData.messageKeys.get(0), cData.name, account, cType, userAccount, statusText, contactStatus, cachedPhoto);
							}
							owner.getActivity().startActivityForResult(conversationIntent, 1);
						} else {
							// A missing row, or a row that has a key, falls back to the message
							// intent with the raw account string.
							Intent conversationIntent=((MessageList)owner.getActivity()).buildMessageIntent((String)cData.messageKeys.get(0), cData.name, cData.accountNames[0], null);
							owner.getActivity().startActivityForResult(conversationIntent, 1);
						}
					}
				}
			}
		}
	}

}
