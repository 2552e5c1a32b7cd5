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

import com.lannera.droidengerlite.R;

import net.sf.jml.MsnUserStatus;

import org.jivesoftware.smack.packet.Presence;

/**
 * The conversation screen: holds the message list and the per-account presence of the open
 * contact, and updates its views from service events passed to handleServiceEvent.
 */
public class ContactConversationActivity extends android.support.v4.app.h implements android.support.v4.app.z
{
    private int contactCount;
    private boolean tipShown = false;

    String currentAccount;
    AccountType[] accountTypes;
    /**
     * Indexed [group][entry], the same pair the "accountsIndexes" extra carries. Most title
     * updates happen only when there is exactly one group.
     */
    AccountType[][] accountGroups;
    Bundle contactExtras;
    String[] contactNames;
    /**
     * For each group, the entry currently selected; events for other entries leave the title
     * alone.
     */
    byte[] accountIndexA;
    /**
     * accountIndexB[0] is compared with positions in accountTypes.
     */
    byte[] accountIndexB;
    String[] contactUris;
    ArrayList accountList;
    long newMessageSize;
    Bitmap[] avatars;
    byte[][][] accountDetails;
    Bundle savedState;
    IncomingIntentReceiver broadcastReceiver;    // Broadcast receiver for the service events.
    public static Bitmap incomingIcon;
    public static Bitmap outgoingIcon;
    int deleteLimit;
    int badgeCount = 0;
    int accountsCount;
    byte[] selectedAccounts;

    android.support.v4.a.j contentView;
    ConversationViews viewHolder;
    String currentStatus;

    MessageDataType currentMessage;
    boolean isLocked = false;

    boolean contactFound;
    AccountSpinnerAdapter recipientAdapter;
    AccountSpinnerAdapter accountAdapter;

    int accountSelectionCriteria = 0;
    byte mediaPerRow;
    boolean layoutChanged;
    List messages;
    int horizontalMargin;

    List enlargeButtons;
    ServiceNetworkMessaging networkService;
    int columnCount;
    int position;
    /**
     * Maps a message key (the "arg1" of status events) to its position in messages.
     */
    SparseIntArray messageIndex;
    boolean verticalLayout;

    boolean compact;
    private boolean fromSmsTo = false;
    private boolean fromEmail = false;
    /**
     * True while a "composing" chat state is shown in the title; an incoming message or a later
     * chat state clears it.
     */
    boolean isComposing;
    boolean hasAttachmentOption;
    boolean isEncrypted;
    String[] addresses;
    ArrayList attachments;
    int gap;
    int mediaPadding;
    private Bundle intentExtras = null;
    boolean allTextSet;
    boolean allObjectsSet;
    boolean isInitialized = false;
    String[] contactIds;
    String contactName;
    List mediaViews;
    boolean isPaused;
    boolean scrolledToBottom;

    // Listeners
    AdapterView.OnItemSelectedListener itemSelectedListener = new SpinnerSelectionListener(this);
    private View.OnClickListener sendClickListener = new SendButtonClickListener(this);
    private View.OnClickListener attachClickListener = new MediaPickerListener(this);
    private View.OnLongClickListener longClickListener = new ThumbnailLongClickListener(this);
    private View.OnClickListener clickListener = new ResetClickListener(this);
    View.OnClickListener mediaClickListener = new MediaClickListener(this);
    View.OnClickListener enlargeClickListener = new EnlargeClickListener(this);
    private TextWatcher messageTextWatcher = new MessageTextWatcher(this);
    View.OnLayoutChangeListener layoutChangeListener = new LayoutChangeListener(this);

    // Connections
    ServiceConnection serviceConnection = new ConversationServiceConnection(this);

    /**
     * Handles the service events for the contact (and account) of the open conversation.
     *
     * @param intent Intent to be handled.
     */
    private void handleServiceEvent(Intent intent)
    {
        // Events without "what" read as 0 and are ignored by the default branch.
        int what = intent.getIntExtra("what", 0);
        int messageIndexIn;

        switch (what)
        {
            case 2:
            case 3:

                // The key arrives as a long and is narrowed to int before lookup; keys missing
                // from messageIndex drop the event.
                messageIndexIn = (int) intent.getLongExtra("arg1", 0);

                if ((messageIndexIn = messageIndex.indexOfKey(messageIndexIn)) >= 0)
                    messageIndexIn = messageIndex.valueAt(messageIndexIn);
                else
                    return;

                if (messageIndexIn >= 0)
                {
                    MessageDataType message = (MessageDataType) messages.get(messageIndexIn);

                    // With one group the status is final at once: event 2 sets 5 and event 3 sets
                    // 7, and the title stores that number as text.
                    if (accountGroups.length == 1)
                    {
                        if (what == 2)
                            message.priority = 5;
                        else
                            message.priority = 7;

                        message.conversationTitle = Byte.toString(message.priority);

                        // Message views are the last children of contentLayout, in list order, so
                        // this view sits (size - index) places from the end. E.g. 12 children, 10
                        // messages and index 3 give child 5.
                        int currentChildIndex = viewHolder.contentLayout.getChildCount() - (messages.size() - messageIndexIn);

                        // When contactFound, one extra child follows the messages, which moves the
                        // view back one slot (child 4 in the example).
                        if (contactFound)
                            currentChildIndex = currentChildIndex - 1;

                        // Child 0 is never updated here.
                        if (currentChildIndex > 0)
                        {
                            if (what == 2)
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildIndex).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[5] + " [" + message.senderKey + " - " + ServiceNetworkMessaging.todayLabel + "]");
                            else
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildIndex).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[7] + " [" + message.senderKey + " - " + ServiceNetworkMessaging.todayLabel + "]");
                        }
                    }
                    else
                    {
                        if (what == 2)
                        {
                            // With several groups conversationTitle gains one digit per report, so
                            // its length counts how many reports have arrived.
                            message.conversationTitle = message.conversationTitle + 5;

                            // A 9 is always overwritten; otherwise the higher code wins. E.g. 9,
                            // then 7, then 5 ends at 7.
                            if (5 > message.priority || message.priority == 9)
                                message.priority = 5;
                        }
                        else
                        {
                            message.conversationTitle = message.conversationTitle + 7;

                            if (7 > message.priority || message.priority == 9)
                                message.priority = 7;
                        }

                        // Update the view only once every account has reported its status.
                        if (message.conversationTitle.length() >= accountGroups.length)
                        {
                            int currentChildNumber = viewHolder.contentLayout.getChildCount() - (messages.size() - messageIndexIn);

                            if (contactFound)
                                currentChildNumber = currentChildNumber - 1;

                            // Any value other than 5 shows the status-7 text.
                            if (message.priority == 5)
                            {
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildNumber).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[5] + " [" + message.senderKey + " - " + ServiceNetworkMessaging.todayLabel + "]");
                            }
                            else
                            {
                                ((TextView) viewHolder.contentLayout.getChildAt(currentChildNumber).findViewById(R.id.txtMessageStatus)).setText(ServiceNetworkMessaging.messageStatusStrings[7] + " [" + message.senderKey + " - " + ServiceNetworkMessaging.todayLabel + "]");
                            }
                        }
                    }

                    // The toast comes after the view update, so the status text changes even when
                    // authentication failed.
                    if (intent.getBooleanExtra("authentication", false))
                    {
                        Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_EMAIL_AUTH, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                return;
            case 5:

                // Incoming messages are shown only with a single group; otherwise the event is
                // ignored.
                if (accountGroups.length == 1)
                {
                    MessageDataType message = intent.getParcelableExtra("message");

                    addMessageView(message);

                    badgeCount++;

                    ((MessageLoader) d().a()).setCount(badgeCount);

                    // A received message ends the typing indicator. The title goes back to the
                    // status message, or is hidden for type 9, which shows it only while typing.
                    if (isComposing)
                    {
                        isComposing = false;

                        if (accountGroups[0][accountIndexA[0]].type == 9)
                        {
                            viewHolder.titleText.setVisibility(View.GONE);
                            viewHolder.subtitleText.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (accountGroups[0][accountIndexA[0]].statusMessage != null)
                                viewHolder.titleText.setText(" \"" + accountGroups[0][accountIndexA[0]].statusMessage + '\"');
                            else
                                viewHolder.titleText.setText(" \"\"");
                        }
                    }
                }

                return;
            case 18:
                String accountName = intent.getStringExtra("account");
                byte accountType = intent.getByteExtra("type", (byte) 0);

                // String.matches treats accountName as a regular expression over the whole name.
                // Only the first matching account is changed.
                for (int i = 0; i < accountTypes.length; i++)
                {
                    if (accountTypes[i].type == accountType && accountTypes[i].name.matches(accountName))
                    {
                        accountTypes[i].status = 0;

                        // The title is hidden when the account used by a single-group conversation
                        // goes offline.
                        if (accountGroups.length <= 1 && accountIndexB[0] == i)
                        {
                            viewHolder.titleText.setVisibility(View.GONE);
                            viewHolder.subtitleText.setVisibility(View.GONE);
                        }

                        break;
                    }
                }

                // Every group entry whose presence matches is marked offline, not only the first.
                for (int i = 0; i < accountGroups.length; i++)
                {
                    for (int a = 0; a < accountGroups[i].length; a++)
                    {
                        if (accountGroups[i][a].type == accountType && accountGroups[i][a].presence.matches(accountName))
                            accountGroups[i][a].status = 0;
                    }
                }

                accountAdapter.notifyDataSetChanged();

                // Unlike return, break also refreshes recipientAdapter below the switch.
                break;
            case 22:
                accountName = intent.getStringExtra("account");
                accountType = intent.getByteExtra("type", (byte) 0);
                byte status = intent.getByteExtra("status", (byte) 0);

                for (int i = 0; i < accountTypes.length; i++)
                {
                    if (accountTypes[i].type == accountType && accountTypes[i].name.matches(accountName))
                    {
                        accountTypes[i].status = status;
                        break;
                    }
                }

                // Only accountAdapter is refreshed; return skips recipientAdapter.
                accountAdapter.notifyDataSetChanged();

                return;
            case 26:
                // Chat state notification (XEP-0085) of the open contact.
                String chatState = intent.getStringExtra("xep-0085");

                // A non-null "xep-0085" extra makes this a chat-state event. Otherwise the event
                // carries a presence and status-message update.
                if (chatState != null)
                {
                    if (accountGroups.length == 1)
                    {
                        // The extra must be present and hold "group_entry", e.g. "0_2". A missing
                        // extra or a non-numeric part throws.
                        String[] stateIndexes = intent.getStringExtra("accountsIndexes").split("_");

                        int stateIndex0 = Integer.valueOf(stateIndexes[0]);
                        int stateIndex1 = Integer.valueOf(stateIndexes[1]);

                        // Only the selected entry of the group drives the title.
                        if (accountIndexA[stateIndex0] == stateIndex1)
                        {
                            if (chatState.matches("composing"))
                            {
                                isComposing = true;
                                viewHolder.titleText.setText(accountGroups[stateIndex0][stateIndex1].displayName + " " + ServiceNetworkMessaging.typingText);

                                // Type 9 entries keep the title hidden except while typing.
                                if (accountGroups[stateIndex0][stateIndex1].type == 9)
                                    viewHolder.titleText.setVisibility(View.VISIBLE);

                                return;
                            }
                            else
                            {
                                isComposing = false;

                                if (accountGroups[stateIndex0][stateIndex1].statusMessage != null)
                                    viewHolder.titleText.setText(" \"" + accountGroups[stateIndex0][stateIndex1].statusMessage + '\"');
                                else
                                    viewHolder.titleText.setText(" \"\"");

                                if (accountGroups[stateIndex0][stateIndex1].type == 9)
                                    viewHolder.titleText.setVisibility(View.GONE);

                                return;
                            }
                        }
                    }

                    // Chat-state events always return, so recipientAdapter is not refreshed.
                    return;
                }

                String[] accountIndexes = intent.getStringExtra("accountsIndexes").split("_");

                int index0 = Integer.valueOf(accountIndexes[0]);
                int index1 = Integer.valueOf(accountIndexes[1]);

                accountGroups[index0][index1].statusMessage = intent.getStringExtra("status");
                // The old status is kept so the offline/online transitions below can be detected.
                status = accountGroups[index0][index1].status;

                // Status scale set here: 0 offline, 2 to 4 partly away (2 extended away or other,
                // 3 away or idle, 4 busy or dnd), 5 online.
                if (accountGroups[index0][index1].type == 1)
                {
                    MsnUserStatus accountPresence = MsnUserStatus.parseStr(intent.getStringExtra("presence_msn"));

                    // A null result from parseStr (unrecognised text) counts as offline.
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
                    // Reached for every type except 1 and 2. Type 2 keeps its previous status and
                    // only gets the new status message.
                    Presence.Type pType = (Presence.Type) intent.getSerializableExtra("presence_type");
                    Presence.Mode pMode = (Presence.Mode) intent.getSerializableExtra("presence_mode");

                    if (pType != Presence.Type.unavailable)
                    {
                        // Available with no mode counts as fully online.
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

                // The title follows only the selected entry of a single group.
                if (accountGroups.length <= 1 && accountIndexA[index0] == index1)
                {
                    // Coming online shows the title with the status message, except for type 9.
                    if (status == 0 && accountGroups[index0][index1].status > 0)
                    {
                        if (accountGroups[index0][index1].type != 9)
                        {
                            if (accountGroups[index0][index1].statusMessage != null)
                                viewHolder.titleText.setText(" \"" + accountGroups[index0][index1].statusMessage + '\"');
                            else
                                viewHolder.titleText.setText(" \"\"");

                            viewHolder.titleText.setVisibility(View.VISIBLE);
                            viewHolder.subtitleText.setVisibility(View.VISIBLE);
                        }

                        // break leaves the switch so recipientAdapter is refreshed.
                        break;
                    }
                    else if (status > 0 && accountGroups[index0][index1].status == 0)
                    {
                        viewHolder.titleText.setVisibility(View.GONE);
                        viewHolder.subtitleText.setVisibility(View.GONE);

                        break;
                    }
                    else
                    {
                        // With no transition, only the status text is refreshed.
                        if (accountGroups[index0][index1].statusMessage != null)
                            viewHolder.titleText.setText(" \"" + accountGroups[index0][index1].statusMessage + '\"');
                        else
                            viewHolder.titleText.setText(" \"\"");
                    }
                }

                break;
            default:
                return;
        }

        // Reached only through break, from event 18 and the presence branch of event 26.
        recipientAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the media items of a message up so that every row holds up to the given number of items,
     * removing the rows that end up empty.
     */
    static void rearrangeMediaRows(LinearLayout layout, int itemsPerRow)
    {
        // The media layout must hold at least one row, and every child must be a LinearLayout.
        // With no rows, row is null and the final check throws.
        LinearLayout mediaLayout = (LinearLayout) layout.findViewById(R.id.llaMessageMediaLayout);
        LinearLayout row = (LinearLayout) mediaLayout.getChildAt(0);
        int i = 1;

        while (i < mediaLayout.getChildCount())
        {
            LinearLayout nextRow = (LinearLayout) mediaLayout.getChildAt(i);

            if (row.getChildCount() == 0)
                mediaLayout.removeView(row);
            else
            {
                // A row is filled only from the row right after it. E.g. with 3 per row, rows
                // holding 2, 3, 1 become 3, 3, 0, and the empty last row is then removed.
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

        // The last row is removed only if others remain, so at least one row (possibly empty)
        // always stays.
        if (row.getChildCount() == 0 && mediaLayout.getChildCount() > 1)
            mediaLayout.removeView(row);
    }

    /**
     * Moves the newly added media items up so that every row holds up to the given number of items,
     * removing the rows that end up empty.
     */
    static void rearrangeNewMediaRows(RelativeLayout layout, int itemsPerRow)
    {
        // Same compaction as rearrangeMediaRows, applied to the newly added media layout, with the
        // same preconditions.
        LinearLayout mediaLayout = (LinearLayout) layout.findViewById(R.id.llaMessageNewAddedMediaLayout);
        LinearLayout row = (LinearLayout) mediaLayout.getChildAt(0);
        int i = 1;

        while (i < mediaLayout.getChildCount())
        {
            LinearLayout nextRow = (LinearLayout) mediaLayout.getChildAt(i);

            if (row.getChildCount() == 0)
                mediaLayout.removeView(row);
            else
            {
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

        // At least one row always stays, even when it is empty.
        if (row.getChildCount() == 0 && mediaLayout.getChildCount() > 1)
            mediaLayout.removeView(row);
    }
}
