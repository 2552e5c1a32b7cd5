package com.lannera.droidenger;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class ContactConversationActivity extends android.support.v4.app.h implements android.support.v4.app.z {
	ServiceNetworkMessaging networkService;
	boolean contactFound, isInitialized = false, isComposing, compact, isLocked = false;
	private Bundle intentExtras = null;
	AdapterView.OnItemSelectedListener itemSelectedListener = new SpinnerItemSelectedListener(this);
	private View.OnClickListener sendClickListener = new SendButtonClickListener(this);
	private View.OnClickListener attachClickListener = new MediaPickerListener(this);
	private View.OnClickListener clickListener = new ResetClickListener(this);
	View.OnClickListener mediaClickListener = new TagClickListener(this);
	View.OnClickListener enlargeClickListener = new ResizeClickListener(this);
	View.OnLayoutChangeListener layoutChangeListener = new ScrollLayoutListener(this);
	private TextWatcher messageTextWatcher = new MessageTextWatcher(this);
	ServiceConnection serviceConnection = new ConversationServiceConnection(this);
	String[] contactNames, contactUris, contactLabels, addresses;
	AccountType[] accountTypes;
	AccountType[][] accountGroups;
	boolean awaitingOptionChange;
	String accountType;
	byte[] accountIndexA, accountIndexB;
	int badgeCount = 0, deleteLimit;
	ContactAccountsSpinnerAdapter recipientAdapter, accountAdapter;
	long newMessageSize;
	MessageDataType currentMessage;
	ArrayList newMessageSizeArray;
	List messages;
	SparseIntArray messageIndex;
	List messageViews, enlargeButtons;
	ConversationViews viewHolder;
	ConversationBroadcastReceiver broadcastReceiver;
	android.support.v4.a.j contentView;
	
	/**
	 * sqlEscapeString wraps the text in single quotes and doubles embedded quotes, so it's becomes
	 * 'it''s'. Null is quoted as 'null'.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	@Override public void onDestroy() {
		if (isInitialized) {
			// Writes to shared service flags are made under sharedLock, as in onStart and onStop.
			synchronized (ServiceNetworkMessaging.sharedLock) { networkService.connecting = false; }
			networkService.clearMessageNotification();
			unbindService(serviceConnection);
			isInitialized = false;
			networkService = null;
		}
		serviceConnection = null;
		contentView.a(broadcastReceiver);
		broadcastReceiver = null;
		contentView = null;
		// A negative badgeCount sends the "true" form with two filters and always runs. Otherwise
		// the "false" form takes one filter and runs only when there are more messages than
		// deleteLimit.
		if (badgeCount < 0) {
			String accountFilter, typeFilter;
			if (contactFound) {
				if (contactLabels != null && contactLabels[0] != null) {
					// With several keys this builds "(key='a' OR key='b')". The parentheses keep
					// the OR group intact if more conditions are ANDed on. typeFilter is left
					// unparenthesised.
					accountFilter = "(key=" + quote(contactLabels[0]);
					typeFilter = "key=" + quote(contactLabels[0]);
					for (int x = 1; x < contactLabels.length; x++) {
						accountFilter += (" OR key=" + quote(contactLabels[x]));
						typeFilter += (" OR key=" + quote(contactLabels[x]));
					}
					accountFilter += ")";
				} else {
					accountFilter = "account=" + quote(accountGroups[0][0].name) + " AND type=" + accountGroups[0][0].type + " AND key IS NULL";
					typeFilter = "account_type=" + quote(accountGroups[0][0].type + "_" + accountGroups[0][0].name);
				}
			} else {
				// accountType has the form "<type>_<account>": the part before the first
				// underscore is parsed as a byte, and the rest is quoted as the account name. For
				// example, "2_home" gives account='home' AND type=2. A prefix that is not a valid
				// byte makes Byte.valueOf throw.
				accountFilter = "account=" + quote(accountType.substring(accountType.indexOf("_") + 1)) + " AND type=" + Byte.valueOf(accountType.substring(0, accountType.indexOf("_"))).byteValue() + " AND key IS NULL";
				typeFilter = "account_type=" + quote(accountType);
			}
			// Trims the oldest surplus only when deleteLimit is positive. With 120 messages and a
			// limit of 100, the task gets "20"; otherwise it gets "0".
			if (deleteLimit > 0 && messages.size() > deleteLimit) {
				// executeOnExecutor exists from API 11 on. It is used there because plain
				// execute() runs tasks one after another on later versions.
				if (Build.VERSION.SDK_INT > 10) new ActivityMessageCleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "true", accountFilter, typeFilter, Integer.toString(messages.size() - deleteLimit) });
				else new ActivityMessageCleanupTask(this).execute(new String[] { "true", accountFilter, typeFilter, Integer.toString(messages.size() - deleteLimit) });
			}
			else {
				if (Build.VERSION.SDK_INT > 10) new ActivityMessageCleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "true", accountFilter, typeFilter, "0" });
				else new ActivityMessageCleanupTask(this).execute(new String[] { "true", accountFilter, typeFilter, "0" });
			}
		} else if (deleteLimit > 0 && messages.size() > deleteLimit) {
			String accountFilter;
			if (contactLabels != null && contactLabels[0] != null) {
				accountFilter = "(key=" + quote(contactLabels[0]);
				for (int x = 1; x < contactLabels.length; x++) {
					accountFilter += (" OR key=" + quote(contactLabels[x]));
				}
				accountFilter += ")";
			} else accountFilter = "account=" + quote(accountGroups[0][0].name) + " AND type=" + accountGroups[0][0].type + " AND key IS NULL";
			if (Build.VERSION.SDK_INT > 10) new ActivityMessageCleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "false", accountFilter, Integer.toString(messages.size() - deleteLimit) });
			else new ActivityMessageCleanupTask(this).execute(new String[] { "false", accountFilter, Integer.toString(messages.size() - deleteLimit) });
		}
		// Listeners are detached before the views are dropped, because every listener was built
		// with this activity.
		viewHolder.accountSpinner.setOnItemSelectedListener(null);
		viewHolder.typeSpinner.setOnItemSelectedListener(null);
		if (viewHolder.sendButton != null) viewHolder.sendButton.setOnClickListener(null);
		if (viewHolder.inputLayout != null) {
			// Relies on inputLayout having at least nine children. getChildAt returns null past
			// the end and this line would throw.
			viewHolder.inputLayout.getChildAt(0).setOnClickListener(null);
			viewHolder.inputLayout.getChildAt(2).setOnClickListener(null);
			viewHolder.inputLayout.getChildAt(4).setOnClickListener(null);
			viewHolder.inputLayout.getChildAt(6).setOnClickListener(null);
			viewHolder.inputLayout.getChildAt(8).setOnClickListener(null);
		}
		viewHolder.attachButton.setOnClickListener(null);
		viewHolder.contentLayout.removeOnLayoutChangeListener(layoutChangeListener);
		int count;
		if (contactFound) {
			// When a contact was found, the last child is the new-message composer. It is left out
			// of the per-message loop and cleared separately.
			count = viewHolder.contentLayout.getChildCount() - 1;
			if (viewHolder.toolbarLayout != null) {
				LinearLayout childLayout;
				final int rowCount = viewHolder.toolbarLayout.getChildCount();
				for (int y = 0; y < rowCount; y++) {
					childLayout = (LinearLayout) viewHolder.toolbarLayout.getChildAt(y);
					final int columnCount = childLayout.getChildCount();
					for (int x = 0; x < columnCount; x++) {
						childLayout.getChildAt(x).setOnClickListener(null);
						childLayout.getChildAt(x).setOnLongClickListener(null);
					}
				}
				viewHolder.messageInput.removeTextChangedListener(messageTextWatcher);
				if (!compact) {
					viewHolder.contentLayout.getChildAt(viewHolder.contentLayout.getChildCount() - 1).findViewById(com.lannera.droidengerlite.R.id.imbMessageNewEnlarge).setOnClickListener(null);
				}
			}
		} else count = viewHolder.contentLayout.getChildCount();
		// Starts at 1 because child 0 is not a message view.
		for (int x = 1; x < count; x++) {
			View currentMessage = viewHolder.contentLayout.getChildAt(x);
			LinearLayout childLayout = (LinearLayout) currentMessage.findViewById(com.lannera.droidengerlite.R.id.llaMessageMediaLayout);
			LinearLayout child;
			final int rowCount = childLayout.getChildCount();
			for (int y = 0; y < rowCount; y++) {
				child = (LinearLayout) childLayout.getChildAt(y);
				final int columnCount = child.getChildCount();
				for (int z = 0; z < columnCount; z++) {
					child.getChildAt(z).setOnClickListener(null);
					child.getChildAt(z).setOnLongClickListener(null);
				}
			}
			if (!compact) {
				viewHolder.contentLayout.getChildAt(x).findViewById(com.lannera.droidengerlite.R.id.imbMessageEnlarge).setOnClickListener(null);
				// In the full layout, context menus are registered on the first two children of
				// each message. In the compact layout they are registered on the message view
				// itself.
				unregisterForContextMenu(((LinearLayout) currentMessage).getChildAt(0));
				unregisterForContextMenu(((LinearLayout) currentMessage).getChildAt(1));
			} else unregisterForContextMenu(currentMessage);
		}
		intentExtras = null;
		itemSelectedListener = null;
		sendClickListener = null;
		attachClickListener = null;
		clickListener = null;
		mediaClickListener = null;
		enlargeClickListener = null;
		layoutChangeListener = null;
		messageTextWatcher = null;
		viewHolder.accountSpinner.setAdapter(null);
		viewHolder.typeSpinner.setAdapter(null);
		accountAdapter = null;
		recipientAdapter = null;
		viewHolder.statusText = null;
		viewHolder.accountSpinner = null;
		viewHolder.typeSpinner = null;
		viewHolder.titleText = null;
		viewHolder.subtitleText = null;
		viewHolder.contentLayout.removeAllViews();
		viewHolder.contentLayout = null;
		viewHolder.scrollView = null;
		viewHolder.horizontalScroll = null;
		viewHolder.inputLayout = null;
		viewHolder.attachmentsLayout = null;
		viewHolder.toolbarLayout = null;
		viewHolder.sendButton = null;
		viewHolder.attachButton = null;
		viewHolder.counterText = null;
		viewHolder.messageInput = null;
		viewHolder.subjectInput = null;
		viewHolder = null;
		accountTypes = null;
		accountGroups = null;
		accountIndexB = null;
		accountIndexA = null;
		contactNames = null;
		contactLabels = null;
		addresses = null;
		enlargeButtons.clear();
		enlargeButtons = null;
		messageViews.clear();
		messageViews = null;
		messageIndex = null;
		messages = null;
		contactUris = null;
		// currentMessage is only dereferenced when a contact was found.
		if (contactFound) {
			currentMessage.recipients = null;
			currentMessage.recipientNicks = null;
			currentMessage.recipientStates = null;
		}
		currentMessage = null;
		super.onDestroy();
	}
	
	@Override public void onPause() {
		super.onPause();
	}
	
	@Override public void onResume() {
		super.onResume();
	}
	
	/**
	 * The recipients' account choices are always saved. The composer text, media and size are
	 * saved only when the composer exists, that is when contactFound is true.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		// store the selected accounts of the recipients
		outState.putByteArray("recipients_selected_accounts", accountIndexA);
		if (contactFound) {
			// save the text and media of the new message
			viewHolder.contentLayout.getChildAt(viewHolder.contentLayout.getChildCount() - 1);
			outState.putString("newmsg_text", viewHolder.messageInput.getText().toString());
			outState.putString("newmsg_object", viewHolder.subjectInput.getText().toString());
			outState.putByte("newmsg_medianum", currentMessage.count);
			outState.putStringArrayList("newmsg_mediapath", currentMessage.recipients);
			outState.putStringArrayList("newmsg_mediauri", currentMessage.recipientNicks);
			outState.putIntArray("newmsg_mediatype", currentMessage.recipientStates);
			outState.putLong("newmsg_size", newMessageSize);
			outState.putIntegerArrayList("newmsg_sizearray", newMessageSizeArray);
			outState.putBoolean("typing", awaitingOptionChange);
			outState.putBoolean("recipient_typing", isComposing);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override public void onStart() {
		super.onStart();
		// isLocked is mirrored into the service's syncing flag, but only while the service is
		// bound.
		isLocked = true;
		if (isInitialized) {
			synchronized (ServiceNetworkMessaging.sharedLock) {
				networkService.syncing = isLocked;
			}
		}
	}
	
	@Override public void onStop() {
		super.onStop();
		// Clears a pending typing notice. It is sent only if the selected account of the first
		// recipient has a positive status.
		if (awaitingOptionChange) {
			awaitingOptionChange = false;
			if (accountGroups[0][accountIndexA[0]].status > 0) networkService.sendTypingState(awaitingOptionChange, accountGroups[0][accountIndexA[0]].name, accountIndexB[0]);
		}
		isLocked = false;
		if (isInitialized) {
			synchronized (ServiceNetworkMessaging.sharedLock) {
				networkService.syncing = isLocked;
			}
		}
	}
}
