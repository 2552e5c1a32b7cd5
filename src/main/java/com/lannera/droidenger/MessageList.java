/*
 * Hosts the conversation list and new-message fragments, starts and binds ServiceNetworkMessaging,
 * and turns the user's picks into intents for ContactConversationActivity. Most helpers read the
 * service field directly, so they need a connected service; the ones that test bound or a null
 * service skip their work instead. Picks made in the new-message screen gather in
 * selectedRecipients (contacts, or accounts wrapped as contacts) or in selectedAccounts, and
 * buildRecipientsIntent turns either list into numbered extras. A shared item from an ACTION_SEND
 * launch waits in sendData until the first intent builder that attaches it, which then clears it.
 * onCreate, onSaveInstanceState and onBackPressed keep the two fragments, the two image buttons
 * and the write-message bar in step.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the listener for popup menus, whose clicks go to onOptionsItemSelected.
 */
public class MessageList extends android.support.v4.app.FragmentActivity implements PopupMenu.OnMenuItemClickListener {

	// display information
	private Display display;
	private DisplayMetrics displayMetrics;
	/**
	 * Rotation at creation; onSaveInstanceState compares the current rotation with it to decide
	 * whether the write-message bar's visibility is carried over.
	 */
	private int initialRotation;

	final private int animationDuration = 150;

	// views
	MessageListViewHolder2 views;
	/**
	 * Set by KeyboardLayoutListener while the soft keyboard takes part of the window.
	 */
	boolean keyboardVisible;

	// actual service object
	boolean initialized;
	/**
	 * True from a successful bind until onDestroy; connectAccounts, findRecipientByUri, onStart,
	 * onDestroy and the tips and reload menu items do no service work while it is false.
	 */
	public boolean bound;
	/**
	 * Null until connected and again after onDestroy; the intent builders other than
	 * buildMessageIntent, and the queue and list accessors, read it directly, so they must run
	 * only while it is set.
	 */
	public ServiceNetworkMessaging service;

	/**
	 * Set when a fragment shows its tips (pendingCancel for the new-message fragment, pendingBack
	 * for the conversation list): the next back press hides them instead of navigating. Each flag
	 * is cleared as it is consumed.
	 */
	boolean pendingBack = false;
	boolean pendingCancel = false;
	/**
	 * Keeps a request-0 result that arrived while service was null: 1 asks for a reload of
	 * conversations and account data, 2 for conversations only.
	 */
	int pendingResult = 0;

	// contact selection
	List selectedRecipients;
	/**
	 * Accounts picked when the new-message fragment's source is not contacts, while
	 * selectedRecipients holds ContactEntry objects for the contacts source; both lists are
	 * created in onCreate and set to null in onDestroy.
	 */
	private ArrayList selectedAccounts;

	/**
	 * Reads the service's queued intent at position i; use getPendingIntentCount to stay in range.
	 */
	public final Intent getQueuedIntent(final int i) {
		return (Intent) service.intentQueue.get(i);
	}

	/**
	 * Single-recipient conversation intent. The recipient's status is reset to 0, with no status
	 * message and no user account.
	 */
	public final Intent buildConversationIntent(final String recipientKey,
			final String recipientName, final String recipientAddress, final byte recipientType, final Bitmap recipientPhoto) {
		final Intent conversationIntent = new Intent(getApplicationContext(),
				ContactConversationActivity.class);
		// A pending shared item is attached once and then cleared, so intents built later carry no
		// shared data.
		if (sendData != null) {
			conversationIntent.putExtra("com.lannera.sendintent.data", sendData);
			sendData = null;
		}
		conversationIntent.putExtra("com.lannera.sendmsg", true);
		// The user's own accounts go out as an array in the order of the service's list.
		final AccountType[] ownAccounts = new AccountType[service.accounts.size()];
		int index = 0;
		while (index < ownAccounts.length) {
			ownAccounts[index] = (AccountType) service.accounts.get(index);
			++index;
		}
		conversationIntent.putExtra("com.lannera.useraccounts", ownAccounts);
		// With a count of 1 the extras suffixed 0 describe the only recipient.
		conversationIntent.putExtra("com.lannera.recipientsnumber", 1);
		final String[] recipientNames = { recipientName };
		final AccountType[] recipientAccounts = { new AccountType() };
		// The address goes in name and the shown name in displayName; the photo is sent as a
		// separate extra, not inside the account.
		recipientAccounts[0].name = recipientAddress;
		recipientAccounts[0].displayName = recipientName;
		recipientAccounts[0].photo = null;
		recipientAccounts[0].status = 0;
		recipientAccounts[0].statusMessage = null;
		recipientAccounts[0].type = recipientType;
		recipientAccounts[0].userAccount = null;
		conversationIntent.putExtra("com.lannera.recipientsaccounts0", recipientAccounts);
		conversationIntent.putExtra("com.lannera.recipientsphoto0", recipientPhoto);
		// recipientkey0 stays null while the key itself is sent in the keys array.
		conversationIntent.putExtra("com.lannera.recipientkey0", (String) null);
		conversationIntent.putExtra("com.lannera.keys", new String[] { recipientKey });
		conversationIntent.putExtra("com.lannera.recipientsname", recipientNames);
		return conversationIntent;
	}

	/**
	 * Same as buildConversationIntent, but the recipient also keeps its status, status message and
	 * user account.
	 */
	public final Intent buildConversationIntentFull(final String recipientKey,
			final String recipientName, final String recipientAddress, final byte recipientType, final String userAccount,
			final String statusText, final byte recipientStatus, final Bitmap recipientPhoto) {
		final Intent intent = new Intent(getApplicationContext(),
				ContactConversationActivity.class);
		if (sendData != null) {
			intent.putExtra("com.lannera.sendintent.data", sendData);
			sendData = null;
		}
		intent.putExtra("com.lannera.sendmsg", true);
		final AccountType[] ownAccounts = new AccountType[service.accounts.size()];
		int index = 0;
		while (index < ownAccounts.length) {
			ownAccounts[index] = (AccountType) service.accounts.get(index);
			++index;
		}
		intent.putExtra("com.lannera.useraccounts", ownAccounts);
		intent.putExtra("com.lannera.recipientsnumber", 1);
		final String[] recipientNames = { recipientName };
		final AccountType[] recipientAccounts = { new AccountType() };
		recipientAccounts[0].name = recipientAddress;
		recipientAccounts[0].displayName = recipientName;
		recipientAccounts[0].photo = null;
		// These three fields, status, statusMessage and userAccount, are the only ones that differ
		// from buildConversationIntent's recipient.
		recipientAccounts[0].status = recipientStatus;
		recipientAccounts[0].statusMessage = statusText;
		recipientAccounts[0].type = recipientType;
		recipientAccounts[0].userAccount = userAccount;
		intent.putExtra("com.lannera.recipientsaccounts0", recipientAccounts);
		intent.putExtra("com.lannera.recipientsphoto0", recipientPhoto);
		intent.putExtra("com.lannera.recipientkey0", (String) null);
		intent.putExtra("com.lannera.keys", new String[] { recipientKey });
		intent.putExtra("com.lannera.recipientsname", recipientNames);
		return intent;
	}

	/**
	 * Opens an existing message by key, with sendmsg false. It neither consumes sendData nor
	 * passes accounts, and omits the contact URI when contactUriString is null.
	 */
	public final Intent buildMessageIntent(final String messageKey, final String conversationTitle,
			final String accountNames, final String contactUriString) {
		final Intent intent = new Intent(getApplicationContext(),
				ContactConversationActivity.class);
		intent.putExtra("com.lannera.sendmsg", false);
		intent.putExtra("com.lannera.messagekey", messageKey);
		intent.putExtra("com.lannera.title", conversationTitle);
		intent.putExtra("com.lannera.accounts", accountNames);
		if (contactUriString != null) {
			intent.putExtra("com.lannera.contacturi", contactUriString);
		}
		return intent;
	}

	/**
	 * Recipient known only by a raw address, which serves as both name and address. A phone
	 * number picks protocol 18, otherwise 19.
	 */
	public final Intent buildNewConversationIntent(final String rawAddress,
			final boolean isPhoneNumber) {
		final Intent intent = new Intent(getApplicationContext(),
				ContactConversationActivity.class);
		if (sendData != null) {
			intent.putExtra("com.lannera.sendintent.data", sendData);
			sendData = null;
		}
		intent.putExtra("com.lannera.sendmsg", true);
		final AccountType[] ownAccounts = new AccountType[service.accounts.size()];
		int index = 0;
		while (index < ownAccounts.length) {
			ownAccounts[index] = (AccountType) service.accounts.get(index);
			++index;
		}
		intent.putExtra("com.lannera.useraccounts", ownAccounts);
		intent.putExtra("com.lannera.recipientsnumber", 1);
		final String[] recipientNames = { rawAddress };
		final AccountType[] recipientAccounts = { new AccountType() };
		recipientAccounts[0].name = rawAddress;
		recipientAccounts[0].displayName = rawAddress;
		recipientAccounts[0].photo = null;
		recipientAccounts[0].status = 0;
		recipientAccounts[0].statusMessage = null;
		if (isPhoneNumber) {
			recipientAccounts[0].type = 18;
		} else {
			recipientAccounts[0].type = 19;
		}
		recipientAccounts[0].userAccount = null;
		intent.putExtra("com.lannera.recipientsaccounts0", recipientAccounts);
		// The cast selects the Parcelable overload, so the photo extra is present with a null
		// value.
		intent.putExtra("com.lannera.recipientsphoto0", (Parcelable) null);
		intent.putExtra("com.lannera.recipientkey0", (String) null);
		// A one-slot array holding null keeps keys the same length as recipientsname.
		intent.putExtra("com.lannera.keys", new String[1]);
		intent.putExtra("com.lannera.recipientsname", recipientNames);
		return intent;
	}

	/**
	 * Removes only the first entry with that id. Nothing happens when the list is null or nothing
	 * matches.
	 */
	public final void removeRecipientById(final long recipientId) {
		if (selectedRecipients != null) {
			int index = 0;
			while (index < selectedRecipients.size()) {
				// Ids are compared as stored, so an account added through addSelectedAccount is
				// removed by its negated id, e.g. account id 7 is found as -7.
				if (((ContactEntry) selectedRecipients.get(index)).id == recipientId) {
					selectedRecipients.remove(index);
					break;
				}
				++index;
			}
		}
	}

	/**
	 * Wraps a bare account in a ContactEntry with one account, no key and no contact URI, so the
	 * contacts branch of buildRecipientsIntent handles it like any contact; e.g. account id 42
	 * becomes entry id -42, and the cast to int keeps only the low 32 bits of the product.
	 */
	public final void addSelectedAccount(final AccountType accountType) {
		getResources();
		final ContactEntry selectedAccount = new ContactEntry();
		// accounts without a contact get a negative id
		selectedAccount.id = (int) (accountType.id * -1L);
		selectedAccount.name = accountType.displayName;
		selectedAccount.accountCount = 1;
		selectedAccount.accounts = new ArrayList();
		selectedAccount.accounts.add(accountType);
		selectedAccount.photo = accountType.photo;
		selectedAccount.key = null;
		selectedAccount.contactUri = null;
		// selectedRecipients is non-null only between onCreate and onDestroy, so this must run in
		// that span.
		selectedRecipients.add(selectedAccount);
	}

	public final void addSelectedRecipient(final ContactEntry contactEntry) {
		selectedRecipients.add(contactEntry);
	}

	// remove contact / account
	public final void removeFromSelection(final Object selectedItem, final boolean fromContacts) {
		// remove(Object) drops the first element equal to selectedItem; a null list, as after
		// onDestroy, is skipped.
		if (fromContacts) {
			if (selectedRecipients != null) {
				selectedRecipients.remove(selectedItem);
			}
		} else if (selectedAccounts != null) {
			selectedAccounts.remove(selectedItem);
		}
	}

	/**
	 * Adds the first contact (fromContacts true) or pending account (fromContacts false) with that
	 * id and returns whether anything was added. A contact with zero accounts is found but not added. There is no
	 * duplicate check, so selecting twice adds twice.
	 */
	public final boolean selectAccountById(final long recipientId, final boolean fromContacts) {
		// index acts as a flag: it stays -1 unless an item is added, then becomes 0, and the
		// return value tests for 0.
		int index = -1;
		if (fromContacts) {
			int index2 = 0;
			while (index2 < service.contactList.size()) {
				final ContactEntry contactEntry = (ContactEntry) service.contactList
						.get(index2);
				if (contactEntry.id == recipientId) {
					// A match with no accounts still ends the scan, so a later entry with the same
					// id is never tried.
					if (contactEntry.accountCount != 0) {
						selectedRecipients.add(contactEntry);
						index = 0;
					}
					break;
				}
				++index2;
			}
		} else {
			int index3 = 0;
			// Accounts are looked up in the service's allFriends list, not in contactList.
			while (index3 < service.allFriends.size()) {
				final AccountType accountType = (AccountType) service.allFriends
						.get(index3);
				if (accountType.id == recipientId) {
					selectedAccounts.add(accountType);
					index = 0;
					break;
				}
				++index3;
			}
		}
		return index == 0;
	}

	// clear selection
	public final void clearSelection(final boolean fromContacts) {
		if (fromContacts) {
			if (selectedRecipients != null) {
				selectedRecipients.clear();
			}
		} else if (selectedAccounts != null) {
			selectedAccounts.clear();
		}
	}

	// select a recipient by its contact URI
	public final boolean selectRecipientByUri(final String uriString) {
		boolean selected = false;
		int position = 0;
		while (true) {
			if (position >= service.contactList.size()) {
				selected = false;
				break;
			}
			// equals is called on each entry's contactUri, so every entry up to the match needs
			// one; the first URI match ends the search whether or not it is added.
			if (((ContactEntry) service.contactList.get(position)).contactUri.equals(uriString)) {
				if (((ContactEntry) service.contactList.get(position)).accountCount != 0) {
					selectedRecipients.add((ContactEntry) service.contactList.get(position));
					selected = true;
					break;
				}
				break;
			} else {
				++position;
			}
		}
		return selected;
	}

	// intent for the selected recipients
	public final Intent buildRecipientsIntent(final boolean fromContacts) {
		// Both branches write one set of extras per selection, suffixed by position: two selected
		// contacts give recipientsaccounts0 and recipientsaccounts1, recipientsphoto0 and
		// recipientsphoto1 and so on, with recipientsnumber 2.
		if (fromContacts) {
			final Intent conversationIntent = new Intent(getApplicationContext(),
					ContactConversationActivity.class);
			if (sendData != null) {
				conversationIntent.putExtra("com.lannera.sendintent.data", sendData);
				sendData = null;
			}
			conversationIntent.putExtra("com.lannera.sendmsg", true);
			final AccountType[] ownAccounts = new AccountType[service.accounts.size()];
			for (int index = 0; index < ownAccounts.length; ++index) {
				ownAccounts[index] = (AccountType) service.accounts.get(index);
			}
			conversationIntent.putExtra("com.lannera.useraccounts", ownAccounts);
			conversationIntent.putExtra("com.lannera.recipientsnumber",
					selectedRecipients.size());
			final String[] recipientNames = new String[selectedRecipients.size()];
			for (int i = 0; i < selectedRecipients.size(); ++i) {
				final ContactEntry contactEntry = (ContactEntry) selectedRecipients.get(i);
				recipientNames[i] = contactEntry.name;
				// The array size comes from accountCount, so accounts must hold at least that many
				// entries.
				final AccountType[] recipientAccounts = new AccountType[contactEntry.accountCount];
				for (int j = 0; j < recipientAccounts.length; ++j) {
					recipientAccounts[j] = (AccountType) contactEntry.accounts.get(j);
				}
				conversationIntent.putExtra("com.lannera.recipientsaccounts" + i,
						recipientAccounts);
				conversationIntent.putExtra("com.lannera.recipientsphoto" + i,
						contactEntry.photo);
				conversationIntent.putExtra("com.lannera.recipientkey" + i,
						contactEntry.key);
				// For an account wrapped by addSelectedAccount the key and contact URI sent here
				// are null.
				conversationIntent.putExtra("com.lannera.contacturi" + i, contactEntry.contactUri);
			}
			conversationIntent.putExtra("com.lannera.recipientsname", recipientNames);
			conversationIntent.putExtra("com.lannera.keys", recipientNames);
			return conversationIntent;
		}
		final Intent conversationIntent = new Intent(getApplicationContext(),
				ContactConversationActivity.class);
		if (sendData != null) {
			conversationIntent.putExtra("com.lannera.sendintent.data", sendData);
			sendData = null;
		}
		conversationIntent.putExtra("com.lannera.sendmsg", true);
		final AccountType[] ownAccounts = new AccountType[service.accounts.size()];
		for (int k = 0; k < ownAccounts.length; ++k) {
			ownAccounts[k] = (AccountType) service.accounts.get(k);
		}
		conversationIntent.putExtra("com.lannera.useraccounts", ownAccounts);
		conversationIntent.putExtra("com.lannera.recipientsnumber",
				selectedAccounts.size());
		final String[] recipientNames = new String[selectedAccounts.size()];
		for (int l = 0; l < selectedAccounts.size(); ++l) {
			final AccountType accountType = (AccountType) selectedAccounts
					.get(l);
			final AccountType[] recipientAccounts = { accountType };
			conversationIntent.putExtra("com.lannera.recipientsaccounts" + l, recipientAccounts);
			// Without a photo on the account, the image cache is tried under the type, an
			// underscore and the name, e.g. type 3 and name abc give the key 3_abc.
			if (accountType.photo != null) {
				conversationIntent.putExtra("com.lannera.recipientsphoto" + l,
						accountType.photo);
			} else {
				final String string = new StringBuilder(String
						.valueOf(accountType.type)).append("_")
						.append(accountType.name).toString();
				final Bitmap value = (Bitmap) ServiceNetworkMessaging.imageCache
						.get(string);
				conversationIntent.putExtra("com.lannera.recipientsphoto" + l, value);
			}
			// A contact key counts only if found in keyList. The contact id at the same index
			// in contactIdList then forms the contact URI, so both lists must stay
			// index-aligned.
			if (accountType.key != null) {
				final int index2 = ServiceNetworkMessaging.keyList
						.indexOf(accountType.key);
				if (index2 >= 0) {
					conversationIntent.putExtra("com.lannera.recipientkey" + l,
							accountType.key);
					conversationIntent.putExtra("com.lannera.contacturi" + l,
							Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
									(String) ServiceNetworkMessaging.contactIdList.get(index2))
									.toString());
					// A known key also switches the shown name to contactName; an unknown key
					// falls back to displayName.
					recipientNames[l] = accountType.contactName;
				} else {
					conversationIntent.putExtra("com.lannera.recipientkey" + l,
							(String) null);
					recipientNames[l] = accountType.displayName;
				}
			} else {
				// key is null on this path, so the recipientkey extra is null.
				conversationIntent.putExtra("com.lannera.recipientkey" + l,
						accountType.key);
				recipientNames[l] = accountType.displayName;
			}
		}
		conversationIntent.putExtra("com.lannera.recipientsname", recipientNames);
		conversationIntent.putExtra("com.lannera.keys", recipientNames);
		return conversationIntent;
	}

	/**
	 * Returns the first contactList entry whose URI matches, or null when unbound, when the list
	 * is null, when nothing matches, or when the match has no accounts.
	 */
	public final ContactEntry findRecipientByUri(final String uriString) {
		ContactEntry contactEntry = null;
		if (bound) {
			if (service.contactList == null) {
				return contactEntry;
			}
			int index = 0;
			while (true) {
				// Reset on each pass so that running off the end of the list returns null.
				contactEntry = null;
				if (index >= service.contactList.size()) {
					break;
				}
				final ContactEntry contactEntry2 = (ContactEntry) service.contactList.get(
						index);
				if (contactEntry2.contactUri.equals(uriString)) {
					contactEntry = contactEntry2;
					if (contactEntry2.accountCount == 0) {
						contactEntry = null;
					}
					break;
				}
				++index;
			}
		}
		return contactEntry;
	}

	public final ProgressBar getProgressBar() {
		return views.progressBar;
	}

	public final LinearLayout getWriteMessageLayout() {
		return views.writeMessageLayout;
	}

	public final TextView getWriteMessageCounter() {
		return views.writeMessageCounter;
	}

	// fragments
	ConversationsFragment conversationsFragment;
	/**
	 * Both fragment fields are found by tag after recreation, and onDestroy clears this fragment's
	 * lists before dropping the reference.
	 */
	public NewMessageFragment newMessageFragment;
	/**
	 * Reused for every transaction; each use begins a fresh one from the fragment manager.
	 */
	android.support.v4.app.FragmentTransaction fragmentTransaction;

	// broadcast manager
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Registered for local ACTIVITY_MESSAGE_LIST broadcasts in onCreate and unregistered in
	 * onDestroy.
	 */
	MessageBroadcastReceiver activityReceiver;

	/**
	 * Returns the service's own list object, not a copy.
	 */
	public final ArrayList getAccountTypes() {
		return service.accounts;
	}

	public final List getRecipientList() {
		return service.contactList;
	}

	/**
	 * A negative smsUserIndex means there is no SMS account.
	 */
	public final boolean hasSmsAccount() {
		return this.service != null && this.service.smsUserIndex >= 0;
	}

	/**
	 * False while no service is connected.
	 */
	public final boolean hasEmailAccount() {
		boolean emailAccountFlag = false;
		if (service != null) {
			emailAccountFlag = service.emailAccountFlag;
		}
		return emailAccountFlag;
	}

	public final int getPendingIntentCount() {
		return service.intentQueue.size();
	}

	public final void clearPendingIntents() {
		service.intentQueue.clear();
	}

	public final void connectAccounts() {
		if (bound) {
			service.refreshAllPresences();
		}
	}

	// extras of a shared (ACTION_SEND) intent
	public Bundle sendData = null;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		// Request code 2 comes from the settings menu item; for request 0 the 0x1 bit is tested
		// first, so a result of 3 takes the full reload and never reaches the 0x2 branch.
		if (requestCode == 0 && (resultCode & 0x1) > 0) {
			if (service != null) {
				conversationsFragment.setConversations((List) null,
						(HashMap) null,
						(HashMap) null);
				service.reloadConversations();
				newMessageFragment.updateContacts((List) null,
						(ArrayList) null);
				service.reloadAccountData();
			} else {
				// With no service to reload from, the request is only recorded.
				pendingResult = 1;
			}
		} else if (requestCode == 0 && (resultCode & 0x2) > 0) {
			if (service != null) {
				conversationsFragment.setConversations((List) null,
						(HashMap) null,
						(HashMap) null);
				service.reloadConversations();
			} else {
				pendingResult = 2;
			}
		} else if (requestCode == 2 && resultCode == 1) {
			// Without the service nothing is reloaded here: a service that starts again reads the settings itself.
			if (service != null)
				service.loadGeneralSettings();
		}
		System.gc();
	}

	/**
	 * While the new-message fragment shows, a pending cancel hides its tips first.
	 * Otherwise, unless its search field is activated, the fragment is hidden and the list controls are
	 * restored. When the fragment is hidden, a pending back hides the conversation list's tips.
	 * Every other case falls through to the default.
	 */
	@Override
	public void onBackPressed() {
		if (newMessageFragment.isVisible()) {
			if (pendingCancel) {
				pendingCancel = false;
				newMessageFragment.showTips(false, false);
				return;
			}
			if (!newMessageFragment.getSearchEdit().isActivated()) {
				fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.setCustomAnimations(
						0, R.anim.slide_out_to_top_animation);
				fragmentTransaction.hide(newMessageFragment);
				fragmentTransaction.commit();

				// 4 is View.INVISIBLE: the bar is disabled and faded out over 300 ms only when it
				// is not already invisible, and fill-after keeps it transparent once the animation
				// ends.
				if (views.writeMessageLayout.getVisibility() != 4) {
					views.writeMessageLayout.setEnabled(false);
					final Animation writeMessageFadeOut = new AlphaAnimation(
							1.0F, 0.0F);
					writeMessageFadeOut.setDuration(300L);
					writeMessageFadeOut.setFillAfter(true);
					views.writeMessageLayout.setVisibility(4);
					views.writeMessageLayout.startAnimation(writeMessageFadeOut);
				}

				conversationsFragment.getCenterControl().setEnabled(true);
				conversationsFragment.getLeftControl().setEnabled(true);
				conversationsFragment.getRightControl()
						.setEnabled(true);

				views.newMessageButton.setEnabled(true);
				views.onlineFriendsButton.setEnabled(true);
				// Both fade-ins wait 300 ms, the length of the bar's fade-out, and the list starts
				// from 0.1 alpha rather than 0.
				final Animation listFadeIn = new AlphaAnimation(0.1F, 1.0F);
				listFadeIn.setDuration(300L);
				listFadeIn.setFillAfter(true);
				listFadeIn.setStartOffset(300L);

				final Animation buttonsFadeIn = new AlphaAnimation(0.0F, 1.0F);
				buttonsFadeIn.setDuration(300L);
				buttonsFadeIn.setFillAfter(true);
				buttonsFadeIn.setStartOffset(300L);

				conversationsFragment.getContentView().startAnimation(
						listFadeIn);
				views.newMessageButton.startAnimation(buttonsFadeIn);
				views.onlineFriendsButton.startAnimation(buttonsFadeIn);
				// Clears the selection list that matches the fragment's current source, so the
				// next opening starts with nothing selected.
				clearSelection(newMessageFragment.isContactsSource());
				return;
			}
		} else if (pendingBack) {
			pendingBack = false;
			conversationsFragment.showTips(false, false);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Defaults from the preferences XML are applied without overwriting stored values, and the
		// service is started as well as bound, which keeps it running after this activity unbinds.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_normal_message_list);

		// set default preference values
		PreferenceManager.setDefaultValues(getApplicationContext(),
				"general_preferences", 0, R.xml.preferences, false);

		// bind to and / or start service
		startService(new Intent(this, ServiceNetworkMessaging.class));
		initialized = false;

		// initialize contact selection
		selectedRecipients = new ArrayList();
		selectedAccounts = new ArrayList();

		// initialize display information
		display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// Kept for the rotation check in onSaveInstanceState.
		initialRotation = display.getRotation();

		// prepare view interaction
		views = new MessageListViewHolder2(this, (byte) 0);
		views.root = findViewById(R.id.messageList_layout);
		views.progressBar = (ProgressBar) findViewById(R.id.pgbListLoad);
		views.onlineFriendsButton = (ImageButton) findViewById(R.id.imbOnlineFriends);
		views.newMessageButton = (ImageButton) findViewById(R.id.imbNewMessage);
		views.writeMessageLayout = (LinearLayout) findViewById(R.id.llaWriteMessage);
		views.writeMessageCounter = (TextView) views.writeMessageLayout
				.findViewById(R.id.txtWriteMessageCounter);

		// Removed again in onDestroy, before layoutListener is set to null.
		views.root.getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener);

		views.onlineFriendsButton
				.setOnClickListener(onlineFriendsClickListener);
		views.newMessageButton
				.setOnClickListener(newMessageClickListener);
		views.writeMessageLayout
				.setOnClickListener(writeMessageClickListener);

		// The bar starts disabled; in onCreate only a restore with WRITE_MESSAGE_VISIBLE true
		// enables it.
		views.writeMessageLayout.setEnabled(false);

		final android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		// A fresh start picks one of three setups: a share (ACTION_SEND), a compose-to
		// (ACTION_SENDTO), or the plain list with the new-message fragment added but hidden.
		if (savedInstanceState == null) {
			conversationsFragment = new ConversationsFragment();
			newMessageFragment = new NewMessageFragment();
			final Intent intent = getIntent();
			if (intent.getAction() != null
					&& intent.getAction().equals(Intent.ACTION_SEND)) {
				// The shared extras, plus the intent's scheme and type, become sendData; the
				// putString calls need the share to carry extras.
				sendData = intent.getExtras();

				sendData.putString("scheme", intent.getScheme());
				sendData.putString("type", intent.getType());

				// Both fragments are added without hiding the new-message one, the list is marked
				// covered, and the two buttons are disabled and made transparent at once by a
				// zero-length fill-after fade.
				conversationsFragment.markCovered();
				newMessageFragment.markReloadPending();
				views.newMessageButton.setEnabled(false);
				views.onlineFriendsButton.setEnabled(false);
				final AlphaAnimation hideAnimation = new AlphaAnimation(
						1.0F, 0.0F);
				hideAnimation.setDuration(0L);
				hideAnimation.setFillAfter(true);
				views.newMessageButton.startAnimation(hideAnimation);
				views.onlineFriendsButton.startAnimation(hideAnimation);
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(
						R.id.fragmentContainer,
						conversationsFragment,
						"conversationsFragment");
				fragmentTransaction.add(
						R.id.fragmentContainer,
						newMessageFragment, "newMessageFragment");
				fragmentTransaction.commit();
			} else if (intent.getAction() != null
					&& intent.getAction().equals(Intent.ACTION_SENDTO)) {
				final String dataScheme = intent.getScheme();
				// equals is called on getScheme's result, so the intent needs data with a scheme;
				// only smsto and mailto fill the search field.
				if (dataScheme.equals("smsto")) {
					final String smsUri = intent.getDataString();
					// Keeps the text after the first colon and strips dashes and spaces, e.g.
					// smsto:555-12 34 becomes 5551234.
					final String recipientPhone = smsUri.substring(smsUri
							.indexOf(':') + 1).replaceAll("-", "")
							.replaceAll(" ", "");
					newMessageFragment
							.setSearchText(recipientPhone);
				} else if (dataScheme.equals("mailto")) {
					final String mailtoUri = intent.getDataString();
					// The part after the first colon is percent-decoded, e.g. %20 becomes a space.
					final String recipientEmail = Uri.decode(mailtoUri
							.substring(mailtoUri.indexOf(':') + 1));
					newMessageFragment
							.setSearchText(recipientEmail);
				}
				// Same setup as a share, except that the new-message fragment is not marked for
				// reload.
				conversationsFragment.markCovered();
				views.newMessageButton.setEnabled(false);
				views.onlineFriendsButton.setEnabled(false);
				final AlphaAnimation hideAnimation = new AlphaAnimation(
						1.0F, 0.0F);
				hideAnimation.setDuration(0L);
				hideAnimation.setFillAfter(true);
				views.newMessageButton.startAnimation(hideAnimation);
				views.onlineFriendsButton.startAnimation(hideAnimation);
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(
						R.id.fragmentContainer,
						conversationsFragment,
						"conversationsFragment");
				fragmentTransaction.add(
						R.id.fragmentContainer,
						newMessageFragment, "newMessageFragment");
				fragmentTransaction.commit();
			} else {
				// A normal launch adds both fragments with fade_in_animation and hides the
				// new-message fragment in the same transaction.
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(
						R.anim.fade_in_animation, R.anim.fade_in_animation);
				fragmentTransaction.add(
						R.id.fragmentContainer,
						conversationsFragment,
						"conversationsFragment");
				fragmentTransaction.add(
						R.id.fragmentContainer,
						newMessageFragment, "newMessageFragment");
				fragmentTransaction.hide(newMessageFragment);
				fragmentTransaction.commit();
			}
		} else {
			// After recreation the fragment manager already holds both fragments, so these tags
			// must match the ones used when adding them.
			conversationsFragment = (ConversationsFragment) fragmentManager
					.findFragmentByTag("conversationsFragment");
			newMessageFragment = (NewMessageFragment) fragmentManager
					.findFragmentByTag("newMessageFragment");
			fragmentTransaction = fragmentManager.beginTransaction();
			// Restores which fragment is shown; when the new-message fragment was visible, the
			// buttons are disabled and hidden as on a share launch.
			if (savedInstanceState.getBoolean("NEW_MESSAGE_FRAGMENT_VISIBLE")) {
				fragmentTransaction.show(newMessageFragment);
				fragmentTransaction.show(conversationsFragment);
				views.newMessageButton.setEnabled(false);
				views.onlineFriendsButton.setEnabled(false);
				final AlphaAnimation hideAnimation = new AlphaAnimation(
						1.0F, 0.0F);
				hideAnimation.setDuration(0L);
				hideAnimation.setFillAfter(true);
				views.newMessageButton.startAnimation(hideAnimation);
				views.onlineFriendsButton.startAnimation(hideAnimation);
			} else {
				fragmentTransaction.hide(newMessageFragment);
				fragmentTransaction.show(conversationsFragment);
			}
			// True only when onSaveInstanceState saw a rotation change with the bar visible; 0 is
			// View.VISIBLE.
			if (savedInstanceState.getBoolean("WRITE_MESSAGE_VISIBLE")) {
				views.writeMessageLayout.setVisibility(0);
				views.writeMessageLayout.setEnabled(true);
			}
			fragmentTransaction.commit();
		}

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
		activityReceiver = new MessageBroadcastReceiver(this, (byte) 0);

		localBroadcastManager
				.registerReceiver(activityReceiver, new IntentFilter(
						"ACTIVITY_MESSAGE_LIST"));

		// BIND_ABOVE_CLIENT asks the system to rank the service as more important than this
		// activity.
		bindService(new Intent(this, ServiceNetworkMessaging.class),
				serviceConnection, android.content.Context.BIND_AUTO_CREATE
						| android.content.Context.BIND_ABOVE_CLIENT);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.layout_normal_message_list, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if (bound) {
			// messageListShown is cleared under ServiceNetworkMessaging.sharedLock while service
			// is still set, before unbinding.
			synchronized (ServiceNetworkMessaging.sharedLock) {
				service.messageListShown = false;
			}
			// Unbinding only when bound avoids the IllegalArgumentException that unbindService
			// throws for a connection that is not registered.
			unbindService(serviceConnection);
			bound = false;
			service = null;
		}

		serviceConnection = null;
		// The receiver is unregistered before its field is nulled, and the fragment's contact
		// lists are cleared before its reference is dropped.
		localBroadcastManager.unregisterReceiver(activityReceiver);
		activityReceiver = null;
		conversationsFragment = null;
		newMessageFragment.updateContacts((List) null,
				(ArrayList) null);
		newMessageFragment = null;
		sendData = null;
		// Removal needs the same listener object that was added, so this comes before
		// layoutListener is nulled.
		views.root.getViewTreeObserver().removeGlobalOnLayoutListener(
				layoutListener);

		views.onlineFriendsButton.setOnClickListener(null);
		views.newMessageButton.setOnClickListener(null);
		views.writeMessageLayout.setOnClickListener(null);

		layoutListener = null;
		onlineFriendsClickListener = null;
		newMessageClickListener = null;
		writeMessageClickListener = null;

		views.root = null;
		views.progressBar = null;
		views.onlineFriendsButton = null;
		views.newMessageButton = null;
		views.writeMessageLayout = null;
		views.writeMessageCounter = null;
		views = null;

		displayMetrics = null;
		display = null;

		fragmentTransaction = null;

		selectedRecipients = null;
		selectedAccounts = null;

		super.onDestroy();
	}

	@Override
	public boolean onMenuItemClick(final MenuItem menuItem) {
		return onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Returns true for every item, including ids not handled here.
		switch (menuItem.getItemId()) {
		case R.id.menu_settings: {
			// SDK_INT above 10 means API 11 or later, which gets SettingsActivityV11; both
			// activities use request code 2, the code onActivityResult checks.
			if (Build.VERSION.SDK_INT > 10) {
				startActivityForResult(new Intent(this,
						SettingsActivityV11.class), 2);
			} else {
				startActivityForResult(
						new Intent(this, SettingsActivity.class), 2);
			}
			break;
		}
		case R.id.menu_tips: {
			if (bound) {
				// Passes the opposite of the item's current check state.
				service.setShowTips(!menuItem.isChecked());
			}
			break;
		}
		case R.id.menu_info_app: {
			startActivity(new Intent(this, InfoAppActivity.class));
			break;
		}
		case R.id.menu_reload_contacts: {
			// Same reload as a request-0 result with the 0x1 bit, done only when bound.
			if (bound) {
				conversationsFragment.setConversations((List) null, (HashMap) null,
						(HashMap) null);
				service.reloadConversations();
				newMessageFragment.updateContacts((List) null, (ArrayList) null);
				service.reloadAccountData();
			}
			break;
		}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"general_preferences", 0);
		// Item 0 must be the tips item; its check mark follows pref_key_show_tips, which defaults
		// to true.
		menu.getItem(0).setChecked(
				sharedPreferences.getBoolean("pref_key_show_tips", true));
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		final boolean isFragmentVisible = newMessageFragment
				.isVisible();
		outState.putBoolean("NEW_MESSAGE_FRAGMENT_VISIBLE", isFragmentVisible);
		// The bar's visibility is saved only when the rotation changed since onCreate, e.g.
		// created at ROTATION_0 and saved at ROTATION_90 with the bar VISIBLE saves true;
		// otherwise false is saved.
		if (display.getRotation() != initialRotation) {
			final boolean writeMessageVisible = views.writeMessageLayout.getVisibility() == 0;
			outState.putBoolean("WRITE_MESSAGE_VISIBLE", writeMessageVisible);
		} else {
			outState.putBoolean("WRITE_MESSAGE_VISIBLE", false);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// When already bound, the list fragment gets the current accounts, and an open new-message
		// fragment has presences and adapters refreshed.
		if (bound) {
			conversationsFragment.setAccounts(service.accounts);
			if (newMessageFragment.isVisible()) {
				service.refreshAllPresences();
				newMessageFragment.refreshAdapters();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// service connection and view listeners
	ServiceConnection serviceConnection = new MessageServiceConnection(this);

	/**
	 * Each listener is built with this activity, attached in onCreate, and detached and nulled in
	 * onDestroy.
	 */
	View.OnClickListener writeMessageClickListener = new SendButtonClickListener2(
			this);

	View.OnClickListener onlineFriendsClickListener = new OpenFragmentRightClickListener(
			this);

	View.OnClickListener newMessageClickListener = new OpenFragmentLeftClickListener(this);
	/**
	 * Sets keyboardVisible; added to the root view's tree observer in onCreate.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new KeyboardLayoutListener(
			this);
}
