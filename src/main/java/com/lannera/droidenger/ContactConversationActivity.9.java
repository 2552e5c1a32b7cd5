package com.lannera.droidenger;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.lannera.droidengerlite.R;

/**
 * Conversation screen for one contact or a new message to several recipients. onCreate picks the
 * layout from rotation and preferences, then reads its target from an ACTION_SENDTO intent, from a
 * notification, or from the extras.
 */
public class ContactConversationActivity extends android.support.v4.app.h implements android.support.v4.app.z
{
	ArrayList messageSizeArray;
	AccountType[][] accountGroups;
	AccountType[] accountTypes;
	ContactAccountsSpinnerAdapter accountAdapter;
	ContactAccountsSpinnerAdapter recipientAdapter;
	boolean verticalLayout;
	boolean compact;
	boolean allObjectsSet;
	boolean allTextSet;
	boolean hasAttachmentOption;
	boolean contactFound;
	boolean layoutChanged;
	boolean isEncrypted;
	boolean isLoading;
	boolean awaitingOptionChange;
	boolean isComposing;
	byte[] accountIndexA;
	byte[] accountIndexB;
	byte[] selectedAccounts;
	byte mediaPerRow;
	String[] contactNames;
	String[] contactLabels;
	String[] contactUris;
	String[] addresses;
	String accountType;
	Bitmap[] avatars;
	long newMessageSize;
	private int contactCount;
	int horizontalMargin;
	int gap;
	int mediaPadding;
	int position;
	int columnCount;
	int deleteLimit;
	int accountsCount;
	int accountSelectionCriteria = 0;
	private boolean fromSmsTo = false;
	private boolean fromEmail = false;
	String currentAccount;
	String currentStatus;
	private Bundle intentExtras = null;
	MessageDataType currentMessage;
	IncomingIntentReceiver broadcastReceiver;
	ConversationViews viewHolder;
	List messages;
	List enlargeButtons;
	List messageViews;
	Bundle savedState;
	Bundle contactExtras;
	android.support.v4.a.j contentView;
	public static Bitmap outgoingIcon;
	public static Bitmap incomingIcon;
	AdapterView.OnItemSelectedListener itemSelectedListener = new SpinnerItemSelectedListener(this);
	private android.view.View.OnClickListener clickListener = new ResetClickListener(this);
	View.OnLayoutChangeListener layoutChangeListener = new ScrollLayoutListener(this);
    ServiceConnection serviceConnection = new ConversationServiceConnection(this);
	ArrayList accountList;
	byte[][][] accountDetails;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		// A started service keeps running after this activity unbinds from it, because it was not
		// only bound.
		startService(new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class));
		
		accountList = new ArrayList();
		awaitingOptionChange = false;
		isComposing = false;
		
		currentAccount = ServiceNetworkMessaging.dateFormat.format(new Date());
		// 86400000 ms is 24 hours, so currentStatus holds yesterday's date in the service's format
		// and currentAccount holds today's.
		currentStatus = ServiceNetworkMessaging.dateFormat.format(new Date(System.currentTimeMillis() - 86400000));
				
		Intent intent = this.getIntent();    
		Bundle extras = intent.getExtras();
		
		SharedPreferences generalOptions = getSharedPreferences("general_preferences", MODE_PRIVATE);
		// Compact only when the preference is "0". A value that is not numeric makes
		// Integer.valueOf throw.
		this.compact = Integer.valueOf(
			generalOptions.getString("pref_key_display_messages", "0")) == 0 ? true : false;
		boolean autoDelete = generalOptions.getBoolean("pref_key_auto_delete", false);
		if (autoDelete)
			deleteLimit = generalOptions.getInt("pref_key_delete_limit", 100);
		else
			deleteLimit = -1;
		this.accountSelectionCriteria = Integer.valueOf(
			generalOptions.getString("pref_key_account_selection_criteria", "0"));
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation)
		{
			case Surface.ROTATION_0 :
			case Surface.ROTATION_180 :
			{
				// Portrait always forces compact, whatever the preference says. Only landscape
				// honours it, and compact landscape uses the vertical layout.
				this.compact = true;
				this.verticalLayout = false;
				setContentView(R.layout.activity_contact_conversation);
				break;
			}
			case Surface.ROTATION_90 :
			case Surface.ROTATION_270 :
			{
				if (compact)
				{
					this.compact = true;
					this.verticalLayout = true;
					setContentView(R.layout.activity_contact_conversation_vertical);
				}
				else
				{
					this.compact = false;
					this.verticalLayout = false;
					setContentView(R.layout.activity_contact_conversation);
				}
				break;
			}
		}
		
		// Calculate sizes based on rotation and layout.
		if (compact)
		{
			float realWidth = metrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
			// Number of 60dp media cells that fit in the screen width less 40dp, truncated.
			// Example: at 480px wide and density 1.5, (480 - 60) / 90 = 4.67, so 4.
			mediaPerRow = (byte) (int) (realWidth / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics));
			horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
			gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			mediaPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
		}
		else
		{
			// Both sizes scale with the same density, so this is normally 3 on any screen.
			mediaPerRow = (byte) (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, metrics) /
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics));
			horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			mediaPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
			// Screen height less two gaps, a 45dp strip and 20 raw pixels. Example: at 800px high
			// and density 1.5, 800 - 60 - 67 - 20 = 653.
			position = metrics.heightPixels - (gap * 2) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics) - 20;
		}
		
		columnCount = this.mediaPerRow;
        allObjectsSet = false;
        allTextSet = false;
        hasAttachmentOption = false;
        accountsCount = 0;
        layoutChanged = false;
        isEncrypted = false;
		isLoading = false;
		enlargeButtons = new ArrayList();
		messageViews = new ArrayList();

        // Three entry paths follow: a share-to target, a tap on a notification, or extras from
        // inside the app. Each repeats the receiver, binding and view setup, so a change to one
        // must be mirrored in the other two.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SENDTO))
        {
			this.contactExtras = new Bundle();
			String dataString = intent.getDataString();
			
			if (intent.getScheme().equals("smsto"))
			{
				// Takes the text after the first ':' and strips dashes and spaces before the
				// contacts lookup.
				String smsNumber = dataString.substring(dataString.indexOf(':') + 1);
				smsNumber = smsNumber.replaceAll("-", "").replaceAll(" ", "");
				
				Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(smsNumber));
				Cursor lookupCursor = this.getContentResolver().query(lookupUri,
					new String[]{ PhoneLookup._ID, PhoneLookup.DISPLAY_NAME },
					null, null, null);
				// With no match the number stands in as the name, and contact_id is left unset.
				if (lookupCursor.getCount() > 0)
				{
					lookupCursor.moveToFirst();
					this.contactExtras.putString("contact_id", lookupCursor.getString(0));
					this.contactExtras.putString("contact_data", smsNumber);
					this.contactExtras.putString("contact_name", lookupCursor.getString(1));
				}
				else
				{
					this.contactExtras.putString("contact_data", smsNumber);
					this.contactExtras.putString("contact_name", smsNumber);
				}
				lookupCursor.close();

				this.fromSmsTo = true;
				// 18 tags targets that come from smsto. The email branch uses 19.
				this.contactExtras.putByte("contact_type", (byte) 18);
			}
			else
			{
				// Any scheme other than smsto is parsed as an email address.
				String emailAddress = dataString.substring(dataString.indexOf(':') + 1);
				String potentialExtras = null;
				String subjectString = null;
				String bodyString = null;
				int subjectIndex = emailAddress.indexOf("?subject=");
				if (subjectIndex > 0)
				{
					if (this.intentExtras == null)
						this.intentExtras = new Bundle();
					potentialExtras = emailAddress.substring(subjectIndex + 9);
					emailAddress = emailAddress.substring(0, subjectIndex);

					int bodyIndex = potentialExtras.indexOf("&body=");
					if (bodyIndex > 0)
					{
						if (this.intentExtras == null)
							this.intentExtras = new Bundle();
						bodyString = potentialExtras.substring(bodyIndex + 6);
						potentialExtras = potentialExtras.substring(0, bodyIndex);
					}
				}
				if (potentialExtras != null)
				{
					subjectString = Uri.decode(potentialExtras);
					this.intentExtras.putString(Intent.EXTRA_SUBJECT, subjectString);
				}
				if (bodyString != null)
				{
					bodyString = Uri.decode(bodyString);
					this.intentExtras.putString(Intent.EXTRA_TEXT, bodyString);
				}

				final ContentResolver lookupReference = getContentResolver();
				// The lookup uses the address still encoded, while contact_data stores the decoded
				// form.
				final Uri lookupContentUri = Uri.withAppendedPath(
					CommonDataKinds.Email.CONTENT_LOOKUP_URI, emailAddress);
				final String emailAddressString = Uri.decode(emailAddress);
				Cursor lookupResults = lookupReference.query(lookupContentUri,
					new String[]{
						CommonDataKinds.Email.CONTACT_ID,
						CommonDataKinds.Email.DISPLAY_NAME
					}, null, null, null);

				if (lookupResults.getCount() > 0)
				{
					lookupResults.moveToFirst();
					this.contactExtras.putString("contact_id", lookupResults.getString(0));
					this.contactExtras.putString("contact_data", emailAddressString);
					this.contactExtras.putString("contact_name", lookupResults.getString(1));
				}
				else
				{
					this.contactExtras.putString("contact_data", emailAddressString);
					this.contactExtras.putString("contact_name", emailAddressString);
				}
				lookupResults.close();
				this.fromEmail = true;
				this.contactExtras.putByte("contact_type", (byte) 19);
			}
			this.savedState = savedInstanceState;
			this.contentView = android.support.v4.a.j.a(this);
			this.broadcastReceiver = new IncomingIntentReceiver(this, (byte) 0);
			this.contentView.a(broadcastReceiver, new IntentFilter("ACTIVITY_CONTACT_CONVERSATION"));
			final Intent serviceIntent = new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			
			viewHolder = new ConversationViews(this, (byte) 0);
			viewHolder.accountSpinner = (Spinner) this.findViewById(R.id.spnUserAccounts);
			viewHolder.typeSpinner = (Spinner) this.findViewById(R.id.spnRecipientsAccounts);
			viewHolder.titleText = (TextView) this.findViewById(R.id.txtRecipientStatustext);
			viewHolder.subtitleText = (TextView) this.findViewById(R.id.txtRecipientStatustextLabel);
			viewHolder.contentLayout = (LinearLayout) this.findViewById(R.id.llaMessages);
			// Only one of the two scroll fields is set, depending on compact. Code that reads them
			// must check the same flag.
			if (compact)
				viewHolder.scrollView = (ScrollView) findViewById(R.id.scrScrollMessages);
			else
				viewHolder.horizontalScroll = (HorizontalScrollView) findViewById(R.id.scrScrollMessages);
			viewHolder.attachButton = (ImageButton) findViewById(R.id.imbLoadPreviousMessage);
			
			viewHolder.attachButton.setOnClickListener(this.clickListener);
			viewHolder.contentLayout.addOnLayoutChangeListener(this.layoutChangeListener);
			
			// The icons are static, so they are shared by every instance, and the most recently
			// created activity sets them.
			if (compact)
			{
				outgoingIcon = ServiceNetworkMessaging.messageOutVertImage;
				incomingIcon = ServiceNetworkMessaging.messageInVertImage;
			}
			else
			{
				outgoingIcon = ServiceNetworkMessaging.messageOutImage;
				incomingIcon = ServiceNetworkMessaging.messageInImage;
			}
        }
        else if (extras.getBoolean("com.lannera.fromnotification", false))
        {
			this.contactExtras = extras;
			this.savedState = savedInstanceState;
			this.contentView = android.support.v4.a.j.a(this);
			this.broadcastReceiver = new IncomingIntentReceiver(this, (byte) 0);
			this.contentView.a(broadcastReceiver, new IntentFilter("ACTIVITY_CONTACT_CONVERSATION"));
			final Intent serviceIntent = new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			
			viewHolder = new ConversationViews(this, (byte) 0);
			viewHolder.accountSpinner = (Spinner) this.findViewById(R.id.spnUserAccounts);
			viewHolder.typeSpinner = (Spinner) this.findViewById(R.id.spnRecipientsAccounts);
			viewHolder.titleText = (TextView) this.findViewById(R.id.txtRecipientStatustext);
			viewHolder.subtitleText = (TextView) this.findViewById(R.id.txtRecipientStatustextLabel);
			viewHolder.contentLayout = (LinearLayout) this.findViewById(R.id.llaMessages);
			if (compact)
				viewHolder.scrollView = (ScrollView) findViewById(R.id.scrScrollMessages);
			else
				viewHolder.horizontalScroll = (HorizontalScrollView) findViewById(R.id.scrScrollMessages);
			viewHolder.attachButton = (ImageButton) findViewById(R.id.imbLoadPreviousMessage);
			
			viewHolder.attachButton.setOnClickListener(this.clickListener);
			viewHolder.contentLayout.addOnLayoutChangeListener(this.layoutChangeListener);
			
			if (compact)
			{
				outgoingIcon = ServiceNetworkMessaging.messageOutVertImage;
				incomingIcon = ServiceNetworkMessaging.messageInVertImage;
			}
			else
			{
				outgoingIcon = ServiceNetworkMessaging.messageOutImage;
				incomingIcon = ServiceNetworkMessaging.messageInImage;
			}
        }
        else
        {
			this.contactExtras = null;
			this.savedState = null;
			// "sendmsg" selects new-message mode. Otherwise an existing conversation is opened by
			// its message key.
			this.contactFound = extras.getBoolean("com.lannera.sendmsg");
			if (contactFound)
			{
				this.currentMessage = new MessageDataType();
				// Restores the draft from saved state. These keys must match the ones used when
				// the state was saved.
				if (savedInstanceState != null)
				{
					awaitingOptionChange = savedInstanceState.getBoolean("typing", false);
					isComposing = savedInstanceState.getBoolean("recipient_typing", false);
					currentMessage.mimeType = savedInstanceState.getString("newmsg_text");
					currentMessage.attachment = savedInstanceState.getString("newmsg_object");
					currentMessage.count = savedInstanceState.getByte("newmsg_medianum");
					currentMessage.recipients = savedInstanceState.getStringArrayList("newmsg_mediapath");
					currentMessage.recipientNicks = savedInstanceState.getStringArrayList("newmsg_mediauri");
					currentMessage.recipientStates = savedInstanceState.getIntArray("newmsg_mediatype");
					this.newMessageSize = savedInstanceState.getLong("newmsg_size");
					messageSizeArray = savedInstanceState.getIntegerArrayList("newmsg_sizearray");
				}
				else
				{
					currentMessage.recipients = new ArrayList();
					currentMessage.recipientNicks = new ArrayList();
					currentMessage.mimeType = null;
					currentMessage.attachment = null;
					newMessageSize = 0;
					messageSizeArray = new ArrayList();
					intentExtras = extras.getBundle("com.lannera.sendintent.data");
				}
				this.contactNames = extras.getStringArray("com.lannera.keys");
				Parcelable[] tempAccountTypes = extras.getParcelableArray("com.lannera.useraccounts");
				this.accountTypes = new AccountType[tempAccountTypes.length];
				for (int i = 0; i < accountTypes.length; i++)
					accountTypes[i] = (AccountType) tempAccountTypes[i];
				// "recipientsnumber" sets the group count. Every index from 0 to count - 1 needs
				// its own "recipientsaccounts" + i array, or its length lookup throws.
				this.accountGroups = new AccountType[extras.getInt("com.lannera.recipientsnumber")][];
				accountDetails = new byte[accountGroups.length][][];
				avatars = new Bitmap[accountGroups.length];
				addresses = new String[accountGroups.length];
				contactUris = new String[accountGroups.length];
				for (int i = 0; i < accountGroups.length; i++)
				{
					Parcelable[] tempAccountGroup = extras.getParcelableArray("com.lannera.recipientsaccounts" + i);
					accountGroups[i] = new AccountType[tempAccountGroup.length];
					accountDetails[i] = new byte[tempAccountGroup.length][];
					for (int j = 0; j < accountGroups[i].length; j++)
					{
						accountGroups[i][j] = (AccountType) tempAccountGroup[j];
						// For types 18 and 19 the display name is the address itself.
						if (accountGroups[i][j].type == 18 || 
							accountGroups[i][j].type == 19)
						{
							accountGroups[i][j].displayName = accountGroups[i][j].name;
						}
					}
					avatars[i] = (Bitmap) extras.getParcelable("com.lannera.recipientsphoto"+i);
					addresses[i] = extras.getString("com.lannera.recipientkey"+i);
					contactUris[i] = extras.getString("com.lannera.contacturi"+i);
				}
				contactLabels = extras.getStringArray("com.lannera.recipientsname");
				// accountType is set only for one recipient with exactly one account.
				if (accountGroups.length == 1 && accountGroups[0].length == 1)
				{
					this.accountType = accountGroups[0][0].type + "_" + accountGroups[0][0].name;
				}
				this.accountIndexA = new byte[accountGroups.length];
				this.accountIndexB = new byte[accountGroups.length];
				// The adapters are built once, on the first pass. The loop otherwise only zeroes
				// the indexes.
				for (int i = 0; i < accountGroups.length; i++)
				{
					this.accountIndexA[i] = 0;
					this.accountIndexB[i] = 0;
					if (i == 0)
					{
						this.accountAdapter = new ContactAccountsSpinnerAdapter(this, true,
							getResources());
						this.recipientAdapter = new ContactAccountsSpinnerAdapter(this, false,
							getResources());
					}
				}
			}
			else
			{
				this.contactNames = new String[1];
				contactNames[0] = extras.getString("com.lannera.messagekey");
				this.contactLabels = new String[1];
				contactLabels[0] = extras.getString("com.lannera.title");
				this.accountType = extras.getString("com.lannera.accounts");
				String contactUriString = extras.getString("com.lannera.contacturi");
				if (contactUriString != null)
				{
					this.contactUris = new String[1];
					this.contactUris[0] = contactUriString;
				}
			}
			this.contentView = android.support.v4.a.j.a(this);
			broadcastReceiver = new IncomingIntentReceiver(this, (byte) 0);
			contentView.a(broadcastReceiver, new IntentFilter("ACTIVITY_CONTACT_CONVERSATION"));
			Intent serviceIntent = new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			

			viewHolder = new ConversationViews(this, (byte) 0);
			viewHolder.accountSpinner = (Spinner) this.findViewById(R.id.spnUserAccounts);
			viewHolder.typeSpinner = (Spinner) this.findViewById(R.id.spnRecipientsAccounts);
			viewHolder.titleText = (TextView) this.findViewById(R.id.txtRecipientStatustext);
			viewHolder.subtitleText = (TextView) this.findViewById(R.id.txtRecipientStatustextLabel);
			viewHolder.contentLayout = (LinearLayout) this.findViewById(R.id.llaMessages);
			if (compact)
				viewHolder.scrollView = (ScrollView) findViewById(R.id.scrScrollMessages);
			else
				viewHolder.horizontalScroll = (HorizontalScrollView) findViewById(R.id.scrScrollMessages);
			viewHolder.attachButton = (ImageButton) findViewById(R.id.imbLoadPreviousMessage);
			
			viewHolder.attachButton.setOnClickListener(this.clickListener);
			viewHolder.contentLayout.addOnLayoutChangeListener(this.layoutChangeListener);
			
			if (compact)
			{
				outgoingIcon = ServiceNetworkMessaging.messageOutVertImage;
				incomingIcon = ServiceNetworkMessaging.messageInVertImage;
			}
			else
			{
				outgoingIcon = ServiceNetworkMessaging.messageOutImage;
				incomingIcon = ServiceNetworkMessaging.messageInImage;
			}
			
			if (contactFound)
			{
				viewHolder.subtitleText.setText(getResources().getString(
					R.string.STATUS_LABEL) + "    ");

				// Must run after accountGroups and the index arrays are filled above.
				buildAccountIndexes();
				
				if (savedInstanceState != null)
				{
					// After a restore, the saved per-recipient selection is used and the
					// preference criteria is replaced with -1.
					accountSelectionCriteria = -1;
					selectedAccounts = savedInstanceState.getByteArray("recipients_selected_accounts");
				}
				
				viewHolder.accountSpinner.setAdapter(accountAdapter);
					viewHolder.typeSpinner.setAdapter(recipientAdapter);
				
				viewHolder.accountSpinner.setOnItemSelectedListener(itemSelectedListener);
				viewHolder.typeSpinner.setOnItemSelectedListener(itemSelectedListener);
			}
			else
			{
				viewHolder.statusText = (TextView) this.findViewById(R.id.txtConversationTitle);
				viewHolder.accountSpinner.setVisibility(View.GONE);
				viewHolder.typeSpinner.setVisibility(View.GONE);
				viewHolder.titleText.setVisibility(View.GONE);
				viewHolder.subtitleText.setVisibility(View.GONE);
				viewHolder.statusText.setText(contactLabels[0]);
				viewHolder.statusText.setVisibility(View.VISIBLE);
				TextView accountSelectionLabel = (TextView) this.findViewById(R.id.txtAccountSelection);
				accountSelectionLabel.setVisibility(View.INVISIBLE);
			}
			// More than one label means several recipients, so the new-message view is built
			// first.
			if (contactLabels.length > 1)
			{
				buildNewMessageView();
				d().a(1, this);
			}
			else
				d().a(0, this);
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (this.compact)
		{
			// The child index is mapped to an index in messages. A negative accountsCount shifts
			// it down by one. Otherwise accountsCount is added as an offset.
			if (this.accountsCount < 0)
			{
				this.contactCount = viewHolder.contentLayout.indexOfChild(view) - 1;
			}
			else
				this.contactCount = viewHolder.contentLayout.indexOfChild(view) + this.accountsCount;
				
		}
		else
		{
			// In the wide layout each message view sits inside a container, so the container's
			// index is used.
			if (this.accountsCount < 0)
			{
				this.contactCount =
					viewHolder.contentLayout.indexOfChild((View) view.getParent()) - 1;
			}
			else
				this.contactCount =
					viewHolder.contentLayout.indexOfChild((View) view.getParent()) + this.accountsCount;
		}
		MenuInflater inflater = getMenuInflater();
		int position = ((LinearLayout) view.getParent()).indexOfChild(view);
		MessageDataType selectedMessage = (MessageDataType) this.messages.get(this.contactCount);
		boolean menuInflated = false;
		if (selectedMessage.type == 18)
		{
			String potentialPhoneNumber = selectedMessage.subject;
			try
			{
				// Only a numeric address gets the phone menu.
				if (potentialPhoneNumber.charAt(0) == '+')
					Long.parseLong(potentialPhoneNumber.substring(1));
				else
					Long.parseLong(potentialPhoneNumber);
				// Only a numeric address that is not already in the contacts gets the phone menu.
				final Uri lookupUri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(selectedMessage.subject));
				Cursor checkCursor =
					this.getContentResolver().query(lookupUri,
					new String[]{ PhoneLookup.DISPLAY_NAME }, null, null, null);
				if (checkCursor == null || checkCursor.getCount() <= 0)
				{
					inflater.inflate(R.menu.message_phone_context_menu_layout, menu);

					Resources resources = this.getResources();
					// Item 4 of the phone menu is the add-contact entry. Its title wraps the
					// address in two strings.
					MenuItem addNewContact = (MenuItem)menu.getItem(4);
					addNewContact.setTitle(new StringBuilder(resources.getString(R.string.menu_add_contact1)).append(" ")
							.append(selectedMessage.subject).append(" ").append(resources.getString(R.string.menu_add_contact2))
							.toString());
				}
				else
				{
					inflater.inflate(R.menu.message_context_menu_layout, menu);
				}
				checkCursor.close();
				menuInflated = true;
			}
			catch (NumberFormatException e)
			{
				// Not a phone number; the default menu is used.
			}
		}
		if (!menuInflated)
		{
			inflater.inflate(R.menu.message_context_menu_layout, menu);
		}

		menu.setHeaderTitle(R.string.menu_message_title);
		// Item 1 is always hidden. Item 2 is hidden for an existing conversation and becomes
		// "forward" when flags is 1.
		if (!contactFound)
		{
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}
		else
		{
			menu.getItem(1).setVisible(false);
			if (selectedMessage.flags == 1)
				menu.getItem(2).setTitle(R.string.menu_message_forward);
		}
		// Item 3 is hidden for several recipients and disabled when there is at most one message.
		if (contactFound && accountGroups.length > 1)
			menu.getItem(3).setVisible(false);
		else if (this.messages.size() <= 1)
			menu.getItem(3).setEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}
}
