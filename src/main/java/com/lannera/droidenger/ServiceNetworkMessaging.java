package com.lannera.droidenger;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.WindowManager;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.message.MsnControlMessage;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.sasl.SASLPlainMechanism;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * 
 * Service responsible for the main communications management.
 * It runs in the foreground and keeps all network communications functions and relative data inside its memory space; activities reach it via the binder
 *
 */
public class ServiceNetworkMessaging extends Service {

	/**
	 * The same ServiceBinder instance is handed out by every onBind call, so all bound activities
	 * share one back reference to this service.
	 */
	private final IBinder binder = new ServiceBinder(this); // Binder used by the activities to connect with the service functions
	/**
	 * Holds ContactEntry objects. reloadAccountData sets it to null before starting
	 * ContactLoadTask, and the contact entry methods below do nothing while it is null.
	 */
	public ArrayList contactList; // List of the logical contacts
	/**
	 * reloadAccountData sets it to null under accountLock, which refreshPresence reads as "lists
	 * not loaded". addAccount and removeAccount point it at friendListsPerUser after changing that
	 * list.
	 */
	public ArrayList friendLists; // Per-account friend lists
	public ArrayList allFriends;
	public Object accountLock; // Lock guarding the per-account lists
	public ArrayList intentQueue; // Intents broadcast about message status changes
	/**
	 * Conversation data. reloadConversations sets all three to null before ConversationLoadTask
	 * starts, so readers must allow null in between.
	 */
	public ArrayList conversationList;
	public HashMap conversationsByKey;
	public HashMap conversationsById;
	/**
	 * These lists are static, so they outlive any single service instance until onDestroy clears
	 * and nulls them.
	 */
	public static ArrayList contactIdList;
	public static ArrayList keyList;
	public static ArrayList currentKeyList;
	static ArrayList contactNameList;
	/**
	 * The foreground notification from onCreate and the message notification share this id. Each
	 * message notification therefore replaces the foreground one, and clearing re-posts a bare
	 * notification under it.
	 */
	private final static int NOTIFICATION_ID = 1; // Constant ID for the service notification
	static EventQueue presenceQueue;
	static boolean startupPending = true;
	/**
	 * onCreate assigns false, which autoboxes to the shared Boolean.FALSE object, and the wait at
	 * the end of onCreate synchronizes on that same object.
	 */
	static Boolean ready; // Flag used to synchronize the startup
	/**
	 * Created in onCreate and set to null in onDestroy; prepareStartup runs while its caller holds
	 * it.
	 */
	public static Object sharedLock;
	static Object syncObject;
	static boolean stopRequested = false;
	/**
	 * Incremented once per prepareStartup call and not reset by onCreate.
	 */
	static int startCounter = 0;
	/**
	 * Reset to 0 on every onCreate.
	 */
	static int loadedContactCount;
	static com.a.a.a.a.i destroyListener; // Licence checker, released in onDestroy
	static com.a.a.a.a.m eventListener; // Licence check callback
	public static AccountDatabaseHelper accountDatabase; // Reference to the global account database wrapper
	public static MessagesDatabaseHelper messageDatabase; // Reference to the global message database wrapper
	public static ImageCache imageCache; // Reference to the image cache
	/**
	 * Registered for the sms send action by onCreate, when an sms account was loaded, and by
	 * addAccount. removeAccount and onDestroy unregister it.
	 */
	SmsStatusReceiver smsSentReceiver; // Receiver used for sms sending status intents
	SmsManager smsManager;
	/**
	 * Carries RECONNECT_MESSAGE messages whose obj is an account's reconnectData. loginAccount and
	 * removeAccount remove them by that pair before dropping the object.
	 */
	ReconnectHandler serviceHandler;
	boolean bootRequested; // Set from the boot extra of the start intent
	ConnectivityReceiver connectivityReceiver; // Receiver used for connectivity changes intent
	PeopleChangeObserver contactObserver; // Contacts data changes observer
	/**
	 * Both are keyed by the message id cast to int. sendMessage sets count 0 and limit 5 for a
	 * multipart sms, and onDestroy clears and nulls both.
	 */
	SparseIntArray retryCounts;
	SparseIntArray retryLimits;
	private int notificationCount; // Number of pending messages shown in the message notification
	private int contactCount; // Number of different contacts having pending messages
	private ArrayList notifiedAddresses; // List of contacts having pending messages
	private Bitmap launcherIcon;
	/**
	 * Keys are the account types with a pending incoming message. SparseIntArray keeps its keys
	 * sorted, so the type labels in the summary text come out in ascending type order.
	 */
	private SparseIntArray notifiedProtocols; // List of protocols with a pending incoming message
	/**
	 * Both are chosen again on every showMessageNotification call, from either the account
	 * preferences or the general ones.
	 */
	private Uri notificationSound;
	private long vibrationDuration;
	/**
	 * One player is created in onCreate and reused for every notification sound; onDestroy stops
	 * and releases it.
	 */
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	/**
	 * Kept so that a reload can cancel the loader that is still running before it starts a new
	 * one.
	 */
	private ContactLoadTask contactLoader;
	private ConversationLoadTask conversationLoader;
	/**
	 * Notification texts read from resources in onCreate and joined with single spaces in
	 * showMessageNotification.
	 */
	String usingText;
	String singleMsgTitle;
	String multiMsgTitle;
	String fromText;
	String contactsText;
	String openAddress;
	String openContactUri;
	String openAccountType;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Public aliases of accountUsers, accountUserCount, smsAccountIndex and emailAccountFound,
	 * copied after every change in onCreate, addAccount and removeAccount. The byte fields keep
	 * the count and the index within -128 to 127.
	 */
	public ArrayList<AccountTypeUser> accounts;
	public byte userCount;
	public byte smsUserIndex;
	public boolean emailAccountFlag;
	public static Bitmap fileNotFoundImage;
	public static Bitmap defaultContactImage;
	public static Bitmap defaultContactImageThemed;
	public static Bitmap messageOutImage;
	public static Bitmap messageInImage;
	public static Bitmap messageInVertImage;
	public static Bitmap messageOutVertImage;
	public static Bitmap editIcon;
	public static Bitmap messageOkImage;
	public static Bitmap messageErrorImage;
	public static Bitmap messageDeliveredImage;
	public static Bitmap messageUnreadImage;
	public static Bitmap messageRunningImage;
	public static Bitmap peopleIcon;
	public static Bitmap musicIcon;
	public static Bitmap fileIcon;
	public static Bitmap[] protocolIcons; // Protocol icons, indexed by account type
	public static int[] protocolIconIds; // Protocol icon resource ids, indexed by account type
	/**
	 * Six entries indexed by contact status 0 to 5, the codes that refreshPresence and
	 * updatePresenceStatus assign.
	 */
	public static Bitmap[] statusIcons;
	private static Pattern smileyPattern; // Pattern used to match smiley text codes
	public static String[] messageStatusStrings;
	public static String[] monthNames;
	public static String todayLabel;
	public static String yesterdayLabel;
	/**
	 * Locale.US keeps the formatted dates in ASCII digits whatever the device language.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static HashMap smileyImages; // Preloaded smiley bitmaps
	private static HashMap smileySpans; // Preloaded smiley spans
	private static String[] smileyCodes; // Smiley text codes
	public static String statusTextDefault;
	public static String typingText;
	public static String mediaPresentText;
	/**
	 * Rows are added in descending type order, with type 19 accounts moved to the end. A type 18
	 * account therefore comes first unless a row has a type above 19. accountSettings stays
	 * index-parallel to this list.
	 */
	ArrayList accountUsers;
	byte accountUserCount;
	byte smsAccountIndex;
	ArrayList accountSettings;
	ArrayList loadedContacts;
	/**
	 * Holds friend lists for the chat accounts only, since sms and email accounts get none. The
	 * list index is the account index minus one when the sms account comes before that account.
	 * reloadAccountData nulls friendLists but keeps this list.
	 */
	ArrayList friendListsPerUser;
	ArrayList loadedConversations;
	ArrayList<HashMap<String, String>> conversationAccountIndex;
	/**
	 * General preferences filled by loadGeneralSettings. applySmileys and showMessageNotification
	 * read it, so it must be set before they run.
	 */
	static NotificationState generalSettings;
	/**
	 * Static so that the static network checks can use it. It is set in onCreate and is null after
	 * onDestroy.
	 */
	private static ConnectivityManager connectivityManager;
	boolean messageListShown = false;
	boolean profilesShown = false;
	boolean emailAccountFound;
	boolean connectAfterLoad;
	boolean conversationShown = false;
	boolean lastNoConnectivity = true;
	boolean conversationVisible = false;
	boolean friendsShown = false;
	private ContactLoadTask contactLoadPending;

	/**
	 * --- SERVICE METHODS ---
	 */
	
	/**
	 * Called at service binding.
	 * The returned instance provides a backreference to service functions
	 */
	@Override
	public IBinder onBind(Intent t) {

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning false tells Android not to call onRebind when clients bind again after all of
		// them have unbound.
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	/**
	 * Replaces the smiley text codes found in the input with their images
	 */
	public static CharSequence applySmileys(CharSequence input, Context c) {

		// Null input, empty input or smileys turned off return the input object unchanged.
		// Otherwise a new SpannableStringBuilder copy is returned, even when no code matches.
		// onCreate must already have set generalSettings, smileyPattern and both smiley maps.
		if (input != null && input.length() > 0 && generalSettings.smileysEnabled) {
			
			SpannableStringBuilder ssb = new SpannableStringBuilder(input);
			Matcher matcher = smileyPattern.matcher(input);
			// The first smiley found reuses the preloaded span
			if (matcher.find()) {
				ssb.setSpan(smileySpans.get(matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The following smileys get a new span each
			while (matcher.find()) {
				// For a text holding codes A and then B, A takes the shared span from smileySpans
				// and B gets a fresh ImageSpan built from smileyImages. Both are looked up by the
				// exact matched code.
				ImageSpan imageSpan = new ImageSpan(c, (Bitmap)smileyImages.get(matcher.group()));
				ssb.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ssb;
		}
		return input;
	}

	/**
	 * Shows (or updates) the notification for an incoming message, then plays the sound and vibrates
	 */
	public final synchronized void showMessageNotification(String title, String contactKey, byte type, ConversationState prefs) {

		// All three notification methods are synchronized on this service because they share
		// notificationCount, contactCount, notifiedProtocols and notifiedAddresses.
		String notificationTitle;
		String notificationText;

		// prefs.customNotification selects the account's own notification settings; otherwise the general ones
		// apply. Either way, a disabled notification returns before anything is shown or played.
		if (prefs.customNotification) {
			if (!prefs.playNotification) {
				return;
			}
			notificationSound = prefs.soundUri;
			// vibrationLength carries the vibration length in milliseconds: 100, 250 or 500, as
			// mapped from pref_key_vibration_scheme.
			vibrationDuration = prefs.vibrationLength;
			// The AudioManager is read only for the ringer check below. Vibration mode 1 vibrates
			// only while the ringer is in vibrate mode, mode 0 turns it off, and any other mode
			// keeps the mapped length.
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// No vibration when disabled, or when limited to vibrate mode and the phone is not in that mode
			if (prefs.vibrateMode == 0 || (prefs.vibrateMode == 1 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)) {
				vibrationDuration = 0L;
			}
		}
		else {
			if (!generalSettings.playNotification) {
				return;
			}
			notificationSound = generalSettings.soundUri;
			// vibrationLength carries the general vibration length, mapped the same way in
			// loadGeneralSettings.
			vibrationDuration = generalSettings.vibrationLength;
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// No vibration when disabled, or when limited to vibrate mode and the phone is not in that mode
			if (generalSettings.vibrationMode == 0 || (generalSettings.vibrationMode == 1 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)) {
				vibrationDuration = 0L;
			}
		}

		if (notificationCount != 0) {
			// A notification is already shown: this becomes a summary
			notifiedProtocols.put(type, notificationCount);
			notificationCount++;
			// The title counts messages: message three gives "3 " followed by multiMsgTitle.
			notificationTitle = notificationCount + " " + multiMsgTitle;
			int count = notifiedAddresses.size();
			// Every '+' is replaced, not only the first: "+391234" becomes "0391234", the same
			// form the first-message branch stores and clearNotificationForAddress compares
			// against.
			if (contactKey.charAt(0) == '+') {
				contactKey = contactKey.replace('+', '0');
			}
			boolean notifiedContact = false;
			// contactCount counts distinct normalized addresses, so a repeated address only raises
			// notificationCount.
			for (int i = 0; i < count; i++) {
				if (((String)notifiedAddresses.get(i)).equals(contactKey)) {
					notifiedContact = true;
					break;
				}
			}
			if (!notifiedContact) {
				contactCount++;
				notifiedAddresses.add(contactKey);
			}
			String statusFrom;
			// Example: messages from one contact give fromText + " " + title, and messages from
			// three contacts give fromText + " 3 " + contactsText.
			if (contactCount == 1) {
				statusFrom = fromText + " " + title;
			}
			else {
				statusFrom = fromText + " " + contactCount + " " + contactsText;
			}
			// With one type the text ends in usingText and that type's label. With types 18 and 19
			// it ends " [Sms, Email]". A type with no case adds no label, but a ", " separator is
			// still added before it.
			int countProtocol = notifiedProtocols.size();
			if (countProtocol <= 1)
				notificationText = statusFrom + " " + usingText + " ";
			else {
				notificationText = statusFrom + " [";
			}
			for (int i = 0; i < countProtocol; i++) {
				if (i > 0) {
					notificationText += ", ";
				}
				int currentType = notifiedProtocols.keyAt(i);
				switch (currentType) {
					case 0:
					notificationText += "Aim";
					break;

					case 1:
					notificationText += "Msn";
					break;

					case 2:
					notificationText += "Yahoo";
					break;

					case 3:
					notificationText += "Skype";
					break;

					case 4:
					notificationText += "Qq";
					break;

					case 5:
					notificationText += "Gtalk";
					break;

					case 6:
					notificationText += "Icq";
					break;

					case 7:
					notificationText += "Jabber";
					break;

					case 8:
					notificationText += "Netmeeting";
					break;

					case 9:
					notificationText += "Facebook";
					break;

					case 10:
					notificationText += "Whatsapp";
					break;

					case 18:
					notificationText += "Sms";
					break;

					case 19:
					notificationText += "Email";
					break;

					default:
					break;
				}
			}
			if (countProtocol > 1)
				notificationText += "]";
		}
		else {
			// First pending message: the title is singleMsgTitle, and the text names the sender
			// and the label of this message's type.
			notificationTitle = singleMsgTitle;
			notificationText = fromText + " " + title + " " + usingText + " ";
			switch (type) {
				case 0:
				notificationText += "Aim";
				break;

				case 1:
				notificationText += "Msn";
				break;

				case 2:
				notificationText += "Yahoo";
				break;

				case 3:
				notificationText += "Skype";
				break;

				case 4:
				notificationText += "Qq";
				break;

				case 5:
				notificationText += "Gtalk";
				break;

				case 6:
				notificationText += "Icq";
				break;

				case 7:
				notificationText += "Jabber";
				break;

				case 8:
				notificationText += "Netmeeting";
				break;

				case 9:
				notificationText += "Facebook";
				break;

				case 10:
				notificationText += "Whatsapp";
				break;

				case 18:
				notificationText += "Sms";
				break;

				case 19:
				notificationText += "Email";
				break;

				default:
				break;
			}
			// Starts both counters at 1 and records this type and address, so the next call takes
			// the summary branch.
			contactCount = 1;
			notificationCount = 1;
			notifiedProtocols.append(type, 0);
			if (contactKey.charAt(0) == '+') {
				notifiedAddresses.add(contactKey.replace('+', '0'));
			}
			else {
				notifiedAddresses.add(contactKey);
			}
		}
		// A single contact opens its conversation, more contacts open the message list
		TaskStackBuilder stackBuilder;
		// One distinct contact opens ContactConversationActivity with its parent stack and the
		// contact extras. More contacts open MessageList instead.
		if (contactCount <= 1) {
			stackBuilder = TaskStackBuilder.from(this);
			stackBuilder.addParentStack(ContactConversationActivity.class);
			stackBuilder.addNextIntent(new Intent(this, ContactConversationActivity.class));
			// getIntent returns the intent held in the builder, so the extras added here are part
			// of the PendingIntent built below.
			Intent notificationIntent = stackBuilder.getIntent(stackBuilder.getIntentCount() - 1);
			notificationIntent.putExtra("com.lannera.fromnotification", true);
			notificationIntent.putExtra("contact_data", contactKey);
			notificationIntent.putExtra("contact_name", title);
			notificationIntent.putExtra("contact_type", type);
		}
		else {
			stackBuilder = TaskStackBuilder.from(this);
			stackBuilder.addNextIntent(new Intent(this, MessageList.class));
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the target set by the latest call.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		Notification notification;

		// The three builders differ only in the large icon. It is the protocol icon when one
		// message or one type is pending, and the launcher icon when several types are.
		// protocolIcons holds no bitmap for types 4, 8, 11 and 17.
		if (notificationCount <= 1) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setLargeIcon(ServiceNetworkMessaging.protocolIcons[type]);
			NotificationCompat.Builder configured = builder.setSmallIcon(R.drawable.ic_launcher);
			configured.setContentTitle(notificationTitle);
			configured.setContentText(notificationText);
			configured.setContentInfo(null);
			configured.setNumber(notificationCount);
			configured.setContentIntent(contentIntent);
			notification = configured.setDefaults(Notification.DEFAULT_LIGHTS).getNotification();
		}
		else if (notifiedProtocols.size() == 1) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setLargeIcon(ServiceNetworkMessaging.protocolIcons[type]);
			NotificationCompat.Builder configured = builder.setSmallIcon(R.drawable.ic_launcher);
			configured.setContentTitle(notificationTitle);
			configured.setContentText(notificationText);
			configured.setContentInfo(null);
			configured.setNumber(notificationCount);
			configured.setContentIntent(contentIntent);
			notification = configured.setDefaults(Notification.DEFAULT_LIGHTS).getNotification();
		}
		else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setLargeIcon(launcherIcon);
			NotificationCompat.Builder configured = builder.setSmallIcon(R.drawable.ic_launcher);
			configured.setContentTitle(notificationTitle);
			configured.setContentText(notificationText);
			configured.setContentInfo(null);
			configured.setNumber(notificationCount);
			configured.setContentIntent(contentIntent);
			notification = configured.setDefaults(Notification.DEFAULT_LIGHTS).getNotification();
		}

		// FLAG_AUTO_CANCEL dismisses the notification when tapped. notify under NOTIFICATION_ID
		// replaces whatever was shown under that id, including the foreground notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(NOTIFICATION_ID, notification);
		// stop and reset return the player to its idle state, which setDataSource requires; a
		// sound still playing is cut off.
		mediaPlayer.stop();
		mediaPlayer.reset();
		try {
			// Exceptions are swallowed here and around prepare, so a bad sound does not prevent
			// the vibration below.
			mediaPlayer.setDataSource(this.getApplicationContext(), notificationSound);
		} 
		catch (Exception e) {
		}

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		// A sound that can't be set or prepared (none chosen, or unreadable) is not started.
		try {
			mediaPlayer.prepare();
			mediaPlayer.start();
		} 
		catch (Exception e) {
		}
		
		// vibrationDuration is 0 when vibration is off for this message, and then nothing
		// vibrates.
		if (vibrationDuration > 0L) {
			vibrator.vibrate(vibrationDuration);
		}
	}

	/**
	 * keyList, currentKeyList, contactIdList and contactNameList are parallel: entry i of each describes the
	 * same key, so they must grow together. Unlike addKeyIfAbsent, duplicates are not checked.
	 * Only the text after the last '/' of contactUri is kept, the contact id, so ".../contacts/42"
	 * gives "42"; a value without '/' stays whole.
	 */
	public static void addKey(String key, String contactUri, String contactName) {

		// Both key lists receive the same key here; keyList is the list addKeyIfAbsent searches.
		keyList.add(key);
		currentKeyList.add(key);
		contactUri = contactUri.substring(contactUri.lastIndexOf("/") + 1);
		contactIdList.add(contactUri);
		contactNameList.add(contactName);
	}

	/**
	 * Stores an incoming message and updates (or creates) its conversation record.
	 * The extras describing the stored message are put into the given intent
	 */
	synchronized String[] storeMessage(MessageDataType message, Intent intent, boolean write) {

		// Resolves the contact behind the sender, then writes the message and its conversation in
		// one transaction. It returns [contactUri, nickname] when a new keyed conversation and its
		// keys_validity row were created, [contactUri] for other keyed messages, and null when the
		// message has no key.
		String nickname = null;
		String contactUri = null;
		String[] contactInfo;
		String accountType;
		String selection;
		String[] selectionArgs;
		boolean error = false;
		final ContentValues messageValues = new ContentValues();
		final ContentValues conversationValues = new ContentValues();
		// Type 18 senders are resolved through PhoneLookup. The first row gives the contact uri
		// built from _id, the display name, and the lookup key, which is stored as message.key.
		if (message.type == 18) {
			// Look up the phone contact matching the number
			Cursor c = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(message.account)),
					new String[] { "_id", "display_name", "lookup" }, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0)).toString();
				nickname = c.getString(1);
				message.key = c.getString(2);
			}
			else {
				// No matching phone contact: the message keeps no key, so its conversation is
				// looked up below by type and account.
				message.key = null;
				nickname = null;
				contactUri = null;
			}
			c.close();
		}
		else if (message.type != 19) {
			// A new helper is opened and closed for this query instead of the static
			// accountDatabase. Both closes run in finally even when the query throws.
			AccountDatabaseHelper temp = new AccountDatabaseHelper(getApplicationContext());
			SQLiteDatabase im_contacts_db = temp.getReadableDatabase();
			try {
				// The type is concatenated as a number while the account is bound as a ? argument.
				// Only the first matching row is read.
				Cursor contacts = im_contacts_db.query("im_contacts_accounts", new String[] {
					"key",
					"contact_name",
					"nickname" },
					"type=" + (int) message.type + " AND account=?",
					new String[] { String.valueOf(message.account) }, null,
							null, null);
				try {
					if (contacts.getCount() > 0) {
						contacts.moveToFirst();
						// A nickname the message already carries wins over the stored one.
						if (message.nickname == null) {
							message.nickname = contacts.getString(2);
						}
						message.key = contacts.getString(0);
						if (message.key != null) {
							// An empty stored key counts as no key.
							if (message.key.length() <= 0) {
								message.key = null;
								nickname = null;
								contactUri = null;
							}
							else {
								nickname = contacts.getString(1);
								// lookupContact turns the stored lookup key into the current
								// contact uri, or into null when that contact no longer exists.
								Uri uri = ContactsContract.Contacts.lookupContact(getContentResolver(),
										Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
												message.key));
								contactUri = uri != null ? uri.toString() : null;
								// The key no longer matches a phone contact
								if (contactUri == null) {
									message.key = null;
								}
							}
						}
						else {
							nickname = null;
							contactUri = null;
						}
					}
					else {
						// Unknown sender account: the account string also serves as the nickname.
						message.key = null;
						message.nickname = message.account;
						nickname = null;
						contactUri = null;
					}
				}
				finally {
					contacts.close();
				}
			} 
			finally {
				im_contacts_db.close();
				temp.close();
			}
		}
		// Built only after the lookups, so the stored row carries the resolved key and nickname.
		messageValues.put("key", message.key);
		messageValues.put("nickname", message.nickname);
		messageValues.put("account", message.account);
		messageValues.put("type", Byte.valueOf(message.type));
		messageValues.put("user_account", message.userAccount);
		messageValues.put("user_nickname", message.userNickname);
		messageValues.put("message_object", message.object);
		messageValues.put("message_text", message.text);
		messageValues.put("message_media", message.media);
		messageValues.put("message_media_number", Byte.valueOf(message.mediaNumber));
		messageValues.put("message_date", message.date);
		messageValues.put("recipients_number", Byte.valueOf(message.recipientsNumber));
		messageValues.put("message_status", Byte.valueOf(message.status));
		messageValues.put("message_direction", Byte.valueOf(message.direction));
		// The message insert and the conversation insert or update share one transaction, and an
		// exception before setTransactionSuccessful rolls both back in endTransaction. A negative
		// insert result or a zero update count only sets error for the toast; the steps after it
		// still run.
		SQLiteDatabase messages_db = messageDatabase.getWritableDatabase();
		messages_db.beginTransaction();
		try {
			message.id = messages_db.insert("messages_data", null, messageValues);
			if (message.id < 0L) {
				error = true;
			}
			// Example: a type 18 message from account "5551234" gives accountType "18_5551234",
			// the form stored in account_type.
			accountType = message.type + "_" + message.account;

			// Conversations are found by contact key when known, else by type and account
			if (message.key != null) {
				selection = "key=?";
				selectionArgs = new String[] { message.key };
			}
			else {
				selection = "account_type=?";
				selectionArgs = new String[] { accountType };
			}
			Cursor messageCursor = messages_db.query("conversations_data", new String[] {
				"id",
				"account_type",
				"nickname",
				"messages_unread" },
				selection, selectionArgs, null,
				null, null);
			try {
				if (messageCursor.getCount() > 0) {
					messageCursor.moveToFirst();
					long record_id = messageCursor.getLong(0);
					// Account types and nicknames of a conversation are stored as lists separated by ,"
					String con_account_type = messageCursor.getString(1);
					boolean found = false;
					// Example: stored "5_a@x,\"18_555" splits into "5_a@x" and "18_555". A new
					// accountType "19_b@y" is then appended, giving "5_a@x,\"18_555,\"19_b@y". The
					// nickname column follows the same scheme.
					String[] parsedValues = con_account_type.split(",\"");
					for (int j = 0; j < parsedValues.length; j++) {
						if (parsedValues[j].equals(accountType)) {
							found = true;
							break;
						}
					}
					if (!found) {
						conversationValues.put("account_type", con_account_type + ",\"" + accountType);
					}
					String con_nickname = messageCursor.getString(2);
					found = false;
					parsedValues = con_nickname.split(",\"");
					for (int j = 0; j < parsedValues.length; j++) {
						if (parsedValues[j].equals(message.nickname)) {
							found = true;
							break;
						}
					}
					if (!found) {
						conversationValues.put("nickname", con_nickname + ",\"" + message.nickname);
					}
					// The unread count is read from the row and raised by one, in the same update
					// that moves the last-message fields to this message.
					conversationValues.put("messages_unread", Integer.valueOf(messageCursor.getInt(3) + 1));
					conversationValues.put("last_message_id", Long.valueOf(message.id));
					conversationValues.put("last_message_date", message.date);
					conversationValues.put("last_message_status", Byte.valueOf(message.status));
					// A message with media shows mediaPresentText as its preview instead of its
					// text.
					if (message.mediaNumber > 0) {
						conversationValues.put("last_message_text", ServiceNetworkMessaging.mediaPresentText);
					}
					else {
						conversationValues.put("last_message_text", message.text);
					}
					conversationValues.put("last_message_type", Byte.valueOf(message.type));
					int results = messages_db.update("conversations_data", conversationValues, "id=" + record_id, null);
					if (results <= 0) {
						error = true;
					}

					// Extras for an existing conversation. The contact uri and name are added only
					// when the message has a key.
					intent.putExtra("message", message);
					intent.putExtra("conversation_record_id", record_id);
					if (message.key != null) {
						intent.putExtra("contact_uri", contactUri);
						intent.putExtra("contact_name", nickname);
					}
					contactInfo = null;
				}
				else {
					// A new conversation starts with one unread message, and this message as its
					// last one.
					conversationValues.put("key", message.key);
					conversationValues.put("account_type", accountType);
					conversationValues.put("nickname", message.nickname);
					conversationValues.put("messages_unread", Integer.valueOf(1));
					conversationValues.put("last_message_id", Long.valueOf(message.id));
					conversationValues.put("last_message_date", message.date);
					if (message.mediaNumber > 0) {
						conversationValues.put("last_message_text", ServiceNetworkMessaging.mediaPresentText);
					}
					else {
						conversationValues.put("last_message_text", message.text);
					}
					conversationValues.put("last_message_type", Byte.valueOf(message.type));
					conversationValues.put("last_message_status", Byte.valueOf(message.status));
					conversationValues.put("recipients_number", Byte.valueOf(message.recipientsNumber));
					long conversationId = messages_db.insert("conversations_data", null, conversationValues);
					if (conversationId < 0L) {
						error = true;
					}
					// A keyed new conversation also records its key in keys_validity, with
					// current_key equal to key. contactInfo carries the uri and name only if that
					// insert succeeds.
					if (message.key != null) {
						ContentValues keyValues = new ContentValues();
						keyValues.put("current_key", message.key);
						keyValues.put("key", message.key);
						keyValues.put("contact_name", nickname);
						keyValues.put("contact_uri", contactUri);
						if (messages_db.insert("keys_validity", null, keyValues) >= 0L) {
							contactInfo = new String[] { contactUri, nickname };
						}
						else {
							contactInfo = null;
						}
						intent.putExtra("message", message);
						intent.putExtra("conversation_record_id", conversationId);
						intent.putExtra("contact_uri", contactUri);
						intent.putExtra("key", message.key);
						intent.putExtra("name", nickname);
						intent.putExtra("contact_name", nickname);
					}
					else {
						intent.putExtra("message", message);
						intent.putExtra("conversation_record_id", conversationId);
						// A keyless conversation is identified to listeners by accounttype instead
						// of by key.
						intent.putExtra("accounttype", accountType);
						contactInfo = null;
					}
				}
			}
			finally {
				messageCursor.close();
			}
			// Reached only when nothing above threw, and after the cursor has been closed.
			messages_db.setTransactionSuccessful();
		} 
		finally {
			// Closes the database and the static messageDatabase helper after every store; later
			// calls reopen it through getWritableDatabase.
			messages_db.endTransaction();
			messages_db.close();
			messageDatabase.close();
		}
		try {
			// With write set, a type 18 message is also copied into the system sms inbox, marked
			// read. A failure is only printed, so the stored message and conversation stay.
			if (message.type == 18 && write) {   
				ContentValues values = new ContentValues();
				values.put("address", message.account);
				values.put("body", message.text);
				values.put("read", Boolean.valueOf(true));
				getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		// The toast reports any failed insert or update; the intent extras are already set either
		// way.
		if (error) {
			Toast.makeText(getApplicationContext(),
					R.string.TOAST_ERROR_STORING_MESSAGE,
					Toast.LENGTH_LONG).show();
		}

		// Keyed messages with no fresh keys_validity entry still return their contact uri, as a
		// one-element array.
		if (contactInfo == null && message.key != null) {
			contactInfo = new String[] { contactUri };
		}
		return contactInfo;
	}

	/**
	 * Adds a key and its data to the lookup lists only if the key is not present yet
	 */
	public static void addKeyIfAbsent(String key, String contactId, String contactName) {

		// Unlike addKey, contactId is stored as given; sendMessage strips the path before
		// calling.
		int presence = keyList.indexOf(key);
		// indexOf compares with equals. A key already present leaves all four lists untouched, so
		// this method adds no duplicates.
		if (presence < 0) {
			keyList.add(key);
			currentKeyList.add(key);
			contactIdList.add(contactId);
			contactNameList.add(contactName);
		}
	}

	/**
	 * Called by the licence check callback under sharedLock, before it marks the startup pending.
	 * startCounter counts the check results received.
	 */
	static void prepareStartup() {

		startCounter++;
	}

	/**
	 * Check if connectivity is present
	 */
	public static synchronized boolean isNetworkConnected() {

		// No active network, or one that is not connected yet, gives false. Static synchronized
		// methods lock the class object.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Check if connectivity is present and fast enough (wifi, ethernet, wimax or a 3G/4G mobile network)
	 */
	public static synchronized boolean isNetworkUsable() {

		// Starts true and is cleared for anything that is not fast: no connection, a network type
		// other than wifi, ethernet, wimax or mobile, or a mobile subtype outside the listed ones.
		// Example: mobile EDGE gives false, mobile HSPA gives true, and a bluetooth network gives
		// false.
		boolean usable = true;

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			int type = activeNetwork.getType();
			if (type != ConnectivityManager.TYPE_WIFI &&
					type != ConnectivityManager.TYPE_ETHERNET &&
					type != ConnectivityManager.TYPE_WIMAX) {
				if (type == ConnectivityManager.TYPE_MOBILE) {
					switch (activeNetwork.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_LTE:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						break;

						default:
						usable = false;
						break;
					}
				}
				else {
					usable = false;
				}
			}
		}
		else {
			usable = false;
		}
		return usable;
	}

	/**
	 * Check if tips need to be shown as hints (controlled via preferences)
	 */
	public static boolean shouldShowTips() {

		return generalSettings.showTips;
	}

	/**
	 * Check if sms archiving is enabled (controlled via preferences)
	 */
	public static boolean isSmsArchiving() {

		// smsArchive holds pref_key_sms_archive, forced to false while sms forwarding is on (see
		// loadGeneralSettings).
		return generalSettings.smsArchive;
	}

	/**
	 * Loads the user accounts from the account database, email accounts last
	 */
	private void loadAccounts() {

		// Reset before the scan; -1 means no sms account has been seen.
		smsAccountIndex = -1;
		emailAccountFound = false;
		// Avatar files are named "<type>_<name>" inside the avatars directory; a type 5 account
		// "a@x" reads the avatars path followed by "5_a@x".
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		rootPath += avatarsDirName;
		AccountTypeUser bufferUser;
		ConversationState bufferDetails;
		String[] projection = new String[] {
			"id",
			"type",
			"account",
			"nickname",
			"status",
			"sync",
			"photo",
			"avatar_hash",
			"avatar_time" };
		// Type 19 accounts are held here and appended after the loop, so they end up after every
		// other account.
		ArrayList emailAccounts = new ArrayList();
		ArrayList emailAccountsSettings = new ArrayList();
		AccountDatabaseHelper temp = new AccountDatabaseHelper(getApplicationContext());
		SQLiteDatabase im_user_db = temp.getReadableDatabase();
		try {
			// Rows come in descending type order, so type 19 rows come first and are set aside. A
			// type 18 row, if any, is then the first one added to accountUsers unless some row has
			// a type above 19.
			Cursor accounts = im_user_db.query(
					"user_profile_account", projection, null,
					null, null, null, "type DESC");
			try {
				int count = accounts.getCount();
				// The cursor advances in the middle of each pass, right after the avatar step, so
				// every column read for a row must come before that moveToNext. An empty result
				// gives count 0, and the loop never reads.
				accounts.moveToFirst();
				for (int i = 0; i < count; i++) {
					bufferUser = new AccountTypeUser();
					bufferDetails = new ConversationState();
					bufferUser.id = accounts.getInt(0);
					bufferUser.type = (byte) accounts.getInt(1);
					bufferUser.name = accounts.getString(2);
					bufferUser.displayName = accounts.getString(3);
					bufferUser.statusMessage = accounts.getString(4);
					// An empty status text is stored as null.
					if (bufferUser.statusMessage != null && bufferUser.statusMessage.length() <= 0) {
						bufferUser.statusMessage = null;
					}
					bufferUser.photo = null;
					bufferUser.syncValue = accounts.getInt(5);
					bufferUser.loginPassword = accounts.getString(6);
					// Non-email accounts with a stored login value set connectAfterLoad; email
					// passwords come from the preferences instead.
					if (bufferUser.loginPassword != null && bufferUser.type != 19 &&
							bufferUser.loginPassword.length() > 0) {
						// Stored as "<state>_<value>"
						connectAfterLoad = true;
						// "2_abc" gives savedStatus 2 and loginPassword "abc". Byte.valueOf throws on
						// a non-numeric state, and text after a second '_' is dropped.
						String[] oldStyle = bufferUser.loginPassword.split("_");
						bufferUser.savedStatus = Byte.valueOf(oldStyle[0]);
						bufferUser.loginPassword = oldStyle[1];
					}
					bufferUser.avatarHash = accounts.getString(7);
					bufferUser.avatarTime = accounts.getLong(8);
					// Only type 1 accounts get a switchboards map.
					if (bufferUser.type == 1) {
						bufferUser.switchboards = new HashMap();
					}
					try {
						// Only a hash longer than one character triggers a decode. decodeFile
						// returns null for a nonexistent file, and any exception is ignored, so
						// photo stays null.
						if (bufferUser.avatarHash != null && bufferUser.avatarHash.length() > 1) {
							bufferUser.photo = BitmapFactory.decodeFile(rootPath + bufferUser.type + "_" + bufferUser.name);
						}
					} 
					catch (Exception e) {
					}
					accounts.moveToNext();
					StringBuilder temporary = new StringBuilder();
					temporary.append(bufferUser.type);
					temporary.append("_");
					temporary.append(bufferUser.name);
					temporary.append("_preferences");
					String preferencesName = temporary.toString();
					if (bufferUser.type == 19) {
						// readAgain true, since Android keeps one "defaults applied" flag for all
						// files: the xml defaults fill the keys not yet set, so values the user
						// changed stay.
						PreferenceManager.setDefaultValues(getApplicationContext(), preferencesName, Context.MODE_PRIVATE,
								R.xml.preferences_account_email, true);
					}
					else {
						PreferenceManager.setDefaultValues(getApplicationContext(), preferencesName, Context.MODE_PRIVATE,
								R.xml.preferences_account, true);
					}
					// Example: a type 5 account "a@x" reads the preference file
					// "5_a@x_preferences".
					SharedPreferences settings = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
					bufferDetails.customNotification = settings.getBoolean("pref_key_customize_notification", false);
					bufferDetails.playNotification = settings.getBoolean("pref_key_play_notification", true);
					bufferDetails.soundUri = Uri.parse(settings.getString("pref_key_sound", ""));
					// Both preference strings are parsed with Integer.valueOf, which throws on a
					// non-numeric value.
					bufferDetails.vibrateMode = Integer.valueOf(settings.getString("pref_key_vibration", "0"));
					bufferDetails.vibrationLength = Integer.valueOf(settings.getString("pref_key_vibration_scheme", "0")).intValue();
					// Vibration scheme 0 maps to 100 ms, 1 to 250 ms and any other value to 500
					// ms. vibrationLength carries that duration.
					if (bufferDetails.vibrationLength == 0L) {
						bufferDetails.vibrationLength = 100L;
					}
					else if (bufferDetails.vibrationLength == 1L) {
						bufferDetails.vibrationLength = 250L;
					}
					else {
						bufferDetails.vibrationLength = 500L;
					}
					if (bufferUser.type == 19) {
						// Built from this account's preferences, with "none" as the default
						// password and host and "465" as the default port.
						bufferUser.mailSettings = new MailSessionConfig(bufferUser.name,
								settings.getString("pref_key_password", "none"),
								settings.getString("pref_key_server_out_host", "none"),
								settings.getString("pref_key_server_out_port", "465"),
								settings.getBoolean("pref_key_server_crypto", false));
						emailAccounts.add(bufferUser);
						emailAccountsSettings.add(bufferDetails);
						emailAccountFound = true;
						// For email, the display name comes from pref_key_name (default one space)
						// and not from the database nickname.
						bufferUser.displayName = settings.getString("pref_key_name", " ");
					}
					else {
						if (bufferUser.type == 18) {
							// accountUsers.size() taken before the add is the index this account
							// is about to take.
							smsAccountIndex = (byte) accountUsers.size();
							try {
								// The marker file sms_pref_pres in the app files directory is
								// created here if absent, and removeAccount deletes it. Errors are
								// ignored.
								File new_file = new File(getApplicationContext().getFilesDir() + File.separator + "sms_pref_pres");
								if (!new_file.exists()) {
									new_file.createNewFile();
								}
							} 
							catch (Exception e) {
							}
						}
						else {
							// Sms accounts get no statusMap or onlineMap.
							bufferUser.statusMap = new HashMap();
							bufferUser.onlineMap = new HashMap();
						}
						accountUsers.add(bufferUser);
						accountSettings.add(bufferDetails);
					}
					// Every account, of any type, gets its own lock and statusLock objects.
					bufferUser.lock = new Object();
					bufferUser.statusLock = new Object();
				}
			} 
			finally {
				accounts.close();
			}
		} 
		finally {
			im_user_db.close();
			temp.close();
		}
		// Email accounts keep their relative query order when they are appended.
		for (int i = 0; i < emailAccounts.size(); i++) {
			accountUsers.add((AccountTypeUser) emailAccounts.get(i));
			accountSettings.add((ConversationState) emailAccountsSettings.get(i));
		}
		// Stored as a byte, so the count stays correct up to 127 accounts.
		accountUserCount = (byte) accountUsers.size();

	}

	/**
	 * Shows a long toast from any thread: background tasks post it to the main thread.
	 */
	final void postLongToast(final int textId) {
		// Toasts need a thread with a Looper, and posting to the main looper lets background tasks
		// show one.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), textId, Toast.LENGTH_LONG).show();
			}
		});
	}

	public final synchronized void clearMessageNotification() {

		// contactCount is reset even when nothing is pending.
		contactCount = 0;
		if (notificationCount > 0) {
			notificationCount = 0;
			notifiedProtocols.clear();
			notifiedAddresses.clear();
			// The replacement is a bare notification with no title, text or intent. It is posted
			// under NOTIFICATION_ID, so it takes the place of the message notification.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setLargeIcon(null);
			builder.setNumber(0);
			Notification notification = builder.getNotification();
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * user is an index into accountUsers and accountSettings, which are kept parallel. The
	 * existing ConversationState is updated in place, so anything holding it sees the new values.
	 * The same keys and the same 100/250/500 ms mapping as loadAccounts are used.
	 */
	public final void refreshAccountPreferences(int user) {

		AccountTypeUser bufferUser = (AccountTypeUser) accountUsers.get(user);
		ConversationState bufferDetails = (ConversationState) accountSettings.get(user);
		StringBuilder temporary = new StringBuilder();
		temporary.append(bufferUser.type);
		temporary.append("_");
		temporary.append(bufferUser.name);
		temporary.append("_preferences");
		String preferencesName = temporary.toString();
		if (bufferUser.type == 19) {
			PreferenceManager.setDefaultValues(getApplicationContext(), preferencesName, Context.MODE_PRIVATE,
					R.xml.preferences_account_email, true);
		}
		else {
			PreferenceManager.setDefaultValues(getApplicationContext(), preferencesName, Context.MODE_PRIVATE,
					R.xml.preferences_account, true);
		}
		SharedPreferences settings = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		bufferDetails.customNotification = settings.getBoolean("pref_key_customize_notification", false);
		bufferDetails.playNotification = settings.getBoolean("pref_key_play_notification", true);
		bufferDetails.soundUri = Uri.parse(settings.getString("pref_key_sound", ""));
		bufferDetails.vibrateMode = Integer.valueOf(settings.getString("pref_key_vibration", "0"));
		bufferDetails.vibrationLength = Integer.valueOf(settings.getString("pref_key_vibration_scheme", "0")).intValue();
		if (bufferDetails.vibrationLength == 0L) {
			bufferDetails.vibrationLength = 100L;
		}
		else if (bufferDetails.vibrationLength == 1L) {
			bufferDetails.vibrationLength = 250L;
		}
		else {
			bufferDetails.vibrationLength = 500L;
		}
		if (bufferUser.type == 19) {
			// The existing MailSessionConfig is updated in place rather than rebuilt, so its
			// properties object carries over between calls.
			bufferUser.mailSettings.password = settings.getString("pref_key_password", "none");
			MailSessionConfig mailConfig = bufferUser.mailSettings;
			String host = settings.getString("pref_key_server_out_host", "none");
			String port = settings.getString("pref_key_server_out_port", "465");
			boolean crypto = settings.getBoolean("pref_key_server_crypto", false);
			// Rebuild the SMTP properties when the security mode changes, else only update host and port
			if (mailConfig.startTls != crypto) {
				mailConfig.startTls = crypto;
				// The first starttls put is overwritten by the later one in this same branch; both
				// timeouts are set to 20000 ms.
				if (crypto) {
					mailConfig.properties.put("mail.smtp.starttls.enable", "false");
					mailConfig.properties.setProperty("mail.transport.protocol", "smtp");
					mailConfig.properties.setProperty("mail.smtp.host", host);
					mailConfig.properties.put("mail.smtp.port", port);
					mailConfig.properties.put("mail.smtp.starttls.enable", "true");
					mailConfig.properties.put("mail.smtp.auth", "true");
					mailConfig.properties.setProperty("mail.smtp.quitwait", "false");
					mailConfig.properties.put("mail.smtp.timeout", "20000");
				}
				else {
					mailConfig.properties.put("mail.smtp.starttls.enable", "false");
					mailConfig.properties.setProperty("mail.transport.protocol", "smtps");
					mailConfig.properties.setProperty("mail.smtps.host", host);
					mailConfig.properties.put("mail.smtps.port", port);
					mailConfig.properties.put("mail.smtps.auth", "true");
					mailConfig.properties.setProperty("mail.smtps.quitwait", "false");
					mailConfig.properties.put("mail.smtps.timeout", "20000");
				}
			}
			else if (mailConfig.startTls) {
				mailConfig.properties.setProperty("mail.smtp.host", host);
				mailConfig.properties.put("mail.smtp.port", port);
			}
			else {
				mailConfig.properties.setProperty("mail.smtps.host", host);
				mailConfig.properties.put("mail.smtps.port", port);
			}
			bufferUser.displayName = settings.getString("pref_key_name", " ");
			// Lowercased with Locale.ENGLISH, so the result does not change with the device
			// language.
			bufferUser.lowerDisplayName = bufferUser.displayName.toLowerCase(Locale.ENGLISH);
		}
	}

	/**
	 * Removes an account from the runtime lists
	 */
	public final void removeAccount(int userId, byte type) {

		// userId indexes accountUsers. The friend lists skip the sms account, so their index can
		// differ by one below.
		AccountTypeUser bufferUser = (AccountTypeUser) accountUsers.get(userId);
		// A running avatar task of this account is cancelled, with interrupt, before the account
		// leaves the lists.
		if (bufferUser.avatarTask != null) {
			bufferUser.avatarTask.cancel(true);
		}
		// Removing at the same index keeps accountSettings parallel to accountUsers.
		accountUsers.remove(userId);
		accountUserCount--;
		accountSettings.remove(userId);
		// accounts and userCount are refreshed from the private values right after the removal.
		accounts = accountUsers;
		userCount = accountUserCount;
		if (type == 18) {
			// Removing the sms account itself unregisters its receiver and deletes the marker
			// file.
			if (smsAccountIndex == userId) {
				smsAccountIndex = -1;
				unregisterReceiver(smsSentReceiver);
				File f = new File(getApplicationContext().getFilesDir() + File.separator + "sms_pref_pres");
				try {
					f.delete();
				} 
				catch (Exception e) {
					Log.e(MESSAGE_SERVICE_APPLICATION_NAME, "Error during phone account file deletion: " + e.getMessage());
				}
			}
			else if (smsAccountIndex >= userId) {
				smsAccountIndex--;
			}
		}
		else if (type == 19) {
			// Whether any email account remains is worked out again by scanning the accounts that
			// are left.
			emailAccountFound = false;
			for (int j = 0; j < accountUserCount; j++) {
				if (((AccountTypeUser) accountUsers.get(j)).type == 19) {
					emailAccountFound = true;
					break;
				}
			}
			if (smsAccountIndex >= userId) {
				smsAccountIndex--;
			}
		}
		else {
			// The per-account friend lists do not include the sms account
			if (smsAccountIndex >= userId) {
				// Example: with accounts [sms, gtalk, msn], removing msn (2) finds sms at 0 before
				// it, so the friend list index is 2 - 1 = 1. When the sms account comes after the
				// removed one, its index drops by one and userId is already the list index.
				smsAccountIndex--;
			}
			else if (smsUserIndex >= 0) {
				userId--;
			}
			((ArrayList) friendListsPerUser.get(userId)).clear();
			friendListsPerUser.remove(userId);
			friendLists = friendListsPerUser;
			// The removed account's presence maps are emptied too.
			bufferUser.statusMap.clear();
			bufferUser.onlineMap.clear();
			if (bufferUser.type == 1 && bufferUser.switchboards != null) {
				bufferUser.switchboards.clear();
				bufferUser.switchboards = null;
			}
			if (bufferUser.reconnectData != null) {
				// Queued RECONNECT_MESSAGE messages carrying this reconnectData are removed from the
				// handler before the reconnectData is dropped.
				serviceHandler.removeMessages(RECONNECT_MESSAGE, bufferUser.reconnectData);
				bufferUser.reconnectData = null;
			}
		}
		// smsUserIndex and emailAccountFlag mirror smsAccountIndex and emailAccountFound for other
		// readers; both pairs must change together. addAccount does the same.
		smsUserIndex = smsAccountIndex;
		emailAccountFlag = emailAccountFound;
		// Set last, once the object is out of every list.
		bufferUser.accountRemoved = true;
	}

	public final void updatePresence(int status, int index) {

		// Uses plain execute, unlike the login tasks, so on API 11 and later it runs on
		// AsyncTask's serial executor, one task after another. Status and index are passed as
		// Integer params.
		new PresenceStatusUpdateTask(this).execute(new Integer[] { Integer.valueOf(status), Integer.valueOf(index) });
	}

	/**
	 * The what code of reconnect messages on serviceHandler; removeMessages matches both this code
	 * and the reconnectData object.
	 */
	protected static final int RECONNECT_MESSAGE = 23;

	@TargetApi(11)
	public final void loginAccount(int userId, String loginPassword) {

		AccountTypeUser bufferUser = accounts.get(userId);
		// Only an account without a connection is logged in. Otherwise the call does nothing, and
		// the password is not stored.
		if (bufferUser.xmppConnection == null) {
			bufferUser.loginPassword = loginPassword;
			if (bufferUser.reconnectData != null) {
				// Queued RECONNECT_MESSAGE messages for the old reconnectData are dropped before a new one
				// starts.
				serviceHandler.removeMessages(RECONNECT_MESSAGE, bufferUser.reconnectData);
				bufferUser.reconnectData = null;
			}
			bufferUser.connected = false;
			// A new connection object is created for the account's type and name before the task
			// starts with it.
			bufferUser.xmppConnection = AccountTypeUser.createConnection(bufferUser.type, bufferUser.name);
			ConnectTask task = new ConnectTask(this);
			task.setAccount(bufferUser, userId);
			// On API 11 and later the task runs on the thread pool, so several logins can run at
			// once instead of queueing behind other tasks.
			if (Build.VERSION.SDK_INT > 10) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { loginPassword });
			}
			else {
				task.execute(new String[] { loginPassword });
			}
		}
	}

	/**
	 * Sends a stored outgoing message through the account it belongs to and updates its status
	 */
	public final void sendMessage(SQLiteDatabase msgdb, MessageDataType message, boolean storeKey, String oldKey, String contactUri, String contactName, boolean includeChatState) {

		// Each branch first finds the account whose type matches and whose name equals
		// message.userAccount. Where the outcome is known here, status 5 (handed off) or 7
		// (failed) is written to the message row and to the conversation whose last_message_id is
		// this message. An intent carrying the id is then queued and broadcast.
		boolean sent = false;
		AccountTypeUser bufferUser;
		switch (message.type) {
			case 1:
			if (message.mediaNumber == 0) {
				bufferUser = null;
				for (int i = 0; i < userCount; i++) {
					bufferUser = accounts.get(i);
					if (bufferUser.type == message.type &&
							bufferUser.name.equals(message.userAccount)) {
						break;
					}
				}
				// A type 1 text goes out only with a messenger and an account status above 0;
				// otherwise the failure branch runs.
				if (bufferUser.messenger != null && bufferUser.status > 0) {
					bufferUser.messenger.sendText(Email.parseStr(message.account), message.text);
					sent = true;
				}
				if (sent) {
					ContentValues statusValues = new ContentValues();
					// The status is stored as the string "5".
					statusValues.put("message_status", Byte.toString((byte) 5));
					msgdb.update("messages_data", statusValues, "id=" + message.id, null);
					statusValues.clear();
					statusValues.put("last_message_status", Byte.toString((byte) 5));
					msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
					// Listeners read "what" (2 for sent, 3 for error) and "arg1", the message id.
					Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
					statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS);
					statusIntent.putExtra("arg1", message.id);
					// The status intent is kept in intentQueue as well as broadcast.
					// reloadConversations and onDestroy clear that queue.
					intentQueue.add(statusIntent);
					localBroadcastManager.sendBroadcast(statusIntent);
				}
				else {
					ContentValues statusValues = new ContentValues();
					statusValues.put("message_status", Byte.toString((byte) 7));
					msgdb.update("messages_data", statusValues, "id=" + message.id, null);
					statusValues.clear();
					statusValues.put("last_message_status", Byte.toString((byte) 7));
					msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
					Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
					statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS_ERROR);
					statusIntent.putExtra("arg1", message.id);
					intentQueue.add(statusIntent);
					localBroadcastManager.sendBroadcast(statusIntent);
				}
			}
			else {
				// Media are not sent on this protocol
				bufferUser = null;
				for (int i = 0; i < userCount; i++) {
					bufferUser = accounts.get(i);
					if (bufferUser.type == message.type &&
							bufferUser.name.equals(message.userAccount)) {
						break;
					}
				}
				if (bufferUser.messenger != null) {
					byte connectionState = bufferUser.status;
				}
				// A type 1 message with media is marked failed with status 7 regardless of the
				// account's status.
				ContentValues statusValues = new ContentValues();
				statusValues.put("message_status", Byte.toString((byte) 7));
				msgdb.update("messages_data", statusValues, "id=" + message.id, null);
				statusValues.clear();
				statusValues.put("last_message_status", Byte.toString((byte) 7));
				msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
				Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
				statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS_ERROR);
				statusIntent.putExtra("arg1", message.id);
				intentQueue.add(statusIntent);
				localBroadcastManager.sendBroadcast(statusIntent);
			}
			break;

			case 5:

			case 7:

			case 9:
			if (message.mediaNumber == 0) {
				// Chat message: the body comes from text, the subject from object and the
				// recipient from account.
				Message xmppMessage = new Message();
				xmppMessage.setType(Message.Type.chat);
				xmppMessage.setBody(message.text);
				xmppMessage.setSubject(message.object);
				xmppMessage.setTo(message.account);
				if (includeChatState) {
					// ChatState.valueOf parses the enum constant by its name, here active.
					xmppMessage.addExtension(new ChatStateExtension(ChatState.valueOf("active")));
				}
				bufferUser = null;
				for (int i = 0; i < userCount; i++) {
					bufferUser = accounts.get(i);
					if (bufferUser.type == message.type &&
							bufferUser.name.equals(message.userAccount)) {
						break;
					}
				}
				// Only an authenticated connection sends; a null or unauthenticated connection
				// marks the message failed.
				if (bufferUser.xmppConnection != null && bufferUser.xmppConnection.isAuthenticated()) {
					bufferUser.xmppConnection.sendPacket(xmppMessage);
					sent = true;
				}
				if (sent) {
					ContentValues statusValues = new ContentValues();
					statusValues.put("message_status", Byte.toString((byte) 5));
					msgdb.update("messages_data", statusValues, "id=" + message.id, null);
					statusValues.clear();
					statusValues.put("last_message_status", Byte.toString((byte) 5));
					msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
					Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
					statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS);
					statusIntent.putExtra("arg1", message.id);
					intentQueue.add(statusIntent);
					localBroadcastManager.sendBroadcast(statusIntent);
				}
				else {
					ContentValues statusValues = new ContentValues();
					statusValues.put("message_status", Byte.toString((byte) 7));
					msgdb.update("messages_data", statusValues, "id=" + message.id, null);
					statusValues.clear();
					statusValues.put("last_message_status", Byte.toString((byte) 7));
					msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
					Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
					statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS_ERROR);
					statusIntent.putExtra("arg1", message.id);
					intentQueue.add(statusIntent);
					localBroadcastManager.sendBroadcast(statusIntent);
				}
			}
			else {
				bufferUser = null;
				for (int i = 0; i < userCount; i++) {
					bufferUser = accounts.get(i);
					if (bufferUser.type == message.type &&
							bufferUser.name.equals(message.userAccount)) {
						break;
					}
				}
				boolean authenticated = bufferUser.xmppConnection != null && bufferUser.xmppConnection.isAuthenticated();
				if (authenticated) {
					// A file transfer needs an authenticated connection, and only the first media
					// path is sent. An exception before the transfer starts marks the message
					// failed with status 7. Later progress is left to FileTransferListener2, which
					// gets the message id.
					// The file goes to the recipient's full address, taken from its roster presence.
					OutgoingFileTransfer transfer = bufferUser.fileTransferManager.createOutgoingFileTransfer(
							bufferUser.xmppConnection.getRoster().getPresence(message.account).getFrom());
					try {
						File mediaFile = new File((String) message.mediaPaths.get(0));
						FileTransferListener2 listener = new FileTransferListener2(this);
						listener.setMessageId(message.id);
						transfer.sendFile(mediaFile.getPath(), mediaFile.length(), "File", listener);
					} 
					catch (Exception e) {
						ContentValues statusValues = new ContentValues();
						statusValues.put("message_status", Byte.toString((byte) 7));
						msgdb.update("messages_data", statusValues, "id=" + message.id, null);
						statusValues.clear();
						statusValues.put("last_message_status", Byte.toString((byte) 7));
						msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
						Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
						statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS_ERROR);
						statusIntent.putExtra("arg1", message.id);
						intentQueue.add(statusIntent);
						localBroadcastManager.sendBroadcast(statusIntent);
					}
				}
				else {
					ContentValues statusValues = new ContentValues();
					statusValues.put("message_status", Byte.toString((byte) 7));
					msgdb.update("messages_data", statusValues, "id=" + message.id, null);
					statusValues.clear();
					statusValues.put("last_message_status", Byte.toString((byte) 7));
					msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
					Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
					statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS_ERROR);
					statusIntent.putExtra("arg1", message.id);
					intentQueue.add(statusIntent);
					localBroadcastManager.sendBroadcast(statusIntent);
				}
			}
			break;

			case 18:
			// A type 18 message with media or without text is neither sent nor given a new status
			// here.
			if (message.mediaNumber == 0 && message.text != null) {
				// divideMessage splits the text into parts that each fit one sms; a single part
				// takes the simpler path below.
				ArrayList<String> messages = smsManager.divideMessage(message.text);
				if (messages.size() > 1) {
					ArrayList<PendingIntent> sendPendingIntentList = new ArrayList<PendingIntent>();
					for (int i = 0; i < messages.size(); i++) {
						Intent sentIntent = new Intent("com.lannera.droidenger.sendsms");
						sentIntent.setPackage(getPackageName());
						sentIntent.putExtra("data", message);
						sentIntent.putExtra("id", message.id);
						// The "parts" extra tells the receiver how many send results belong to
						// this message.
						sentIntent.putExtra("parts", messages.size());
						// Each part gets its own request code, id + i*1000: message 7 in three
						// parts uses 7, 1007 and 2007. FLAG_CANCEL_CURRENT drops any earlier
						// PendingIntent with the same code.
						PendingIntent bufferIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (message.id + (i*1000)), sentIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);
						sendPendingIntentList.add(bufferIntent);
						// The same id gets retry count 0 and limit 5, once per part.
						retryCounts.put((int) message.id, 0);
						retryLimits.put((int) message.id, 5);
					}
					// Either send each part as a separate numbered sms, or as a multipart sms
					if (generalSettings.sendSplit) {
						// Example: three parts go out as "<part1>(1/3)", "<part2>(2/3)" and
						// "<part3>(3/3)", each as its own sms with its own result intent.
						for (byte c = 0; c < messages.size(); c++) {
							smsManager.sendTextMessage(message.account,
									null,
									messages.get(c) + "(" + (c + 1) + "/" + messages.size() + ")",
									sendPendingIntentList.get(c),
									null);
						}
					}
					else {
						// The multipart call sends the parts as one message, with one result
						// intent per part.
						smsManager.sendMultipartTextMessage(message.account,
								null,
								messages,
								sendPendingIntentList,
								null);
					}
				}
				else {
					// A one-part message uses the message id as its request code and carries no
					// "parts" extra.
					Intent sentIntent = new Intent("com.lannera.droidenger.sendsms");
					sentIntent.setPackage(getPackageName());
					sentIntent.putExtra("data", message);
					sentIntent.putExtra("id", message.id);
					PendingIntent bufferIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) message.id, sentIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);
					smsManager.sendTextMessage(message.account,
							null,
							message.text,
							bufferIntent,
							null);
				}
			}
			break;

			case 19:
			bufferUser = null;
			for (int i = 0; i < userCount; i++) {
				bufferUser = accounts.get(i);
				// Email accounts are matched with equals, as the other protocols are.
				if (bufferUser.type == message.type &&
						bufferUser.name.equals(message.userAccount)) {
					break;
				}
			}
			try {
				MailSessionConfig mailConfig = bufferUser.mailSettings;
				// The Session is built from this account's mail properties, and the sender shows
				// bufferUser.displayName next to the account address.
				MimeMessage mimeMessage = new MimeMessage(Session.getInstance(mailConfig.properties));
				mimeMessage.setFrom(new InternetAddress(message.userAccount, bufferUser.displayName));
				InternetAddress[] addresses = { new InternetAddress(message.account) };
				mimeMessage.setRecipients(MimeMessage.RecipientType.TO, addresses);
				mimeMessage.setSubject(message.object);
				mimeMessage.setSentDate(new Date());
				Multipart multipart = new MimeMultipart();
				// A text part is added only for non-empty text, so a media-only email holds
				// attachments alone.
				if (message.text != null && message.text.length() > 0) {
					BodyPart part = new MimeBodyPart();
					part.setText(message.text);
					multipart.addBodyPart(part);
				}
				for (int i = 0; i < message.mediaNumber; i++) {
					BodyPart part = new MimeBodyPart();
					String path = (String) message.mediaPaths.get(i);
					FileDataSource source = new FileDataSource(path);
					part.setDataHandler(new DataHandler(source));
					// Attachments are named after the last path segment: "/dir/pic.jpg" gives
					// "pic.jpg".
					part.setFileName(path.substring(path.lastIndexOf(File.separatorChar) + 1));
					multipart.addBodyPart(part);
				}
				mimeMessage.setContent(multipart);
				MailSessionConfig sendConfig = bufferUser.mailSettings;
				// The network send happens in EmailSendTask, with the account's username, password
				// and its own Session. The message id lets the task report the result.
				EmailSendTask sendTask = new EmailSendTask(this);
				long messageId = message.id;
				sendTask.setCredentials(sendConfig.username, sendConfig.password);
				sendTask.setMessageId(messageId);
				sendTask.setSession(Session.getInstance(sendConfig.properties));
				if (Build.VERSION.SDK_INT > 10) {
					sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MimeMessage[] { mimeMessage });
				}
				else {
					sendTask.execute(new MimeMessage[] { mimeMessage });
				}
			}
			catch (Exception e) {
				Log.e(MESSAGE_SERVICE_APPLICATION_NAME, "Exception before sending email: " + e);
				ContentValues statusValues = new ContentValues();
				statusValues.put("message_status", Byte.toString((byte) 7));
				msgdb.update("messages_data", statusValues, "id=" + message.id, null);
				statusValues.clear();
				statusValues.put("last_message_status", Byte.toString((byte) 7));
				msgdb.update("conversations_data", statusValues, "last_message_id=" + message.id, null);
				Intent statusIntent = new Intent(ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER);
				statusIntent.putExtra("what", ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS_ERROR);
				statusIntent.putExtra("arg1", message.id);
				intentQueue.add(statusIntent);
				localBroadcastManager.sendBroadcast(statusIntent);
			}
			break;

			default:
			break;
		}

		if (storeKey) {
			// The key enters the lookup lists only if absent, with the part of contactUri after
			// the last "/" as contact id.
			addKeyIfAbsent(oldKey, contactUri.substring(contactUri.lastIndexOf("/") + 1), contactName);
		}
	}

	/**
	 * Removes an account from the first contact entry that holds it
	 */
	public final void removeFromContactEntry(AccountType friend) {

		// Does nothing while contactList is null during a reload.
		if (contactList != null) {
			final int entryCount = contactList.size();
			int contactLocation;
			ContactEntry bufferEntry;
			for (int i = 0; i < entryCount; i++) {
				bufferEntry = (ContactEntry) contactList.get(i);
				// indexOf compares with equals, and only the first entry holding the friend is
				// changed.
				contactLocation = bufferEntry.accounts.indexOf(friend);
				if (contactLocation >= 0) {
					bufferEntry.accounts.remove(contactLocation);
					bufferEntry.accountCount--;
					return;
				}
			}
		}
	}

	/**
	 * Adds an account to the runtime lists at the given position
	 */
	public final void addAccount(AccountType newAccount, int userId) {

		// userId is the insertion index in accountUsers, and the AccountTypeUser is built from the
		// given AccountType.
		AccountTypeUser bufferUser = new AccountTypeUser(newAccount);
		accountUsers.add(userId, bufferUser);
		ConversationState bufferDetails = new ConversationState();
		byte type = newAccount.type;
		StringBuilder temporary = new StringBuilder();
		temporary.append(type);
		temporary.append("_");
		temporary.append(newAccount.name);
		temporary.append("_preferences");
		String preferencesName = temporary.toString();
		if (type == 19) {
			PreferenceManager.setDefaultValues(getApplicationContext(), preferencesName, Context.MODE_PRIVATE,
					R.xml.preferences_account_email, true);
		}
		else {
			PreferenceManager.setDefaultValues(getApplicationContext(), preferencesName, Context.MODE_PRIVATE,
					R.xml.preferences_account, true);
		}
		SharedPreferences settings = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Uses the same keys, defaults and 100/250/500 ms vibration mapping as loadAccounts and
		// refreshAccountPreferences.
		bufferDetails.customNotification = settings.getBoolean("pref_key_customize_notification", false);
		bufferDetails.playNotification = settings.getBoolean("pref_key_play_notification", true);
		bufferDetails.soundUri = Uri.parse(settings.getString("pref_key_sound", ""));
		bufferDetails.vibrateMode = Integer.valueOf(settings.getString("pref_key_vibration", "0"));
		bufferDetails.vibrationLength = Integer.valueOf(settings.getString("pref_key_vibration_scheme", "0")).intValue();
		if (bufferDetails.vibrationLength == 0L) {
			bufferDetails.vibrationLength = 100L;
		}
		else if (bufferDetails.vibrationLength == 1L) {
			bufferDetails.vibrationLength = 250L;
		}
		else {
			bufferDetails.vibrationLength = 500L;
		}
		// Inserted at the same index, so accountSettings stays parallel to accountUsers.
		accountSettings.add(userId, bufferDetails);
		if (type == 18) {
			smsAccountIndex = (byte) userId;
			// The receiver object is created once and reused; it is registered for each sms
			// account added here.
			if (smsSentReceiver == null)
				smsSentReceiver = new SmsStatusReceiver(this);
			registerReceiver(smsSentReceiver, new IntentFilter("com.lannera.droidenger.sendsms"));
			File newFile = new File(getApplicationContext().getFilesDir() + File.separator + "sms_pref_pres");
			try {
				newFile.createNewFile();
			} 
			catch (Exception e) {
				Log.e(MESSAGE_SERVICE_APPLICATION_NAME, "Error during phone account file creation: " + e.getMessage());
			}
		}
		else {
			if (type == 19) {
				emailAccountFound = true;
				bufferUser.mailSettings = new MailSessionConfig(bufferUser.name,
						settings.getString("pref_key_password", "none"),
						settings.getString("pref_key_server_out_host", "none"),
						settings.getString("pref_key_server_out_port", "465"),
						settings.getBoolean("pref_key_server_crypto", false));
				bufferUser.displayName = settings.getString("pref_key_name", " ");
				// An email account inserted at or before the sms account pushes it up one place.
				if (smsAccountIndex >= userId) {
					smsAccountIndex++;
				}
			}
			else {
				// The per-account friend lists do not include the sms account
				if (smsAccountIndex >= userId) {
					// Example: with accounts [sms, gtalk], adding msn at 2 finds sms at 0 before
					// it, so the msn friend list goes to index 1.
					smsAccountIndex++;
				}
				else if (smsAccountIndex >= 0) {
					userId--;
				}
				// The new list goes in at the friend list index worked out above, which leaves out
				// the sms account.
				friendListsPerUser.add(userId, new ArrayList());
				friendLists = friendListsPerUser;
				// friendList is the same list object held in friendListsPerUser.
				bufferUser.friendList = (ArrayList) friendListsPerUser.get(userId);
				bufferUser.contactMap = new HashMap();
				bufferUser.friendNames = new ArrayList();
				bufferUser.displayNames = new HashMap();
				bufferUser.statusMap = new HashMap();
				bufferUser.onlineMap = new HashMap();
				if (bufferUser.type == 1) {
					bufferUser.switchboards = new HashMap();
				}
			}
		}
		// Every added account, of any type, gets fresh lock objects.
		bufferUser.lock = new Object();
		bufferUser.statusLock = new Object();
		// The public mirrors are refreshed last, once all the private values are final.
		smsUserIndex = smsAccountIndex;
		emailAccountFlag = emailAccountFound;
		accountUserCount++;
		accounts = accountUsers;
		userCount = accountUserCount;
	}

	/**
	 * Creates a new connection for the account and starts the login task
	 */
	@TargetApi(11)
	public final void connectUser(AccountTypeUser user) {

		// The account is marked not connected and given a new connection object before LoginTask
		// starts; any earlier connection object is simply replaced.
		user.connected = false;
		user.xmppConnection = AccountTypeUser.createConnection(user.type, user.name);
		LoginTask task = new LoginTask(this);
		task.setAccount(user);
		if (Build.VERSION.SDK_INT > 10) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else {
			task.execute(new Void[0]);
		}
	}

	@TargetApi(11)
	public final void syncContactKeys(Boolean initial) {

		// The same task runs either way; on API 11 and later it runs on the thread pool. onCreate
		// passes TRUE.
		if (Build.VERSION.SDK_INT > 10) {
			new ContactKeySyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[] { initial });
		}
		else {
			new ContactKeySyncTask(this).execute(new Boolean[] { initial });
		}
	}

	/**
	 * Clears the message notification if it only concerns the given address
	 */
	public final synchronized void clearNotificationForAddress(String removedAddress) {

		// Acts only when exactly one contact is pending. Its stored address is compared after the
		// same '+' to '0' change used when it was stored, so "+391" matches "0391".
		if (contactCount == 1) {
			String topAddress = (String) notifiedAddresses.get(0);
			if (removedAddress.charAt(0) == '+') {
				if (topAddress.equals(removedAddress.replace('+', '0'))) {
					contactCount = 0;
					notificationCount = 0;
					notifiedProtocols.clear();
					notifiedAddresses.clear();
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
					builder.setLargeIcon(null);
					builder.setNumber(0);
					Notification notification = builder.getNotification();
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
			else {
				if (topAddress.equals(removedAddress)) {
					contactCount = 0;
					notificationCount = 0;
					notifiedProtocols.clear();
					notifiedAddresses.clear();
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
					builder.setLargeIcon(null);
					builder.setNumber(0);
					Notification notification = builder.getNotification();
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
		}
	}

	/**
	 * Connects the account with the given name and type, if it is not connected yet
	 */
	@TargetApi(11)
	public final void connectUserByKey(String userName, byte type) {

		AccountTypeUser bufferUser;
		for (int i = 0; i < userCount; i++) {
			// Stops at the first account with a matching type and name. That account is connected
			// only when it has no connection yet, and the loop ends either way.
			bufferUser = accounts.get(i);
			if (bufferUser.type == type) {
				if (bufferUser.name.equals(userName)) {
					if (bufferUser.xmppConnection == null) {
						bufferUser.connected = false;
						bufferUser.xmppConnection = AccountTypeUser.createConnection(bufferUser.type, bufferUser.name);
						LoginTask task = new LoginTask(this);
						task.setAccount(bufferUser);
						if (Build.VERSION.SDK_INT > 10) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						else {
							task.execute(new Void[0]);
						}
					}
					return;
				}
			}

		}
	}

	public final void updateStatusText(String statusText, int index) {

		// The index travels as a String because the task takes String params.
		new StatusTextUpdateTask(this).execute(new String[] { statusText, Integer.toString(index) });
	}

	/**
	 * Adds an account to the contact entry with the given uri
	 */
	public final void addToContactEntry(String contactUri, AccountType friend) {

		// Does nothing while contactList is null.
		if (contactList != null) {
			final int entryCount;
			entryCount = contactList.size();
			boolean executed = false;
			ContactEntry bufferEntry;
			for (int i = 0; i < entryCount; i++) {
				bufferEntry = (ContactEntry) contactList.get(i);
				String entryUri = bufferEntry.contactUri;
				if (entryUri.equals(contactUri)) {
					// The friend is inserted at position phoneCount, right after the entry's first
					// phoneCount accounts.
					bufferEntry.accounts.add(bufferEntry.phoneCount, friend);
					bufferEntry.accountCount++;
					executed = true;
					break;
				}
			}
			// No entry has that uri: the friend is labelled "contact not visible", and a toast
			// says so.
			if (!executed) {
				friend.contactName = "contact not visible";
				friend.lowerContactName = friend.contactName.toLowerCase(Locale.ENGLISH);
				Toast.makeText(getApplicationContext(),
						R.string.TOAST_SERVICE_CONTACT_NOT_VISIBLE,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores the "show tips" preference
	 */
	public final void setShowTips(boolean checked) {

		// commit writes synchronously, and the in-memory value changes too, so shouldShowTips sees
		// it without a reload.
		SharedPreferences settings = getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_key_show_tips", checked);
		editor.commit();
		generalSettings.showTips = checked;

	}

	/**
	 * Sends the typing state to the specified contact
	 */
	public final void sendTypingState(boolean state, String contactAccount, int position) {

		WeakReference reference;
		MsnControlMessage msg;
		MsnSwitchboard object;
		AccountTypeUser bufferUser = accounts.get(position);
		// Nothing is sent unless the account has a connection object and a status above 0, and
		// this holds for type 1 too.
		if (bufferUser.xmppConnection != null && bufferUser.status > 0) {
			if (bufferUser.type == 1) {
				// Switchboards are held by WeakReference per contact, and a cleared reference is
				// dropped from the map.
				reference = (WeakReference) bufferUser.switchboards.get(contactAccount);
				if (reference != null) {
					object = (MsnSwitchboard) reference.get();
					if (object == null) {
						bufferUser.switchboards.remove(contactAccount);
					}
					else {
						// On this path the same typing control message is sent whatever state
						// says.
						msg = new MsnControlMessage();
						msg.setTypingUser(bufferUser.name);
						object.sendMessage(msg, false);
					}
				}
			}
			else if (bufferUser.type != 2) {
				// A message with no body that carries only the chat state: composing while typing,
				// active otherwise.
				Message message = new Message();
				if (state) {
					message.addExtension(new ChatStateExtension(ChatState.valueOf("composing")));
				}
				else {
					message.addExtension(new ChatStateExtension(ChatState.valueOf("active")));
				}
				message.setTo(contactAccount);
				bufferUser.xmppConnection.sendPacket(message);
			}
		}
	}

	/**
	 * Applies the received presence updates to the account contacts.
	 * Updates for contacts not loaded yet are kept for the next pass
	 */
	@TargetApi(11)
	public final int refreshPresence(final AccountTypeUser bufferUser) {

		int result;
		// While the lists are reloading (friendLists null) no presence is applied, and -1 tells
		// the caller nothing was done.
		if (friendLists == null) {
			// All reads and writes of statusMap and onlineMap in this method happen under
			// bufferUser.statusLock.
			synchronized (bufferUser.statusLock) {
				// A pending reset only empties onlineMap here, since no contacts are loaded that
				// could be set offline.
				if (bufferUser.resetPresences) {
					bufferUser.resetPresences = false;
					bufferUser.onlineMap.clear();
				}
				result = -1;
			}
		}
		else {
			ArrayList avatarList;
			synchronized (bufferUser.statusLock) {
				if (bufferUser.resetPresences) {
					bufferUser.resetPresences = false;
					// Set all the contacts online so far as offline
					for (Object key : bufferUser.onlineMap.keySet()) {
						AccountType control = (AccountType) bufferUser.contactMap.get((String) key);
						if (control != null) {
							control.status = 0;
						}
					}
					bufferUser.onlineMap.clear();
				}
				// Nothing is buffered: -1 is returned from inside the synchronized block, which
				// releases the lock.
				if (bufferUser.statusMap.size() <= 0) {
					return -1;
				}
				// One timestamp serves the whole pass, so every avatar queued now gets the same
				// avatarTime.
				final long timeStamp = System.currentTimeMillis();
				Set keys = bufferUser.statusMap.keySet();
				HashMap deferredUpdates;
				AccountType item;
				// Status codes index statusIcons: 5 online, 4 busy, 3 idle or away, 2 other away
				// states, 0 offline. onlineMap keeps the last presence bundle of every contact
				// that is not offline.
				if (bufferUser.type == 1) {
					deferredUpdates = null;
					avatarList = null;
					for (Object key : keys) {
						String keyName = (String) key;
						item = (AccountType) bufferUser.contactMap.get(keyName);
						if (item != null) {
							Bundle buffer = (Bundle) bufferUser.statusMap.get(keyName);
							// Example: BUSY gives 4, IDLE 3, ONLINE or ON_THE_PHONE 5, any other
							// away state 2, and OFFLINE or HIDE give 0 and a removal from
							// onlineMap.
							MsnUserStatus status = MsnUserStatus.parseStr(buffer.getString("presence"));
							if (status != MsnUserStatus.OFFLINE && status != MsnUserStatus.HIDE) {
								if (status != MsnUserStatus.ONLINE && status != MsnUserStatus.ON_THE_PHONE) {
									if (status == MsnUserStatus.BUSY) {
										item.status = 4;
										bufferUser.onlineMap.put(keyName, buffer);
									}
									else if (status == MsnUserStatus.IDLE) {
										item.status = 3;
										bufferUser.onlineMap.put(keyName, buffer);
									}
									else {
										item.status = 2;
										bufferUser.onlineMap.put(keyName, buffer);
									}
								}
								else {
									item.status = 5;
									bufferUser.onlineMap.put(keyName, buffer);
								}
							}
							else {
								item.status = 0;
								bufferUser.onlineMap.remove(keyName);
							}
							item.statusMessage = buffer.getString("status");
							// Online contacts not refreshed for a week are queued for an avatar update, at most 10 per pass
							if (timeStamp - item.avatarTime > 604800000L && item.status > 0) {
								if (avatarList == null) {
									avatarList = new ArrayList();
								}
								if (avatarList.size() < 10) {
									// 604800000 ms is 7 × 24 × 3600 × 1000. avatarTime is set now so
									// a queued contact is not picked again next pass, while
									// contacts past the first 10 keep their old time and qualify
									// again later.
									item.avatarTime = timeStamp;
									avatarList.add(item);
								}
							}
							continue;
						}
						// Presence for a contact not yet in contactMap is kept for the next call.
						if (deferredUpdates == null) {
							deferredUpdates = new HashMap();
						}
						deferredUpdates.put(keyName, (Bundle) bufferUser.statusMap.get(keyName));
					}
				}
				else if (bufferUser.type != 2) {
					deferredUpdates = null;
					avatarList = null;
					for (Object key : keys) {
						String keyName = (String) key;
						item = (AccountType) bufferUser.contactMap.get(keyName);
						if (item != null) {
							Bundle buffer = (Bundle) bufferUser.statusMap.get(keyName);
							// An unavailable presence means offline. Any other presence type is
							// recorded in onlineMap first and then graded by its mode.
							if ((Presence.Type) buffer.getSerializable("pres_type") == Presence.Type.unavailable) {
								item.status = 0;
								bufferUser.onlineMap.remove(keyName);
							}
							else {
								bufferUser.onlineMap.put(keyName, buffer);
								final Presence.Mode presenceMode = (Presence.Mode) buffer.getSerializable("pres_mode");
								// A null mode counts as plain available, 5.
								if (presenceMode == null) {
									item.status = 5;
								}
								else if (presenceMode == Presence.Mode.available) {
									item.status = 5;
								}
								else if (presenceMode == Presence.Mode.chat) {
									item.status = 5;
								}
								else if (presenceMode == Presence.Mode.away) {
									item.status = 3;
								}
								else if (presenceMode == Presence.Mode.xa) {
									item.status = 2;
								}
								else if (presenceMode == Presence.Mode.dnd) {
									item.status = 4;
								}
								else {
									item.status = 0;
									bufferUser.onlineMap.remove(keyName);
								}
							}
							item.statusMessage = buffer.getString("status");
							// Online contacts not refreshed for a week are queued for an avatar update, at most 10 per pass
							if (timeStamp - item.avatarTime > 604800000L && item.status > 0) {
								if (avatarList == null) {
									avatarList = new ArrayList();
								}
								if (avatarList.size() < 10) {
									item.avatarTime = timeStamp;
									avatarList.add(item);
								}
							}
							continue;
						}
						if (deferredUpdates == null) {
							deferredUpdates = new HashMap();
						}
						deferredUpdates.put(keyName, (Bundle) bufferUser.statusMap.get(keyName));
					}
				}
				else {
					deferredUpdates = null;
					avatarList = null;
				}
				// Every processed bundle is dropped and only deferred bundles are put back.
				// Example: three buffered updates with one unknown contact leave one bundle in
				// statusMap.
				bufferUser.statusMap.clear();
				if (deferredUpdates != null) {
					for (Object key : deferredUpdates.keySet()) {
						String keyName = (String) key;
						bufferUser.statusMap.put(keyName, (Bundle) deferredUpdates.get(keyName));
					}
				}
			}
			// Runs outside statusLock. At most one avatar task per account runs at a time, and
			// only on a fast network according to isNetworkUsable. Otherwise the queued contacts,
			// whose avatarTime was already moved, wait another 604800000 ms before they qualify
			// again.
			if (avatarList != null && isNetworkUsable() && bufferUser.avatarTask == null) {
				bufferUser.avatarTask = new AvatarUpdateTask(this);
				bufferUser.avatarTask.setParams(bufferUser, avatarList);
				if (Build.VERSION.SDK_INT > 10) {
					bufferUser.avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				else {
					bufferUser.avatarTask.execute(new Void[0]);
				}
			}
			// 0 means the buffered updates were processed.
			result = 0;
		}
		return result;
	}

	/**
	 * Clears the per-account lists, then starts the task which reloads them
	 */
	@TargetApi(11)
	public final void reloadAccountData() {

		// The lists are nulled first, so readers see them as not loaded until ContactLoadTask
		// fills them again. friendLists and the per-account lists change under accountLock, and
		// friendList also under the account's own lock.
		contactList = null;
		allFriends = null;
		synchronized (accountLock) {
			friendLists = null;
			AccountTypeUser user;
			for (int i = 0; i < userCount; i++) {
				user = accounts.get(i);
				user.friendNames = null;
				user.contactMap = null;
				user.displayNames = null;
				synchronized (user.lock) {
					user.friendList = null;
				}
			}
		}
		// A loader still running from an earlier reload is cancelled before the new one replaces
		// it.
		if (contactLoader != null) {
			contactLoader.cancel(true);
		}
		contactLoader = new ContactLoadTask(this, (byte) 0);
		if (Build.VERSION.SDK_INT > 10) {
			contactLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else {
			contactLoader.execute(new Void[0]);
		}
	}

	@TargetApi(11)
	public final void disconnectAccount(int userId) {

		// selectAccount gives the task the account index; on API 11 and later the task runs on the
		// thread pool.
		AccountDisconnectTask task = new AccountDisconnectTask(this);
		task.selectAccount(userId);
		if (Build.VERSION.SDK_INT > 10) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else {
			task.execute(new Void[0]);
		}
	}

	public final void updateAccountName(String nickname, int index) {

		// The same String-params pattern as updateStatusText.
		new NicknameUpdateTask(this).execute(new String[] { nickname, Integer.toString(index) });
	}

	/**
	 * Moves an account from its contact entry to the contact entry with the given uri
	 */
	public final void moveToContactEntry(String contactUri, AccountType friend) {

		if (contactList != null) {
			final int entryCount;
			entryCount = contactList.size();
			ContactEntry bufferEntry;
			int j;
			boolean first = false;
			boolean executed = false;
			String entryUri;
			for (int i = 0; i < entryCount; i++) {
				bufferEntry = (ContactEntry) contactList.get(i);
				// Phase one finds and removes the friend. The scan then restarts at entry 0 to
				// look for the target uri, so a target placed before the old entry is still found.
				// Example: friend in entry 3 and target in entry 1: entry 3 loses it, i becomes
				// -1, and the next pass inserts it at entry 1.
				if (!first) {
					j = bufferEntry.accounts.indexOf(friend);
					if (j >= 0) {
						bufferEntry.accounts.remove(j);
						bufferEntry.accountCount--;
						first = true;
						// Restart the scan from the first entry
						i = -1;
					}
				}
				else {
					entryUri = bufferEntry.contactUri;
					if (entryUri.equals(contactUri)) {
						bufferEntry.accounts.add(bufferEntry.phoneCount, friend);
						bufferEntry.accountCount++;
						executed = true;
						break;
					}
				}
			}
			// Reached when the friend was in no entry, so phase two never ran, or when no entry
			// has the target uri; a plain search then adds the friend if that uri exists.
			if (!executed) {
				for (int i = 0; i < entryCount; i++) {
					bufferEntry = (ContactEntry) contactList.get(i);
					entryUri = bufferEntry.contactUri;
					if (entryUri.equals(contactUri)) {
						bufferEntry.accounts.add(bufferEntry.phoneCount, friend);
						bufferEntry.accountCount++;
						executed = true;
						break;
					}
				}
			}
			if (!executed) {
				friend.contactName = "contact not visible";
				friend.lowerContactName = friend.contactName.toLowerCase(Locale.ENGLISH);
				Toast.makeText(getApplicationContext(),
						R.string.TOAST_SERVICE_CONTACT_NOT_VISIBLE,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Clears the conversation lists, then starts the task which reloads them
	 */
	@TargetApi(11)
	public final void reloadConversations() {

		// Readers must allow these to be null until the new loader has run. Status intents queued
		// for the old lists are dropped with them.
		conversationList = null;
		conversationsByKey = null;
		conversationsById = null;
		intentQueue.clear();
		if (conversationLoader != null) {
			conversationLoader.cancel(true);
		}
		conversationLoader = new ConversationLoadTask(this, (byte) 0);
		if (Build.VERSION.SDK_INT > 10) {
			conversationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else {
			conversationLoader.execute(new Void[0]);
		}
	}

	/**
	 * Connects all the instant messaging accounts having stored login data
	 */
	public final void connectEnabledAccounts() {

		AccountTypeUser user;
		for (int i = 0; i < accountUserCount; i++) {
			user = (AccountTypeUser) accountUsers.get(i);
			// Sms (18) and email (19) have no login. An account connects only with a stored
			// loginPassword, and its retryCount restarts at 1.
			if (user.type != 18 && user.type != 19) {
				if (user.loginPassword != null && user.loginPassword.length() > 0) {
					user.retryCount = 1;
					connectUser(user);
				}
			}
		}
	}

	/**
	 * Loads the general preferences
	 */
	public final void loadGeneralSettings() {

		// The defaults for this file are applied in onCreate before the first call.
		SharedPreferences settings = getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
		generalSettings.showTips = settings.getBoolean("pref_key_show_tips", true);
		generalSettings.smsForward = settings.getBoolean("pref_key_sms_forward", false);
		// With forwarding on, archiving is forced off whatever its stored value.
		if (generalSettings.smsForward) {
			generalSettings.smsArchive = false;
		}
		else {
			generalSettings.smsArchive = settings.getBoolean("pref_key_sms_archive", false);
		}
		generalSettings.sendSplit = settings.getBoolean("pref_key_sms_split", false);
		generalSettings.smileysEnabled = settings.getBoolean("pref_key_smileys_enable", false);
		// Parsed with Integer.valueOf, which throws on a non-numeric string.
		generalSettings.accountSelection = Integer.valueOf(settings.getString("pref_key_account_selection_criteria", "0"));
		generalSettings.playNotification = settings.getBoolean("pref_key_play_notification", true);
		generalSettings.soundUri = Uri.parse(settings.getString("pref_key_sound", ""));
		// vibrationMode holds the general vibration mode, read in showMessageNotification as 0 off
		// and 1 only in vibrate ringer mode.
		generalSettings.vibrationMode = Integer.valueOf(settings.getString("pref_key_vibration", "0"));
		// vibrationLength holds the general vibration length: scheme 0 gives 100 ms, 1 gives 250 ms,
		// any other value 500 ms.
		generalSettings.vibrationLength = Integer.valueOf(settings.getString("pref_key_vibration_scheme", "0")).intValue();
		if (generalSettings.vibrationLength == 0L) {
			generalSettings.vibrationLength = 100L;
		}
		else if (generalSettings.vibrationLength == 1L) {
			generalSettings.vibrationLength = 250L;
		}
		else {
			generalSettings.vibrationLength = 500L;
		}

	}

	/**
	 * Rebinds the friend lists to the accounts and reapplies the known presences to the contacts
	 */
	public final void updatePresenceStatus() {

		AccountTypeUser bufferUser;
		for (int i = 0; i < userCount; i++) {
			bufferUser = accounts.get(i);
			// Only chat accounts have friend lists and presences.
			if (bufferUser.type != 18 && bufferUser.type != 19) {
				// The per-account friend lists do not include the sms account
				if (smsUserIndex >= 0) {
					// Example: accounts [sms, chatA, chatB] give chatA friendLists[0] and chatB
					// friendLists[1]. This relies on the sms account sitting before every chat
					// account, as loadAccounts orders them.
					bufferUser.friendList = (ArrayList) friendLists.get(i - 1);
				}
				else {
					bufferUser.friendList = (ArrayList) friendLists.get(i);
				}
				// Wakes threads waiting on this account object's monitor now that friendList is
				// set; notify requires holding that monitor.
				synchronized (bufferUser) {
					bufferUser.notify();
				}
				// Known presences in onlineMap are reapplied with the same codes as
				// refreshPresence; an account with status 0 drops them.
				if (bufferUser.status > 0) {
					// An empty onlineMap has nothing to reapply.
					if (bufferUser.onlineMap.size() <= 0) {
						continue;
					}
					Set keys = bufferUser.onlineMap.keySet();
					if (bufferUser.type == 1) {
						for (Object key : keys) {
							String keyName = (String) key;
							AccountType item = (AccountType) bufferUser.contactMap.get(keyName);
							if (item != null) {
								Bundle buffer = (Bundle) bufferUser.onlineMap.get(keyName);
								MsnUserStatus status = MsnUserStatus.parseStr(buffer.getString("presence"));
								if (status != MsnUserStatus.OFFLINE && status != MsnUserStatus.HIDE) {
									if (status != MsnUserStatus.ONLINE && status != MsnUserStatus.ON_THE_PHONE) {
										if (status == MsnUserStatus.BUSY) {
											item.status = 4;
										}
										else if (status == MsnUserStatus.IDLE) {
											item.status = 3;
										}
										else {
											item.status = 2;
										}
									}
									else {
										item.status = 5;
									}
								}
								else {
									item.status = 0;
									bufferUser.onlineMap.remove(keyName);
								}
								item.statusMessage = buffer.getString("status");
							}
						}
						continue;
					}
					if (bufferUser.type != 2) {
						for (Object key : keys) {
							String keyName = (String) key;
							AccountType item = (AccountType) bufferUser.contactMap.get(keyName);
							if (item != null) {
								Bundle buffer = (Bundle) bufferUser.onlineMap.get(keyName);
								if ((Presence.Type) buffer.getSerializable("pres_type") == Presence.Type.unavailable) {
									item.status = 0;
									bufferUser.onlineMap.remove(keyName);
								}
								else {
									final Presence.Mode presenceMode = (Presence.Mode) buffer.getSerializable("pres_mode");
									if (presenceMode == null) {
										item.status = 5;
									}
									else if (presenceMode == Presence.Mode.available) {
										item.status = 5;
									}
									else if (presenceMode == Presence.Mode.chat) {
										item.status = 5;
									}
									else if (presenceMode == Presence.Mode.away) {
										item.status = 3;
									}
									else if (presenceMode == Presence.Mode.xa) {
										item.status = 2;
									}
									else if (presenceMode == Presence.Mode.dnd) {
										item.status = 4;
									}
									else {
										item.status = 0;
										bufferUser.onlineMap.remove(keyName);
									}
								}
								item.statusMessage = buffer.getString("status");
							}
						}
					}
				}
				else {
					// An account with status 0 forgets the presences it held.
					bufferUser.onlineMap.clear();
				}
			}
		}
	}

	/**
	 * Refreshes the presences of all the instant messaging accounts
	 */
	public final void refreshAllPresences() {

		AccountTypeUser user;
		for (int i = 0; i < userCount; i++) {
			user = accounts.get(i);
			if (user.type != 18 && user.type != 19) {
				// Chat accounts only; the return value of refreshPresence is not used here.
				refreshPresence(user);
			}
		}
	}

	@TargetApi(11)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets Android restart the service with a null intent, hence the null check.
		if (intent != null) {
			// A redelivered intent is skipped, so its boot flag and sms data are not handled a
			// second time.
			if ((flags & START_FLAG_REDELIVERY) <= 0) {
				bootRequested = intent.getBooleanExtra("com.lannera.droidenger.BOOT", false);
				// Incoming sms data
				Bundle smsBundle = intent.getBundleExtra("com.lannera.droidenger.sms_data");
				if (smsBundle != null) {
					if (Build.VERSION.SDK_INT > 10) {
						// Incoming sms bundles are processed in IncomingSmsTask, off the main
						// thread.
						new IncomingSmsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[] { smsBundle });
					}
					else {
						new IncomingSmsTask(this).execute(new Bundle[] { smsBundle });
					}
				}
			}
		}
		return START_STICKY;
	}

	/**
	 * Called at service creation.
	 * Loads the resources, the accounts and the preferences, then starts the loading of the conversations and contacts
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		// The database helpers are static and are created only when still null, so a later
		// onCreate in the same process reuses them.
		if (ServiceNetworkMessaging.accountDatabase == null) {
			ServiceNetworkMessaging.accountDatabase = new AccountDatabaseHelper(getApplicationContext());
		}
		if (ServiceNetworkMessaging.messageDatabase == null) {
			ServiceNetworkMessaging.messageDatabase = new MessagesDatabaseHelper(getApplicationContext());
		}
		loadedContactCount = 0;
		// The wait near the end of onCreate blocks while ready is still FALSE, so whatever sets it
		// to TRUE must notify on the same object.
		ready = false;
		// Started before the locks below are created.
		syncContactKeys(Boolean.TRUE);
		sharedLock = new Object();
		accountLock = new Object();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(MESSAGE_SERVICE_APPLICATION_NAME);
		builder.setContentInfo(null);
		// The service goes to the foreground with a bare notification under NOTIFICATION_ID, which
		// message notifications later replace.
		startForeground(NOTIFICATION_ID, builder.getNotification());
		ServiceNetworkMessaging.connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		connectAfterLoad = false;
		conversationAccountIndex = new ArrayList();
		// Create the app directories on the external storage if needed
		try {
			// An empty .nomedia file in the previews and avatars directories tells the Android
			// media scanner to skip them; the media directory gets none. Errors are only printed.
			String rootPath = Environment.getExternalStorageDirectory().getPath();
			File new_dir = new File(rootPath + previewsDirName);
			if (!new_dir.isDirectory()) {
				new_dir.mkdirs();
				File new_file = new File(rootPath + previewsDirName + ".nomedia");
				new_file.createNewFile();
			}
			new_dir = new File(rootPath + mediaDirName);
			if (!new_dir.isDirectory()) {
				new_dir.mkdirs();
			}
			new_dir = new File(rootPath + avatarsDirName);
			if (!new_dir.isDirectory()) {
				new_dir.mkdirs();
				File new_file = new File(rootPath + avatarsDirName + ".nomedia");
				new_file.createNewFile();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		Resources res = getApplicationContext().getResources();
		// Static bitmaps and strings are decoded only when still null, so a restarted service in
		// the same process reuses them.
		if (ServiceNetworkMessaging.defaultContactImage == null) {
			ServiceNetworkMessaging.defaultContactImage = BitmapFactory.decodeResource(res, R.drawable.default_contact_image);
		}
		if (ServiceNetworkMessaging.defaultContactImageThemed == null) {
			ServiceNetworkMessaging.defaultContactImageThemed = BitmapFactory.decodeResource(res, R.drawable.default_contact_image_themed3);
		}
		if (ServiceNetworkMessaging.messageOutImage == null) {
			ServiceNetworkMessaging.messageOutImage = BitmapFactory.decodeResource(res, R.drawable.message_out);
		}
		if (ServiceNetworkMessaging.messageInImage == null) {
			ServiceNetworkMessaging.messageInImage = BitmapFactory.decodeResource(res, R.drawable.message_in);
		}
		if (ServiceNetworkMessaging.messageOutVertImage == null) {
			ServiceNetworkMessaging.messageOutVertImage = BitmapFactory.decodeResource(res, R.drawable.message_out_vert);
		}
		if (ServiceNetworkMessaging.messageInVertImage == null) {
			ServiceNetworkMessaging.messageInVertImage = BitmapFactory.decodeResource(res, R.drawable.message_in_vert);
		}
		if (ServiceNetworkMessaging.editIcon == null) {
			ServiceNetworkMessaging.editIcon = BitmapFactory.decodeResource(res, R.drawable.ic_menu_edit);
		}
		if (ServiceNetworkMessaging.messageErrorImage == null) {
			ServiceNetworkMessaging.messageErrorImage = BitmapFactory.decodeResource(res, R.drawable.message_error);
		}
		if (ServiceNetworkMessaging.messageOkImage == null) {
			ServiceNetworkMessaging.messageOkImage = BitmapFactory.decodeResource(res, R.drawable.message_ok);
		}
		if (ServiceNetworkMessaging.messageDeliveredImage == null) {
			// The delivered and ok states share one drawable.
			ServiceNetworkMessaging.messageDeliveredImage = BitmapFactory.decodeResource(res, R.drawable.message_ok);
		}
		if (ServiceNetworkMessaging.messageUnreadImage == null) {
			ServiceNetworkMessaging.messageUnreadImage = BitmapFactory.decodeResource(res, R.drawable.message_unread);
		}
		if (ServiceNetworkMessaging.messageRunningImage == null) {
			ServiceNetworkMessaging.messageRunningImage = BitmapFactory.decodeResource(res, R.drawable.message_running);
		}
		// Protocol icons, indexed by account type
		ServiceNetworkMessaging.protocolIcons = new Bitmap[20];
		ServiceNetworkMessaging.protocolIconIds = new int[20];
		Bitmap temp;
		for (int i = 0; i < ServiceNetworkMessaging.protocolIcons.length; i++) {
			switch (i) {
				case 0:
				temp = BitmapFactory.decodeResource(res, R.drawable.aim_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.aim_48x48;
				break;

				case 1:
				temp = BitmapFactory.decodeResource(res, R.drawable.msn_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.msn_48x48;
				break;

				case 2:
				temp = BitmapFactory.decodeResource(res, R.drawable.yahoo_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.yahoo_48x48;
				break;

				case 3:
				temp = BitmapFactory.decodeResource(res, R.drawable.skype_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.skype_48x48;
				break;

				case 4:
				case 8:
				case 11:
				case 17:
				break;

				case 5:
				temp = BitmapFactory.decodeResource(res, R.drawable.gtalk_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.gtalk_48x48;
				break;

				case 6:
				temp = BitmapFactory.decodeResource(res, R.drawable.icq_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.icq_48x48;
				break;

				case 7:
				temp = BitmapFactory.decodeResource(res, R.drawable.jabber_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.jabber_48x48;
				break;

				case 9:
				temp = BitmapFactory.decodeResource(res, R.drawable.facebook_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.facebook_48x48;
				break;

				case 10:
				temp = BitmapFactory.decodeResource(res, R.drawable.whatsapp_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.whatsapp_48x48;
				break;

				case 18:
				temp = BitmapFactory.decodeResource(res, R.drawable.sms_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.sms_48x48;
				break;

				case 19:
				temp = BitmapFactory.decodeResource(res, R.drawable.mail_48x48);
				ServiceNetworkMessaging.protocolIcons[i] = temp;
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.mail_48x48;
				break;

				default:
				ServiceNetworkMessaging.protocolIcons[i] = BitmapFactory.decodeResource(res, R.drawable.chat_blue);
				ServiceNetworkMessaging.protocolIconIds[i] = R.drawable.chat_blue;
				break;
			}
		}
		// Status icons, indexed by contact status
		ServiceNetworkMessaging.statusIcons = new Bitmap[6];
		for (int i = 0; i < ServiceNetworkMessaging.statusIcons.length; i++) {
			switch (i) {
				case 0:
				temp = BitmapFactory.decodeResource(res, R.drawable.status_offline);
				ServiceNetworkMessaging.statusIcons[i] = temp;
				break;

				case 1:
				temp = BitmapFactory.decodeResource(res, R.drawable.status_invisible);
				ServiceNetworkMessaging.statusIcons[i] = temp;
				break;

				case 2:
				case 3:
				temp = BitmapFactory.decodeResource(res, R.drawable.status_idle);
				ServiceNetworkMessaging.statusIcons[i] = temp;
				break;

				case 4:
				temp = BitmapFactory.decodeResource(res, R.drawable.status_busy);
				ServiceNetworkMessaging.statusIcons[i] = temp;
				break;

				case 5:
				temp = BitmapFactory.decodeResource(res, R.drawable.status_online);
				ServiceNetworkMessaging.statusIcons[i] = temp;
				break;

				default:
				ServiceNetworkMessaging.statusIcons[i] = BitmapFactory.decodeResource(res, R.drawable.status_offline);
				break;
			}
		}
		if (ServiceNetworkMessaging.peopleIcon == null) {
			ServiceNetworkMessaging.peopleIcon = BitmapFactory.decodeResource(res, R.drawable.people_icon);
		}
		if (ServiceNetworkMessaging.musicIcon == null) {
			ServiceNetworkMessaging.musicIcon = BitmapFactory.decodeResource(res, R.drawable.music);
		}
		if (ServiceNetworkMessaging.fileIcon == null) {
			ServiceNetworkMessaging.fileIcon = BitmapFactory.decodeResource(res, R.drawable.file);
		}
		if (ServiceNetworkMessaging.fileNotFoundImage == null) {
			ServiceNetworkMessaging.fileNotFoundImage = BitmapFactory.decodeResource(res, R.drawable.file_not_found);
		}
		if (ServiceNetworkMessaging.statusTextDefault == null) {
			ServiceNetworkMessaging.statusTextDefault = res.getString(R.string.IM_STATUSTEXT_DEFAULT);
		}
		if (ServiceNetworkMessaging.typingText == null) {
			ServiceNetworkMessaging.typingText = res.getString(R.string.IM_ISTYPING);
		}
		// The resource array needs at least 26 entries, or the indexing below throws.
		ServiceNetworkMessaging.smileyCodes = res.getStringArray(R.array.SMILEYS_STRING_ARRAY);
		// Build a regex pattern which finds all occurrences of the smiley codes
		String patternString = "(" + Pattern.quote(ServiceNetworkMessaging.smileyCodes[0]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[1]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[2]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[3]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[4]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[5]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[6]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[7]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[8]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[9]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[10]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[11]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[12]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[13]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[15]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[14]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[16]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[17]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[18]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[19]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[20]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[21]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[22]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[23]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[24]) + "|"
				+ Pattern.quote(ServiceNetworkMessaging.smileyCodes[25])
				+ ")";
		ServiceNetworkMessaging.smileyPattern = Pattern.compile(patternString);
		// Several codes share one bitmap; codes 0 and 1, for example, both map to the same image.
		ServiceNetworkMessaging.smileyImages = new HashMap();
		Bitmap smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_happy);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[0], smiley);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[1], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_sad);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[2], smiley);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[3], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_winking);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[4], smiley);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[5], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_tongue_sticking_out);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[6], smiley);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[7], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_surprised);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[8], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_kissing);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[9], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_yelling);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[10], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_cool);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[11], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_money_mouth);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[12], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_foot_in_mouth);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[13], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_angel);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[15], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_undecided);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[14], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_crying);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[16], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_lips_are_sealed);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[17], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_laughing);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[18], smiley);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[19], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_wtf);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[20], smiley);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[21], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_heart);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[22], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_mad);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[23], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_smirk);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[24], smiley);
		smiley = BitmapFactory.decodeResource(res, R.drawable.emo_im_pokerface);
		ServiceNetworkMessaging.smileyImages.put(ServiceNetworkMessaging.smileyCodes[25], smiley);
		smileyPattern = Pattern.compile(patternString);
		// One ImageSpan per image, shared by every code using that image; applySmileys uses these
		// only for the first match in a text.
		smileySpans = new HashMap();
		ImageSpan span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_happy));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[0], span);
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[1], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_sad));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[2], span);
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[3], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_winking));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[4], span);
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[5], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_tongue_sticking_out));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[6], span);
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[7], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_surprised));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[8], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_kissing));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[9], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_yelling));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[10], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_cool));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[11], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_money_mouth));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[12], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_foot_in_mouth));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[13], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_angel));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[15], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_undecided));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[14], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_crying));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[16], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_lips_are_sealed));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[17], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_laughing));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[18], span);
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[19], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_wtf));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[20], span);
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[21], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_heart));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[22], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_mad));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[23], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_smirk));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[24], span);
		span = new ImageSpan(getApplicationContext(), BitmapFactory.decodeResource(res, R.drawable.emo_im_pokerface));
		smileySpans.put(ServiceNetworkMessaging.smileyCodes[25], span);
		if (ServiceNetworkMessaging.mediaPresentText == null)
			ServiceNetworkMessaging.mediaPresentText = res.getString(R.string.CODE_MESSAGE_MEDIA_PRESENT);
		if (ServiceNetworkMessaging.messageStatusStrings == null)
			ServiceNetworkMessaging.messageStatusStrings = res.getStringArray(R.array.MESSAGE_STATUS_STRING_ARRAY);
		if (ServiceNetworkMessaging.monthNames == null)
			ServiceNetworkMessaging.monthNames = res.getStringArray(R.array.MONTHS_STRING_ARRAY);
		if (ServiceNetworkMessaging.todayLabel == null)
			ServiceNetworkMessaging.todayLabel = res.getString(R.string.CODE_TODAY_LABEL);
		if (ServiceNetworkMessaging.yesterdayLabel == null)
			ServiceNetworkMessaging.yesterdayLabel = res.getString(R.string.CODE_YESTERDAY_LABEL);
		// The image cache size depends on the screen density
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		// Example: density 160 gives 1536000, 240 gives 2048000, 320 gives 3584000, and any other
		// value, including any above 320, gives 512000.
		if (displaymetrics.densityDpi < 240) {
			ServiceNetworkMessaging.imageCache = new ImageCache(1536000, res);
		}
		else if (displaymetrics.densityDpi == 240) {
			ServiceNetworkMessaging.imageCache = new ImageCache(2048000, res);
		}
		else if (displaymetrics.densityDpi == 320) {
			ServiceNetworkMessaging.imageCache = new ImageCache(3584000, res);
		}
		else {
			ServiceNetworkMessaging.imageCache = new ImageCache(512000, res);
		}
		// Both lists must exist before loadAccounts, which appends to them.
		accountUsers = new ArrayList();
		accountSettings = new ArrayList();
		loadAccounts();
		// The public mirrors are copied once loading has finished.
		accounts = accountUsers;
		userCount = accountUserCount;
		smsUserIndex = smsAccountIndex;
		emailAccountFlag = emailAccountFound;
		// Created before loadGeneralSettings fills it. readAgain false lets setDefaultValues skip
		// the xml defaults once they have been applied.
		generalSettings = new NotificationState();
		PreferenceManager.setDefaultValues(getApplicationContext(), "general_preferences", Context.MODE_PRIVATE, R.xml.preferences, false);
		loadGeneralSettings();
		intentQueue = new ArrayList();
		// Player, vibrator, broadcast manager and sms manager are set up here, before the loaders
		// are started.
		mediaPlayer = new MediaPlayer();
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		smsManager = SmsManager.getDefault();
		serviceHandler = new ReconnectHandler(this);
		// The licence checker and its callback; connectivityReceiver starts the check when the
		// network is there.
		eventListener = new ConnectionListener2(this, (byte) 0);
		destroyListener = new com.a.a.a.a.i();
		connectivityReceiver = new ConnectivityReceiver(this);
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// The Handler is created on the thread running onCreate, so observer callbacks are posted
		// there. The observer is registered only after the wait below.
		contactObserver = new PeopleChangeObserver(this, new Handler());
		retryCounts = new SparseIntArray();
		retryLimits = new SparseIntArray();
		// The sms status receiver is only needed when an sms account is present
		if (smsAccountIndex >= 0) {
			smsSentReceiver = new SmsStatusReceiver(this);
			registerReceiver(smsSentReceiver, new IntentFilter("com.lannera.droidenger.sendsms"));
		}
		singleMsgTitle = res.getString(R.string.NOTIFICATION_TITLE_SINGLE_MSG);
		multiMsgTitle = res.getString(R.string.NOTIFICATION_TITLE_MULTI_MSG);
		fromText = res.getString(R.string.NOTIFICATION_TEXT_FROM);
		usingText = res.getString(R.string.NOTIFICATION_TEXT_USING);
		contactsText = res.getString(R.string.NOTIFICATION_TEXT_CONTACTS);
		launcherIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
		// No message notification is pending at start.
		notificationCount = 0;
		contactCount = 0;
		notifiedProtocols = new SparseIntArray();
		notifiedAddresses = new ArrayList();
		// Smack setup
		SmackAndroid.init(this);
		ServiceDiscoveryManager.setIdentityName("Total Messager");
		ServiceDiscoveryManager.setIdentityType("phone");
		SASLAuthentication.registerSASLMechanism("PLAIN", SASLPlainMechanism.class);
		SASLAuthentication.supportSASLMechanism("PLAIN");
		SASLAuthentication.registerSASLMechanism("DIGEST-MD5", SASLDigestMD5Mechanism.class);
		SASLAuthentication.supportSASLMechanism("DIGEST-MD5");
		// Mailcap content handlers for JavaMail
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
		// Wait until the service is ready
		synchronized (ready) {
			// Compared by identity with Boolean.FALSE. An interrupt ends the wait, and startup
			// continues.
			if (ready == Boolean.FALSE) {
				try {
					ready.wait();
				} 
				catch (InterruptedException e) {
				}
			}
		}
		// The contacts observer is registered only after the wait.
		getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, false, contactObserver);
		// Conversations are reloaded before the account data. Both loaders run as tasks, so
		// onCreate returns before they finish.
		reloadConversations();
		reloadAccountData();
	}

	/**
	 * Logs out the connected accounts and releases all the resources
	 */
	@Override
	public void onDestroy() {

		// Receivers registered in onCreate or addAccount are released first.
		unregisterReceiver(connectivityReceiver);
		// The same condition under which the receiver was registered.
		if (smsAccountIndex >= 0) {
			unregisterReceiver(smsSentReceiver);
		}
		getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
		for (int i = 0; i < accounts.size(); i++) {
			AccountTypeUser user = accounts.get(i);
			try {
				// Only connected accounts (status above 0) of type 1 and of types 5, 7 and 9 are
				// logged out. An exception for one account is printed, and the loop goes on.
				if (user.type == 1) {
					if (user.status > 0) {
						// The messenger is read before disconnect() and handed to the logout task, so
						// the logout works on that object rather than on the account's fields.
						MsnMessenger messenger = user.messenger;
						user.disconnect();
						if (user.reconnectData != null) {
							user.reconnectData = null;
						}
						// The logout runs off the main thread on the object captured before
						// disconnect().
						if (Build.VERSION.SDK_INT > 10) {
							new MsnLogoutTask(this, messenger).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						else {
							new LogoutTask(this, messenger).execute(new Void[0]);
						}
					}
				}
				else if (user.type != 2 && (user.type == 5 || user.type == 9 || user.type == 7) && user.status > 0) {
					XMPPConnection connection = user.xmppConnection;
					user.disconnect();
					if (user.reconnectData != null) {
						user.reconnectData = null;
					}
					if (Build.VERSION.SDK_INT > 10) {
						new XmppDisconnectTask(this, connection).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
					else {
						new XmppConnectionDisconnectTask(this, connection).execute(new Void[0]);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Fields are cleared only after every logout task has been started.
		smsSentReceiver = null;
		smsManager = null;
		contactObserver = null;
		localBroadcastManager = null;
		connectivityReceiver = null;
		serviceHandler = null;
		retryCounts.clear();
		retryCounts = null;
		retryLimits.clear();
		retryLimits = null;
		intentQueue.clear();
		intentQueue = null;
		loadedContacts.clear();
		loadedContacts = null;
		contactList = null;
		for (int i = 0; i < friendListsPerUser.size(); i++) {
			((ArrayList) friendListsPerUser.get(i)).clear();
		}
		friendListsPerUser.clear();
		friendListsPerUser = null;
		friendLists = null;
		allFriends = null;
		accountUsers.clear();
		accountUsers = null;
		accounts = null;
		accountSettings.clear();
		accountSettings = null;
		conversationsByKey.clear();
		conversationsByKey = null;
		conversationsById.clear();
		conversationsById = null;
		loadedConversations.clear();
		loadedConversations = null;
		conversationList = null;
		contactIdList.clear();
		contactIdList = null;
		keyList.clear();
		keyList = null;
		contactNameList.clear();
		contactNameList = null;
		currentKeyList.clear();
		currentKeyList = null;
		notifiedAddresses.clear();
		notifiedAddresses = null;
		notifiedProtocols.clear();
		notifiedProtocols = null;
		launcherIcon = null;
		conversationAccountIndex.clear();
		conversationAccountIndex = null;
		accountLock = null;
		sharedLock = null;
		if (ServiceNetworkMessaging.imageCache != null) {
			ImageCache cache = ServiceNetworkMessaging.imageCache;
			cache.loaderTask.cancel(true);
			cache.loaderTask = null;
			cache.pendingSignal.release();
			ServiceNetworkMessaging.imageCache = null;
		}
		connectivityManager = null;
		smileyPattern = null;
		smileyImages.clear();
		smileyImages = null;
		smileySpans.clear();
		smileySpans = null;
		smileyCodes = null;
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		vibrator = null;
		// Only a hint to the garbage collector.
		System.gc();
		super.onDestroy();
		destroyListener.a();
	}

	/**
	 * Used as the foreground notification title and as the log tag.
	 */
	protected static final String MESSAGE_SERVICE_APPLICATION_NAME = "Total Messager";
	/**
	 * Action of every status intent that sendMessage broadcasts; its "what" extra holds one of the
	 * two codes below.
	 */
	private static final String ACTIVITY_CONTACT_CONVERSATION_INTENT_FILTER = "ACTIVITY_CONTACT_CONVERSATION";
	public static final int ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS = 2;
	private static final int ACTIVITY_STATUS_UPDATE_MESSAGE_STATUS_ERROR = 3;
	static final String appDirName = File.separator + "TotalMessager";
	/**
	 * Directory names start and end with a separator, so file names append directly: the avatars
	 * path followed by "5_a@x".
	 */
	static final String avatarsDirName = File.separator + "TotalMessager" + File.separator + "avatars" + File.separator;
	static final String mediaDirName = File.separator + "TotalMessager" + File.separator + "TotalMessager_media" + File.separator;
	static final String previewsDirName = File.separator + "TotalMessager" + File.separator + "previews" + File.separator;
}
