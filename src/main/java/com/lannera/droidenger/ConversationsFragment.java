/*
 * The view and its MainViewHolder exist only between onCreateView and onDestroyView, while the
 * activity can set conversations and accounts at any time. Methods that touch views return early
 * while it is null, and onCreateView draws the account header from whatever was set before.
 * Conversations reach the screen in two steps: setConversations stores the list, and
 * refreshConversations draws it, or first asks the service for a newer one. The covered flag and
 * the saved CONVERSATIONS_COVERED value make the list start disabled and faded under the
 * new-message fragment.
 */
package com.lannera.droidenger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen's conversation list, newest first, under a header that shows the user's accounts
 * (a tap opens the accounts screen) and holds the menu button. The service's conversation data is
 * handed in by setConversations and shown by refreshConversations.
 */
public final class ConversationsFragment extends Fragment {
    /**
     * Null whenever the fragment has no view.
     */
    MainViewHolder views;
    ConversationListAdapter adapter;
    /**
     * ConversationDataType items in list order; ConversationItemClickListener reads the tapped one
     * by position.
     */
    List conversations;
    /**
     * AccountType items in the service's account order; item i is drawn in header slot i, and only
     * the first five are shown.
     */
    private ArrayList accounts;
    /**
     * True between onStart and onStop. Broadcasts refresh the list only while it is set, and
     * onStart refreshes it with whatever arrived meanwhile.
     */
    boolean visible;
    /**
     * Set by markCovered before the view exists: the new-message fragment opens over this list at
     * launch, so the controls start disabled and the content faded, as the open buttons leave them.
     */
    private boolean covered;

    /**
     * Created once in the constructor and reused for every view this fragment creates;
     * onDestroyView detaches them.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener menuClickListener;
    private View.OnClickListener profileClickListener;

    public ConversationsFragment() {
        this.visible = false;
        this.covered = false;

        this.itemClickListener = new ConversationItemClickListener(this);
        this.menuClickListener = new MenuButtonClickListener(this);
        this.profileClickListener = new ProfileButtonClickListener(this);
    }

    public final void markCovered() {
        this.covered = true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container supplies only layout parameters; false leaves attaching the view to the
        // fragment manager.
        RelativeLayout layout = (RelativeLayout)inflater.inflate(com.lannera.droidengerlite.R.layout.conversations_fragment_layout, container, false);

        views = new MainViewHolder();
        views.headerLayout = (RelativeLayout)layout.findViewById(com.lannera.droidengerlite.R.id.rlaConversationsHeader);
        views.menuButton = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imbConversationsMenu);
        views.list = (ListView)layout.findViewById(com.lannera.droidengerlite.R.id.lsvConversations);
        views.emptyView = layout.findViewById(com.lannera.droidengerlite.R.id.txtConversationsEmpty);
        views.tipLayout = (RelativeLayout)layout.findViewById(com.lannera.droidengerlite.R.id.rlaConversationsTip);
        views.tipText = (TextView)layout.findViewById(com.lannera.droidengerlite.R.id.txtConversationsTip);
        // The progress bar belongs to the host activity, which must be a MessageList; this
        // fragment only toggles its visibility.
        views.loadingBar = ((MessageList)getActivity()).getProgressBar();

        // One protocol icon and one status icon per user account, in account order.
        views.accountIcons = new ImageView[5];
        views.accountStatusIcons = new ImageView[5];
        views.accountIcons[0] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountIcon1);
        views.accountIcons[1] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountIcon2);
        views.accountIcons[2] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountIcon3);
        views.accountIcons[3] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountIcon4);
        views.accountIcons[4] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountIcon5);
        views.accountStatusIcons[0] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountStatus1);
        views.accountStatusIcons[1] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountStatus2);
        views.accountStatusIcons[2] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountStatus3);
        views.accountStatusIcons[3] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountStatus4);
        views.accountStatusIcons[4] = (ImageView)layout.findViewById(com.lannera.droidengerlite.R.id.imgHeaderAccountStatus5);

        adapter = new ConversationListAdapter(getActivity().getApplicationContext());
        views.list.setAdapter(adapter);
        // The empty text replaces the list whenever the adapter reports no rows.
        views.list.setEmptyView(views.emptyView);
        views.list.setOnItemClickListener(itemClickListener);
        views.menuButton.setOnClickListener(menuClickListener);
        views.headerLayout.setOnClickListener(profileClickListener);

        // Draws accounts set before the view existed, since setAccounts skips drawing while views
        // is null.
        showAccounts();

        // After a rotation the list stays covered if the new-message fragment was showing.
        if(savedInstanceState != null && savedInstanceState.getBoolean("CONVERSATIONS_COVERED"))
            covered = true;

        // Reset once applied, so a later view of this fragment starts uncovered unless the saved
        // state says otherwise.
        if(covered) {
            covered = false;
            getLeftControl().setEnabled(false);
            getCenterControl().setEnabled(false);
            getRightControl().setEnabled(false);

            // A zero-length fade with fill-after puts the whole layout at 10% opacity at once and
            // keeps it there.
            AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.1f);
            fadeAnimation.setDuration(0);
            fadeAnimation.setFillAfter(true);
            layout.startAnimation(fadeAnimation);
        }

        return layout;
    }

    /**
     * These three are the controls disabled when the list is covered; onSaveInstanceState reads
     * the center one's enabled state to save the flag.
     */
    public final View getLeftControl() {
        return views.headerLayout;
    }

    public final View getCenterControl() {
        return views.list;
    }

    public final View getRightControl() {
        return views.menuButton;
    }

    public final View getContentView() {
        return getView();
    }

    /**
     * Takes the service's conversation list and its two lookup maps (by conversation key and by
     * last message id). A null list means the conversations are being loaded.
     */
    public final void setConversations(List listing, HashMap byKey, HashMap byId) {
        // Nothing is drawn here; the list appears on the next refreshConversations.
        this.conversations = listing;
    }

    /**
     * Shows the conversations set last. Changes queued by the service since then (new, sent or
     * read messages) are not in that list, so while any are queued the service is asked to load
     * the list again, and its what=14 broadcast brings the fresh one here.
     */
    public final void refreshConversations() {
        MessageList messageList = (MessageList)getActivity();

        // Needs a bound service. With no list loaded yet the reload is not asked for here, and the
        // loading bar is shown below instead.
        if(conversations != null && messageList.bound && messageList.getPendingIntentCount() > 0) {
            messageList.service.reloadConversations();
            return;
        }

        // Checked after the reload request, so a reload can still be started while the fragment
        // has no view.
        if(views == null)
            return;

        // Rows dated today or yesterday show those labels instead of the date.
        long now = System.currentTimeMillis();
        adapter.setTodayDate(ServiceNetworkMessaging.dateFormat.format(new Date(now)));
        // 86400000 ms is 24 hours, so yesterday's label is the date one day before now, in the
        // same format.
        adapter.setYesterdayDate(ServiceNetworkMessaging.dateFormat.format(new Date(now - 86400000L)));

        if(conversations != null) {
            // A conversation that is not linked to a phone contact takes the avatar of its account
            // once one has been stored.
            for(int i = 0; i < conversations.size(); i++) {
                ConversationDataType conversation = (ConversationDataType)conversations.get(i);

                // Only type 1 conversations are covered, and a first account name containing the
                // characters ," is skipped. Each refresh starts a new AvatarLoadTask for every
                // such conversation whose photo is still null.
                if(conversation.type == 1 && conversation.photo == null && !conversation.linkedToContact[0]
                        && !conversation.accountNames[0].contains(",\""))
                    new AvatarLoadTask(this, conversation).execute(new String[] { conversation.accountNames[0] });
            }

            // The bar shows whether a list has arrived: it is hidden once conversations is set and
            // shown while it is null.
            views.loadingBar.setVisibility(View.GONE);
        }
        else
            views.loadingBar.setVisibility(View.VISIBLE);

        adapter.setItems(conversations);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stored even without a view; onCreateView draws it later.
     */
    public final void setAccounts(ArrayList accounts) {
        this.accounts = accounts;

        if(views != null)
            showAccounts();
    }

    /**
     * Shows the account's new status icon; index is its position in the service's accounts, and
     * -1 (an account that was not found) changes nothing.
     */
    public final void setAccountStatus(int index, byte status) {
        // Example: with 3 accounts, index 4 passes the length-5 check but fails index >=
        // accounts.size(), so nothing changes.
        if(views == null || accounts == null || index < 0 || index >= views.accountStatusIcons.length || index >= accounts.size())
            return;

        byte type = ((AccountType)accounts.get(index)).type;

        // Phone and e-mail accounts show no status.
        if(type != 18 && type != 19)
            views.accountStatusIcons[index].setImageBitmap(ServiceNetworkMessaging.statusIcons[status]);
    }

    /**
     * Callers must check views first, since it is used here without a check. Slots past the
     * account count are set GONE, so after an account is removed its old icons are hidden too.
     */
    private void showAccounts() {
        for(int i = 0; i < views.accountIcons.length; i++) {
            if(accounts != null && i < accounts.size()) {
                AccountType account = (AccountType)accounts.get(i);

                views.accountIcons[i].setImageBitmap(ServiceNetworkMessaging.protocolIcons[account.type]);
                // For phone and e-mail accounts the status view is cleared but stays VISIBLE.
                if(account.type == 18 || account.type == 19)
                    views.accountStatusIcons[i].setImageBitmap(null);
                else
                    views.accountStatusIcons[i].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);

                views.accountIcons[i].setVisibility(View.VISIBLE);
                views.accountStatusIcons[i].setVisibility(View.VISIBLE);
            }
            else {
                views.accountIcons[i].setVisibility(View.GONE);
                views.accountStatusIcons[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no account yet the tip points at the header, which opens the accounts screen;
     * otherwise it points at the new-message button.
     */
    public final void showTips(boolean visible, boolean noAccounts) {
        if(views == null)
            return;

        // The visible parameter hides the field of the same name and controls only the tip.
        if(visible) {
            if(noAccounts)
                views.tipText.setText(com.lannera.droidengerlite.R.string.tip_conversations_accounts);
            else
                views.tipText.setText(com.lannera.droidengerlite.R.string.tip_conversations_list);

            views.tipLayout.setVisibility(View.VISIBLE);
        }
        else
            views.tipLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved as "the list is disabled", the state onCreateView or the open buttons leave;
        // onCreateView reads it back.
        outState.putBoolean("CONVERSATIONS_COVERED", views != null && !getCenterControl().isEnabled());

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();

        this.visible = true;
        refreshConversations();
    }

    @Override
    public final void onStop() {
        this.visible = false;

        super.onStop();
    }

    /**
     * Listeners are detached before the views are released, as in NewMessageFragment.
     */
    @Override
    public final void onDestroyView() {
        views.list.setOnItemClickListener(null);
        views.menuButton.setOnClickListener(null);
        views.headerLayout.setOnClickListener(null);
        // Detaching the adapter lets the list drop its reference to it before both fields are
        // cleared.
        views.list.setAdapter(null);
        adapter = null;
        views = null;

        super.onDestroyView();
    }
}
