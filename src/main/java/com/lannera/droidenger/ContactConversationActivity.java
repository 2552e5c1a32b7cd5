/*
 * Shows one conversation and the box for writing a new message. onCreate reads the launching
 * intent, which is an ACTION_SENDTO link, a notification, or extras that list recipients and
 * accounts. It then binds ServiceNetworkMessaging, registers a local receiver whose events reach
 * handleServiceEvent, and starts MessageLoader with id 0 for one contact or id 1 for several.
 * onLoadFinished stores messages, messageIndex and badgeCount, inflates up to the last 20 messages
 * after the first child of contentLayout, appends the new-message view as the last child, replays
 * queued events and picks accounts. accountGroups, recipientAccountIndex, userAccountIndex,
 * accountDetails, addresses and contactUris hold one parallel entry per recipient, and many paths
 * branch on accountGroups.length == 1. onDestroy unbinds, detaches every listener and may start
 * MessageCleanupTask.
 */
package com.lannera.droidenger;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.lannera.droidengerlite.R;

import net.sf.jml.MsnUserStatus;

import org.jivesoftware.smack.packet.Presence;

/**
 * One object serves as LoaderCallbacks for both loader ids. onCreateLoader builds a MessageLoader
 * whose arguments depend on the id, and onLoadFinished builds the screen from its result.
 */
public class ContactConversationActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks
{
    /**
     * Position in messages of the bubble whose context menu is open. onCreateContextMenu derives
     * it from the view's child index, and onContextItemSelected reads it back, so the two must
     * agree on the same mapping.
     */
    private int selectedMessageIndex;
    /**
     * True while a tip overlay is showing. onBackPressed hides the tips and stays on the screen
     * instead of leaving, and setOptionValue uses this flag to know whether the attachments tip
     * needs hiding.
     */
    private boolean tipShown = false;

    /**
     * It is compared with the part of a message date before ';' to choose the "today" label over
     * the day-and-month label.
     */
    String todayString;    // Today's date in the service's dateFormat.
    /**
     * Accounts configured on this side, taken from networkService.accounts or from the launching
     * extras. userAccountIndex and each accountDetails entry hold positions into this array.
     */
    AccountType[] accountTypes;
    /**
     * One row per recipient, each row listing that recipient's reachable accounts. A length of 1
     * marks a single-recipient conversation, which enables typing notices, the status line and
     * per-message status views.
     */
    AccountType[][] accountGroups;
    /**
     * Contact description consumed once by loadContactDetails, which reads contact_data,
     * contact_name, contact_type and contact_id and then sets this field to null.
     */
    Bundle contactExtras;
    /**
     * One name per recipient. loadContactDetails fills one entry, and in the extras path the names
     * come from a string array.
     */
    String[] contactNames;
    /**
     * For each recipient, the chosen position inside accountGroups[recipient]. Reads like
     * accountGroups[i][recipientAccountIndex[i]] need it to stay within that row.
     */
    byte[] recipientAccountIndex;
    /**
     * userAccountIndex[0] is compared with positions in accountTypes.
     */
    byte[] userAccountIndex;
    /**
     * One contact URI per recipient, or null entries when no contacts-provider contact is known.
     * storeMessages passes them to the service and stores them in keys_validity.
     */
    String[] contactUris;
    /**
     * Service events held back and replayed by processPendingIntents at the end of onLoadFinished,
     * when messages, messageIndex and the bubble views exist.
     */
    ArrayList<Intent> pendingIntents;
    /**
     * Sum of attachment sizes in bytes for the draft. It rises in onActivityResult and falls in
     * removeAttachment and removeAttachments, and the counter shows it as KB or MB.
     */
    long newMessageSize;
    /**
     * One photo per recipient, in accountGroups order.
     */
    Bitmap[] avatars;
    /**
     * For recipient n and account o, the positions in accountTypes that can reach that account,
     * built by buildAccountIndexes. refreshLabels takes entry 0 as the user account to send from.
     */
    byte[][][] accountDetails;
    /**
     * Saved instance state kept until loadContactDetails restores the draft from it, after which
     * it is nulled.
     */
    Bundle savedState;
    /**
     * Registered for the "ACTIVITY_CONTACT_CONVERSATION" action in onCreate and unregistered in
     * onDestroy.
     */
    IncomingIntentReceiver broadcastReceiver;    // Broadcast receiver for the service events.
    /**
     * Shared by all instances because it is static. onCreate sets it to the vertical or the normal
     * incoming image according to compact.
     */
    public static Bitmap incomingIcon;
    public static Bitmap outgoingIcon;
    /**
     * Number of messages to keep per conversation when the auto-delete preference is on, 100 by
     * default. It is -1 when the preference is off, which the "> 0" tests in onDestroy treat as no
     * trimming.
     */
    int deleteLimit;
    /**
     * Number of unread incoming messages. The loader supplies it, each incoming message in
     * handleServiceEvent raises it, and onBackPressed sets it to -1 so that onDestroy starts the
     * cleanup task with the "true" argument.
     */
    int badgeCount = 0;
    /**
     * Index in messages of the next older message not yet shown, or negative once all are shown.
     * onCreateContextMenu and the delete action add or subtract it to turn a child position of
     * contentLayout into a list index.
     */
    int olderMessageIndex;
    /**
     * Recipient account positions restored from "recipients_selected_accounts".
     * chooseAccountOptions uses them when accountSelectionCriteria is -1.
     */
    byte[] selectedAccounts;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Holder for the views this activity reads repeatedly. onDestroy nulls every field in it
     * before dropping it.
     */
    ConversationViews viewHolder;
    /**
     * Filled in onCreate by subtracting 86400000 ms from the current time before formatting.
     */
    String yesterdayString;    // Yesterday's date in the service's dateFormat.

    /**
     * The draft being written. Its mediaNumber, mediaPaths, mediaUris and mediaTypes, together
     * with mediaSizes, must stay aligned by attachment index.
     */
    MessageDataType currentMessage;
    /**
     * Mirrored into networkService.conversationVisible by onStart and onStop whenever the service
     * is bound.
     */
    boolean isStarted = false;

    /**
     * True when messages can be sent from this screen. The new-message view is then the last child
     * of contentLayout, and spinners replace the plain title. When false the screen is read-only
     * and has no such trailing child.
     */
    boolean contactFound;
    /**
     * Adapter of the recipient account spinner. Built with false, while accountAdapter is built
     * with true.
     */
    ContactAccountsSpinnerAdapter recipientAdapter;
    ContactAccountsSpinnerAdapter accountAdapter;

    /**
     * From the account selection preference. The values 1 and 2 make chooseAccountOptions take the
     * first SMS or the first e-mail account of each recipient at once. handleIncomingShare sets 3
     * for SMS or e-mail links and 2 for a shared stream, and -1 means restore selectedAccounts.
     */
    int accountSelectionCriteria = 0;
    /**
     * Number of media buttons per row. onCreate derives it from the screen width divided by 60dp,
     * or as 180dp/60dp = 3 when compact is false.
     */
    byte mediaPerRow;
    /**
     * Set to true after the bubbles or the new-message view change.
     */
    boolean layoutChanged;
    /**
     * MessageDataType entries, oldest first. New messages are appended at the end, and
     * onLoaderReset sets this to null.
     */
    List messages;
    /**
     * Pixel margin from onCreate: 40dp when compact, 10dp otherwise. Media button sizes are built
     * from it and gap.
     */
    int horizontalMargin;

    /**
     * Enlarge buttons of bubbles shown in non-compact mode, collected so the listeners can be
     * reached later.
     */
    List<View> enlargeButtons;
    /**
     * The bound service. onDestroy nulls it after unbinding.
     */
    ServiceNetworkMessaging networkService;
    /**
     * Copy of mediaPerRow. onActivityResult uses it to place a new attachment's row.
     */
    int columnCount;
    /**
     * Only computed in non-compact mode: screen height minus two gaps, minus 45dp, minus 20 px.
     */
    int maxMessageHeight;
    /**
     * Maps a stored message id, cast to int, to its position in messages. Status reports in
     * handleServiceEvent are resolved through it.
     */
    SparseIntArray messageIndex;
    /**
     * True only for the compact layout in landscape, which selects the _vertical message layouts.
     */
    boolean verticalLayout;

    /**
     * From the display preference ("0" gives true) and forced to true in portrait. It switches
     * margins, media sizes, scroll containers and where context menus are registered.
     */
    boolean compact;
    /**
     * True when the screen was opened by an smsto link. handleIncomingShare then matches the SMS
     * account of that number.
     */
    private boolean fromSmsTo = false;
    /**
     * True when opened by a mail link. The address then picks the e-mail account in
     * handleIncomingShare.
     */
    private boolean fromEmail = false;
    /**
     * True while the recipient is reported as typing. The status line then shows the typing text
     * instead of the status message.
     */
    boolean isComposing;
    /**
     * True when at least one recipient's chosen account is SMS, which keeps the character counter
     * visible.
     */
    boolean anySmsSelected;
    boolean olderMessagesAdded;
    /**
     * One key per recipient, used for conversation lookup and as the message key in storeMessages.
     * loadContactDetails sets it to null.
     */
    String[] addresses;
    ArrayList attachments;
    /**
     * Pixel gap from onCreate: 10dp when compact, 20dp otherwise.
     */
    int gap;
    int mediaPadding;
    /**
     * Extras of a share or a mail link, such as the stream, text and subject. They are consumed by
     * handleIncomingShare and onLoadFinished, then nulled.
     */
    private Bundle intentExtras = null;
    /**
     * True when every recipient uses e-mail. Only then do the attachment buttons and the size
     * counter show.
     */
    boolean allEmailSelected;
    boolean anyEmailSelected;
    /**
     * True while the service connection is bound. onStart, onStop, onDestroy and onLoadFinished
     * touch networkService only when it is set.
     */
    boolean serviceBound = false;
    String[] contactIds;
    String contactName;
    List mediaViews;
    boolean isPaused;
    boolean scrolledToBottom;

    /**
     * Bubble views shown in non-compact mode, kept in the same order as enlargeButtons.
     */
    List<View> messageViews;
    /**
     * Size of each attachment of the new message, in the order of currentMessage.mediaPaths; saved
     * as "newmsg_sizearray".
     */
    ArrayList<Integer> mediaSizes;
    /**
     * True while this side has told the recipient that the user is typing; saved as "typing".
     */
    boolean typingSent;
    /**
     * Keys of the conversations shown. onLoadFinished replaces them with the loader's keys, and
     * onDestroy builds the cleanup filters from them.
     */
    String[] contactLabels;
    /**
     * "type_account" of a conversation with a single account, e.g. "18_5551234".
     */
    String accountType;
    String[] accountLabels;
    String[] recipientNames;
    /**
     * Reset to false whenever older messages are inflated.
     */
    boolean messageResized;

    // Listeners
    AdapterView.OnItemSelectedListener itemSelectedListener = new SpinnerItemSelectedListener(this);
    /**
     * Each listener is one instance shared by every view it is set on. onDestroy detaches them
     * from the views and nulls the fields.
     */
    private View.OnClickListener sendClickListener = new SendButtonClickListener(this);
    private View.OnClickListener attachClickListener = new MediaPickerListener(this);
    private View.OnLongClickListener attachmentLongClickListener = new MessagePartLongClickListener(this);
    private View.OnClickListener loadOlderClickListener = new ResetClickListener(this);
    View.OnClickListener mediaClickListener = new TagClickListener(this);
    View.OnClickListener enlargeClickListener = new ResizeClickListener(this);
    private TextWatcher messageTextWatcher = new MessageTextWatcher(this);
    /**
     * Added to contentLayout in onCreate and removed in onDestroy.
     */
    View.OnLayoutChangeListener layoutChangeListener = new ScrollLayoutListener(this);

    // Connections
    ServiceConnection serviceConnection = new ConversationServiceConnection(this);

    /**
     * Handles the service events for the contact (and account) of the open conversation.
     *
     * @param intent Intent to be handled.
     */
    void handleServiceEvent(Intent intent)
    {
        // Events without a "what" extra count as 0 and fall into the default case, which returns
        // before the adapter refresh at the end.
        int what = intent.getIntExtra("what", 0);
        int messageIndexIn;

        switch (what)
        {
            // Per-message status reports. Report 2 moves the message to status 5 and report 3 to
            // status 7.
            case 2:
            case 3:

                // The id arrives as a long and is cast to int to match the keys addMessageView and
                // the resend path put into messageIndex.
                messageIndexIn = (int) intent.getLongExtra("arg1", 0);

                // The same variable first holds the key's slot in the sparse array and then the
                // position in messages. An id not on screen returns without any change.
                if ((messageIndexIn = messageIndex.indexOfKey(messageIndexIn)) >= 0)
                    messageIndexIn = messageIndex.valueAt(messageIndexIn);
                else
                    return;

                if (messageIndexIn >= 0)
                {
                    MessageDataType message = (MessageDataType) messages.get(messageIndexIn);

                    // With one recipient a report replaces the status outright.
                    if (accountGroups.length == 1)
                    {
                        if (what == 2)
                            message.status = 5;
                        else
                            message.status = 7;

                        // statusText is reset to the single status digit, e.g. "5".
                        message.statusText = Byte.toString(message.status);

                        // Finds the bubble by counting from the end of contentLayout. For example,
                        // with 10 children, 8 messages and position 6: 10 - 2 = 8, and minus 1 for
                        // the trailing new-message view gives 7. Child 0 belongs to no message.
                        int currentChildIndex = viewHolder.contentLayout.getChildCount() - (messages.size() - messageIndexIn);

                        if (contactFound)
                            currentChildIndex = currentChildIndex - 1;

                        // Positions of 0 or less belong to messages not inflated yet, so only the
                        // model is updated.
                        if (currentChildIndex > 0)
                        {
                            if (what == 2)
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildIndex).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[5] + " [" + message.displayTime + " - " + ServiceNetworkMessaging.todayLabel + "]");
                            else
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildIndex).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[7] + " [" + message.displayTime + " - " + ServiceNetworkMessaging.todayLabel + "]");
                        }
                    }
                    else
                    {
                        if (what == 2)
                        {
                            // With several groups statusText gains one digit per report, so
                            // its length counts how many reports have arrived.
                            message.statusText = message.statusText + 5;

                            // A status below 5, or the starting value 9, is raised to 5. A message
                            // already at 7 stays at 7 when a later 5 report arrives.
                            if (5 > message.status || message.status == 9)
                                message.status = 5;
                        }
                        else
                        {
                            message.statusText = message.statusText + 7;

                            if (7 > message.status || message.status == 9)
                                message.status = 7;
                        }

                        // Update the view only once every account has reported its status.
                        if (message.statusText.length() >= accountGroups.length)
                        {
                            // Same count from the end as in the single-recipient branch.
                            int currentChildNumber = viewHolder.contentLayout.getChildCount() - (messages.size() - messageIndexIn);

                            if (contactFound)
                                currentChildNumber = currentChildNumber - 1;

                            if (message.status == 5)
                            {
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildNumber).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[5] + " [" + message.displayTime + " - " + ServiceNetworkMessaging.todayLabel + "]");
                            }
                            else
                            {
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildNumber).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[7] + " [" + message.displayTime + " - " + ServiceNetworkMessaging.todayLabel + "]");
                            }
                        }
                    }

                    // A report flagged with "authentication" adds an error toast after the view
                    // update.
                    if (intent.getBooleanExtra("authentication", false))
                    {
                        Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_EMAIL_AUTH, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                return;
            // An incoming message. Only single-recipient conversations show it. It is appended as
            // a bubble and the badge count is pushed into loader 0 so a reload keeps it.
            case 5:

                if (accountGroups.length == 1)
                {
                    MessageDataType message = intent.getParcelableExtra("message");

                    addMessageView(message);

                    badgeCount++;

                    ((MessageLoader) getSupportLoaderManager().getLoader(0)).setCount(badgeCount);

                    // A received message ends the typing notice. Accounts of type 9 hide the
                    // status line, and the others show their status message again.
                    if (isComposing)
                    {
                        isComposing = false;

                        if (accountGroups[0][recipientAccountIndex[0]].type == 9)
                        {
                            viewHolder.statusMessageText.setVisibility(View.GONE);
                            viewHolder.statusLabelText.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (accountGroups[0][recipientAccountIndex[0]].statusMessage != null)
                                viewHolder.statusMessageText.setText(" \"" + accountGroups[0][recipientAccountIndex[0]].statusMessage + '\"');
                            else
                                viewHolder.statusMessageText.setText(" \"\"");
                        }
                    }
                }

                return;
            // The user's own account went to status 0. The first matching accountTypes entry is
            // cleared, and the status line is hidden only when that entry is the user account in
            // use.
            case 18:
                String accountName = intent.getStringExtra("account");
                byte accountType = intent.getByteExtra("type", (byte) 0);

                // Only the first matching account is changed.
                for (int i = 0; i < accountTypes.length; i++)
                {
                    if (accountTypes[i].type == accountType && accountTypes[i].name.equals(accountName))
                    {
                        accountTypes[i].status = 0;

                        if (accountGroups.length <= 1 && userAccountIndex[0] == i)
                        {
                            viewHolder.statusMessageText.setVisibility(View.GONE);
                            viewHolder.statusLabelText.setVisibility(View.GONE);
                        }

                        break;
                    }
                }

                // Every group entry whose userAccount matches is marked offline, not only the first.
                for (int i = 0; i < accountGroups.length; i++)
                {
                    for (int a = 0; a < accountGroups[i].length; a++)
                    {
                        if (accountGroups[i][a].type == accountType && accountGroups[i][a].userAccount.equals(accountName))
                            accountGroups[i][a].status = 0;
                    }
                }

                accountAdapter.notifyDataSetChanged();

                break;
            // Status change of the user's own account. Only accountTypes and the user account
            // spinner change, and the method returns before the recipient adapter refresh.
            case 22:
                accountName = intent.getStringExtra("account");
                accountType = intent.getByteExtra("type", (byte) 0);
                byte status = intent.getByteExtra("status", (byte) 0);

                for (int i = 0; i < accountTypes.length; i++)
                {
                    if (accountTypes[i].type == accountType && accountTypes[i].name.equals(accountName))
                    {
                        accountTypes[i].status = status;
                        break;
                    }
                }

                accountAdapter.notifyDataSetChanged();

                return;
            case 26:
                // Chat state notification (XEP-0085) of the open contact.
                String chatState = intent.getStringExtra("xep-0085");

                if (chatState != null)
                {
                    if (accountGroups.length == 1)
                    {
                        // "accountsIndexes" is "group_account", e.g. "0_2" for
                        // accountGroups[0][2]. Integer.valueOf throws on any other shape.
                        String[] stateIndexes = intent.getStringExtra("accountsIndexes").split("_");

                        int stateIndex0 = Integer.valueOf(stateIndexes[0]);
                        int stateIndex1 = Integer.valueOf(stateIndexes[1]);

                        // Chat states of accounts other than the selected one are ignored.
                        if (recipientAccountIndex[stateIndex0] == stateIndex1)
                        {
                            // matches with a plain word needs the whole string to equal
                            // "composing". Every other state ends the typing notice.
                            if (chatState.matches("composing"))
                            {
                                isComposing = true;
                                viewHolder.statusMessageText.setText(accountGroups[stateIndex0][stateIndex1].displayName + " " + ServiceNetworkMessaging.typingText);

                                if (accountGroups[stateIndex0][stateIndex1].type == 9)
                                    viewHolder.statusMessageText.setVisibility(View.VISIBLE);

                                return;
                            }
                            else
                            {
                                isComposing = false;

                                if (accountGroups[stateIndex0][stateIndex1].statusMessage != null)
                                    viewHolder.statusMessageText.setText(" \"" + accountGroups[stateIndex0][stateIndex1].statusMessage + '\"');
                                else
                                    viewHolder.statusMessageText.setText(" \"\"");

                                if (accountGroups[stateIndex0][stateIndex1].type == 9)
                                    viewHolder.statusMessageText.setVisibility(View.GONE);

                                return;
                            }
                        }
                    }

                    return;
                }

                // Without a chat state the event is a presence update of one recipient account,
                // addressed by the same index pair.
                String[] accountIndexes = intent.getStringExtra("accountsIndexes").split("_");

                int index0 = Integer.valueOf(accountIndexes[0]);
                int index1 = Integer.valueOf(accountIndexes[1]);

                accountGroups[index0][index1].statusMessage = intent.getStringExtra("status");
                // The old status is kept so the code below can tell a change between 0 and above
                // 0.
                status = accountGroups[index0][index1].status;

                if (accountGroups[index0][index1].type == 1)
                {
                    // The MsnUserStatus mapping: offline or unparsable is 0, online or on the
                    // phone is 5, busy is 4, idle is 3, and any other value is 2.
                    MsnUserStatus accountPresence = MsnUserStatus.parseStr(intent.getStringExtra("presence_msn"));

                    if (accountPresence == MsnUserStatus.OFFLINE || accountPresence == null)
                        accountGroups[index0][index1].status = 0;
                    else if (accountPresence == MsnUserStatus.ONLINE || accountPresence == MsnUserStatus.ON_THE_PHONE)
                        accountGroups[index0][index1].status = 5;
                    else if (accountPresence == MsnUserStatus.BUSY)
                        accountGroups[index0][index1].status = 4;
                    else if (accountPresence == MsnUserStatus.IDLE)
                        accountGroups[index0][index1].status = 3;
                    else
                        accountGroups[index0][index1].status = 2;
                }
                else if (accountGroups[index0][index1].type != 2)    // XMPP account presence available / unavailable
                {
                    // XMPP presence mapping: unavailable is 0, no mode is 5, available and chat
                    // are 5, away is 3, xa is 2, dnd is 4, and any other mode is 0. Type 2
                    // accounts keep their status and get only the new status message.
                    Presence.Type pType = (Presence.Type) intent.getSerializableExtra("presence_type");
                    Presence.Mode pMode = (Presence.Mode) intent.getSerializableExtra("presence_mode");

                    if (pType != Presence.Type.unavailable)
                    {
                        if (pMode == null)
                        {
                            accountGroups[index0][index1].status = 5;
                        }
                        else
                        {
                            if (pMode == Presence.Mode.available)
                                accountGroups[index0][index1].status = 5;
                            else if (pMode == Presence.Mode.chat)
                                accountGroups[index0][index1].status = 5;
                            else if (pMode == Presence.Mode.away)
                                accountGroups[index0][index1].status = 3;
                            else if (pMode == Presence.Mode.xa)
                                accountGroups[index0][index1].status = 2;
                            else if (pMode == Presence.Mode.dnd)
                                accountGroups[index0][index1].status = 4;
                            else
                                accountGroups[index0][index1].status = 0;
                        }
                    }
                    else
                        accountGroups[index0][index1].status = 0;
                }

                // The status line changes only in a single-recipient conversation and only for the
                // selected account.
                if (accountGroups.length <= 1 && recipientAccountIndex[index0] == index1)
                {
                    // Rising from 0 shows the line with the status message, except for type 9
                    // accounts. The break then reaches the adapter refresh.
                    if (status == 0 && accountGroups[index0][index1].status > 0)
                    {
                        if (accountGroups[index0][index1].type != 9)
                        {
                            if (accountGroups[index0][index1].statusMessage != null)
                                viewHolder.statusMessageText.setText(" \"" + accountGroups[index0][index1].statusMessage + '\"');
                            else
                                viewHolder.statusMessageText.setText(" \"\"");

                            viewHolder.statusMessageText.setVisibility(View.VISIBLE);
                            viewHolder.statusLabelText.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    else if (status > 0 && accountGroups[index0][index1].status == 0)
                    {
                        viewHolder.statusMessageText.setVisibility(View.GONE);
                        viewHolder.statusLabelText.setVisibility(View.GONE);

                        break;
                    }
                    else
                    {
                        // No change between 0 and above 0, so only the text is refreshed and the
                        // visibility stays as it was.
                        if (accountGroups[index0][index1].statusMessage != null)
                            viewHolder.statusMessageText.setText(" \"" + accountGroups[index0][index1].statusMessage + '\"');
                        else
                            viewHolder.statusMessageText.setText(" \"\"");
                    }
                }

                break;
            default:
                return;
        }

        // Reached only through a break, that is after the account-offline event or a presence
        // update, so the recipient spinner shows the new states.
        recipientAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the media items of a message up so that every row holds up to the given number of items,
     * removing the rows that end up empty.
     */
    static void rearrangeMediaRows(LinearLayout layout, int itemsPerRow)
    {
        // Works on the rows inside llaMessageMediaLayout of the given message view. Each row is a
        // horizontal LinearLayout.
        LinearLayout mediaLayout = (LinearLayout) layout.findViewById(R.id.llaMessageMediaLayout);
        LinearLayout row = (LinearLayout) mediaLayout.getChildAt(0);
        // i indexes nextRow, and row is always the row just before it.
        int i = 1;

        while (i < mediaLayout.getChildCount())
        {
            LinearLayout nextRow = (LinearLayout) mediaLayout.getChildAt(i);

            // An empty row is dropped, and decrementing i cancels the increment below, because the
            // following rows have moved down one index.
            if (row.getChildCount() == 0)
            {
                // The rows after it move up one place, so i stays on the next row.
                mediaLayout.removeView(row);
                i--;
            }
            else
            {
                // Fills row from the front of nextRow. For example, with 3 per row, rows of 2, 3
                // and 1 become 3, 3 and 0, and the last empty row is removed afterwards.
                for (int childCount = row.getChildCount(); childCount < itemsPerRow && nextRow.getChildCount() > 0; childCount++)
                {
                    View child = nextRow.getChildAt(0);
                    nextRow.removeViewAt(0);
                    row.addView(child);
                }
            }

            i++;
            // nextRow may have lost items, so it becomes the row to fill on the next pass.
            row = nextRow;
        }

        // The last row is removed when empty unless it is the only row, so at least one row always
        // remains.
        if (row.getChildCount() == 0 && mediaLayout.getChildCount() > 1)
            mediaLayout.removeView(row);
    }

    /**
     * Moves the newly added media items up so that every row holds up to the given number of items,
     * removing the rows that end up empty.
     */
    static void rearrangeNewMediaRows(RelativeLayout layout, int itemsPerRow)
    {
        // Same compaction as rearrangeMediaRows, applied to the new-message attachment rows in
        // llaMessageNewAddedMediaLayout.
        LinearLayout mediaLayout = (LinearLayout) layout.findViewById(R.id.llaMessageNewAddedMediaLayout);
        LinearLayout row = (LinearLayout) mediaLayout.getChildAt(0);
        int i = 1;

        while (i < mediaLayout.getChildCount())
        {
            LinearLayout nextRow = (LinearLayout) mediaLayout.getChildAt(i);

            // Dropping the row shifts the later rows down, so i is held in place.
            if (row.getChildCount() == 0)
            {
                // The rows after it move up one place, so i stays on the next row.
                mediaLayout.removeView(row);
                i--;
            }
            else
            {
                // Items move from the front of the next row, which keeps the attachment order
                // across rows.
                for (int childCount = row.getChildCount(); childCount < itemsPerRow && nextRow.getChildCount() > 0; childCount++)
                {
                    View child = nextRow.getChildAt(0);
                    nextRow.removeViewAt(0);
                    row.addView(child);
                }
            }

            i++;
            row = nextRow;
        }

        // A lone empty row is kept.
        if (row.getChildCount() == 0 && mediaLayout.getChildCount() > 1)
            mediaLayout.removeView(row);
    }

	///////////////////////////////////////////////////////////////////////

	// Inflates up to 30 messages, walking backwards from the given index
	static void showOlderMessages(ContactConversationActivity activity, int index) {
		// Holds the last txtMessageAccounts2 view. In non-compact mode its parent carries the tag
		// and the context menu.
		TextView textView = null;
		LayoutInflater inflater = activity.getLayoutInflater();
		int count = 0;
		// Walks backwards and stops after 30 messages or at index -1. Starting at 44, it shows 44
		// down to 15 and leaves index at 14.
		for (; index >= 0 && count < 30; index--, count++) {
			MessageDataType message = (MessageDataType) activity.messages.get(index);
			// The character code 59 is ';'. The text before it is the day compared with
			// todayString and yesterdayString.
			String day = message.date.substring(0, message.date.indexOf(59));
			View messageView;
			// Direction 2 is outgoing. Its bubble shows the recipient nickname first and the
			// outgoing icon second.
			if (message.direction == 2) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (activity.compact) {
					params.setMargins(activity.horizontalMargin, activity.gap, 0, 0);
					params.gravity = Gravity.RIGHT;
				} else {
					params.setMargins(activity.horizontalMargin, activity.gap, 0, 0);
					params.gravity = Gravity.BOTTOM;
				}
				// Type 18 gets the SMS layout and type 19 the e-mail layout with the subject. Any
				// other type gets the IM layout.
				switch (message.type) {
					case 18:
						if (activity.verticalLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_sms_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_sms_layout,
								null);
						break;
					case 19:
						if (activity.verticalLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_email_layout_vertical,
									null);
						} else {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_email_layout,
									null);
						}
						((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageObject))
								.setText(message.object);
						break;
					default:
						if (activity.verticalLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_im_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_im_layout,
								null);
						break;
				}
				// Index 1 puts each older bubble right after child 0. Because the walk goes
				// backwards, 43 lands above 44, and the screen stays in chronological order.
				activity.viewHolder.contentLayout.addView(messageView, 1, params);
				TextView statusView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageStatus);
				// The status text is the status string followed by time and day. The day reads
				// "today", "yesterday" or the stored displayDate.
				if (day.equals(activity.todayString)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.messageStatusStrings[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.todayLabel).append("]").toString());
				} else if (day.equals(activity.yesterdayString)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.messageStatusStrings[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.yesterdayLabel).append("]").toString());
				} else {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.messageStatusStrings[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(message.displayDate).append("]").toString());
				}
				((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts)).setText(message.nickname);
				// Kept in textView so the non-compact branch below can register its parent for the
				// context menu.
				textView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts2);
				textView.setText(message.userNickname);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType))
						.setImageBitmap(ServiceNetworkMessaging.protocolIcons[message.type]);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType2)).setImageBitmap(outgoingIcon);
			} else if (message.direction == 1) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (activity.compact) {
					params.setMargins(0, activity.gap, activity.horizontalMargin, 0);
					params.gravity = Gravity.LEFT;
				} else {
					params.setMargins(activity.horizontalMargin, 0, 0, activity.gap);
					params.gravity = Gravity.TOP;
				}
				switch (message.type) {
					case 18:
						if (activity.verticalLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_sms_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_sms_layout,
								null);
						break;
					case 19:
						if (activity.verticalLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_email_layout_vertical,
									null);
						} else {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_email_layout,
									null);
						}
						((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageObject))
								.setText(message.object);
						break;
					default:
						if (activity.verticalLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_im_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_im_layout,
								null);
						break;
				}
				activity.viewHolder.contentLayout.addView(messageView, 1, params);
				TextView statusView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageStatus);
				if (day.equals(activity.todayString)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.messageStatusStrings[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.todayLabel).append("]").toString());
				} else if (day.equals(activity.yesterdayString)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.messageStatusStrings[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.yesterdayLabel).append("]").toString());
				} else {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.messageStatusStrings[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(message.displayDate).append("]").toString());
				}
				// Incoming messages with status 4 get a green status text.
				if (message.status == 4) {
					statusView.setTextColor(activity.getResources().getColor(com.lannera.droidengerlite.R.color.green));
				}
				((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts)).setText(message.userNickname);
				textView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts2);
				textView.setText(message.nickname);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType)).setImageBitmap(incomingIcon);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType2))
						.setImageBitmap(ServiceNetworkMessaging.protocolIcons[message.type]);
			} else {
				messageView = null;
			}
			// The tag is the index in messages. onContextItemSelected reaches the message through
			// selectedMessageIndex, which is derived from the child position.
			if (!activity.compact) {
				ImageButton enlargeButton = (ImageButton) messageView.findViewById(com.lannera.droidengerlite.R.id.imbMessageEnlarge);
				enlargeButton.setOnClickListener(activity.enlargeClickListener);
				activity.enlargeButtons.add(enlargeButton);
				activity.messageViews.add(messageView);
				View parent = (View) textView.getParent();
				parent.setTag(Integer.valueOf(index));
				activity.registerForContextMenu(parent);
			} else {
				messageView.setTag(Integer.valueOf(index));
				activity.registerForContextMenu(messageView);
			}
			// textView is reused for the message body after its use for the account label.
			textView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageText);
			textView.setText(ServiceNetworkMessaging.applySmileys(message.text, activity.getApplicationContext()));
			LinearLayout mediaLayout = (LinearLayout) messageView.findViewById(com.lannera.droidengerlite.R.id.llaMessageMediaLayout);
			// Messages without media hide the media area, and messages with media but no text hide
			// the text.
			if (message.mediaNumber == 0) {
				mediaLayout.setVisibility(View.GONE);
			} else {
				if (message.text == null) {
					textView.setVisibility(View.GONE);
				}
				LinearLayout mediaRowTemplate = (LinearLayout) messageView.findViewById(com.lannera.droidengerlite.R.id.llaMessageMedia);
				// Example with gap 10 and horizontalMargin 20: the vertical size is 10+20+10 = 40,
				// and the horizontal size is 10+20+60 = 90.
				int baseSize = activity.gap + activity.horizontalMargin;
				int mediaSize;
				if (activity.compact) {
					mediaSize = baseSize + activity.gap;
				} else {
					mediaSize = baseSize + activity.horizontalMargin * 3;
				}
				// One button per attachment, tagged with its path so mediaClickListener can open
				// it.
				for (int mediaIndex = 0; mediaIndex < message.mediaNumber; mediaIndex++) {
					String mediaPath = message.mediaPaths.get(mediaIndex);
					ImageButton mediaButton = new ImageButton(activity.getApplicationContext());
					mediaButton.setPadding(activity.mediaPadding, activity.mediaPadding, activity.mediaPadding, activity.mediaPadding);
					mediaButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mediaButton.setBackgroundResource(com.lannera.droidengerlite.R.color.buttons_bar);
					mediaButton.setTag(mediaPath);
					LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(mediaSize, mediaSize);
					mediaParams.setMargins(activity.mediaPadding, 0, activity.mediaPadding, 0);
					String storagePath = Environment.getExternalStorageDirectory().getPath();
					try {
						// A missing file shows fileNotFoundImage whatever its media type.
						if (!new File(mediaPath).exists()) {
							mediaButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
						} else {
							// Media types 1 and 2 load a stored preview, 3 shows the music icon,
							// and 9 the file icon. Any other value leaves the button without an
							// image.
							switch (message.mediaTypes[mediaIndex]) {
								case 1:
									{
										// The thumbnail is looked up by file name under the
										// external storage path plus previewsDirName. For
										// "/x/pic.jpg" the name appended is "/pic.jpg". A path
										// with no '/' makes substring(-1) throw, and the catch
										// below supplies the fallback icon.
										Bitmap thumbnail = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(storagePath))
												.append(ServiceNetworkMessaging.previewsDirName)
												.append(mediaPath.substring(mediaPath.lastIndexOf("/"))).toString());
										if (thumbnail != null) {
											mediaButton.setImageBitmap(thumbnail);
											break;
										}
										mediaButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
										break;
									}
								case 2:
									{
										Bitmap thumbnail = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(storagePath))
												.append(ServiceNetworkMessaging.previewsDirName)
												.append(mediaPath.substring(mediaPath.lastIndexOf("/"))).toString());
										if (thumbnail != null) {
											mediaButton.setImageBitmap(thumbnail);
											break;
										}
										mediaButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
										break;
									}
								case 3:
									mediaButton.setImageBitmap(ServiceNetworkMessaging.musicIcon);
									break;
								case 9:
									mediaButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
									break;
								default:
									break;
							}
						}
					} catch (Exception e) {
						mediaButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
					}
					mediaButton.setOnClickListener(activity.mediaClickListener);
					// Row of this button. For example, with mediaPerRow 4, index 5 goes to row 1.
					// A row is created only when mediaLayout has no child at that position yet.
					int row = mediaIndex / activity.mediaPerRow;
					if (mediaLayout.getChildCount() <= row) {
						LinearLayout rowLayout = new LinearLayout(activity.getApplicationContext());
						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(mediaRowTemplate.getLayoutParams());
						rowLayout.setGravity(Gravity.CENTER);
						rowLayout.setOrientation(LinearLayout.HORIZONTAL);
						mediaLayout.addView(rowLayout, rowParams);
						rowLayout.addView(mediaButton, mediaParams);
					} else {
						((LinearLayout) mediaLayout.getChildAt(row)).addView(mediaButton, mediaParams);
					}
				}
			}
		}
		// Below 0 means the oldest message is shown, so the load-older button goes away.
		if (index < 0) {
			activity.viewHolder.loadOlderButton.setVisibility(View.GONE);
		}
		// The next call resumes from this index, one below the oldest message just shown.
		activity.olderMessageIndex = index;
		activity.olderMessagesAdded = true;
		activity.messageResized = false;
	}

	// Removes an attachment from the message being written and shifts the following ones back
	static void removeAttachment(ContactConversationActivity activity, int column, int row) {
		// row and column locate the long-pressed button in the attachment rows of the new message.
		LinearLayout rowLayout = (LinearLayout) activity.viewHolder.attachmentRowsLayout.getChildAt(row);
		// The listeners are cleared before the view is removed.
		rowLayout.getChildAt(column).setOnClickListener(null);
		rowLayout.getChildAt(column).setOnLongClickListener(null);
		rowLayout.removeViewAt(column);
		int lastRow = activity.viewHolder.attachmentRowsLayout.getChildCount() - 1;
		// Each later row gives its first item to the row before it. For example, with 3 per row,
		// removing row 0 column 1 from rows of 3, 3 and 2 leaves 3, 3 and 1.
		if (row < lastRow) {
			int currentRow = row;
			LinearLayout nextRow = null;
			while (currentRow < lastRow) {
				nextRow = (LinearLayout) activity.viewHolder.attachmentRowsLayout.getChildAt(currentRow + 1);
				View movedView = nextRow.getChildAt(0);
				nextRow.removeViewAt(0);
				rowLayout.addView(movedView);
				currentRow++;
				rowLayout = nextRow;
			}
			// The final row is dropped when emptied, unless it is the only row.
			if (nextRow.getChildCount() == 0 && activity.viewHolder.attachmentRowsLayout.getChildCount() > 1) {
				activity.viewHolder.attachmentRowsLayout.removeView(nextRow);
			}
		}
		// Flat index, e.g. mediaPerRow 3, row 1, column 2 gives 5. mediaNumber, mediaPaths,
		// mediaUris, mediaTypes and mediaSizes must all stay aligned on this index.
		int mediaIndex = column + activity.mediaPerRow * row;
		// mediaNumber drops first so the new mediaTypes array below gets the reduced length.
		activity.currentMessage.mediaNumber--;
		activity.currentMessage.mediaPaths.remove(mediaIndex);
		activity.currentMessage.mediaUris.remove(mediaIndex);
		// Copies all types except the removed one. For example, [1, 2, 9] without index 1 becomes
		// [1, 9].
		int[] remainingTypes = new int[activity.currentMessage.mediaNumber];
		for (int i = 0; i < mediaIndex; i++) {
			remainingTypes[i] = activity.currentMessage.mediaTypes[i];
		}
		for (int i = mediaIndex; i < activity.currentMessage.mediaNumber; i++) {
			remainingTypes[i] = activity.currentMessage.mediaTypes[i + 1];
		}
		activity.currentMessage.mediaTypes = remainingTypes;
		// Subtracts the removed attachment's size. This relies on mediaSizes sharing the same
		// index.
		activity.newMessageSize -= activity.mediaSizes.remove(mediaIndex).longValue();
		// Zero clears the counter. Below 1024000 bytes it shows KB, dividing by 1024, so 512000
		// gives "500.0 KB". Above that it divides by 1.024E06, so 2048000 gives "2.0 MB".
		if (activity.newMessageSize == 0L) {
			activity.viewHolder.counterText.setText(null);
		} else if (activity.newMessageSize < 1024000L) {
			activity.viewHolder.counterText.setText(String.format("%.1f KB", Double.valueOf(activity.newMessageSize / 1024.0)));
		} else {
			activity.viewHolder.counterText.setText(String.format("%.1f MB", Double.valueOf(activity.newMessageSize / 1.024E06)));
		}
		Toast.makeText(activity.getApplicationContext(), com.lannera.droidengerlite.R.string.TOAST_MEDIA_REMOVED, Toast.LENGTH_SHORT)
				.show();
	}

	// Opens a media file in an external viewer chosen by its extension
	static void openMedia(ContactConversationActivity activity, String path) {
		// Exactly one of the two flags ends up deciding the toast: a missing file or no usable
		// viewer.
		boolean fileMissing = false;
		File file = new File(path);
		boolean noViewer;
		if (file.exists()) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			Intent intent = new Intent("android.intent.action.VIEW");
			// FileResolver returns "NO_EXTENSION" or null when no extension is found. Both cases
			// skip the viewer and show the no-app toast.
			String extension = FileResolver.getFileExtension(path);
			if (extension != null) {
				if (!extension.matches("NO_EXTENSION")) {
					// The MIME type comes from the extension and may be null for an unknown one.
					// The intent still carries the file URI.
					String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
					intent.setDataAndType(Uri.fromFile(file), mimeType);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Stays true unless startActivity returns normally. ActivityNotFoundException
					// leaves it set.
					noViewer = true;
					try {
						activity.startActivity(intent);
						noViewer = false;
					} catch (ActivityNotFoundException e) {}
				} else {
					noViewer = true;
				}
			} else {
				noViewer = true;
			}
		} else {
			// A missing file shows only the not-found toast.
			noViewer = false;
			fileMissing = true;
		}
		if (fileMissing) {
			Toast.makeText(activity.getApplicationContext(),
					com.lannera.droidengerlite.R.string.TOAST_ERROR_MEDIA_NOT_FOUND, Toast.LENGTH_LONG).show();
		} else if (noViewer) {
			Toast.makeText(activity.getApplicationContext(),
					com.lannera.droidengerlite.R.string.TOAST_ERROR_APP_NOT_FOUND, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the fields of an outgoing message, stores it and hands it to the service through
	 * storeMessages, then sets result 1 for the caller. The resend action calls it before building
	 * the bubble.
	 */
	void prepareOutgoingMessage (MessageDataType message) {
		// The date string is "yyyy-MM-dd;HH:mm:ss" in Locale.US. date and displayDate start equal,
		// and the part before ';' is what other methods compare with todayString.
		Date d = new java.util.Date();
		message.displayDate = new SimpleDateFormat
				("yyyy-MM-dd;HH:mm:ss", Locale.US).format(d);
		message.date = message.displayDate;

		// Every new message starts at status 9. The report handlers treat 9 as the value to
		// replace with the first reported status.
		message.status = 9;

		// Null or empty mediaPaths both give no media and a one-digit statusText.
		if (message.mediaPaths != null) {
			if (message.mediaPaths.size() > 0) {
				message.mediaNumber = (byte)message.mediaPaths.size();
				// Each attachment becomes type + "_" + path + '"'. Types 1 and 2 with paths /a and
				// /b give 1_/a"2_/b". statusText gets one status digit per attachment, e.g. "99".
				message.media = message.mediaTypes [0] + "_" + message.mediaPaths.get(0) + "\"";
				message.statusText = Integer.toString (message.status);
				for (byte i = 1; i < message.mediaNumber; i++) {
					message.media += (message.mediaTypes [i] + "_" + message.mediaPaths.get (i) + "\"");
					message.statusText += Integer.toString (message.status);
				}
			} else {
				message.mediaNumber = 0;
				message.media = null;
				message.statusText = Integer.toString (message.status);
			}
		} else {
			message.mediaNumber = 0;
			message.media = null;
			message.statusText = Integer.toString (message.status);
		}
		// Sender and recipient are filled in only when there is exactly one account group.
		// Otherwise statusText is cleared and the accounts are left as they were.
		if (accountGroups.length == 1) {
			// The message takes the selected recipient account and the user account at index 0.
			message.account = accountGroups[0][recipientAccountIndex[0]].name;
			message.nickname = accountGroups[0][recipientAccountIndex[0]].displayName;
			message.type = accountGroups[0][recipientAccountIndex[0]].type;
			message.userAccount = accountTypes[userAccountIndex[0]].name;
			// E-mail user accounts (type 19) use their account name as nickname, and others use
			// displayName.
			if (accountTypes[userAccountIndex[0]].type == 19) {
				message.userNickname = accountTypes[userAccountIndex[0]].name;
			} else {
				message.userNickname = accountTypes[userAccountIndex[0]].displayName;
			}
			// When the recipient account's status is 0 or below, typingSent is cleared before
			// storeMessages passes it to sendMessage.
			if (accountGroups[0][recipientAccountIndex[0]].status <= 0) {
				typingSent = false;
			}
		} else {
			message.statusText = "";
		}
		// Category 1 and direction 2 are written into messages_data through storeMessages.
		message.category = 1;
		message.direction = 2;  // outgoing
		// The SMS archiving setting decides whether an SMS is also inserted into the system sent
		// box.
		storeMessages(message, ServiceNetworkMessaging.isSmsArchiving());

		setResult(1);
	}

	/**
	 * For each recipient it inserts a messages_data row, updates or creates the conversations_data
	 * row, and queues a list intent with "what" 4 before calling the service's sendMessage. All of
	 * this runs in one transaction. An SMS can then be copied to the sent box.
	 */
	private void storeMessages(MessageDataType message, boolean copyToSentBox) {
		boolean error = false;
		Intent messageIntent;
		MessageDataType recipientMessage;
		// The database and its helper are closed in the finally block below, so each call opens
		// them again.
		SQLiteDatabase storeDatabase = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();

		storeDatabase.beginTransaction();
		try {
			ContentValues recipient, conversation, keyValidity;
			for (int x=0; x<accountGroups.length; x++) {
				// One intent per recipient. It is queued only when that recipient's row was
				// stored.
				messageIntent = new Intent("ACTIVITY_MESSAGE_LIST");
				messageIntent.putExtra("what", 4);

				boolean storedOK = false;
				// Each recipient gets its own MessageDataType built from the message, with its own
				// id, key and accounts.
				recipientMessage = new MessageDataType(message);

				String conversationSelection;

				recipient = new ContentValues();
				// Types below 18 store the account's key, while SMS and e-mail (18 and 19) store
				// the recipient address.
				if (accountGroups[x][recipientAccountIndex[x]].type < 18) {
					recipient.put("key", accountGroups[x][recipientAccountIndex[x]].key);
				} else {
					recipient.put("key", addresses[x]);
				}
				recipient.put("nickname", accountGroups[x][recipientAccountIndex[x]].displayName);
				recipient.put("account", accountGroups[x][recipientAccountIndex[x]].name);
				recipient.put("type", accountGroups[x][recipientAccountIndex[x]].type);
				recipient.put("user_account", accountTypes[userAccountIndex[x]].name);
				// e-mail accounts (type 19) use the account address as nickname
				if (accountTypes[userAccountIndex[x]].type == 19) {
					recipient.put("user_nickname", accountTypes[userAccountIndex[x]].name);
				} else {
					recipient.put("user_nickname", accountTypes[userAccountIndex[x]].displayName);
				}
				recipient.put("message_object", message.object);
				recipient.put("message_text", message.text);
				recipient.put("message_media", message.media);
				recipient.put("message_media_number", message.mediaNumber);
				recipient.put("message_date", message.date);
				recipient.put("recipients_number", message.recipientsNumber);
				recipient.put("message_status", message.status);
				recipient.put("message_direction", message.direction);

				// insert returns the new row id, or -1 on failure.
				recipientMessage.id = storeDatabase.insert("messages_data", null, recipient);

				if (recipientMessage.id < 0) {
					error = true;
					// The first recipient's id goes back into the message, and the resend path
					// uses it as the messageIndex key.
					if (x == 0) {
						message.id = -1;
					}
				} else {
					storedOK = true;
					if (x == 0) {
						message.id = recipientMessage.id;
					}

					recipientMessage.key = addresses[x];
					recipientMessage.nickname = accountGroups[x][recipientAccountIndex[x]].displayName;
					recipientMessage.account = accountGroups[x][recipientAccountIndex[x]].name;
					recipientMessage.type = accountGroups[x][recipientAccountIndex[x]].type;
					recipientMessage.userAccount = accountTypes[userAccountIndex[x]].name;
					if (accountTypes[userAccountIndex[x]].type == 19) {
						recipientMessage.userNickname = accountTypes[userAccountIndex[x]].name;
					} else {
						recipientMessage.userNickname = accountTypes[userAccountIndex[x]].displayName;
					}

					messageIntent.putExtra("message", recipientMessage);
				}

				// "type_name" key of the conversation, e.g. "19_x" for an e-mail account named x.
				String accountTypeKey = accountGroups[x][recipientAccountIndex[x]].type+"_"+accountGroups[x][recipientAccountIndex[x]].name;
				String[] selectionArgs;

				// A conversation with an address is found by key, and otherwise by its
				// account_type.
				if (addresses[x] != null) {
					conversationSelection = "key=?";
					selectionArgs = new String[] {addresses[x]};
				} else {
					conversationSelection = "account_type=?";
					selectionArgs = new String[] {accountTypeKey};
				}

				Cursor c = storeDatabase.query("conversations_data", new String[] {"id", "account_type", "nickname"}, conversationSelection, selectionArgs, null, null, null);
				try {
					// The conversation exists, so its row is updated and its account and nickname
					// lists are extended.
					if (c.getCount() > 0) {
						c.moveToFirst();
						long id = c.getLong(0);
						conversation = new ContentValues();
	
						c.moveToFirst();
						String accountTypeString = c.getString(1);
						String accountNickname = c.getString(2);

						int i;
						String newNickname = accountGroups[x][recipientAccountIndex[x]].displayName;
						boolean alreadyExists = false;

						// account types and nicknames are stored as ",\""-separated lists
						String[] atParts = accountTypeString.split(",\"");
						for (i=0; i<atParts.length; i++) {
							if (atParts[i].equals(accountTypeKey)) {
								alreadyExists = true;
								break;
							}
						}
						if (!alreadyExists) {
							conversation.put("account_type", accountTypeString+",\""+accountTypeKey);
						}
						
						alreadyExists = false;
						String[] anParts = accountNickname.split(",\"");
						for (i=0; i<anParts.length; i++) {
							if (anParts[i].equals(newNickname)) {
								alreadyExists = true;
								break;
							}
						}
						if (!alreadyExists) {
							conversation.put("nickname", accountNickname+",\""+newNickname);
						}

						// The conversation row points at the new message and shows its text, or
						// mediaPresentText when it has media.
						conversation.put("last_message_id", recipientMessage.id);
						conversation.put("last_message_date", message.date);
						conversation.put("last_message_status", message.status);
						if (message.mediaNumber > 0) {
							conversation.put("last_message_text", ServiceNetworkMessaging.mediaPresentText);
						} else {
							conversation.put("last_message_text", message.text);
						}
						conversation.put("last_message_type", accountGroups[x][recipientAccountIndex[x]].type);

						// Zero updated rows sets error, but the transaction still commits.
						if (storeDatabase.update("conversations_data", conversation, "id="+id, null) <= 0) {
							error = true;
						}

						// sendMessage gets false for the third argument here because no
						// keys_validity row was written in this branch.
						if (storedOK) {
							messageIntent.putExtra("conversation_record_id", id);
							if (addresses[x] != null) {
								messageIntent.putExtra("contact_uri", contactUris[x]);
							}
							networkService.intentQueue.add(messageIntent);
							networkService.sendMessage(storeDatabase, recipientMessage, false, addresses[x], contactUris[x], null, typingSent);
						}
					} else {
						// No conversation exists yet, so one is inserted with this message as its
						// last.
						conversation = new ContentValues();
		
						conversation.put("key", addresses[x]);
						conversation.put("account_type", accountTypeKey);
						conversation.put("nickname", accountGroups[x][recipientAccountIndex[x]].displayName);
						conversation.put("last_message_id", recipientMessage.id);
						conversation.put("last_message_date", message.date);
						if (message.mediaNumber > 0) {
							conversation.put("last_message_text", ServiceNetworkMessaging.mediaPresentText);
						} else {
							conversation.put("last_message_text", message.text);
						}
						conversation.put("last_message_type", accountGroups[x][recipientAccountIndex[x]].type);
						conversation.put("last_message_status", message.status);
						conversation.put("recipients_number", message.recipientsNumber);
		
						long conversationId = storeDatabase.insert("conversations_data", null, conversation);
						if (conversationId < 0) {
							error = true;
						}

						// An addressed conversation also gets a keys_validity row. Whether that
						// insert succeeded is passed on to sendMessage.
						if (addresses[x] != null) {
							keyValidity = new ContentValues();
							keyValidity.put("current_key", addresses[x]);
							keyValidity.put("key", addresses[x]);
							keyValidity.put("contact_name", contactNames[x]);
							keyValidity.put("contact_uri", contactUris[x]);
							boolean keySaved = (storeDatabase.insert("keys_validity", null, keyValidity) >= 0);

							if (storedOK) {
								messageIntent.putExtra("conversation_record_id", conversationId);
								messageIntent.putExtra("contact_uri", contactUris[x]);
								messageIntent.putExtra("key", addresses[x]);
								messageIntent.putExtra("name", contactNames[x]);
								networkService.intentQueue.add(messageIntent);
								networkService.sendMessage(storeDatabase, recipientMessage, keySaved, addresses[x], contactUris[x], contactNames[x], typingSent);
							}
						} else {
							// An unaddressed conversation tells the list its account type instead
							// of a key and contact.
							if (storedOK) {
								messageIntent.putExtra("conversation_record_id", conversationId);
								messageIntent.putExtra("accounttype", accountTypeKey);
								networkService.intentQueue.add(messageIntent);
								networkService.sendMessage(storeDatabase, recipientMessage, false, addresses[x], contactUris[x], null, typingSent);
							}
						}
					}
				} finally {
					// The cursor is closed even when the block throws, before the transaction
					// ends.
					c.close();
				}

				// Only the first recipient's send receives the typing flag. Later
				// recipients get false.
				typingSent = false;
			}
			// Reached only when no exception was thrown. Failed inserts counted in error still
			// commit the rows that succeeded.
			storeDatabase.setTransactionSuccessful();
		} finally {
			// endTransaction rolls back when setTransactionSuccessful was not reached.
			storeDatabase.endTransaction();
			storeDatabase.close();
			ServiceNetworkMessaging.messageDatabase.close();
		}

		// Runs after the database is closed. A failure of the sent-box insert is only printed.
		try {
			// SMS messages are also copied to the system's sent box
			if (message.type == 18) {
				if (copyToSentBox) {
					ContentValues systemMessage = new ContentValues();
					systemMessage.put("address", message.account);
					systemMessage.put("body", message.text);
					getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/sent"), systemMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// One toast covers any failed insert or update across all recipients.
		if (error) {
			Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_STORING_MESSAGE, Toast.LENGTH_LONG).show();
		}
	}

	// Picks an account for every recipient and adapts the new message input to the chosen types
	private boolean chooseAccountOptions(byte[] preselectedIndex) {
		// allEmail starts true and any non-e-mail choice clears it. With no recipients it stays
		// true.
		boolean anyEmail = false, anySms = false, allEmail = true;
		byte i, optionIndex;

		for (i=0; i<accountGroups.length; i++) {
			byte j;
			int k;
			// -1 marks "none seen yet". The fallback below needs a sync value above 0 for the IM
			// and object candidates.
			int bestIMIndic = -1, bestObjectIndic = -1;
			int bestIMIndex = -1, bestSMSIndex = -1, bestEmailIndex = -1, bestObjectIndex = -1;
			boolean optionFound = false;

			if (preselectedIndex == null) {
				for (j=0; j<accountGroups[i].length; j++) {
					// Only the first SMS account of the recipient is considered. Later ones are
					// skipped.
					if (accountGroups[i][j].type == 18) {
						if (bestSMSIndex >= 0) {
							continue;
						}

						// Criterion 1 takes the first SMS account at once and ends the scan for
						// this recipient.
						if (accountSelectionCriteria == 1) {
							recipientAccountIndex[i] = j;
							allEmail = false;
							optionFound = true;
							anySms = true;
							break;
						}

						bestSMSIndex = j;
					} else if (accountGroups[i][j].type == 19) {
						if (bestEmailIndex >= 0) {
							continue;
						}

						// Criterion 2 takes the first e-mail account at once.
						if (accountSelectionCriteria == 2) {
							recipientAccountIndex[i] = j;
							optionFound = true;
							anyEmail = true;
							break;
						}

						bestEmailIndex = j;
					} else {
						// Strict greater-than keeps the earliest of equal values. Sync values 3, 5
						// and 5 pick index 1.
						if (accountGroups[i][j].syncValue > bestIMIndic) {
							bestIMIndic = accountGroups[i][j].syncValue;
							bestIMIndex = j;
						}

						// Also records the account whose reachable user account, looked up through
						// accountDetails, has the highest syncValue.
						for (k=0; k<accountDetails[i][j].length; k++) {
							if (accountTypes[accountDetails[i][j][k]].syncValue > bestObjectIndic) {
								bestObjectIndic = accountTypes[accountDetails[i][j][k]].syncValue;
								bestObjectIndex = j;
							}
						}
					}
				}
			} else {
				// A preselected position is taken as is and only sets the flags. The scan is
				// skipped.
				recipientAccountIndex[i] = preselectedIndex[i];
				optionIndex = recipientAccountIndex[i];
				if (accountGroups[i][optionIndex].type == 19) {
					anyEmail = true;
				} else if (accountGroups[i][optionIndex].type == 18) {
					allEmail = false;
					anySms = true;
				} else {
					allEmail = false;
				}
				continue;
			}

			// Fallback order: the IM account with positive sync, then SMS, then e-mail, then the
			// account behind the best user account, and finally position 0.
			if (!optionFound) {
				if (bestIMIndic > 0) {
					recipientAccountIndex[i] = (byte)bestIMIndex;
					allEmail = false;
				} else if (bestSMSIndex >= 0) {
					recipientAccountIndex[i] = (byte)bestSMSIndex;
					anySms = true;
					allEmail = false;
				} else if (bestEmailIndex >= 0) {
					recipientAccountIndex[i] = (byte)bestEmailIndex;
					anyEmail = true;
				} else if (bestObjectIndic > 0) {
					recipientAccountIndex[i] = (byte)bestObjectIndex;
					allEmail = false;
				} else {
					recipientAccountIndex[i] = 0;
					allEmail = false;
				}
			}
		}

		// The last child of contentLayout is the new-message view, so this needs contactFound.
		View lastConversationBubble = viewHolder.contentLayout.getChildAt(viewHolder.contentLayout.getChildCount()-1);
		EditText edtInput = (EditText) lastConversationBubble.findViewById(R.id.edtMessageNewObject);
		TextView txtLabel = (TextView) lastConversationBubble.findViewById(R.id.txtMessageNewObjectLabel);
		EditText edtText = (EditText) lastConversationBubble.findViewById(R.id.edtMessageNewText);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edtText.getLayoutParams();
		// The subject field shows as soon as any recipient uses e-mail. The media input and size
		// counter stay only when every recipient uses e-mail. With no recipients allEmail stays
		// true and anyEmail stays false.
		if (anyEmail) {
			edtInput.setVisibility(View.VISIBLE);
			txtLabel.setVisibility(View.VISIBLE);
			// The message box is placed under the subject label while the subject is shown.
			params.addRule(RelativeLayout.BELOW, R.id.txtMessageNewObjectLabel);
			edtText.setLayoutParams(params);
			if (!allEmail) {
				// Children 6 and 7 of mediaButtonsLayout are hidden together with the whole bar.
				// Child 6 is the picker tagged 9.
				viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.GONE);
				viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.GONE);
				viewHolder.mediaButtonsLayout.setVisibility(View.GONE);
				if (!compact) {
					View mediaBar = (RelativeLayout)viewHolder.mediaButtonsLayout.getParent();
					mediaBar = mediaBar.findViewById(R.id.vieAnchorMediaLayout);
					mediaBar.setVisibility(View.GONE);
				}
			} else {
				viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.VISIBLE);
				viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.VISIBLE);

				// With all recipients on e-mail the counter shows the attachment size in KB below
				// 1000 * 1024 bytes and in MB above.
				if (newMessageSize == 0) {
					viewHolder.counterText.setText(null);
				} else if (newMessageSize < 1000 * 1024) {
					viewHolder.counterText.setText(String.format("%.1f KB", ((double)newMessageSize)/1024));
				} else {
					viewHolder.counterText.setText(String.format("%.1f MB", ((double)newMessageSize)/(1024 * 1000)));
				}
			}
		} else {
			params.addRule(RelativeLayout.BELOW, R.id.txtMessageNewLabel);
			edtText.setLayoutParams(params);
			edtInput.setVisibility(View.GONE);
			txtLabel.setVisibility(View.GONE);
			viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.GONE);
			viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.GONE);
			viewHolder.mediaButtonsLayout.setVisibility(View.GONE);
			if (!compact) {
				View mediaBar = (RelativeLayout)viewHolder.mediaButtonsLayout.getParent();
				mediaBar = mediaBar.findViewById(R.id.vieAnchorMediaLayout);
				mediaBar.setVisibility(View.GONE);
			}
		}

		// The counter is visible for SMS (characters) or all e-mail (size). Otherwise it is
		// INVISIBLE, which keeps its space.
		if (anySms || allEmail) {
			viewHolder.counterText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.counterText.setVisibility(View.INVISIBLE);
		}

		anyEmailSelected = anyEmail;
		allEmailSelected = allEmail;
		anySmsSelected = anySms;

		// Every path returns true.
		return true;
	}

	/**
	 * Adds one incoming message. The bubble goes just before the last child of contentLayout, and
	 * the message is appended to messages and registered in messageIndex under its id.
	 */
	private void addMessageView(MessageDataType message) {
		// The method works on a new MessageDataType built from the argument, and that object is
		// the one stored in messages.
		MessageDataType messageData = new MessageDataType(message);
		// The date must contain ';', or substring throws. The part before it is compared with
		// todayString for the today label and with yesterdayString for the yesterday label.
		String receivedDay = messageData.date.substring(0, messageData.date.indexOf(';'));
		LayoutInflater messageInflater = getLayoutInflater();

		View messageContainer;
		// Incoming margins: compact has a top gap and right margin with LEFT gravity, and
		// non-compact has a left margin and bottom gap with TOP gravity.
		LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (compact) {
			paramsContainer.setMargins(0, gap, horizontalMargin, 0);
			paramsContainer.gravity = Gravity.LEFT;
		} else {
			paramsContainer.setMargins(horizontalMargin, 0, 0, gap);
			paramsContainer.gravity = Gravity.TOP;
		}

		switch (messageData.type) {
			case 18:
				if (verticalLayout) {
					messageContainer = messageInflater.inflate(R.layout.message_in_sms_layout, null);
				} else {
					messageContainer = messageInflater.inflate(R.layout.message_in_sms_layout, null);
				}
			break;
			case 19:
				if (verticalLayout) {
					messageContainer = messageInflater.inflate(R.layout.message_in_email_layout_vertical, null);
				} else {
					messageContainer = messageInflater.inflate(R.layout.message_in_email_layout, null);
				}
				TextView messageObject = (TextView)messageContainer.findViewById(R.id.txtMessageObject);
				messageObject.setText(messageData.object);
			break;
			default:
				if (verticalLayout) {
					messageContainer = messageInflater.inflate(R.layout.message_in_im_layout_vertical, null);
				} else {
					messageContainer = messageInflater.inflate(R.layout.message_in_im_layout, null);
				}
		}
		((TextView)messageContainer.findViewById(R.id.txtMessageAccounts)).setText(messageData.userNickname);
		((TextView)messageContainer.findViewById(R.id.txtMessageAccounts2)).setText(messageData.nickname);
		((ImageView)messageContainer.findViewById(R.id.imgMessageType)).setImageBitmap(incomingIcon);
		((ImageView)messageContainer.findViewById(R.id.imgMessageType2)).setImageBitmap(ServiceNetworkMessaging.protocolIcons[messageData.type]);

		// Characters 5-6 hold the month, used minus one as a monthNames index, so "07" gives 6.
		// The time is the text between ';' and the last ':', so "14:05:33" gives "14:05".
		int month = Integer.valueOf(messageData.date.substring(5, 7))-1;
		messageData.displayTime = messageData.date.substring(messageData.date.indexOf(";")+1, messageData.date.lastIndexOf(":"));
		// displayDate becomes the two-digit day, then a space, then the month name.
		messageData.displayDate = messageData.date.substring(8, 10)+" "+ServiceNetworkMessaging.monthNames[month];

		TextView txtStatus;
		txtStatus = (TextView)messageContainer.findViewById(R.id.txtMessageStatus);
		if (receivedDay.equals(todayString)) {
			txtStatus.setText(ServiceNetworkMessaging.messageStatusStrings[messageData.status]+
			" ["+messageData.displayTime+
			" - "+ServiceNetworkMessaging.todayLabel+"]");
		} else if (receivedDay.equals(yesterdayString)) {
			txtStatus.setText(ServiceNetworkMessaging.messageStatusStrings[messageData.status]+
			" ["+messageData.displayTime+
			" - "+ServiceNetworkMessaging.yesterdayLabel+"]");
		} else {
			txtStatus.setText(ServiceNetworkMessaging.messageStatusStrings[messageData.status]+
			" ["+messageData.displayTime+
			" - "+messageData.displayDate+"]");
		}
		// Bubbles added here always get a green status.
		txtStatus.setTextColor(getResources().getColor(R.color.green));

		// messages.size() before the add is this message's future index, which the context menu
		// needs.
		if (compact) {
			messageContainer.setTag(messages.size());
			registerForContextMenu(messageContainer);
		} else {
			ImageButton enlargeButton = (ImageButton)messageContainer.findViewById(R.id.imbMessageEnlarge);
			enlargeButton.setOnClickListener(enlargeClickListener);
			enlargeButtons.add(enlargeButton);
			messageViews.add(messageContainer);
			View statusContainer = (View)txtStatus.getParent();
			statusContainer.setTag(messages.size());
			registerForContextMenu(statusContainer);
		}

		TextView txtText = (TextView)messageContainer.findViewById(R.id.txtMessageText);
		txtText.setText(ServiceNetworkMessaging.applySmileys(messageData.text, getApplicationContext()));

		LinearLayout mediaMainLayout = (LinearLayout)messageContainer.findViewById(R.id.llaMessageMediaLayout);
		if (messageData.mediaNumber == 0) {
			mediaMainLayout.setVisibility(View.GONE);
		} else {
			if (messageData.text == null) {
				txtText.setVisibility(View.GONE);
			}

			LinearLayout mediaTemplateLayout = (LinearLayout)messageContainer.findViewById(R.id.llaMessageMedia);

			String mediaName, externalDir = Environment.getExternalStorageDirectory().getPath();
			ImageButton previewImage;
			LinearLayout mediaRow;
			LinearLayout.LayoutParams previewParams, rowParams;
			// 10dp gap with 40dp margin gives 60dp in compact mode, and 20dp gap with 10dp margin
			// gives 20 + 10 + 30 = 60dp otherwise.
			int i, bitmapSize = gap+horizontalMargin;

			if (compact) {
				bitmapSize += gap;
			} else {
				bitmapSize += horizontalMargin*3;
			}

			for (i=0; i<messageData.mediaNumber; i++) {
				mediaName = messageData.mediaPaths.get(i);
				previewImage = new ImageButton(getApplicationContext());
				previewImage.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
				previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				previewImage.setBackgroundResource(R.color.buttons_bar);

				previewParams = new LinearLayout.LayoutParams(bitmapSize, bitmapSize);
				previewParams.setMargins(mediaPadding, 0, mediaPadding, 0);

				// A missing file shows fileNotFoundImage. Types 1 and 2 use the stored preview
				// bitmap, which may be null.
				if (!new File(mediaName).exists()) {
					previewImage.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				} else {
					switch (messageData.mediaTypes[i]) {
						case 1:
							previewImage.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(externalDir).append(ServiceNetworkMessaging.previewsDirName).append(mediaName.substring(mediaName.lastIndexOf("/"))).toString()));
						break;
						case 2:
							previewImage.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(externalDir).append(ServiceNetworkMessaging.previewsDirName).append(mediaName.substring(mediaName.lastIndexOf("/"))).toString()));
						break;
						case 3:
							previewImage.setImageBitmap(ServiceNetworkMessaging.musicIcon);
						break;
						case 9:
							previewImage.setImageBitmap(ServiceNetworkMessaging.fileIcon);
					}
				}

				previewImage.setTag(mediaName);
				previewImage.setOnClickListener(mediaClickListener);

				// previews are laid out in rows of mediaPerRow buttons
				if (mediaMainLayout.getChildCount() <= (i/mediaPerRow)) {
					mediaRow = new LinearLayout(getApplicationContext());
					rowParams = new LinearLayout.LayoutParams(mediaTemplateLayout.getLayoutParams());
					mediaRow.setGravity(Gravity.CENTER);
					mediaRow.setOrientation(LinearLayout.HORIZONTAL);
					mediaMainLayout.addView(mediaRow, rowParams);
					mediaRow.addView(previewImage, previewParams);
				} else {
					mediaRow = (LinearLayout)mediaMainLayout.getChildAt((i/mediaPerRow));
					mediaRow.addView(previewImage, previewParams);
				}
			}
		}

		// The id is cast to int, matching how handleServiceEvent reads report ids.
		messageIndex.append((int)messageData.id, messages.size());
		messages.add(messageData);
		// The index getChildCount() - 1 keeps the new-message view, when present, at the end.
		viewHolder.contentLayout.addView(messageContainer, viewHolder.contentLayout.getChildCount()-1, paramsContainer);
		layoutChanged = true;
	}

	/** Shows the status message of the selected contact account, or the typing notice */
	private void refreshLabels(boolean showTyping) {

		// Each recipient's user account becomes the first reachable account in accountDetails. An
		// empty entry would make the [0] access throw.
		for (byte n=0;n<accountDetails.length;n++)
			userAccountIndex[n]=accountDetails[n][recipientAccountIndex[n]][0];

		// The status line shows only with one recipient and a user account whose status is above
		// 0.
		if (accountGroups.length > 1 || accountTypes[userAccountIndex[0]].status <= 0) {

			viewHolder.statusMessageText.setVisibility(View.GONE);
			viewHolder.statusLabelText.setVisibility(View.GONE);

			return;
		}

		// Type 9 accounts show the line only while a typing notice is due. Otherwise their text is
		// cleared and hidden.
		if (accountGroups[0][recipientAccountIndex[0]].type==9 && !showTyping) {
			this.viewHolder.statusMessageText.setText(null);
			this.viewHolder.statusMessageText.setVisibility(View.GONE);
			this.viewHolder.statusLabelText.setVisibility(View.GONE);
		}
		else {
			// A typing notice wins over the status message, and a null message shows empty quotes.
			if (showTyping)
				this.viewHolder.statusMessageText.setText(accountGroups[0][recipientAccountIndex[0]].displayName + " " + ServiceNetworkMessaging.typingText);
			else if (accountGroups[0][recipientAccountIndex[0]].statusMessage != null)
				this.viewHolder.statusMessageText.setText(" \"" + accountGroups[0][recipientAccountIndex[0]].statusMessage + "\"");
			else
				this.viewHolder.statusMessageText.setText(" \"\"");

			this.viewHolder.statusMessageText.setVisibility(View.VISIBLE);
			this.viewHolder.statusLabelText.setVisibility(View.VISIBLE);

		}

	}

	/** Loads the contact given in contactExtras and sets up the recipient and account spinners */
	static void loadContactDetails(ContactConversationActivity activity) {

		// The contact given in contactExtras is read here. contact_type is only used when the
		// address is not a known contact.
		String address = activity.contactExtras.getString("contact_data");
		String name = activity.contactExtras.getString("contact_name");
		byte contactType = activity.contactExtras.getByte("contact_type");
		String id = activity.contactExtras.getString("contact_id");
		activity.contactExtras = null;

		// Without a contact list only savedState is cleared, and no loader starts.
		if (activity.networkService.contactList != null) {
			// Position of the address in keyList. contactIdList holds the matching contact id at
			// the same position.
			int index = ServiceNetworkMessaging.keyList.indexOf(address);

			if (index >= 0 || id != null) {
				// The contact URI is built from the explicit id when given, and otherwise from
				// contactIdList at the keyList position.
				String uri = id != null
						? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						Long.valueOf(id).longValue()).toString()
						: ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						Long.valueOf((String) ServiceNetworkMessaging.contactIdList.get(index)).longValue()).toString();

				ContactEntry contact = null;
				boolean found = false;
				for (int n = 0; n < activity.networkService.contactList.size(); n++) {
					contact = (ContactEntry) activity.networkService.contactList.get(n);
					if (contact.contactUri.equals(uri)) {
						// Sending is possible only for a listed contact that has at least one
						// account.
						found = contact.accountCount > 0;
						break;
					}
				}
				// A contact missing from the list keeps the asked uri and the given name.
				if (contact != null && !contact.contactUri.equals(uri)) contact = null;

				activity.contactFound = found;
				activity.contactUris = new String[1];
				activity.contactUris[0] = uri;
				activity.contactNames = new String[1];
				activity.contactNames[0] = contact != null ? contact.name : name;
				activity.addresses = null;

				// Known contact: the draft comes from savedState or starts empty, one recipient
				// group holds all of the contact's accounts, and position 0 starts selected.
				if (activity.contactFound) {
					activity.currentMessage = new MessageDataType();

					// These keys are the ones onSaveInstanceState writes.
					if (activity.savedState != null) {
						activity.typingSent = activity.savedState.getBoolean("typing", false);
						activity.isComposing = activity.savedState.getBoolean("recipient_typing", false);
						activity.currentMessage.text = activity.savedState.getString("newmsg_text");
						activity.currentMessage.object = activity.savedState.getString("newmsg_object");
						activity.currentMessage.mediaNumber = activity.savedState.getByte("newmsg_medianum");
						activity.currentMessage.mediaPaths = activity.savedState.getStringArrayList("newmsg_mediapath");
						activity.currentMessage.mediaUris = activity.savedState.getStringArrayList("newmsg_mediauri");
						activity.currentMessage.mediaTypes = activity.savedState.getIntArray("newmsg_mediatype");
						activity.newMessageSize = activity.savedState.getLong("newmsg_size");
						activity.mediaSizes = activity.savedState.getIntegerArrayList("newmsg_sizearray");
					}
					else {
						activity.currentMessage.mediaPaths = new ArrayList<>();
						activity.currentMessage.mediaUris = new ArrayList<>();
						activity.currentMessage.text = null;
						activity.currentMessage.object = null;
						activity.newMessageSize = 0L;
						activity.mediaSizes = new ArrayList<>();
					}

					activity.contactLabels = new String[1];
					// contact is non-null here because contactFound is only true after a URI
					// match.
					activity.contactLabels[0] = contact.key;

					// accountTypes mirrors the service's account list in the same order, so
					// positions stored elsewhere line up.
					activity.accountTypes = new AccountType[activity.networkService.accounts.size()];
					for (int n = 0; n < activity.networkService.accounts.size(); n++)
						activity.accountTypes[n] = (AccountType) activity.networkService.accounts.get(n);

					activity.accountGroups = new AccountType[1][];
					activity.accountDetails = new byte[activity.accountGroups.length][][];
					activity.avatars = new Bitmap[activity.accountGroups.length];
					activity.accountGroups[0] = new AccountType[contact.accountCount];
					activity.accountDetails[0] = new byte[contact.accountCount][];
					for (int n = 0; n < activity.accountGroups[0].length; n++)
						activity.accountGroups[0][n] = (AccountType) contact.accounts.get(n);
					activity.avatars[0] = contact.photo;

					// accountType is only set when the one group holds exactly one account.
					if (activity.accountGroups.length == 1 && activity.accountGroups[0].length == 1)
						activity.accountType = activity.accountGroups[0][0].type + "_" + activity.accountGroups[0][0].name;

					activity.recipientAccountIndex = new byte[activity.accountGroups.length];
					activity.userAccountIndex = new byte[activity.accountGroups.length];
					for (int n = 0; n < activity.accountGroups.length; n++) {
						activity.recipientAccountIndex[n] = 0;
						activity.userAccountIndex[n] = 0;
						if (n == 0) {
							activity.accountAdapter = new ContactAccountsSpinnerAdapter(activity, true, activity.getResources());
							activity.recipientAdapter = new ContactAccountsSpinnerAdapter(activity, false, activity.getResources());
						}
					}
				}
			}
			else {
				// Unknown address: a lone account is built for SMS or e-mail when the service has
				// that kind of account, or taken from a user account's contacts.
				AccountType account = null;
				boolean found = false;

				// && binds tighter than ||. SMS needs smsAccountIndex >= 0, and e-mail needs
				// emailAccountFound.
				if (contactType == 18 && activity.networkService.smsAccountIndex >= 0 || contactType == 19 && activity.networkService.emailAccountFound) {
					account = new AccountType();
					account.name = address;
					account.displayName = address;
					account.photo = null;
					account.status = 0;
					account.statusMessage = null;
					account.type = contactType;
					account.userAccount = null;
					found = true;
				}
				else if (contactType != 18 && contactType != 19) {
					// Look the address up in the contacts of the configured accounts
					for (int n = 0; n < activity.networkService.accounts.size(); n++) {
						AccountTypeUser user = activity.networkService.accounts.get(n);
						if (user.type == contactType && user.friendNames.indexOf(address) >= 0) {
							account = (AccountType) user.contactMap.get(address);
							found = true;
							break;
						}
					}
				}

				activity.contactFound = found;
				activity.contactUris = new String[1];
				activity.contactUris[0] = null;
				activity.contactNames = new String[1];
				activity.contactNames[0] = name;
				activity.addresses = null;
				// "type_address", e.g. "18_5551234", is used as the conversation key when no
				// contact exists.
				activity.accountType = contactType + "_" + address;

				if (activity.contactFound) {
					activity.currentMessage = new MessageDataType();

					if (activity.savedState != null) {
						activity.typingSent = activity.savedState.getBoolean("typing", false);
						activity.isComposing = activity.savedState.getBoolean("recipient_typing", false);
						activity.currentMessage.text = activity.savedState.getString("newmsg_text");
						activity.currentMessage.object = activity.savedState.getString("newmsg_object");
						activity.currentMessage.mediaNumber = activity.savedState.getByte("newmsg_medianum");
						activity.currentMessage.mediaPaths = activity.savedState.getStringArrayList("newmsg_mediapath");
						activity.currentMessage.mediaUris = activity.savedState.getStringArrayList("newmsg_mediauri");
						activity.currentMessage.mediaTypes = activity.savedState.getIntArray("newmsg_mediatype");
						activity.newMessageSize = activity.savedState.getLong("newmsg_size");
						activity.mediaSizes = activity.savedState.getIntegerArrayList("newmsg_sizearray");
					}
					else {
						activity.currentMessage.mediaPaths = new ArrayList<>();
						activity.currentMessage.mediaUris = new ArrayList<>();
						activity.currentMessage.text = null;
						activity.currentMessage.object = null;
						activity.newMessageSize = 0L;
						activity.mediaSizes = new ArrayList<>();
					}

					activity.contactLabels = new String[1];

					activity.accountTypes = new AccountType[activity.networkService.accounts.size()];
					for (int n = 0; n < activity.networkService.accounts.size(); n++)
						activity.accountTypes[n] = (AccountType) activity.networkService.accounts.get(n);

					activity.accountGroups = new AccountType[1][];
					activity.accountDetails = new byte[activity.accountGroups.length][][];
					activity.avatars = new Bitmap[activity.accountGroups.length];
					activity.accountGroups[0] = new AccountType[1];
					activity.accountDetails[0] = new byte[1][];
					activity.accountGroups[0][0] = account;
					activity.avatars[0] = account.photo;

					activity.recipientAccountIndex = new byte[activity.accountGroups.length];
					activity.userAccountIndex = new byte[activity.accountGroups.length];
					for (int n = 0; n < activity.accountGroups.length; n++) {
						activity.recipientAccountIndex[n] = 0;
						activity.userAccountIndex[n] = 0;
						if (n == 0) {
							activity.accountAdapter = new ContactAccountsSpinnerAdapter(activity, true, activity.getResources());
							activity.recipientAdapter = new ContactAccountsSpinnerAdapter(activity, false, activity.getResources());
						}
					}
				}
			}

			// Sendable contacts get the status label, reachable-account indexes and both spinners.
			// Others get a plain title and hidden spinners.
			if (activity.contactFound) {
				activity.viewHolder.statusLabelText.setText(activity.getResources().getString(R.string.STATUS_LABEL) + "    ");
				activity.buildAccountIndexes();
				if (activity.savedState != null) {
					// -1 tells handleIncomingShare to reuse the saved recipient positions.
					activity.accountSelectionCriteria = -1;
					activity.selectedAccounts = activity.savedState.getByteArray("recipients_selected_accounts");
				}
				activity.viewHolder.userAccountSpinner.setAdapter(activity.accountAdapter);
				activity.viewHolder.recipientAccountSpinner.setAdapter(activity.recipientAdapter);
				activity.viewHolder.userAccountSpinner.setOnItemSelectedListener(activity.itemSelectedListener);
				activity.viewHolder.recipientAccountSpinner.setOnItemSelectedListener(activity.itemSelectedListener);
			}
			else {
				activity.viewHolder.conversationTitle = (TextView) activity.findViewById(R.id.txtConversationTitle);
				activity.viewHolder.userAccountSpinner.setVisibility(View.GONE);
				activity.viewHolder.recipientAccountSpinner.setVisibility(View.GONE);
				activity.viewHolder.statusMessageText.setVisibility(View.GONE);
				activity.viewHolder.statusLabelText.setVisibility(View.GONE);
				activity.viewHolder.conversationTitle.setText(activity.contactNames[0]);
				activity.viewHolder.conversationTitle.setVisibility(View.VISIBLE);
				((TextView) activity.findViewById(R.id.txtAccountSelection)).setVisibility(View.INVISIBLE);
			}

			// Both branches above leave one entry in contactNames, so loader 0 starts here.
			if (activity.contactNames.length <= 1)
				activity.getSupportLoaderManager().initLoader(0, null, activity);
			else {
				activity.buildNewMessageView();
				activity.getSupportLoaderManager().initLoader(1, null, activity);
			}
		}

		// savedState is dropped in every case, so a later call cannot restore the draft twice.
		activity.savedState = null;
	}

	/** For each contact account, builds the indexes of the configured accounts it can be reached with */
	final void buildAccountIndexes() {

		int a;
		// Holds the matches for one account. More than ten matching accounts would overflow it.
		byte[] temp = new byte[10];

		for (byte n=0;n<accountDetails.length;n++) {
			for (byte o=0;o<accountDetails[n].length;o++) {

				// SMS accounts can be reached from every configured SMS account, and e-mail
				// likewise from every e-mail account.
				if (accountGroups[n][o].type==18) {
					a=0;
					for (byte p=0;p<accountTypes.length;p++) {
						if (accountTypes[p].type==18)
							temp[a++]=p;
					}
				}
				else if (accountGroups[n][o].type==19) {
					a=0;
					for (byte p=0;p<accountTypes.length;p++) {
						if (accountTypes[p].type==19)
							temp[a++]=p;
					}
				}
				else {
					a=0;
					for (byte p=0;p<accountTypes.length;p++) {
						// Other types need a non-null userAccount (the owning account's name) equal to
						// the configured account name, and equal types. A null userAccount yields an
						// empty entry.
						if (accountGroups[n][o].userAccount!=null && accountGroups[n][o].userAccount.equals(accountTypes[p].name) &&
								accountGroups[n][o].type == accountTypes[p].type) {
							temp[a++]=p;
						}
					}
				}

				// Copies the matches into an array of exact length. An account with no match gets
				// an empty array.
				accountDetails[n][o]=new byte[a];
				for (byte q=0;q<a;q++)
					accountDetails[n][o][q]=temp[q];
			}
		}
	}

	/** Selects the initial contact account and attaches a file shared from another application */
	private boolean handleIncomingShare() {

		if (this.accountSelectionCriteria >= 0 && this.contactNames.length <= 1) {

			int c = -1;
			String s = null;
			Uri u = null;

			// A shared stream sets its media type from its MIME type. For example, "image/png"
			// gives 1, "video/..." 2, "audio/mpeg" 3, and anything else, a missing type, a
			// non-content scheme or a URI containing "mnt/" gives 9.
			if (this.intentExtras != null) {

				u = (Uri) this.intentExtras.get(Intent.EXTRA_STREAM);

				if (u != null) {
					s = this.intentExtras.getString("type");
					String t = this.intentExtras.getString("scheme");

					if (t == null || (t != null && t.equals("content"))) {
						if (s == null)
							c = 9;
						else if (u.toString().indexOf("mnt" + File.separator) < 0)
							c = (s.startsWith("image")?1:(s.startsWith("video")?2:(s.startsWith("audio")?3:9)));
						else
							c = 9;
					}
					else
						c = 9;

					this.intentExtras = null;
				}
			}

			// A link forces criterion 3, and a shared stream forces criterion 2 so an e-mail
			// account is preferred.
			if (this.fromSmsTo || this.fromEmail)
				this.accountSelectionCriteria = 3;
			else if (u != null)
				this.accountSelectionCriteria = 2;

			if (this.accountSelectionCriteria != 3) {
				chooseAccountOptions(null);
				refreshLabels(isComposing);
				this.recipientAdapter.notifyDataSetChanged();
				this.accountAdapter.notifyDataSetChanged();

				if (u != null) {
					// A shared file is attached only when the chosen account is e-mail.
					// Otherwise a toast is shown and nothing is attached.
					if (this.allEmailSelected) {
						Intent m = new Intent();
						m.setData(u);
						try {
							// The shared file goes through onActivityResult with the media type as
							// request code and result 1, like a picker result.
							onActivityResult(c, 1, m);
						}
						catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_FAIL, Toast.LENGTH_LONG).show();
							finish();
						}
					}
					else
						Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_NOACCOUNT, Toast.LENGTH_LONG).show();
				}

				return false;
			}
			else {
				// Without a link, several recipients or an empty history use the normal choice.
				// Otherwise the account of the link or the last message is matched.
				if ((this.accountGroups.length > 1 || this.messages.size() <= 0) && !this.fromSmsTo && !this.fromEmail) {
					chooseAccountOptions(null);
					refreshLabels(isComposing);
					this.recipientAdapter.notifyDataSetChanged();
					this.accountAdapter.notifyDataSetChanged();
				}
				else {
					byte t = 0;
					MessageDataType m = null;

					if (this.fromSmsTo) {
						// The number after the scheme with dashes and spaces removed, so
						// "smsto:555-12 34" gives "5551234".
						s = getIntent().getDataString();
						s=s.substring(s.indexOf(':') + 1);
						s=s.replaceAll("-", "");
						s=s.replaceAll(" ", "");
						t=18;
					}
					else if (this.fromEmail) {
						s = getIntent().getDataString();
						// The mail address after the scheme, without the link's ?subject=...&body=...
						// part, is URL-decoded.
						s=Uri.decode(s.substring(s.indexOf(':') + 1).split("\\?")[0]);
						t=19;
					}
					else {
						m = (MessageDataType)this.messages.get(this.messages.size() - 1);

						t = m.type;
						s = m.account;
					}

					byte n, o;
					// An account matches on equal type and name. For SMS, a '+' on one side only
					// also matches when one number contains the other, so s "+15551234" matches
					// name "5551234".
					for (o=-1, n=0;n < this.accountGroups[0].length;n++) {
						// Match the right account type
						if ((this.accountGroups[0][n].type == t && this.accountGroups[0][n].name.equals(s)) ||
							(t == 18 && this.accountGroups[0][n].type == t &&
							 (s.charAt(0)=='+'
							 ? (this.accountGroups[0][n].name.charAt(0)!='+' &&
							 s.substring(1).contains(this.accountGroups[0][n].name))
							 : (this.accountGroups[0][n].name.charAt(0)=='+' &&
							 this.accountGroups[0][n].name.substring(1).contains(s))))) {
							o=n;
							break;
						}
					}

					// n stops below the length only through the break, so o then holds the matched
					// position.
					if (n < this.accountGroups[0].length) {
						this.recipientAccountIndex[0] = o;
						refreshLabels(isComposing);
						this.recipientAdapter.notifyDataSetChanged();
						this.accountAdapter.notifyDataSetChanged();

						View v = this.viewHolder.contentLayout.getChildAt(this.viewHolder.contentLayout.getChildCount()-1);
						EditText newSubjectEdit = (EditText)v.findViewById(R.id.edtMessageNewObject);
						TextView newSubjectLabel = (TextView) v.findViewById(R.id.txtMessageNewObjectLabel);
						EditText newTextEdit = (EditText) v.findViewById(R.id.edtMessageNewText);
						RelativeLayout.LayoutParams newTextParams = ((RelativeLayout.LayoutParams)newTextEdit.getLayoutParams());

						// Every non-mail account hides the subject field and the media input,
						// places the text under the message label, and clears both e-mail
						// flags.
						if (t != 19) {
							newTextParams.addRule(RelativeLayout.BELOW, R.id.txtMessageNewLabel);
							newTextEdit.setLayoutParams(newTextParams);
							newSubjectEdit.setVisibility(View.GONE);
							newSubjectLabel.setVisibility(View.GONE);
							this.viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.GONE);
							this.viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.GONE);
							this.viewHolder.mediaButtonsLayout.setVisibility(View.GONE);
							if (!this.compact)
								((RelativeLayout)this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
							this.allEmailSelected = false;
							this.anyEmailSelected = false;

							// SMS starts its counter at "160 / 1" and sets anySmsSelected.
							// Other types hide the counter.
							if (t == 18) {
								this.viewHolder.counterText.setText("160 / 1");
								this.viewHolder.counterText.setVisibility(View.VISIBLE);
								anySmsSelected = true;
								return true;
							}
							else {
								this.viewHolder.counterText.setVisibility(View.GONE);
								anySmsSelected = false;
							}

							return true;
						}

						// A matched e-mail account shows the subject, attachment buttons and an
						// empty size counter.
						newTextParams.addRule(RelativeLayout.BELOW, R.id.txtMessageNewObjectLabel);
						newTextEdit.setLayoutParams(newTextParams);
						newSubjectEdit.setVisibility(View.VISIBLE);
						newSubjectLabel.setVisibility(View.VISIBLE);
						this.viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.VISIBLE);
						this.viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.VISIBLE);
						this.viewHolder.mediaButtonsLayout.setVisibility(View.VISIBLE);
						this.viewHolder.counterText.setText(null);
						this.viewHolder.counterText.setVisibility(View.VISIBLE);
						this.anyEmailSelected = true;
						this.allEmailSelected = true;
						anySmsSelected = false;
					}
					else {
						// No account matched, so the normal choice applies.
						chooseAccountOptions(null);
						refreshLabels(isComposing);
						this.recipientAdapter.notifyDataSetChanged();
						this.accountAdapter.notifyDataSetChanged();
					}
				}
			}

			return true;
		}
		else if (this.accountSelectionCriteria == -1) {
			// Restores the saved recipient positions.
			chooseAccountOptions(selectedAccounts);
			refreshLabels(isComposing);
		} else {
			// Several recipients with a preference criterion: a shared stream switches to e-mail
			// preference, and the file is attached only if every recipient ends up on e-mail.
			Uri u = null;

			if (this.intentExtras != null)
				u = (Uri) this.intentExtras.get(Intent.EXTRA_STREAM);

			if (u != null)
				this.accountSelectionCriteria=2;

			chooseAccountOptions(null);
			refreshLabels(isComposing);

			if (u != null) {
				if (this.allEmailSelected) {
					String s = this.intentExtras.getString("type");
					String t = this.intentExtras.getString("scheme");
					int c = 9;

					if (t == null || (t != null && t.equals("content"))) {
						if (s == null)
							c = 9;
						else if (u.toString().indexOf("mnt" + File.separator)<0)
							c = (s.startsWith("image")?1:(s.startsWith("video")?2:(s.startsWith("audio")?3:9)));
						else
							c = 9;
					}

					this.intentExtras = null;
					Intent m = new Intent();
					m.setData(u);
					try {
						onActivityResult(c, 1, m);
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_FAIL, Toast.LENGTH_LONG).show();
						finish();
					}
				}
				else
					Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_NOACCOUNTS, Toast.LENGTH_LONG).show();
			}
		}

		// Reached by the restore and multi-recipient branches so both spinners redraw.
		this.recipientAdapter.notifyDataSetChanged();
		this.accountAdapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * Appends the new-message view, wires its views and listeners, and restores the draft's text
	 * and attachments. It repeats the composer part of onLoadFinished for the path where loader 1
	 * runs, and always hides the load-older button.
	 */
	final void buildNewMessageView() {
		if (this.contactFound) {
			View v;
			
			// Setup new message view
			if (this.verticalLayout) {
				// With a root given, inflate attaches the layout and returns the root, so v is
				// contentLayout and the lookups below search all of it.
				v = getLayoutInflater().inflate(R.layout.message_out_new_layout_vertical, this.viewHolder.contentLayout);
			} else {
				v = getLayoutInflater().inflate(R.layout.message_out_new_layout, this.viewHolder.contentLayout);
			}
			
			// Get references to the attachment rows and the first row
			this.viewHolder.attachmentRowsLayout = (LinearLayout) v.findViewById(R.id.llaMessageNewAddedMediaLayout);
			this.viewHolder.firstAttachmentRow = (LinearLayout) v.findViewById(R.id.llaMessageNewAddedMedia);
			
			this.viewHolder.mediaButtonsLayout = (RelativeLayout) findViewById(R.id.rlaMessageNewMedia);
			
			this.viewHolder.counterText = (TextView) v.findViewById(R.id.txtMessageCharCounter);
			
			this.viewHolder.messageInput = (EditText) v.findViewById(R.id.edtMessageNewText);
			this.viewHolder.subjectInput = (EditText) v.findViewById(R.id.edtMessageNewObject);
			
			// Set tag types and OnClickListener for the media buttons
			this.viewHolder.mediaButtonsLayout.getChildAt(0).setTag(Integer.valueOf(1));
			this.viewHolder.mediaButtonsLayout.getChildAt(2).setTag(Integer.valueOf(2));
			this.viewHolder.mediaButtonsLayout.getChildAt(4).setTag(Integer.valueOf(3));
			this.viewHolder.mediaButtonsLayout.getChildAt(6).setTag(Integer.valueOf(9));
			this.viewHolder.mediaButtonsLayout.getChildAt(0).setOnClickListener(this.attachClickListener);
			this.viewHolder.mediaButtonsLayout.getChildAt(2).setOnClickListener(this.attachClickListener);
			this.viewHolder.mediaButtonsLayout.getChildAt(4).setOnClickListener(this.attachClickListener);
			this.viewHolder.mediaButtonsLayout.getChildAt(6).setOnClickListener(this.attachClickListener);
			
			if (!this.compact) {
				ImageButton enlargeButton = (ImageButton) v.findViewById(R.id.imbMessageNewEnlarge);
				
				enlargeButton.setOnClickListener(this.enlargeClickListener);
			}
			
			// Restore text from currentMessage object, if available
			if (this.currentMessage.text != null) {
				this.viewHolder.messageInput.setText(this.currentMessage.text);
				
				// SmsMessage.calculateLength returns message count, code units used, units left
				// and unit size. The counter shows units left " / " messages, e.g. "150 / 1" for
				// ten 7-bit characters.
				int[] result = SmsMessage.calculateLength(this.currentMessage.text, false);
				
				this.viewHolder.counterText.setText(new StringBuilder(String.valueOf(result[2])).append(" / ").append(result[0]).toString());
			} else {
				this.viewHolder.messageInput.setText(null);
				
				this.viewHolder.counterText.setText("160 / 1");
			}
			
			// Restore media from currentMessage object, if available
			if (this.currentMessage.mediaNumber > 0) {
				String draftMediaPath;
				int i;
				ImageButton mediaButton;
				LinearLayout rowLayout;
				LinearLayout.LayoutParams linLayParams;
				LinearLayout.LayoutParams buttonParams;
				String path;
				
				// Setup button dimensions
				int dimension = this.gap + this.horizontalMargin;
				if (this.compact) dimension += this.gap;
				else dimension += (this.horizontalMargin) * 3;
				
				// mediaPaths and mediaTypes must hold at least mediaNumber entries.
				for (i = 0; i < this.currentMessage.mediaNumber; i++) {
					draftMediaPath = this.currentMessage.mediaPaths.get(i);
					
					mediaButton = new ImageButton(getApplicationContext());
					mediaButton.setPadding(this.mediaPadding, this.mediaPadding, this.mediaPadding, this.mediaPadding);
					mediaButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mediaButton.setBackgroundResource(R.color.buttons_bar);
					mediaButton.setTag(draftMediaPath);
					
					buttonParams = new LinearLayout.LayoutParams(dimension, dimension);
					buttonParams.setMargins(this.mediaPadding, 0, this.mediaPadding, 0);
					
					// Set media preview
					path = Environment.getExternalStorageDirectory().getPath();
					try {
						// decodeFile returns null for a missing or unreadable preview. A media path
						// without "/" makes substring(-1) throw, and the catch leaves the button
						// without an image. Other states get no image.
						switch (this.currentMessage.mediaTypes[i]) {
							case 1:
								mediaButton.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(String.valueOf(path)).append(ServiceNetworkMessaging.previewsDirName).append(draftMediaPath.substring(draftMediaPath.lastIndexOf("/"))).toString()));
								break;
							
							case 3:
								mediaButton.setImageBitmap(ServiceNetworkMessaging.musicIcon);
								break;
							
							case 2:
								mediaButton.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(String.valueOf(path)).append(ServiceNetworkMessaging.previewsDirName).append(draftMediaPath.substring(draftMediaPath.lastIndexOf("/"))).toString()));
								break;
							
							case 9:
								mediaButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
								break;
							
							default:
								break;
						}
					} catch (Exception e) {
						mediaButton.setImageBitmap(null);
					}
					
					mediaButton.setTag(draftMediaPath);
					
					// Add onClick/onLongClick listener
					mediaButton.setOnClickListener(this.mediaClickListener);
					mediaButton.setOnLongClickListener(this.attachmentLongClickListener);
					
					// Check if row is full
					if (i / this.mediaPerRow >= this.viewHolder.attachmentRowsLayout.getChildCount()) {
						// Create new container for additional media
						rowLayout = new LinearLayout(getApplicationContext());
						linLayParams = new LinearLayout.LayoutParams(this.viewHolder.firstAttachmentRow.getLayoutParams());
						rowLayout.setGravity(Gravity.CENTER);
						rowLayout.setOrientation(LinearLayout.HORIZONTAL);
						
						// Add the row to the attachment rows
						this.viewHolder.attachmentRowsLayout.addView(rowLayout, linLayParams);
						
						rowLayout.addView(mediaButton, buttonParams);
					} else {
						rowLayout = (LinearLayout) this.viewHolder.attachmentRowsLayout.getChildAt(i / this.mediaPerRow);
						rowLayout.addView(mediaButton, buttonParams);
					}
				}
			}
			
			// Add click listener for sending messages
			this.viewHolder.sendButton = (ImageButton) v.findViewById(R.id.imbMessageNewSend);
			this.viewHolder.sendButton.setOnClickListener(this.sendClickListener);
			
			// Send is enabled when there is non-empty text or at least one attachment.
			if (this.currentMessage.text != null) {
				if (this.currentMessage.text.length() > 0) {
					this.viewHolder.sendButton.setEnabled(true);
				} else {
					if (this.currentMessage.mediaNumber > 0) {
						this.viewHolder.sendButton.setEnabled(true);
					} else {
						this.viewHolder.sendButton.setEnabled(false);
					}
				}
			} else {
				if (this.currentMessage.mediaNumber > 0) {
					this.viewHolder.sendButton.setEnabled(true);
				} else {
					this.viewHolder.sendButton.setEnabled(false);
				}
			}
			
			// Attach edit text watcher to only enable send button when text is available
			this.viewHolder.messageInput.addTextChangedListener(this.messageTextWatcher);
		}
		
		this.viewHolder.loadOlderButton.setVisibility(View.GONE);
	}
	
	/**
	 * Removes every attachment, always taking the first one. After each removal, mediaPaths,
	 * mediaUris, mediaTypes and mediaSizes stay in step with mediaNumber.
	 */
	private void removeAttachments() {
		// Set when anything was removed, so the toast only appears for a non-empty draft.
		boolean showMessage = false;
		int position;
		LinearLayout mediaRow;
		View v;
		
		// Remove all media views
		while (this.currentMessage.mediaNumber > 0) {
			// Always the first attachment, so each pass shifts every later row left by one item.
			position = 0;
			// Selected item is first
			// Next to assign as being primary is first one in next row, if available
			// If not, possibly empty row is removed
			
			// Find media button's parent
			mediaRow = (LinearLayout) this.viewHolder.attachmentRowsLayout.getChildAt(position / this.mediaPerRow);
			
			// Clear media view for selected item
			mediaRow.getChildAt(position % this.mediaPerRow).setOnClickListener(null);
			mediaRow.getChildAt(position % this.mediaPerRow).setOnLongClickListener(null);
			mediaRow.removeViewAt(position % this.mediaPerRow);
			
			// Shift rows to fill current row elements
			for (int i = position / this.mediaPerRow, m = this.viewHolder.attachmentRowsLayout.getChildCount() - 1; i < m; i++) {
				LinearLayout parent = (LinearLayout) this.viewHolder.attachmentRowsLayout.getChildAt(i + 1);
				v = parent.getChildAt(0); // Always 0 because previous row was already shifted by 1
				parent.removeViewAt(0);
				
				mediaRow.addView(v); // Add view at last position of current row - elements are 1 left shifted for each row
				mediaRow = parent; // Chain previous parent as current one
			}
			
			// Row, in which the last element was moved, is now the last row
			// If row is empty after all elements were shifted, remove it
			// Condition outside for loop prevents, that a possibly existing first row is removed
			if ((mediaRow.getChildCount() == 0) && (this.viewHolder.attachmentRowsLayout.getChildCount() > 1)) {
				this.viewHolder.attachmentRowsLayout.removeView(mediaRow);
			}
			
			// Remove currentMessage reference for media at position
			this.currentMessage.mediaNumber--;
			this.currentMessage.mediaPaths.remove(position);
			this.currentMessage.mediaUris.remove(position);
			
			// Drops the first state. For example, [1, 3, 9] with mediaNumber 3 becomes [3, 9] with mediaNumber
			// 2.
			int[] remainingMediaTypes = new int[this.currentMessage.mediaNumber];
			int k = 0;
			
			while (k < this.currentMessage.mediaNumber) {
				remainingMediaTypes[k] = this.currentMessage.mediaTypes[k + 1];
				k++;
			}
			
			this.currentMessage.mediaTypes = remainingMediaTypes;
			
			// Update message size
			this.newMessageSize -= this.mediaSizes.remove(position);
			
			showMessage = true;
		}
		
		// Enable/Disable send button according to message content
		if (this.currentMessage.mediaNumber > 0) {
			this.viewHolder.sendButton.setEnabled(true);
		} else {
			if (this.viewHolder.messageInput.getText().toString().length() > 0) {
				this.viewHolder.sendButton.setEnabled(true);
			} else {
				this.viewHolder.sendButton.setEnabled(false);
			}
		}
		
		if (showMessage) {
			Toast.makeText(getApplicationContext(), R.string.TOAST_MEDIA_ATTACHED_REMOVED, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Replays the events queued before loading finished, in arrival order, using the size taken at
	 * the start. The list is then cleared.
	 */
	void processPendingIntents() {
		int k = 0;
		int m = this.pendingIntents.size();
		
		while (k < m) {
			handleServiceEvent(this.pendingIntents.get(k));
			
			k++;
		}
		
		this.pendingIntents.clear();
	}
	
	// Loader with all query arguments for id 0, with addresses only otherwise
	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		// Id 0 passes contact URIs, addresses, the single account key and names. Id 1 passes only
		// the addresses of several recipients.
		if (id == 0) return new MessageLoader(getApplicationContext(), this.contactUris, this.addresses, this.accountType, this.contactNames);
		else return new MessageLoader(getApplicationContext(), this.addresses);
	}
	
	@Override
	public final void onLoaderReset(Loader loader) {
		// Dropping messages after a reset leaves onDestroy and the context menu without a list
		// until the next load.
		this.messages = null;
	}
	
	/*
	 * Updates the selected option of an account row
	 */
	public final void setOptionValue(int accountIdx, int selectedPos, boolean userAccountChoice) {
		// A user account choice only stores the position and redraws the user spinner.
		if (userAccountChoice) {
			this.userAccountIndex[accountIdx] = (byte) selectedPos;
			
			this.accountAdapter.notifyDataSetChanged();
		} else {
			// The old positions are kept so a typing-stopped notice goes to the previous recipient
			// account from the previous user account.
			byte oldPos = this.recipientAccountIndex[accountIdx];
			byte oldPosB = this.userAccountIndex[accountIdx];
			
			// Picking the current position again does nothing.
			if (oldPos != selectedPos) {
				this.recipientAccountIndex[accountIdx] = (byte) selectedPos;
				
				if (this.typingSent) {
					this.typingSent = false;
					
					// Notify the service that typing stopped on the previous account
					this.networkService.sendTypingState(this.typingSent, this.accountGroups[accountIdx][oldPos].name, oldPosB);
				}
				
				if (this.isComposing) {
					this.isComposing = false;
				}
				
				refreshLabels(this.isComposing);
				
				this.recipientAdapter.notifyDataSetChanged();
				this.accountAdapter.notifyDataSetChanged();
				
				// Enable/Disable manual character counter appearance
				if (this.accountGroups[accountIdx][this.recipientAccountIndex[accountIdx]].type != 18) {
					boolean oldAnySmsSelected = this.anySmsSelected;
					this.anySmsSelected = false;
					
					for (int k = 0, m = this.accountGroups.length; k < m; k++) {
						if (this.accountGroups[k][this.recipientAccountIndex[k]].type == 18) {
							this.anySmsSelected = true;
							
							break;
						}
					}
					
					// The counter changes only when the SMS flag flips and a new-message view
					// exists. result[1] is the code units used, and 0 disables send.
					if ((oldAnySmsSelected != this.anySmsSelected) && this.contactFound) {
						if (this.anySmsSelected) {
							// Set manual text counter text
							this.viewHolder.counterText.setVisibility(View.VISIBLE);
							int[] result = SmsMessage.calculateLength(this.viewHolder.messageInput.getText(), false);
							
							this.viewHolder.counterText.setText(new StringBuilder(String.valueOf(result[2])).append(" / ").append(result[0]).toString());
							if (result[1] <= 0) this.viewHolder.sendButton.setEnabled(false);
							else this.viewHolder.sendButton.setEnabled(true);
						} else {
							// Hide manual text counter
							this.viewHolder.counterText.setVisibility(View.INVISIBLE);
						}
					}
				} else if (!this.anySmsSelected) {
					this.anySmsSelected = true;
					
					if (this.contactFound) {
						// Show manual text counter
						this.viewHolder.counterText.setVisibility(View.VISIBLE);
						int[] result = SmsMessage.calculateLength(this.viewHolder.messageInput.getText(), false);
						
						this.viewHolder.counterText.setText(new StringBuilder(String.valueOf(result[2])).append(" / ").append(result[0]).toString());
						if (result[1] <= 0) this.viewHolder.sendButton.setEnabled(false);
						else this.viewHolder.sendButton.setEnabled(true);
					}
				}
				
				// Add/Remove view for message subject and media buttons
				boolean oldAnyEmailSelected = this.anyEmailSelected;
				boolean oldAllEmailSelected = this.allEmailSelected;
				
				this.anyEmailSelected = false;
				this.allEmailSelected = true;
				
				for (int k = 0, m = this.accountGroups.length; k < m; k++) {
					if (this.accountGroups[k][this.recipientAccountIndex[k]].type == 19) this.anyEmailSelected = true;
					else this.allEmailSelected = false;
				}
				
				// The layout changes only when a flag changed and a new-message view exists.
				if ((oldAnyEmailSelected != this.anyEmailSelected) || (oldAllEmailSelected != this.allEmailSelected)) {
					if (this.contactFound) {
						if (oldAnyEmailSelected != this.anyEmailSelected) {
							// Change subject field and label visibility
							
							// Get new message list element
							View v = this.viewHolder.contentLayout.getChildAt(this.viewHolder.contentLayout.getChildCount() - 1);
							EditText subjectEdit = ((EditText) v.findViewById(R.id.edtMessageNewObject));
							TextView objectLabel = ((TextView) v.findViewById(R.id.txtMessageNewObjectLabel));
							EditText textEdit = ((EditText) v.findViewById(R.id.edtMessageNewText));
							RelativeLayout.LayoutParams textEditParams = (RelativeLayout.LayoutParams) textEdit.getLayoutParams();
							
							if (this.anyEmailSelected) {
								// Change text box position to below subject box again
								subjectEdit.setVisibility(View.VISIBLE);
								objectLabel.setVisibility(View.VISIBLE);
								textEditParams.addRule(RelativeLayout.BELOW, R.id.txtMessageNewObjectLabel);
								textEdit.setLayoutParams(textEditParams);
								
								if (this.allEmailSelected) {
									if (!this.compact) ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.VISIBLE);
									this.viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.VISIBLE);
									this.viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.VISIBLE);
									this.viewHolder.mediaButtonsLayout.setVisibility(View.VISIBLE);
									
									if (this.newMessageSize == 0) this.viewHolder.counterText.setText(null);
									else if (this.newMessageSize < 1024000) this.viewHolder.counterText.setText(String.format("%.1f KB", this.newMessageSize / 1024.0));
									else this.viewHolder.counterText.setText(String.format("%.1f MB", this.newMessageSize / 1024000.0));
									
									this.viewHolder.counterText.setVisibility(View.VISIBLE);
									
									// The attachments tip shows only when tips are enabled and the
									// layout has it.
									if (ServiceNetworkMessaging.shouldShowTips()) {
										View tipLayout = ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.rlaTipAttachments);
										
										if (tipLayout != null) {
											this.tipShown = true;
											tipLayout.setVisibility(View.VISIBLE);
										}
									}
								} else {
									this.viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.GONE);
									this.viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.GONE);
									this.viewHolder.mediaButtonsLayout.setVisibility(View.GONE);
									if (!this.compact) ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
									
									if (this.tipShown) {
										View tipLayout = ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.rlaTipAttachments);
										
										if (tipLayout != null) {
											this.tipShown = false;
											tipLayout.setVisibility(View.GONE);
										}
									}
								}
								
								this.layoutChanged = true;
							} else {
								// Change text box position to below label again
								textEditParams.addRule(RelativeLayout.BELOW, R.id.txtMessageNewLabel);
								textEdit.setLayoutParams(textEditParams);
								subjectEdit.setVisibility(View.GONE);
								objectLabel.setVisibility(View.GONE);
								
								this.viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.GONE);
								this.viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.GONE);
								this.viewHolder.mediaButtonsLayout.setVisibility(View.GONE);
								if (!this.compact) ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
								
								// Remove all attachments
								removeAttachments();
								
								// Hide attachments tip
								if (this.tipShown) {
									View tipLayout = ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.rlaTipAttachments);
									
									if (tipLayout != null) {
										this.tipShown = false;
										tipLayout.setVisibility(View.GONE);
									}
								}
							}
						} else if (oldAllEmailSelected != this.allEmailSelected) {
							// Only the all-e-mail state changed, so the subject stays and only the
							// attachment bar and size counter follow.
							if (this.allEmailSelected) {
								if (!this.compact) ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.VISIBLE);
								this.viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.VISIBLE);
								this.viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.VISIBLE);
								this.viewHolder.mediaButtonsLayout.setVisibility(View.VISIBLE);
								
								if (this.newMessageSize == 0) this.viewHolder.counterText.setText(null);
								else if (this.newMessageSize < 1024000) this.viewHolder.counterText.setText(String.format("%.1f KB", this.newMessageSize / 1024.0));
								else this.viewHolder.counterText.setText(String.format("%.1f MB", this.newMessageSize / 1024000.0));
								
								this.viewHolder.counterText.setVisibility(View.VISIBLE);
								
								if (ServiceNetworkMessaging.shouldShowTips()) {
									View tipLayout = ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.rlaTipAttachments);
									
									if (tipLayout != null) {
										this.tipShown = true;
										tipLayout.setVisibility(View.VISIBLE);
									}
								}
							} else {
								// Hide media buttons and remove all attachments
								this.viewHolder.mediaButtonsLayout.getChildAt(6).setVisibility(View.GONE);
								this.viewHolder.mediaButtonsLayout.getChildAt(7).setVisibility(View.GONE);
								this.viewHolder.mediaButtonsLayout.setVisibility(View.GONE);
								if (!this.compact) ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
								
								removeAttachments();
								
								// Hide attachments tip
								if (this.tipShown) {
									View tipLayout = ((RelativeLayout) this.viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.rlaTipAttachments);
									
									if (tipLayout != null) {
										this.tipShown = false;
										tipLayout.setVisibility(View.GONE);
									}
								}
							}
							
							this.layoutChanged = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the loaded list, keys, id positions and badge count. When resultCode is 0 it also
	 * builds the bubbles and the new-message view. It then replays queued events, picks accounts,
	 * fills shared text and clears the notification.
	 */
	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		List dataHolder = (List) data;

		MessageLoader receivedLoader = (MessageLoader) loader;
		messages = dataHolder;
		// The loader's keys replace contactLabels, and onDestroy later builds its filters from
		// them.
		contactLabels = receivedLoader.getKeys();
		messageIndex = receivedLoader.getPositions();
		badgeCount = receivedLoader.getCount();

		// Other result codes skip all view building but still replay events and run the later
		// steps.
		if (receivedLoader.resultCode == 0) {
			LinearLayout.LayoutParams params = null;
			View messageView = null;
			MessageDataType message;
			LayoutInflater inflater = getLayoutInflater();
			TextView accountView = null;
			LinearLayout mediaLayout = null;

			// Only the last 20 messages are shown at first
			int numMessages = dataHolder.size();
			int firstShownIndex;
			// 45 messages give firstShownIndex 25, so positions 25 to 44 are shown.
			if (numMessages < 20) {
				firstShownIndex = 0;
			} else {
				firstShownIndex = numMessages - 20;
			}

			// Ends up one below the first shown message after the decrement further down, e.g. 24
			// for 45 messages or -1 for fewer than 20.
			olderMessageIndex = firstShownIndex;

			for (int x = firstShownIndex; x < numMessages; x++) {
				message = (MessageDataType) dataHolder.get(x);
				// Each date must contain a ';'. Without one, indexOf returns -1 and substring
				// throws. The text before the first ';' picks which nick the status line shows.
				String messageDay = message.date.substring(0,
						message.date.indexOf(';'));
				TextView status;

				// Direction 2 builds the outgoing layouts and direction 1 the incoming ones.
				if (message.direction == 2) {

					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					if(compact){
						params.setMargins(horizontalMargin, gap, 0, 0);
						params.gravity = Gravity.RIGHT;
					}else{
						params.setMargins(horizontalMargin, gap, 0, 0);
						params.gravity = Gravity.BOTTOM;
					}

					// Type 18 uses the SMS layout and type 19 the email layout. Every other type
					// uses the IM layout. type also indexes protocolIcons, so it must be in
					// range.
					switch (message.type) {
					case 18:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_out_sms_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_out_sms_layout, null);
							break;
						}
					case 19:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_out_email_layout_vertical,
									null);
						}else{
							messageView = inflater.inflate(
									R.layout.message_out_email_layout, null);
						}
						// For email, the object field is shown as the subject.
						TextView object = (TextView) messageView
								.findViewById(R.id.txtMessageObject);
						object.setText(message.object);
						break;
					default:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_out_im_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_out_im_layout,
									null);
							break;
						}
					}

					// Appended in order. The new-message view is inflated after the loop, so it
					// ends up as the last child.
					viewHolder.contentLayout.addView(messageView, params);

					status = (TextView) messageView
							.findViewById(R.id.txtMessageStatus);
					if (messageDay.equals(todayString)) {
						// status indexes messageStatusStrings, so it must be in range.
						status.setText(ServiceNetworkMessaging.messageStatusStrings[message.status]
								+ " ["
								+ message.displayTime
								+ " - "
								+ ServiceNetworkMessaging.todayLabel
								+ "]");
					} else if (messageDay.equals(yesterdayString)) {
						status.setText(ServiceNetworkMessaging.messageStatusStrings[message.status]
								+ " ["
								+ message.displayTime
								+ " - "
								+ ServiceNetworkMessaging.yesterdayLabel
								+ "]");
					} else {
						status.setText(ServiceNetworkMessaging.messageStatusStrings[message.status]
								+ " ["
								+ message.displayTime
								+ " - "
								+ message.displayDate + "]");
					}

					accountView = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts);
					accountView.setText(message.nickname);

					accountView = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts2);
					accountView.setText(message.userNickname);

					ImageView typeIcon = (ImageView) messageView
							.findViewById(R.id.imgMessageType);
					typeIcon.setImageBitmap(ServiceNetworkMessaging.protocolIcons[message.type]);

					ImageView typeIcon2 = (ImageView) messageView
							.findViewById(R.id.imgMessageType2);
					typeIcon2.setImageBitmap(outgoingIcon);

				} else if (message.direction == 1) {
					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					if(compact){
						params.setMargins(0, gap, horizontalMargin, 0);
						params.gravity = Gravity.LEFT;
					}else{
						params.setMargins(horizontalMargin, 0, 0, gap);
						params.gravity = Gravity.TOP;
					}

					switch (message.type) {
					case 18:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_in_sms_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_in_sms_layout, null);
							break;
						}
					case 19:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_in_email_layout_vertical,
									null);
						}else{
							messageView = inflater.inflate(
									R.layout.message_in_email_layout, null);
						}

						TextView object = (TextView) messageView
								.findViewById(R.id.txtMessageObject);
						object.setText(message.object);
						break;
					default:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_in_im_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_in_im_layout,
									null);
							break;
						}
					}
					viewHolder.contentLayout.addView(messageView, params);

					status = (TextView) messageView
							.findViewById(R.id.txtMessageStatus);
					if (messageDay.equals(todayString)) {
						status.setText(ServiceNetworkMessaging.messageStatusStrings[message.status]
								+ " ["
								+ message.displayTime
								+ " - "
								+ ServiceNetworkMessaging.todayLabel
								+ "]");
					} else if (messageDay.equals(yesterdayString)) {
						status.setText(ServiceNetworkMessaging.messageStatusStrings[message.status]
								+ " ["
								+ message.displayTime
								+ " - "
								+ ServiceNetworkMessaging.yesterdayLabel
								+ "]");
					} else {
						status.setText(ServiceNetworkMessaging.messageStatusStrings[message.status]
								+ " ["
								+ message.displayTime
								+ " - "
								+ message.displayDate + "]");
					}
					// Only incoming messages of status 4 get a green status.
					if (message.status == 4) {
						status.setTextColor(getResources().getColor(R.color.green));
					}

					accountView = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts);
					accountView.setText(message.userNickname);

					accountView = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts2);
					accountView.setText(message.nickname);

					ImageView typeIcon = (ImageView) messageView
							.findViewById(R.id.imgMessageType);
					typeIcon.setImageBitmap(incomingIcon);

					ImageView typeIcon2 = (ImageView) messageView
							.findViewById(R.id.imgMessageType2);
					typeIcon2.setImageBitmap(ServiceNetworkMessaging.protocolIcons[message.type]);
				} else {
					messageView = null;
				}

				// The tag is x, the index into the full message list, not the on-screen position.
				// Without compact, the context menu is on the parent of txtMessageAccounts2, the
				// last view accountView held.
				if (!compact) {
					ImageButton enlarge = (ImageButton) messageView
							.findViewById(R.id.imbMessageEnlarge);
					enlarge.setOnClickListener(enlargeClickListener);
					enlargeButtons.add(enlarge);
					messageViews.add(messageView);

					View detailsView = (View) accountView.getParent();
					detailsView.setTag(Integer.valueOf(x));
					registerForContextMenu(detailsView);
				} else {
					messageView.setTag(Integer.valueOf(x));
					registerForContextMenu(messageView);
				}

				TextView messageText = (TextView) messageView
						.findViewById(R.id.txtMessageText);
				messageText.setText(ServiceNetworkMessaging.applySmileys(
						message.text, getApplicationContext()));

				LinearLayout messageOuterLayout = (LinearLayout) messageView
						.findViewById(R.id.llaMessageMediaLayout);
				// mediaNumber is the number of media. mediaPaths then holds their paths and
				// mediaTypes their kinds, both indexed 0 to mediaNumber - 1.
				if (message.mediaNumber == 0) {
					messageOuterLayout.setVisibility(View.GONE);
				} else {
					if (message.text == null) {
						messageText.setVisibility(View.GONE);
					}

					mediaLayout = (LinearLayout) messageView
							.findViewById(R.id.llaMessageMedia);

					int mediaPosition = 0;
					int len = gap + horizontalMargin;
					if (compact) {
						len += gap;
					} else {
						len += horizontalMargin * 3;
					}
					String tag;

					for (int k = 0; k < message.mediaNumber; k++) {
						tag = message.mediaPaths.get(k);
						mediaPosition = k;
						ImageButton mediaImageButton = new ImageButton(
								getApplicationContext());
						mediaImageButton.setPadding(mediaPadding, mediaPadding,
								mediaPadding, mediaPadding);
						mediaImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
						mediaImageButton.setBackgroundResource(R.color.buttons_bar);
						mediaImageButton.setTag(tag);

						LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
								len, len);
						mediaParams.setMargins(mediaPadding, 0, mediaPadding, 0);

						String mediaRealPath = Environment.getExternalStorageDirectory().getPath();

						try {
							File mediaFile = new File(tag);

							// A missing file, a thumbnail that fails to decode, or any
							// exception shows fileNotFoundImage.
							if (!mediaFile.exists()) {
								mediaImageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
							} else {
								switch (message.mediaTypes[k]) {
								case 1:
									Bitmap imageHolder = BitmapFactory
											.decodeFile(mediaRealPath
													+ ServiceNetworkMessaging.previewsDirName
													+ tag.substring(tag
															.lastIndexOf("/")));
									if (imageHolder != null) {
										mediaImageButton.setImageBitmap(imageHolder);
									} else {
										mediaImageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
									}
									break;
								case 2:
									Bitmap videoHolder = BitmapFactory
											.decodeFile(mediaRealPath
													+ ServiceNetworkMessaging.previewsDirName
													+ tag.substring(tag
															.lastIndexOf("/")));
									if (videoHolder != null) {
										mediaImageButton.setImageBitmap(videoHolder);
									} else {
										mediaImageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
									}
									break;
								case 3:
									mediaImageButton.setImageBitmap(ServiceNetworkMessaging.musicIcon);
									break;
								case 9:
									mediaImageButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
									break;
								default:
									break;
								}
							}
						} catch (Exception e) {
							mediaImageButton.setImageBitmap(
									ServiceNetworkMessaging.fileNotFoundImage);
						}

						mediaImageButton.setOnClickListener(mediaClickListener);

						if (messageOuterLayout.getChildCount() <= (mediaPosition
								/ mediaPerRow)) {
							LinearLayout newLayout = new LinearLayout(
									getApplicationContext());
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									mediaLayout.getLayoutParams());
							newLayout
									.setGravity(Gravity.CENTER);
							newLayout
									.setOrientation(LinearLayout.HORIZONTAL);
							messageOuterLayout.addView(newLayout, lp);
							newLayout.addView(mediaImageButton, mediaParams);
						} else {
							LinearLayout rowLayout = (LinearLayout) messageOuterLayout
									.getChildAt(mediaPosition
											/ mediaPerRow);
							rowLayout.addView(mediaImageButton, mediaParams);
						}

					}
				}
			}

			// olderMessageIndex now points to the newest message not shown.
			olderMessageIndex -= 1;

			// The new-message view is attached to contentLayout after all bubbles, which the
			// child-count arithmetic elsewhere relies on.
			if (contactFound) {
				if(verticalLayout) {
					messageView = inflater.inflate(
							R.layout.message_out_new_layout_vertical,
							viewHolder.contentLayout);
				}else{
					messageView = inflater.inflate(
							R.layout.message_out_new_layout,
							viewHolder.contentLayout);
				}

				viewHolder.attachmentRowsLayout = (LinearLayout) messageView
						.findViewById(R.id.llaMessageNewAddedMediaLayout);
				viewHolder.firstAttachmentRow = (LinearLayout) messageView
						.findViewById(R.id.llaMessageNewAddedMedia);
				viewHolder.mediaButtonsLayout = (RelativeLayout) findViewById(R.id.rlaMessageNewMedia);
				viewHolder.counterText = (TextView) messageView
						.findViewById(R.id.txtMessageCharCounter);
				viewHolder.messageInput = (EditText) messageView
						.findViewById(R.id.edtMessageNewText);
				viewHolder.subjectInput = (EditText) messageView
						.findViewById(R.id.edtMessageNewObject);

				// Only children 0, 2, 4 and 6 are pickers, so the child order in the layout
				// matters. Their tags 1, 2, 3 and 9 are the same media kinds that mediaTypes
				// uses.
				viewHolder.mediaButtonsLayout.getChildAt(0).setTag(
						Integer.valueOf(1));
				viewHolder.mediaButtonsLayout.getChildAt(2).setTag(
						Integer.valueOf(2));
				viewHolder.mediaButtonsLayout.getChildAt(4).setTag(
						Integer.valueOf(3));
				viewHolder.mediaButtonsLayout.getChildAt(6).setTag(
						Integer.valueOf(9));

				viewHolder.mediaButtonsLayout.getChildAt(0).setOnClickListener(
						attachClickListener);
				viewHolder.mediaButtonsLayout.getChildAt(2).setOnClickListener(
						attachClickListener);
				viewHolder.mediaButtonsLayout.getChildAt(4).setOnClickListener(
						attachClickListener);
				viewHolder.mediaButtonsLayout.getChildAt(6).setOnClickListener(
						attachClickListener);

				if (!compact) {
					ImageButton enlarge = (ImageButton) messageView
							.findViewById(R.id.imbMessageNewEnlarge);
					enlarge.setOnClickListener(enlargeClickListener);
				}

				if (currentMessage.text != null) {
					viewHolder.messageInput.setText(currentMessage.text);
					int[] size = SmsMessage.calculateLength(
							currentMessage.text, false);
					viewHolder.counterText.setText(size[2] + " / " + size[0]);
				} else {
					viewHolder.messageInput.setText(null);
					viewHolder.counterText.setText("160 / 1");
				}

				if (currentMessage.mediaNumber > 0) {
					int draftMediaPosition = 0;
					int len = gap + horizontalMargin;
					if (compact) {
						len += gap;
					} else {
						len += horizontalMargin * 3;
					}
					String tagItem;

					for (int u = 0; u < currentMessage.mediaNumber; u++) {
						tagItem = currentMessage.mediaPaths.get(u);
						draftMediaPosition = u;
						ImageButton attachMediaPreview = new ImageButton(
								getApplicationContext());
						attachMediaPreview.setPadding(mediaPadding, mediaPadding,
								mediaPadding, mediaPadding);
						attachMediaPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						attachMediaPreview.setBackgroundResource(R.color.buttons_bar);
						attachMediaPreview.setTag(tagItem);
						LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
								len, len);
						mediaParams.setMargins(mediaPadding, 0, mediaPadding, 0);

						String mediaRealPath = Environment.getExternalStorageDirectory().getPath();

						try {
							String mediaPreviewPath;
							switch (currentMessage.mediaTypes[u]) {
							case 1:
								mediaPreviewPath = mediaRealPath
										+ ServiceNetworkMessaging.previewsDirName
										+ tagItem.substring(tagItem
												.lastIndexOf("/"));
								attachMediaPreview
										.setImageBitmap(BitmapFactory
												.decodeFile(mediaPreviewPath));
								break;
							case 2:
								mediaPreviewPath = mediaRealPath
										+ ServiceNetworkMessaging.previewsDirName
										+ tagItem.substring(tagItem
												.lastIndexOf("/"));
								attachMediaPreview
										.setImageBitmap(BitmapFactory
												.decodeFile(mediaPreviewPath));
								break;
							case 3:
								attachMediaPreview.setImageBitmap(ServiceNetworkMessaging.musicIcon);
								break;
							case 9:
								attachMediaPreview.setImageBitmap(ServiceNetworkMessaging.fileIcon);
								break;
							default:
								break;
							}
						} catch (Exception e) {
							attachMediaPreview.setImageBitmap(null);
						}

						attachMediaPreview.setTag(tagItem);
						attachMediaPreview
								.setOnClickListener(mediaClickListener);
						attachMediaPreview
								.setOnLongClickListener(attachmentLongClickListener);

						if (viewHolder.attachmentRowsLayout.getChildCount() <= (draftMediaPosition / mediaPerRow)) {
							LinearLayout newLayout = new LinearLayout(
									getApplicationContext());
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									viewHolder.firstAttachmentRow.getLayoutParams());
							newLayout
									.setGravity(Gravity.CENTER);
							newLayout
									.setOrientation(LinearLayout.HORIZONTAL);
							viewHolder.attachmentRowsLayout.addView(newLayout, lp);
							newLayout.addView(
									attachMediaPreview,
									mediaParams);
						} else {
							LinearLayout rowLayout = (LinearLayout) viewHolder.attachmentRowsLayout
									.getChildAt(draftMediaPosition
											/ mediaPerRow);
							rowLayout.addView(attachMediaPreview,
									mediaParams);
						}
					}
				}

				viewHolder.sendButton = (ImageButton) messageView
						.findViewById(R.id.imbMessageNewSend);
				viewHolder.sendButton.setOnClickListener(sendClickListener);
				if (currentMessage.text != null) {
					if (currentMessage.text.length() > 0) {
						viewHolder.sendButton.setEnabled(true);

					} else {
						if (currentMessage.mediaNumber > 0) {
							viewHolder.sendButton.setEnabled(true);
						} else {
							viewHolder.sendButton.setEnabled(false);
						}
					}
				} else {
					if (currentMessage.mediaNumber > 0) {
						viewHolder.sendButton.setEnabled(true);
					} else {
						viewHolder.sendButton.setEnabled(false);
					}
				}
				viewHolder.messageInput.addTextChangedListener(messageTextWatcher);
			}

			// With 20 or fewer messages everything is shown, so the load-older button goes away.
			if (numMessages <= 20) {
				viewHolder.loadOlderButton.setVisibility(View.GONE);
			}

			viewHolder.contentLayout.setVisibility(View.VISIBLE);
			layoutChanged = true;
		}

		// Queued events are replayed only now, when messageIndex and the bubbles exist for status
		// reports to find.
		processPendingIntents();

		if (contactFound) {

			// Account choice runs after the bubbles exist because it may read the last message and
			// the new-message view.
			handleIncomingShare();

			if(ServiceNetworkMessaging.shouldShowTips()){
				View helpTipLayout = findViewById(R.id.rlaTipSelectAccount);
				if(helpTipLayout!=null){
					tipShown = true;
					helpTipLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtTipSelectAccount).setVisibility(View.VISIBLE);
					// The attachments tip is found in the parent of newMediaLayout and is shown
					// only when allEmailSelected is true.
					if (allEmailSelected) {
						helpTipLayout = ((RelativeLayout)viewHolder.mediaButtonsLayout.getParent()).
						findViewById(R.id.rlaTipAttachments);
						helpTipLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			// Text and subject shared by another app, or parsed from a mail link, fill the
			// new-message fields once, after which the extras are dropped.
			if (intentExtras != null) {
				String sharedText = (String) intentExtras
						.get("android.intent.extra.TEXT");
				if (sharedText != null) {
					viewHolder.messageInput.setText(sharedText);
				}
				String sharedSubject = (String) intentExtras
						.get("android.intent.extra.SUBJECT");
				if (sharedSubject != null) {
					viewHolder.subjectInput.setText(sharedSubject);
				}
				intentExtras = null;
			}
		}

		// The check runs under sharedLock, while the notification clear itself runs after the lock
		// is released.
		if (serviceBound) {
			String notificationAddress = null;
			synchronized (ServiceNetworkMessaging.sharedLock) {
				if (networkService
						.conversationShown && contactFound && accountGroups.length == 1 && badgeCount > 0) {
					// An open address selects addresses[0]. Otherwise the first account's name is
					// used.
					if (networkService.openAddress != null) {
						notificationAddress = addresses[0];
					} else {
						notificationAddress = accountGroups[0][0].name;
					}
				}
			}
			if (notificationAddress != null) {
				networkService.clearNotificationForAddress(notificationAddress);
			}
		}
	}

	/**
	 * Adds one attachment to the draft. The request code is the media type, and
	 * handleIncomingShare also calls it directly. It builds the preview button, places it in the
	 * rows, and updates paths, URIs, sizes and types.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent contentIntent)
	{
		super.onActivityResult(requestCode, resultCode, contentIntent);
		// A null intent means the picker was cancelled. resultCode is not checked.
		if(contentIntent == null)
		{
			Toast.makeText(getApplicationContext(), R.string.TOAST_OPERATION_ABORTED, Toast.LENGTH_SHORT).show();
			return;
		}
		// Same 60dp square as the other media buttons.
		int mediaBlockSize = (gap + horizontalMargin);
		String filePath = null;
		String sourceUri = contentIntent.getDataString();
		if (compact) mediaBlockSize += gap;
		else mediaBlockSize += horizontalMargin*3;
		final ImageButton imageButton = new ImageButton(getApplicationContext());
		imageButton.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageButton.setBackgroundResource(R.color.buttons_bar);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mediaBlockSize, mediaBlockSize);
		layoutParams.setMargins(mediaPadding, 0, mediaPadding, 0);
		// One-element holder so FileResolver can return the file size alongside the path.
		Long[] fileSize = new Long[1];
		switch(requestCode)
		{
			case 1 :
				filePath = FileResolver.getFilePathFromUri(this, Uri.parse(sourceUri), requestCode, fileSize);
				// The media id is the last path segment, e.g. ".../media/42" gives 42.
				// Integer.valueOf throws for a non-numeric segment.
				int id = Integer.valueOf(sourceUri.substring(sourceUri.lastIndexOf("/")+1));
				Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				// Save the thumbnail as a preview file next to the other previews
				try
				{
					// The thumbnail is written as a PNG preview under the attachment's file name,
					// where bubble code later looks for it. Any failure here is ignored.
					File previewFile = new File(Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.previewsDirName + filePath.substring(filePath.lastIndexOf("/")));
					if(!previewFile.exists()) previewFile.createNewFile();
					BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(previewFile));
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
					fileStream.close();
				}
				catch(Exception e)
				{
				}
				// The button shows the thumbnail only when the picked file exists.
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(thumbnail);
				break;
			case 2 :
				filePath = FileResolver.getFilePathFromUri(this, Uri.parse(sourceUri), requestCode, fileSize);
				int vId = Integer.valueOf(sourceUri.substring(sourceUri.lastIndexOf("/")+1));
				Bitmap vThumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), vId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				try
				{
					File previewFile = new File(Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.previewsDirName + filePath.substring(filePath.lastIndexOf("/")));
					if(!previewFile.exists()) previewFile.createNewFile();
					BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(previewFile));
					vThumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
					fileStream.close();
				}
				catch(Exception e)
				{
				}
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(vThumbnail);
				break;
			case 3 :
				filePath = FileResolver.getFilePathFromUri(this, Uri.parse(sourceUri), requestCode, fileSize);
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(ServiceNetworkMessaging.musicIcon);
				break;
			case 9 :
				// Files are taken from the URI path, and their size from File.length.
				filePath = Uri.parse(sourceUri).getPath();
				try
				{
					fileSize[0] = new File(filePath).length();
				}
				catch(Exception e)
				{
				}
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
				break;
			default :
				break;
		}
		imageButton.setTag(filePath);
		imageButton.setOnClickListener(mediaClickListener);
		imageButton.setOnLongClickListener(attachmentLongClickListener);
		// Attachments are laid out in rows of columnCount buttons
		int partitionNumber = currentMessage.mediaNumber/columnCount;
		// The row comes from mediaNumber before the increment, so with columnCount 4 the fifth
		// attachment starts row 1.
		if(viewHolder.attachmentRowsLayout.getChildCount() <= partitionNumber)
		{
			LinearLayout layout = new LinearLayout(getApplicationContext());
			LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(viewHolder.firstAttachmentRow.getLayoutParams());
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			viewHolder.attachmentRowsLayout.addView(layout, layoutP);
			layout.addView(imageButton, layoutParams);
		}
		else
		{
			((LinearLayout)viewHolder.attachmentRowsLayout.getChildAt(partitionNumber)).addView(imageButton, layoutParams);
		}
		// Path, URI, size and type are added at the same index to keep the draft's lists aligned.
		currentMessage.mediaPaths.add(filePath);
		currentMessage.mediaUris.add(sourceUri);
		// mediaNumber is a byte, so it tracks mediaPaths.size() only up to 127.
		currentMessage.mediaNumber = (byte) currentMessage.mediaPaths.size();
		newMessageSize += fileSize[0];
		mediaSizes.add(Integer.valueOf(fileSize[0].intValue()));
		// Same KB and MB rules as in removeAttachment.
		if(newMessageSize == 0) viewHolder.counterText.setText(null);
		else if(newMessageSize < 1024000L) viewHolder.counterText.setText(String.format("%.1f KB", Double.valueOf((double)newMessageSize/1024.0)));
		else viewHolder.counterText.setText(String.format("%.1f MB", Double.valueOf((double)newMessageSize/1.024E06)));
		// mediaTypes grows by one, keeping the earlier entries and recording this request
		// code last; it must already hold mediaNumber - 1 entries.
		int[] newStates = new int[currentMessage.mediaNumber];
		// Copies the existing types, and the request code becomes the new last type.
		for(int i = 0; i < currentMessage.mediaNumber - 1; i++)
		{
			newStates[i] = currentMessage.mediaTypes[i];
		}
		newStates[currentMessage.mediaNumber - 1] = requestCode;
		currentMessage.mediaTypes = newStates;
		// Focus goes to the new-message view.
		viewHolder.contentLayout.getChildAt(viewHolder.contentLayout.getChildCount() - 1).requestFocus();
		layoutChanged = true;
		viewHolder.sendButton.setEnabled(true);
	}
	
	
	public void onBackPressed()
	{
		// When a tip shows, back only hides the tips and the activity stays open.
		if(tipShown)
		{
			tipShown = false;
			findViewById(R.id.rlaTipSelectAccount).setVisibility(View.GONE);
			findViewById(R.id.txtTipSelectAccount).setVisibility(View.GONE);
			if(allEmailSelected)
			{
				View attachmentTip= ((RelativeLayout)viewHolder.mediaButtonsLayout.getParent()).findViewById(R.id.rlaTipAttachments);
				if(attachmentTip != null) attachmentTip.setVisibility(View.GONE);
			}
		}
		else
		{
			if(contactFound)
			{
				// Unread messages reset their notification through a "what" 6 intent, addressed by
				// contact URI or account type. badgeCount -1 then tells onDestroy to start the
				// resetting cleanup.
				if(badgeCount > 0 && !viewHolder.messageInput.isActivated() && !viewHolder.subjectInput.isActivated())
				{
					Intent resetNotificationIntent = new Intent("ACTIVITY_MESSAGE_LIST");
					resetNotificationIntent.putExtra("what", 6);
					if(networkService.openContactUri != null) resetNotificationIntent.putExtra("uri", networkService.openContactUri);
					else resetNotificationIntent.putExtra("accounttype", networkService.openAccountType);
					networkService.intentQueue.add(resetNotificationIntent);
					badgeCount = -1;
				}
			}
			else if(badgeCount > 0)
			{
				Intent resetNotificationIntent = new Intent("ACTIVITY_MESSAGE_LIST");
				resetNotificationIntent.putExtra("what", 6);
				resetNotificationIntent.putExtra("accounttype", accountType);
				networkService.intentQueue.add(resetNotificationIntent);
				badgeCount = -1;
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		// selectedMessageIndex must be a valid index into messages, or get throws
		// IndexOutOfBoundsException before any case runs.
		MessageDataType message = (MessageDataType)messages.get(selectedMessageIndex);
		
		// Resend and resend-selection share one path. Copy, delete and add-contact act on the
		// chosen message.
		switch (item.getItemId())
		{
			case R.id.menu_message_resend:
			case R.id.menu_message_resendselection:
				// Any selected account that is not SMS
				// prompts for the app purchase
				
				for (int i=0;i<accountGroups.length;i++)
				{
					// Any recipient whose chosen account is not SMS opens the dialog and returns
					// true without sending.
					if (accountGroups[i][recipientAccountIndex[i]].type != 18)
					{
						DeleteAccountDialog dialog = DeleteAccountDialog.newInstance();
						dialog.setCancelable(false);
						dialog.show(getSupportFragmentManager(), "BUY_APP_DIALOG");
						
						return true;
					}
				}
				
				// Clone the current message
				MessageDataType outMessage = new MessageDataType();
				
				// Empty text and subject become null, so the bubble hides an empty text and the
				// stored row keeps no empty value.
				outMessage.text = message.text;
				if(outMessage.text!=null && outMessage.text.length()<=0)
				{
					outMessage.text = null;
				}

				outMessage.object = message.object;
				if(outMessage.object!=null && outMessage.object.length()<=0)
				{
					outMessage.object = null;
				}
					
					// The media list is a cloned list, and the types go into a new array, so the
					// resent message does not share them with the original.
					outMessage.mediaNumber = message.mediaNumber;
					
					if (message.mediaNumber>0)
					{
						outMessage.mediaData = message.mediaData;
						outMessage.mediaPaths = (ArrayList)message.mediaPaths.clone();
						outMessage.mediaTypes = new int[message.mediaTypes.length];
						for (int i=0;i<outMessage.mediaTypes.length;i++)
						{
							outMessage.mediaTypes[i] = message.mediaTypes[i];
						}
					}
					else
					{
						outMessage.mediaData = null;
						outMessage.mediaPaths = new ArrayList();
						outMessage.mediaExtras = new ArrayList();
						outMessage.mediaTypes = null;
					}
					
					// The date parsing further down needs displayDate to hold the month at characters
					// 5-6, the day at 8-9, and the time between ';' and the last ':'. Otherwise
					// substring or Integer.valueOf throws. The month value is used minus one as a
					// monthNames index, so "04" gives index 3.
					prepareOutgoingMessage(outMessage);
					
					// The bubble for the resent message is built here, because
					// prepareOutgoingMessage only stores and sends it.
					LayoutInflater inflater = getLayoutInflater();
					LinearLayout.LayoutParams paramsH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					View outMsg;
					
					if(compact)
					 {
					 paramsH.setMargins(horizontalMargin, gap, 0, 0);
					 paramsH.gravity = Gravity.RIGHT;
					 
					 }
					 else
					 {
					 paramsH.setMargins(horizontalMargin, gap, 0, 0);
					 paramsH.gravity = Gravity.BOTTOM;
					 }
					 
					// With one recipient the layout follows the message type, and the bubble shows
					// both nicknames and icons.
					if(accountGroups.length==1)
					 {
					 // Single account, layout chosen by the message type
					 	switch(outMessage.type)
					 	{
					 		case 19:
					 		{
					 			if(verticalLayout)
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_email_layout_vertical, null);
					 			}
					 			else
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_email_layout, null);
					 			}
					 			
					 			TextView messageObject = (TextView)outMsg.findViewById(R.id.txtMessageObject);
					 			messageObject.setText(outMessage.object);
					 		}
					 			break;
					 		case 18:
					 		{
					 			if(verticalLayout)
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_sms_layout_vertical, null);
					 			}
					 			else
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_sms_layout, null);
					 			}

					 		}
					 			break;
					 		default:
					 		{
					 			if(verticalLayout)
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_im_layout_vertical, null);
					 			}
					 			else
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_im_layout, null);
					 			}
					 			
					 		}
					 	}
					 	
					 	TextView messageAccount = (TextView)outMsg.findViewById(R.id.txtMessageAccounts);
						messageAccount.setText(outMessage.nickname);
						
						TextView messageAccount2 = (TextView)outMsg.findViewById(R.id.txtMessageAccounts2);
						messageAccount2.setText(outMessage.userNickname);
						
						ImageView msgTypeIcon = (ImageView)outMsg.findViewById(R.id.imgMessageType);
						msgTypeIcon.setImageBitmap(ServiceNetworkMessaging.protocolIcons[outMessage.type]);

						ImageView msgTypeIcon2 = (ImageView)outMsg.findViewById(R.id.imgMessageType2);
						msgTypeIcon2.setImageBitmap(outgoingIcon);
					  }
					 else
					 {
					 // Multiple accounts, use the email or SMS layout	
							if(anyEmailSelected)
							{
								if(verticalLayout)
						 		{
									outMsg = inflater.inflate(R.layout.message_out_email_layout_vertical, null);
								}
								else
								{
									outMsg = inflater.inflate(R.layout.message_out_email_layout, null);
								}
								
								TextView messageObject = (TextView)outMsg.findViewById(R.id.txtMessageObject);
					 			messageObject.setText(outMessage.object);
							}
							else
							{
								if(verticalLayout)
						 		{
									outMsg = inflater.inflate(R.layout.message_out_sms_layout_vertical, null);
								}
								else
								{
									outMsg = inflater.inflate(R.layout.message_out_sms_layout, null);
								}
							}
							
							TextView messageAccount = (TextView)outMsg.findViewById(R.id.txtMessageAccounts);
							messageAccount.setText(null);
							
							TextView messageAccount2 = (TextView)outMsg.findViewById(R.id.txtMessageAccounts2);
							messageAccount2.setText(null);
					  }

					// Month number from the date text
					int monthNumber = Integer.valueOf(outMessage.displayDate.substring(5, 7)).intValue()-1;
					
					// time part of the date text
					outMessage.displayTime = outMessage.displayDate.substring(outMessage.displayDate.indexOf(";")+1, outMessage.displayDate.lastIndexOf(":"));
					
					// day number followed by the month name
					outMessage.displayDate = outMessage.displayDate.substring(8, 10) + " " + ServiceNetworkMessaging.monthNames[monthNumber];
					
					TextView messageStatus = (TextView)outMsg.findViewById(R.id.txtMessageStatus);
					// A new message always shows status 9 with the today label.
					messageStatus.setText(ServiceNetworkMessaging.messageStatusStrings[9] + " [" + outMessage.displayTime + " - " + ServiceNetworkMessaging.todayLabel + "]");
						
					if(!compact)
					 {
						// Keep the enlarge button
						ImageButton messageEnlargeButton = (ImageButton)outMsg.findViewById(R.id.imbMessageEnlarge);
						messageEnlargeButton.setOnClickListener(enlargeClickListener);
						enlargeButtons.add(messageEnlargeButton);
						
						// Keep the outgoing message view
						messageViews.add(outMsg);
						
						View messageHeader = (View)messageStatus.getParent();
						// messages.size() before the add becomes this bubble's index in messages.
						messageHeader.setTag(Integer.valueOf(messages.size()));
						registerForContextMenu(messageHeader);
					 }
					 else
					 {
						outMsg.setTag(Integer.valueOf(messages.size()));
						registerForContextMenu(outMsg);
					 }
						
					TextView messageBody = (TextView)outMsg.findViewById(R.id.txtMessageText);
					messageBody.setText(ServiceNetworkMessaging.applySmileys(outMessage.text, getApplicationContext()));
					
					LinearLayout mediaWrapper = (LinearLayout)outMsg.findViewById(R.id.llaMessageMediaLayout);
					if(outMessage.mediaNumber==0)
					 {
						mediaWrapper.setVisibility(View.GONE);
					 }
					 else
					 {
						if(outMessage.text==null)
						 {
						  messageBody.setVisibility(View.GONE);
						 }
						
						int mediaIndex, mediaObjectSize, mediaRowIndex;
						LinearLayout innerMediaWrapper;
						LinearLayout mediaContent = (LinearLayout)outMsg.findViewById(R.id.llaMessageMedia);
						String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
						
						mediaObjectSize = horizontalMargin + gap;
						if(compact)
						 {
						  mediaObjectSize += gap;
						 }
						 else
						 {
						  mediaObjectSize += (horizontalMargin*3);
						 }
						
						for(mediaIndex=0;mediaIndex<outMessage.mediaNumber;mediaIndex++)
						 {
							String mediaPath = outMessage.mediaPaths.get(mediaIndex);

							ImageButton mediaObject = new ImageButton(getApplicationContext());
							mediaObject.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
							mediaObject.setScaleType(ImageView.ScaleType.FIT_CENTER);
							mediaObject.setBackgroundResource(R.color.buttons_bar);
							LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(mediaObjectSize, mediaObjectSize);
							imageParams.setMargins(mediaPadding, 0, mediaPadding, 0);
							
							try
							 {
								switch(outMessage.mediaTypes[mediaIndex])
								 {
									case 9:
									{
										mediaObject.setImageBitmap(ServiceNetworkMessaging.fileIcon);
									}
										break;
									case 3:
									{
										mediaObject.setImageBitmap(ServiceNetworkMessaging.musicIcon);
									}
										break;
									case 1:
									{
										Bitmap objectBitmap = BitmapFactory.decodeFile(externalStoragePath + ServiceNetworkMessaging.previewsDirName + mediaPath.substring(mediaPath.lastIndexOf("/")));
										mediaObject.setImageBitmap(objectBitmap);
									}
										break;
									case 2:
									{
										Bitmap objectBitmap = BitmapFactory.decodeFile(externalStoragePath + ServiceNetworkMessaging.previewsDirName + mediaPath.substring(mediaPath.lastIndexOf("/")));
										mediaObject.setImageBitmap(objectBitmap);
									 }
										break;
								 }
							 }
							catch(Exception e)
							 {
								mediaObject.setImageBitmap(null);
							 }
							
							mediaObject.setTag(mediaPath);
							mediaObject.setOnClickListener(mediaClickListener);
							
							// Rows hold mediaPerRow buttons, and a new row copies the template's
							// params.
							mediaRowIndex = mediaIndex/mediaPerRow;
							if(mediaWrapper.getChildCount()<=mediaRowIndex)
							 {
								// Start a new horizontal row holding the button
								innerMediaWrapper = new LinearLayout(getApplicationContext());
								LinearLayout.LayoutParams paramsHC = new LinearLayout.LayoutParams(mediaContent.getLayoutParams());
								innerMediaWrapper.setGravity(Gravity.CENTER);
								innerMediaWrapper.setOrientation(LinearLayout.HORIZONTAL);
								mediaWrapper.addView(innerMediaWrapper, paramsHC);
							
								innerMediaWrapper.addView(mediaObject, imageParams);
							 }
							 else
							 {
							 	innerMediaWrapper = (LinearLayout)mediaWrapper.getChildAt(mediaRowIndex);
							 	innerMediaWrapper.addView(mediaObject, imageParams);
							 }
						 }
					 }
					 
					 								
					// Registers ids id, id + 1 and so on for each recipient at the same position,
					// e.g. id 40 with 3 recipients gives 40, 41 and 42. A report for any of those
					// recipient rows then finds this bubble.
					for (int i=0;i<accountGroups.length;i++)
					 {
						messageIndex.append((int)(outMessage.id+i), messages.size());
					 }
							
					messages.add(new MessageDataType(outMessage));
					
					// Placed before the new-message view, which stays last.
					viewHolder.contentLayout.addView(outMsg, viewHolder.contentLayout.getChildCount()-1, paramsH);
					
					layoutChanged = true;
					
					result = true;
					break;
			case R.id.menu_message_copytext:
				// Only non-empty text is copied. Otherwise a not-found toast shows.
				if(message.text!=null && message.text.length()>0)
				{
					ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
					
					ClipData clip = ClipData.newPlainText("blabla", message.text);
					
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getApplicationContext(), R.string.TOAST_CLIPBOARD_TEXT_COPY_SUCCESFULLY, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.TOAST_CLIPBOARD_TEXT_COPY_NOTFOUND, Toast.LENGTH_SHORT).show();
				}
				
				result = true;
				break;
			case R.id.menu_message_delete:
			{
				// Find the previous message of the same conversation
				MessageDataType prevMessage = null;
				// The previous message of the same conversation is the nearest earlier one with
				// the same key. Without a key, it is the nearest with the same type and account.
				if(message.key!=null)
				{
					for(int i=selectedMessageIndex-1;i>=0;i--)
					{
						prevMessage = (MessageDataType)messages.get(i);
						
						if(message.key.equals(prevMessage.key))
						{
							break;
						}
						prevMessage = null;
					}

				}
				else
				{
					for(int i=selectedMessageIndex-1;i>=0;i--)
					{
						prevMessage = (MessageDataType)messages.get(i);
						
						if(prevMessage.type==message.type && prevMessage.account.equals(message.account))
						{
							break;
						}
						prevMessage = null;
					}
				}
				
				// One transaction deletes the row. A conversation whose last message was this one
				// either points back to the previous message or, with no previous one, is deleted.
				SQLiteDatabase db = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
				int resultNum = 0;
								
				db.beginTransaction();
				 try
				 {
					resultNum = db.delete("messages_data", "id=" + message.id, null);
					if(prevMessage!=null)
					{
						ContentValues rowValues = new ContentValues();
						
						rowValues.put("last_message_id", prevMessage.id);
						rowValues.put("last_message_date", prevMessage.date);
						
						if(prevMessage.mediaNumber>0)
						{
							rowValues.put("last_message_text", ServiceNetworkMessaging.mediaPresentText);
						}
						else
						{
							rowValues.put("last_message_text", prevMessage.text);
						}
						rowValues.put("last_message_type", prevMessage.type);
						rowValues.put("last_message_status", prevMessage.status);
						
						if(message.key!=null)
						{
							db.update("conversations_data", rowValues, "last_message_id=" + message.id + " AND key=?", new String[] { message.key });
						}
						else
						{
							db.update("conversations_data", rowValues, "last_message_id=" + message.id + " AND account_type=?", new String[] { message.type + "_" + message.account });
						}
					}
					else
					{
						if(message.key!=null)
						{
							db.delete("conversations_data", "last_message_id=" + message.id + " AND key=?", new String[] { message.key });
						}
						else
						{
							db.delete("conversations_data", "last_message_id=" + message.id + " AND account_type=?", new String[] { message.type + "_" + message.account });
						}
					 
				    }
					 db.setTransactionSuccessful();
				  }
			     finally
					{
					 db.endTransaction();
					 db.close();
					 ServiceNetworkMessaging.messageDatabase.close();
				    }
				 
				 // Detach the listeners of the message view and remove it

				 int position = selectedMessageIndex;
				 // With selectedMessageIndex 5 and olderMessageIndex 2, position is 5-3+1 = 3. With a negative
				 // olderMessageIndex, it is selectedMessageIndex+1.
				 if(olderMessageIndex>=0)
				 {
					 // Turns the list index into a child position. The first shown message sits at
					 // child 1, so index olderMessageIndex + 1 maps to 1.
					 position -= olderMessageIndex + 1;
				 }
				 
				 position += 1;
				 
				 View view = viewHolder.contentLayout.getChildAt(position);
				 
				 		// The bubble's listeners and context menu registrations are detached
				 		// before it leaves the layout.
				 		LinearLayout mediaLayoutInner = (LinearLayout)view.findViewById(R.id.llaMessageMediaLayout);
						
						int mediaRowCount = mediaLayoutInner.getChildCount();
						
						LinearLayout mediaLayout;
						
						for (int i=0;i<mediaRowCount;i++)
						{
							mediaLayout = (LinearLayout)mediaLayoutInner.getChildAt(i);
							int mediaCount = mediaLayout.getChildCount();
							for (int j=0;j<mediaCount;j++)
							{
								mediaLayout.getChildAt(j).setOnClickListener(null);
								mediaLayout.getChildAt(j).setOnLongClickListener(null);
							}
						}
						
						if(!compact)
						{
							view.findViewById(R.id.imbMessageEnlarge).setOnClickListener(null);
							
							// Non-compact bubbles registered their first two children for the
							// context menu, not the bubble itself.
							unregisterForContextMenu(((LinearLayout) view).getChildAt(0));
							unregisterForContextMenu(((LinearLayout) view).getChildAt(1));
						}
						else
						{
							unregisterForContextMenu(view);
						}
				 viewHolder.contentLayout.removeViewAt(position);
				 
				 messages.remove(selectedMessageIndex);
				 
				 // When the newest message was deleted and others remain, a "what" 27 intent tells
				 // the list the new last message.
				 if(selectedMessageIndex==messages.size() && selectedMessageIndex>0)
				 {
					// The last message was deleted, report the new last message to the service
					MessageDataType newLastMessage = (MessageDataType)messages.get(selectedMessageIndex-1);
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.putExtra("what", 27);
					broadcastIntent.putExtra("last_msg_id", message.id);
					
					if(newLastMessage.mediaNumber>0)
					{
						broadcastIntent.putExtra("last_msg_text", ServiceNetworkMessaging.mediaPresentText);
					}
					else
					{
						broadcastIntent.putExtra("last_msg_text", newLastMessage.text);
					}
					
					broadcastIntent.putExtra("last_msg_type", newLastMessage.type);
					broadcastIntent.putExtra("last_msg_status", newLastMessage.status);
					broadcastIntent.putExtra("last_msg_date", newLastMessage.date);
					broadcastIntent.putExtra("new_msg_id", newLastMessage.id);
					
					networkService.intentQueue.add(broadcastIntent);
				 }
					 
					 // The toast shows success only when exactly one row was deleted.
					 if(resultNum==1)
					 {
						Toast.makeText(getApplicationContext(), R.string.TOAST_MESSAGE_DELETED_SUCCESFULLY, Toast.LENGTH_SHORT).show();
					 }
					 else
					 {
						Toast.makeText(getApplicationContext(), R.string.TOAST_MESSAGE_DELETED_ERROR, Toast.LENGTH_LONG).show();
					 }
				
				result = true;
			}
				break;
			case R.id.menu_message_addcontact:
				try
				{
					// Opens the contacts insert-or-edit screen with the message account as the
					// phone number. Any failure shows a not-supported toast.
					Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					addIntent.setType(android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, message.account);
					startActivity(addIntent);
				}
				catch(Exception e)
				{
					Toast.makeText(getApplicationContext(), R.string.TOAST_CONVERSATION_OPERATION_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
				}
				
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		// startService before binding keeps the service running after this activity unbinds.
		startService(new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class));
		
		pendingIntents = new ArrayList();
		typingSent = false;
		isComposing = false;
		
		todayString = ServiceNetworkMessaging.dateFormat.format(new Date());
		// 86400000 ms is 24 hours, so yesterdayString holds yesterday's date in the service's format
		// and todayString holds today's.
		yesterdayString = ServiceNetworkMessaging.dateFormat.format(new Date(System.currentTimeMillis() - 86400000));
				
		Intent intent = this.getIntent();    
		Bundle extras = intent.getExtras();
		
		SharedPreferences generalOptions = getSharedPreferences("general_preferences", MODE_PRIVATE);
		// The stored display preference is a string. "0" means compact, and portrait forces
		// compact below anyway.
		this.compact = Integer.valueOf(
			generalOptions.getString("pref_key_display_messages", "0")) == 0;
		boolean autoDelete = generalOptions.getBoolean("pref_key_auto_delete", false);
		// With auto-delete off, -1 disables trimming in onDestroy.
		if (autoDelete)
			deleteLimit = generalOptions.getInt("pref_key_delete_limit", 100);
		else
			deleteLimit = -1;
		this.accountSelectionCriteria = Integer.valueOf(
			generalOptions.getString("pref_key_account_selection_criteria", "0"));
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Portrait uses the horizontal compact layout. Landscape uses the vertical compact layout
		// when compact is preferred, and the non-compact layout otherwise.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation)
		{
			case Surface.ROTATION_0 :
			case Surface.ROTATION_180 :
			{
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
			// Buttons per row is the width minus 40dp divided by 60dp, truncated. For example, a
			// 360dp width gives 320 / 60, which is 5.
			float realWidth = metrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
			mediaPerRow = (byte) (int) (realWidth / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics));
			horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
			gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			mediaPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
		}
		else
		{
			// Non-compact bubbles fit 180dp / 60dp = 3 buttons per row.
			mediaPerRow = (byte) (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, metrics) /
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics));
			horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			mediaPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
			// Height left for a message: the screen height minus two gaps, a 45dp bar and 20 px.
			maxMessageHeight = metrics.heightPixels - (gap * 2) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics) - 20;
		}
		
		// Used by onActivityResult to place new attachments in rows.
		columnCount = this.mediaPerRow;
        anyEmailSelected = false;
        allEmailSelected = false;
        anySmsSelected = false;
        olderMessageIndex = 0;
        layoutChanged = false;
        olderMessagesAdded = false;
		messageResized = false;
		enlargeButtons = new ArrayList();
		messageViews = new ArrayList();

        // ACTION_SENDTO opens a conversation from a link. The smsto scheme is a phone number, and
        // any other scheme is treated as a mail address.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SENDTO))
        {
			this.contactExtras = new Bundle();
			String dataString = intent.getDataString();
			
			if (intent.getScheme().equals("smsto"))
			{
				// Dashes and spaces are removed, so "smsto:555-12 34" gives "5551234".
				String smsNumber = dataString.substring(dataString.indexOf(':') + 1);
				smsNumber = smsNumber.replaceAll("-", "").replaceAll(" ", "");
				
				// PhoneLookup supplies the contact id and name. An unknown number uses itself as
				// its name.
				Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(smsNumber));
				Cursor lookupCursor = this.getContentResolver().query(lookupUri,
					new String[]{ PhoneLookup._ID, PhoneLookup.DISPLAY_NAME },
					null, null, null);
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
				this.contactExtras.putByte("contact_type", (byte) 18);
			}
			else
			{
				String emailAddress = dataString.substring(dataString.indexOf(':') + 1);
				String potentialExtras = null;
				String subjectString = null;
				String bodyString = null;
				// A body is only read after a subject. "x?subject=Hi%20there&body=Yo" gives
				// address x, subject "Hi there" and body "Yo".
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
			// Kept so loadContactDetails can restore the draft.
			this.savedState = savedInstanceState;
			this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
			this.broadcastReceiver = new IncomingIntentReceiver(this, (byte) 0);
			// Service events for this screen arrive through this local broadcast.
			this.localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("ACTIVITY_CONTACT_CONVERSATION"));
			final Intent serviceIntent = new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			
			viewHolder = new ConversationViews(this, (byte) 0);
			viewHolder.userAccountSpinner = (Spinner) this.findViewById(R.id.spnUserAccounts);
			viewHolder.recipientAccountSpinner = (Spinner) this.findViewById(R.id.spnRecipientsAccounts);
			viewHolder.statusMessageText = (TextView) this.findViewById(R.id.txtRecipientStatustext);
			viewHolder.statusLabelText = (TextView) this.findViewById(R.id.txtRecipientStatustextLabel);
			viewHolder.contentLayout = (LinearLayout) this.findViewById(R.id.llaMessages);
			if (compact)
				viewHolder.scrollView = (ScrollView) findViewById(R.id.scrScrollMessages);
			else
				viewHolder.horizontalScroll = (HorizontalScrollView) findViewById(R.id.scrScrollMessages);
			viewHolder.loadOlderButton = (ImageButton) findViewById(R.id.imbLoadPreviousMessage);
			
			viewHolder.loadOlderButton.setOnClickListener(this.loadOlderClickListener);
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
        else if (extras.getBoolean("com.lannera.fromnotification", false))
        {
			// From a notification the extras themselves describe the contact for
			// loadContactDetails.
			this.contactExtras = extras;
			this.savedState = savedInstanceState;
			this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
			this.broadcastReceiver = new IncomingIntentReceiver(this, (byte) 0);
			this.localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("ACTIVITY_CONTACT_CONVERSATION"));
			final Intent serviceIntent = new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			
			viewHolder = new ConversationViews(this, (byte) 0);
			viewHolder.userAccountSpinner = (Spinner) this.findViewById(R.id.spnUserAccounts);
			viewHolder.recipientAccountSpinner = (Spinner) this.findViewById(R.id.spnRecipientsAccounts);
			viewHolder.statusMessageText = (TextView) this.findViewById(R.id.txtRecipientStatustext);
			viewHolder.statusLabelText = (TextView) this.findViewById(R.id.txtRecipientStatustextLabel);
			viewHolder.contentLayout = (LinearLayout) this.findViewById(R.id.llaMessages);
			if (compact)
				viewHolder.scrollView = (ScrollView) findViewById(R.id.scrScrollMessages);
			else
				viewHolder.horizontalScroll = (HorizontalScrollView) findViewById(R.id.scrScrollMessages);
			viewHolder.loadOlderButton = (ImageButton) findViewById(R.id.imbLoadPreviousMessage);
			
			viewHolder.loadOlderButton.setOnClickListener(this.loadOlderClickListener);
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
			// Opened with explicit extras. A boolean extra decides between a sendable conversation
			// and a read-only one.
			this.contactExtras = null;
			this.savedState = null;
			this.contactFound = extras.getBoolean("com.lannera.sendmsg");
			if (contactFound)
			{
				// The draft comes from saved state or starts empty, and share data is read only on
				// a fresh start.
				this.currentMessage = new MessageDataType();
				if (savedInstanceState != null)
				{
					typingSent = savedInstanceState.getBoolean("typing", false);
					isComposing = savedInstanceState.getBoolean("recipient_typing", false);
					currentMessage.text = savedInstanceState.getString("newmsg_text");
					currentMessage.object = savedInstanceState.getString("newmsg_object");
					currentMessage.mediaNumber = savedInstanceState.getByte("newmsg_medianum");
					currentMessage.mediaPaths = savedInstanceState.getStringArrayList("newmsg_mediapath");
					currentMessage.mediaUris = savedInstanceState.getStringArrayList("newmsg_mediauri");
					currentMessage.mediaTypes = savedInstanceState.getIntArray("newmsg_mediatype");
					this.newMessageSize = savedInstanceState.getLong("newmsg_size");
					mediaSizes = savedInstanceState.getIntegerArrayList("newmsg_sizearray");
				}
				else
				{
					currentMessage.mediaPaths = new ArrayList();
					currentMessage.mediaUris = new ArrayList();
					currentMessage.text = null;
					currentMessage.object = null;
					newMessageSize = 0;
					mediaSizes = new ArrayList();
					intentExtras = extras.getBundle("com.lannera.sendintent.data");
				}
				this.contactNames = extras.getStringArray("com.lannera.keys");
				Parcelable[] tempAccountTypes = extras.getParcelableArray("com.lannera.useraccounts");
				this.accountTypes = new AccountType[tempAccountTypes.length];
				for (int i = 0; i < accountTypes.length; i++)
					accountTypes[i] = (AccountType) tempAccountTypes[i];
				// One group per recipient, each filled from its own parcelable array of accounts,
				// photo, key and contact URI.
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
						// SMS and e-mail accounts show their own name as display name.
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
				// accountType is only set for one recipient with one account.
				if (accountGroups.length == 1 && accountGroups[0].length == 1)
				{
					this.accountType = accountGroups[0][0].type + "_" + accountGroups[0][0].name;
				}
				this.recipientAccountIndex = new byte[accountGroups.length];
				this.userAccountIndex = new byte[accountGroups.length];
				for (int i = 0; i < accountGroups.length; i++)
				{
					this.recipientAccountIndex[i] = 0;
					this.userAccountIndex[i] = 0;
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
				// Read-only conversation: one name, one title and the account key. contactUris
				// stays null without a URI extra.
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
			this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
			broadcastReceiver = new IncomingIntentReceiver(this, (byte) 0);
			localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("ACTIVITY_CONTACT_CONVERSATION"));
			Intent serviceIntent = new Intent(ContactConversationActivity.this, ServiceNetworkMessaging.class);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			

			viewHolder = new ConversationViews(this, (byte) 0);
			viewHolder.userAccountSpinner = (Spinner) this.findViewById(R.id.spnUserAccounts);
			viewHolder.recipientAccountSpinner = (Spinner) this.findViewById(R.id.spnRecipientsAccounts);
			viewHolder.statusMessageText = (TextView) this.findViewById(R.id.txtRecipientStatustext);
			viewHolder.statusLabelText = (TextView) this.findViewById(R.id.txtRecipientStatustextLabel);
			viewHolder.contentLayout = (LinearLayout) this.findViewById(R.id.llaMessages);
			if (compact)
				viewHolder.scrollView = (ScrollView) findViewById(R.id.scrScrollMessages);
			else
				viewHolder.horizontalScroll = (HorizontalScrollView) findViewById(R.id.scrScrollMessages);
			viewHolder.loadOlderButton = (ImageButton) findViewById(R.id.imbLoadPreviousMessage);
			
			viewHolder.loadOlderButton.setOnClickListener(this.loadOlderClickListener);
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
			
			// Sendable conversations get the status label, reachable-account indexes and spinners.
			// Read-only ones show the title.
			if (contactFound)
			{
				viewHolder.statusLabelText.setText(getResources().getString(
					R.string.STATUS_LABEL) + "    ");

				buildAccountIndexes();
				
				if (savedInstanceState != null)
				{
					accountSelectionCriteria = -1;
					selectedAccounts = savedInstanceState.getByteArray("recipients_selected_accounts");
				}
				
				viewHolder.userAccountSpinner.setAdapter(accountAdapter);
					viewHolder.recipientAccountSpinner.setAdapter(recipientAdapter);
				
				viewHolder.userAccountSpinner.setOnItemSelectedListener(itemSelectedListener);
				viewHolder.recipientAccountSpinner.setOnItemSelectedListener(itemSelectedListener);
			}
			else
			{
				viewHolder.conversationTitle = (TextView) this.findViewById(R.id.txtConversationTitle);
				viewHolder.userAccountSpinner.setVisibility(View.GONE);
				viewHolder.recipientAccountSpinner.setVisibility(View.GONE);
				viewHolder.statusMessageText.setVisibility(View.GONE);
				viewHolder.statusLabelText.setVisibility(View.GONE);
				viewHolder.conversationTitle.setText(contactLabels[0]);
				viewHolder.conversationTitle.setVisibility(View.VISIBLE);
				TextView accountSelectionLabel = (TextView) this.findViewById(R.id.txtAccountSelection);
				accountSelectionLabel.setVisibility(View.INVISIBLE);
			}
			// Several labels mean several recipients, so the new-message view is built first and
			// loader 1 starts.
			if (contactLabels.length > 1)
			{
				buildNewMessageView();
				getSupportLoaderManager().initLoader(1, null, this);
			}
			else
				getSupportLoaderManager().initLoader(0, null, this);
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// Maps the touched child to a message index. With olderMessageIndex 24, child 3 gives 27.
		// With a negative value, child 1 gives 0. Non-compact menus hang on a child of the bubble,
		// so its parent is located.
		if (this.compact)
		{
			// The child index is mapped to an index in messages. A negative olderMessageIndex shifts
			// it down by one. Otherwise olderMessageIndex is added as an offset.
			if (this.olderMessageIndex < 0)
			{
				this.selectedMessageIndex = viewHolder.contentLayout.indexOfChild(view) - 1;
			}
			else
				this.selectedMessageIndex = viewHolder.contentLayout.indexOfChild(view) + this.olderMessageIndex;
				
		}
		else
		{
			if (this.olderMessageIndex < 0)
			{
				this.selectedMessageIndex =
					viewHolder.contentLayout.indexOfChild((View) view.getParent()) - 1;
			}
			else
				this.selectedMessageIndex =
					viewHolder.contentLayout.indexOfChild((View) view.getParent()) + this.olderMessageIndex;
		}
		MenuInflater inflater = getMenuInflater();
		int position = ((LinearLayout) view.getParent()).indexOfChild(view);
		MessageDataType selectedMessage = (MessageDataType) this.messages.get(this.selectedMessageIndex);
		boolean menuInflated = false;
		// An SMS from a number that parses as a long, after an optional '+', checks the contacts.
		// Other addresses throw NumberFormatException and get the default menu.
		if (selectedMessage.type == 18)
		{
			String potentialPhoneNumber = selectedMessage.account;
			try
			{
				// Only a numeric address gets the phone menu.
				if (potentialPhoneNumber.charAt(0) == '+')
					Long.parseLong(potentialPhoneNumber.substring(1));
				else
					Long.parseLong(potentialPhoneNumber);
				final Uri lookupUri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(selectedMessage.account));
				Cursor checkCursor =
					this.getContentResolver().query(lookupUri,
					new String[]{ PhoneLookup.DISPLAY_NAME }, null, null, null);
				// A number without a contact gets the phone menu, whose item 4 reads as adding
				// that number as a contact.
				if (checkCursor == null || checkCursor.getCount() <= 0)
				{
					inflater.inflate(R.menu.message_phone_context_menu_layout, menu);

					Resources resources = this.getResources();
					MenuItem addNewContact = menu.getItem(4);
					addNewContact.setTitle(new StringBuilder(resources.getString(R.string.menu_add_contact1)).append(" ")
							.append(selectedMessage.account).append(" ").append(resources.getString(R.string.menu_add_contact2))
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

		// Item 1 is hidden in both cases, and item 2 is also hidden on read-only screens. For an
		// incoming message, item 2 becomes "forward".
		menu.setHeaderTitle(R.string.menu_message_title);
		// Item 1 is always hidden. Item 2 is hidden for an existing conversation and becomes
		// "forward" when direction is 1.
		if (!contactFound)
		{
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}
		else
		{
			menu.getItem(1).setVisible(false);
			if (selectedMessage.direction == 1)
				menu.getItem(2).setTitle(R.string.menu_message_forward);
		}
		// Item 3 is hidden with several recipients, and disabled when the conversation has only
		// one message.
		if (contactFound && accountGroups.length > 1)
			menu.getItem(3).setVisible(false);
		else if (this.messages.size() <= 1)
			menu.getItem(3).setEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false shows no options menu.
		return false;
	}

	private static String quote(Object value) {
		// sqlEscapeString wraps the value in single quotes and doubles inner ones, so a'b gives
		// 'a''b'. A null value becomes 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	@Override public void onDestroy() {
		// The service is told the conversation is gone, its notification is cleared, and then it
		// is unbound.
		if (serviceBound) {
			synchronized (ServiceNetworkMessaging.sharedLock) { networkService.conversationShown = false; }
			networkService.clearMessageNotification();
			unbindService(serviceConnection);
			serviceBound = false;
			networkService = null;
		}
		serviceConnection = null;
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		broadcastReceiver = null;
		localBroadcastManager = null;
		// After a back press with unread messages, cleanup runs with "true", an account filter, a
		// conversation filter and the count to trim, or "0".
		if (badgeCount < 0) {
			String accountFilter, typeFilter;
			if (contactFound) {
				if (contactLabels != null && contactLabels[0] != null) {
					// Several keys give "(key='k1' OR key='k2')" for messages and the same list
					// without parentheses for conversations.
					accountFilter = "(key=" + quote(contactLabels[0]);
					typeFilter = "key=" + quote(contactLabels[0]);
					for (int x = 1; x < contactLabels.length; x++) {
						accountFilter += (" OR key=" + quote(contactLabels[x]));
						typeFilter += (" OR key=" + quote(contactLabels[x]));
					}
					accountFilter += ")";
				} else {
					// Without keys the filter matches the single account, its type and rows
					// without a key.
					accountFilter = "account=" + quote(accountGroups[0][0].name) + " AND type=" + accountGroups[0][0].type + " AND key IS NULL";
					typeFilter = "account_type=" + quote(accountGroups[0][0].type + "_" + accountGroups[0][0].name);
				}
			} else {
				// accountType splits at its first '_', so "18_5551234" gives account '5551234' and
				// type 18.
				accountFilter = "account=" + quote(accountType.substring(accountType.indexOf("_") + 1)) + " AND type=" + Byte.valueOf(accountType.substring(0, accountType.indexOf("_"))).byteValue() + " AND key IS NULL";
				typeFilter = "account_type=" + quote(accountType);
			}
			if (deleteLimit > 0 && messages.size() > deleteLimit) {
				// Above API level 10 the task runs on the thread pool executor, and below it uses
				// execute.
				if (Build.VERSION.SDK_INT > 10) new MessageCleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "true", accountFilter, typeFilter, Integer.toString(messages.size() - deleteLimit) });
				else new MessageCleanupTask(this).execute(new String[] { "true", accountFilter, typeFilter, Integer.toString(messages.size() - deleteLimit) });
			}
			else {
				if (Build.VERSION.SDK_INT > 10) new MessageCleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "true", accountFilter, typeFilter, "0" });
				else new MessageCleanupTask(this).execute(new String[] { "true", accountFilter, typeFilter, "0" });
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
			if (Build.VERSION.SDK_INT > 10) new MessageCleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "false", accountFilter, Integer.toString(messages.size() - deleteLimit) });
			else new MessageCleanupTask(this).execute(new String[] { "false", accountFilter, Integer.toString(messages.size() - deleteLimit) });
		}
		viewHolder.userAccountSpinner.setOnItemSelectedListener(null);
		viewHolder.recipientAccountSpinner.setOnItemSelectedListener(null);
		if (viewHolder.sendButton != null) viewHolder.sendButton.setOnClickListener(null);
		if (viewHolder.mediaButtonsLayout != null) {
			// Relies on mediaButtonsLayout having at least nine children. getChildAt returns null past
			// the end and this line would throw.
			viewHolder.mediaButtonsLayout.getChildAt(0).setOnClickListener(null);
			viewHolder.mediaButtonsLayout.getChildAt(2).setOnClickListener(null);
			viewHolder.mediaButtonsLayout.getChildAt(4).setOnClickListener(null);
			viewHolder.mediaButtonsLayout.getChildAt(6).setOnClickListener(null);
			viewHolder.mediaButtonsLayout.getChildAt(8).setOnClickListener(null);
		}
		viewHolder.loadOlderButton.setOnClickListener(null);
		viewHolder.contentLayout.removeOnLayoutChangeListener(layoutChangeListener);
		int count;
		// The last child of a sendable screen is the new-message view, which is handled on its own
		// and excluded from the bubble loop.
		if (contactFound) {
			count = viewHolder.contentLayout.getChildCount() - 1;
			if (viewHolder.attachmentRowsLayout != null) {
				LinearLayout childLayout;
				final int rowCount = viewHolder.attachmentRowsLayout.getChildCount();
				for (int y = 0; y < rowCount; y++) {
					childLayout = (LinearLayout) viewHolder.attachmentRowsLayout.getChildAt(y);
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
		// Starts at 1 because child 0 is not a message bubble.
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
				unregisterForContextMenu(((LinearLayout) currentMessage).getChildAt(0));
				unregisterForContextMenu(((LinearLayout) currentMessage).getChildAt(1));
			} else unregisterForContextMenu(currentMessage);
		}
		// References are dropped so views, adapters and lists are not held after destruction.
		intentExtras = null;
		itemSelectedListener = null;
		sendClickListener = null;
		attachClickListener = null;
		loadOlderClickListener = null;
		mediaClickListener = null;
		enlargeClickListener = null;
		layoutChangeListener = null;
		messageTextWatcher = null;
		viewHolder.userAccountSpinner.setAdapter(null);
		viewHolder.recipientAccountSpinner.setAdapter(null);
		accountAdapter = null;
		recipientAdapter = null;
		viewHolder.conversationTitle = null;
		viewHolder.userAccountSpinner = null;
		viewHolder.recipientAccountSpinner = null;
		viewHolder.statusMessageText = null;
		viewHolder.statusLabelText = null;
		viewHolder.contentLayout.removeAllViews();
		viewHolder.contentLayout = null;
		viewHolder.scrollView = null;
		viewHolder.horizontalScroll = null;
		viewHolder.mediaButtonsLayout = null;
		viewHolder.firstAttachmentRow = null;
		viewHolder.attachmentRowsLayout = null;
		viewHolder.sendButton = null;
		viewHolder.loadOlderButton = null;
		viewHolder.counterText = null;
		viewHolder.messageInput = null;
		viewHolder.subjectInput = null;
		viewHolder = null;
		accountTypes = null;
		accountGroups = null;
		userAccountIndex = null;
		recipientAccountIndex = null;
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
		// Only sendable screens created a draft with these lists.
		if (contactFound) {
			currentMessage.mediaPaths = null;
			currentMessage.mediaUris = null;
			currentMessage.mediaTypes = null;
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
	
	@Override public void onSaveInstanceState(Bundle outState) {
		// store the selected accounts of the recipients
		outState.putByteArray("recipients_selected_accounts", recipientAccountIndex);
		// The draft is saved under the same keys that onCreate and loadContactDetails read back.
		if (contactFound) {
			// save the text and media of the new message
			viewHolder.contentLayout.getChildAt(viewHolder.contentLayout.getChildCount() - 1);
			outState.putString("newmsg_text", viewHolder.messageInput.getText().toString());
			outState.putString("newmsg_object", viewHolder.subjectInput.getText().toString());
			outState.putByte("newmsg_medianum", currentMessage.mediaNumber);
			outState.putStringArrayList("newmsg_mediapath", currentMessage.mediaPaths);
			outState.putStringArrayList("newmsg_mediauri", currentMessage.mediaUris);
			outState.putIntArray("newmsg_mediatype", currentMessage.mediaTypes);
			outState.putLong("newmsg_size", newMessageSize);
			outState.putIntegerArrayList("newmsg_sizearray", mediaSizes);
			outState.putBoolean("typing", typingSent);
			outState.putBoolean("recipient_typing", isComposing);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override public void onStart() {
		super.onStart();
		// isStarted is mirrored into the service's conversationVisible flag, but only while the service is
		// bound.
		isStarted = true;
		// The service flag is written under sharedLock, the lock onLoadFinished also holds when
		// reading the service's conversation state.
		if (serviceBound) {
			synchronized (ServiceNetworkMessaging.sharedLock) {
				networkService.conversationVisible = isStarted;
			}
		}
	}
	
	@Override public void onStop() {
		super.onStop();
		// Leaving the screen ends a typing notice, which is sent only when the recipient account's
		// status is above 0.
		if (typingSent) {
			typingSent = false;
			if (accountGroups[0][recipientAccountIndex[0]].status > 0) networkService.sendTypingState(typingSent, accountGroups[0][recipientAccountIndex[0]].name, userAccountIndex[0]);
		}
		isStarted = false;
		if (serviceBound) {
			synchronized (ServiceNetworkMessaging.sharedLock) {
				networkService.conversationVisible = isStarted;
			}
		}
	}
}
