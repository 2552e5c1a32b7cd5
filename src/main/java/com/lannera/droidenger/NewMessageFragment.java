/*
 * Builds a recipient picker that lists either phone contacts or online friends, with a strip of
 * index letters along one edge for fast scrolling. onCreateView creates the views, picks the strip
 * letters from orientation and screen height, and restores saved state. The host activity then
 * pushes data through updateContacts, which fills both adapters, computes sectionStarts and
 * reapplies saved checks, while setDataSource switches which adapter the list shows.
 * IndexTouchListener reads sectionStarts and the letter views to scroll. onDestroyView drops every
 * view reference, so methods that use ui need a live view.
 */
package com.lannera.droidenger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class NewMessageFragment extends Fragment {
    /**
     * View references created in onCreateView and set to null in onDestroyView; every method that
     * reads it needs the view to exist.
     */
    PickerViews ui;
    AccountListAdapter friendsAdapter;
    ContactAdapter contactsAdapter;
    /**
     * Characters on the index strip, compared by char code with the first character of each name,
     * so they must rise in order for the section scan to work.
     */
    char[] sectionLetters;
    /**
     * List position where each letter's section begins, one entry per sectionLetters entry;
     * IndexTouchListener passes these to setSelection.
     */
    int[] sectionStarts;

    /**
     * sideMarginPx is the margin that pushes the list to one side; rotation is the display
     * rotation when the view was created, compared again when state is saved.
     */
    private int sideMarginPx, rotation, indexWidthPx, firstVisiblePosition;
    /**
     * Selection keys read from the saved bundle; updateContacts applies them once and then sets
     * this to null.
     */
    private int[] checkedPositions;

    /**
     * Highlighted letter on the strip, or -1 for none; IndexTouchListener sets and clears it.
     */
    int selectedIndex = -1;
    /**
     * handleCheckChanges is held false only while code checks a radio button itself, and is set
     * true again once that is done.
     */
    boolean handleCheckChanges, contactsSource, restoring;
    /**
     * needsTextSize lets setDataSource size the letter text only once; reloadPending is set by
     * markReloadPending and cleared by updateContacts, and onStart resets the layout while it is
     * true.
     */
    private boolean needsTextSize, reloadPending;
    /**
     * Recipient text held until onCreateView can type it into the search field.
     */
    private String searchText;
    private View.OnTouchListener indexTouchListener;
    private RadioGroup.OnCheckedChangeListener radioListener;
    private AdapterView.OnItemClickListener itemClickListener;
    Filter.FilterListener filterListener;
    private TextWatcher textWatcher;
    View.OnClickListener searchButtonListener;

    /**
     * Each listener is built once here and given this fragment, whose fields it works on.
     */
    public NewMessageFragment() {
        this.handleCheckChanges = false;
        this.contactsSource = true;
        this.restoring = false;
        this.needsTextSize = true;
        this.searchText = null;
        this.firstVisiblePosition = -1;
        this.reloadPending = false;

        this.indexTouchListener = new IndexTouchListener(this);
        this.radioListener = new MultiContactCheckListener(this);
        this.itemClickListener = new AccountItemClickListener2(this);
        this.filterListener = new FilterCompleteListener(this);
        this.textWatcher = new SearchTextWatcher(this);
        this.searchButtonListener = new ClearTextClickListener(this);
    }

    /**
     * Returns the picker to its starting state: single choice, first radio button checked, empty
     * search, strip visible, no selected items and the list scrolled to the top.
     */
    public final void resetList() {
        ui.contactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.handleCheckChanges = false;
        ((RadioButton)ui.selectionModeGroup.getChildAt(0)).setChecked(true);
        this.handleCheckChanges = true;
        ui.searchEdit.setText(null);

        ui.indexLayout.setVisibility(View.VISIBLE);

        if(contactsAdapter.selectedCount() > 0)
            contactsAdapter.deselectAll();

        if(friendsAdapter.getSelectedCount() > 0)
            friendsAdapter.clearSelection();

        // setSelection(0) is only called when the list has rows.
        if(ui.contactsList.getCount() > 0)
            ui.contactsList.setSelection(0);
    }

    public final RadioGroup getRadioGroup() {
        return ui.selectionModeGroup;
    }

    public final boolean isContactsSource() {
        return contactsSource;
    }

    public final EditText getSearchEdit() {
        return ui.searchEdit;
    }

    public final void markReloadPending() {
        this.reloadPending = true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        RelativeLayout layout = (RelativeLayout)inflater.inflate(com.lannera.droidengerlite.R.layout.newmessage_layout, container, false);

        ui = new PickerViews(this, (byte) 0);

        MessageList hostActivity = (MessageList)getActivity();
        // Held false for the whole setup, because restoring state below checks radio buttons from
        // code; it is set true just before returning.
        handleCheckChanges = false;

        Display display = hostActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        rotation = display.getRotation();

        // The margin is a share of screen width that grows with density: 25, 20 or 15 percent.
        // Dividing by 100 first truncates, so a 480 px wide screen at 240 dpi gets 4 * 25 = 100
        // px, not 120.
        if(metrics.densityDpi >= 240) sideMarginPx = (metrics.widthPixels / 100) * 25;
        else if(metrics.densityDpi >= 160) sideMarginPx = (metrics.widthPixels / 100) * 20;
        else sideMarginPx = (metrics.widthPixels / 100) * 15;

        // 25 dp in pixels, cut down to an int: at a density factor of 1.5 this is 37.5, stored as
        // 37.
        indexWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);

        // Portrait screens taller than 600 px get the long strip, shorter portrait screens get 16
        // entries, and landscape gets 10.
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if(metrics.heightPixels > 600) {
                sectionLetters = new char[26];
                sectionLetters[0] = '0';

                // Index 1 gets 97 + 0, 'a', and index 25 gets 97 + 24, 'y', so the long strip
                // holds '0' followed by 'a' through 'y'.
                for(int i = 1; i < 26; i++)
                    sectionLetters[i] = (char)(97 + (i - 1));
            }
            else {
                // With fewer letters, names whose first letter is left out, such as 'b', fall into
                // the section of the nearest lower letter, here 'a'.
                sectionLetters = new char[16];
                sectionLetters[0] = '0';
                sectionLetters[1] = 'a';
                sectionLetters[2] = 'c';
                sectionLetters[3] = 'd';
                sectionLetters[4] = 'f';
                sectionLetters[5] = 'g';
                sectionLetters[6] = 'i';
                sectionLetters[7] = 'm';
                sectionLetters[8] = 'n';
                sectionLetters[9] = 'p';
                sectionLetters[10] = 'r';
                sectionLetters[11] = 's';
                sectionLetters[12] = 'u';
                sectionLetters[13] = 'v';
                sectionLetters[14] = 'x';
                sectionLetters[15] = 'z';
            }
        }
        else {
            sectionLetters = new char[10];
            sectionLetters[0] = '0';
            sectionLetters[1] = 'a';
            sectionLetters[2] = 'c';
            sectionLetters[3] = 'f';
            sectionLetters[4] = 'i';
            sectionLetters[5] = 'm';
            sectionLetters[6] = 'p';
            sectionLetters[7] = 'r';
            sectionLetters[8] = 't';
            sectionLetters[9] = 'v';
        }

        ui.indexLayout = new AlphabetIndexLayout(this, hostActivity.getApplicationContext());

        ui.indexLayout.setOrientation(LinearLayout.VERTICAL);
        ui.indexLayout.setClickable(true);
        ui.indexLayout.setFocusable(true);
        ui.indexLayout.setFocusableInTouchMode(true);
        // The weight sum equals the letter count and each letter has weight 1, so the strip height
        // is split evenly: 10 letters in 400 px give 40 px cells, whose bottom edges
        // IndexTouchListener compares with the touch.
        ui.indexLayout.setWeightSum((float)sectionLetters.length);

        // The strip has a fixed width of indexWidthPx and sits against the parent's right edge,
        // filling the height between the search field above and the separator below.
        RelativeLayout.LayoutParams indexParams = new RelativeLayout.LayoutParams(indexWidthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        indexParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        indexParams.addRule(RelativeLayout.ABOVE, com.lannera.droidengerlite.R.id.vieContactsNumberSeparator);
        indexParams.addRule(RelativeLayout.BELOW, com.lannera.droidengerlite.R.id.edtSearchContact);

        layout.addView(ui.indexLayout, indexParams);

        // Height 0 with weight 1 lets the weight alone set each letter's height; the same params
        // object is reused for every letter.
        LinearLayout.LayoutParams letterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        letterParams.weight = 1.0f;

        ui.indexLetters = new TextView[sectionLetters.length];

        for(int i = 0; i < sectionLetters.length; i++) {
            TextView txtLetter = new TextView(hostActivity.getApplicationContext());

            txtLetter.setClickable(false);
            txtLetter.setFocusable(false);
            txtLetter.setFocusableInTouchMode(false);
            txtLetter.setTag(i);

            txtLetter.setTextColor(hostActivity.getApplicationContext().getResources().getColor(com.lannera.droidengerlite.R.color.android_holo_hint_foreground_light));
            txtLetter.setText("A");
            txtLetter.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            ui.indexLayout.addView(txtLetter, i, letterParams);
            ui.indexLetters[i] = txtLetter;
        }

        ui.titleText = (TextView)layout.findViewById(com.lannera.droidengerlite.R.id.txtNewMessageTitle);
        ui.contactsList = (ListView)layout.findViewById(com.lannera.droidengerlite.R.id.lsvContactsList);
        ui.selectionModeGroup = (RadioGroup)layout.findViewById(com.lannera.droidengerlite.R.id.ragContactsNumber);
        ui.searchEdit = (EditText)layout.findViewById(com.lannera.droidengerlite.R.id.edtSearchContact);
        ui.searchButton = (ImageButton)layout.findViewById(com.lannera.droidengerlite.R.id.imbSearchContact);
        ui.loadProgress = (ProgressBar)layout.findViewById(com.lannera.droidengerlite.R.id.pgbContactListLoad);

        ui.contactsList.setDivider(null);
        ui.contactsList.setOnItemClickListener(itemClickListener);
        ui.selectionModeGroup.setOnCheckedChangeListener(radioListener);
        ui.indexLayout.setOnTouchListener(indexTouchListener);
        ui.searchButton.setOnClickListener(searchButtonListener);

        // Zero-filled until data arrives, so a touch on the strip before then scrolls to position
        // 0.
        sectionStarts = new int[sectionLetters.length];

        // New adapters are made each time the view is created, because onDestroyView sets both to
        // null.
        contactsAdapter = new ContactAdapter();
        friendsAdapter = new AccountListAdapter();

        if(savedInstanceState != null) {
            //Restoring a previous instance, so restore values for controls as well
            restoring = true;

            // The saved source decides margin side, title, hint and adapter, the same way
            // setDataSource does for a live switch: contacts have the margin on the right, friends
            // have it on the left.
            contactsSource = savedInstanceState.getBoolean("DATA_SOURCE_CONTACTS");

            if(contactsSource) { //Coming from contacts
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = sideMarginPx;

                layout.setLayoutParams(layoutParams);

                ui.titleText.setText(com.lannera.droidengerlite.R.string.UI_NEWMESSAGE_TITLE);
                ui.searchEdit.setHint(com.lannera.droidengerlite.R.string.UI_SEARCHBAR_HINT_NEWMESSAGE);
                ui.contactsList.setAdapter(contactsAdapter);
            }
            else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = sideMarginPx;

                layout.setLayoutParams(layoutParams);

                ui.titleText.setText(com.lannera.droidengerlite.R.string.UI_FRIENDSONLINE_TITLE);
                ui.searchEdit.setHint(com.lannera.droidengerlite.R.string.UI_SEARCHBAR_HINT_FRIENDSONLINE);
                ui.contactsList.setAdapter(friendsAdapter);
            }

            //Get text of search field and set it
            ui.searchEdit.setText(savedInstanceState.getString("EDIT_SEARCH_TEXT"));
            // The strip is shown only while the restored search text is empty.
            if(ui.searchEdit.getText().length() > 0) ui.indexLayout.setVisibility(View.INVISIBLE);
            else ui.indexLayout.setVisibility(View.VISIBLE);

            //Was the search field focused?
            if(savedInstanceState.getBoolean("EDIT_SEARCH_FOCUSED"))
                ui.searchEdit.requestFocus();
            else
                ui.selectionModeGroup.requestFocus();

            //Was the search field activated?
            if(savedInstanceState.getBoolean("EDIT_SEARCH_ACTIVATED"))
                ui.searchEdit.setActivated(true);

            //Single or multiple selection mode
            if(savedInstanceState.getBoolean("RADIO_SINGLE_SET"))
            {
                ((RadioButton)ui.selectionModeGroup.getChildAt(0)).setChecked(true);
                // Choice mode follows the restored radio button: the first child means single
                // choice, the second multiple.
                ui.contactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
            else
            {
                ((RadioButton)ui.selectionModeGroup.getChildAt(1)).setChecked(true);
                ui.contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }

            // Only a button saved as clickable is changed here; it gets back its click and the
            // clear icon.
            if(savedInstanceState.getBoolean("BUTTON_SEARCH_CLICKABLE")) {
                ui.searchButton.setClickable(true);
                ui.searchButton.setImageResource(com.lannera.droidengerlite.R.drawable.ic_clear);
            }

            // Both are set only after a rotation; otherwise the array was saved as null and the
            // position as -1, and updateContacts skips them.
            checkedPositions = savedInstanceState.getIntArray("CONTACTS_ITEMS_CHECKED");
            firstVisiblePosition = savedInstanceState.getInt("CONTACTS_ITEM_FIRST");
        }
        else {
            //Freshly created so just set up list adapter
            ui.contactsList.setAdapter(contactsAdapter);
            restoring = false;
        }

        // Added after the restored text is set above, so that text does not reach the watcher,
        // while the handed-over recipient below does.
        ui.searchEdit.addTextChangedListener(textWatcher);

        // A recipient handed over by setSearchText before the view existed is typed into the
        // search field, so the watcher filters for it.
        if(searchText != null) {
            ui.searchEdit.setText(searchText);
            searchText = null;
        }

        this.handleCheckChanges = true;

        return layout;
    }

    /**
     * Only the adapter for the current source is told to redraw.
     */
    public final void refreshAdapters() {
        if(this.contactsSource)
            contactsAdapter.notifyDataSetChanged();
        else
            friendsAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only stores the text; it reaches the search field the next time onCreateView runs.
     */
    public final void setSearchText(String str) {
        this.searchText = str;
    }

    /**
     * Called with the loaded lists; a null contacts list means loading is still going on, and the
     * load bar is shown at the end. Each call also finishes a pending reload, recomputes contact
     * sections when needed, and applies checks and scroll position kept from before a rotation,
     * each of them once.
     */
    public final void updateContacts(List<ContactEntry> contacts, ArrayList<AccountType> friends) {
        // The main screen's loading bar is hidden before either adapter receives the new data.
        if(this.reloadPending)
            ((MessageList)getActivity()).getProgressBar().setVisibility(View.GONE);

        contactsAdapter.setEntries(contacts);
        contactsAdapter.notifyDataSetChanged();

        friendsAdapter.setAccounts(friends, filterListener);
        friendsAdapter.notifyDataSetChanged();

        // Finishing a reload disables the search button and sets restoring, so contact sections
        // are recomputed below even if the fragment is not visible.
        if(this.reloadPending) {
            ui.searchButton.setClickable(false);

            this.reloadPending = false;
            this.restoring = true;
        }

        if(contactsSource) { //Coming from contacts
            // A null list (still loading) keeps restoring set, so the sections come with the list.
            if(contacts != null && (this.restoring || this.isVisible())) {
                // When this branch is skipped, sections from an earlier list stay in place until a
                // later call or setDataSource recomputes them.
                this.sectionStarts = computeContactSections(contacts);
                this.restoring = false;
            }

            // Each saved key is selected in the adapter and passed to the activity's
            // selectAccountById.
            if(checkedPositions != null) {
                for(int i = 0; i < checkedPositions.length; i++) {
                    contactsAdapter.selectPosition(checkedPositions[i], true);
                    ((MessageList)getActivity()).selectAccountById(checkedPositions[i], this.contactsSource);
                }

                TextView counterView = ((MessageList)getActivity()).getWriteMessageCounter();

                // The counter shows 1 in single mode, whatever was saved; in multiple mode it
                // shows the number of keys, so three saved keys give "3".
                if(((RadioButton)ui.selectionModeGroup.getChildAt(0)).isChecked())
                    counterView.setText("1");
                else
                    counterView.setText(Integer.toString(checkedPositions.length));

                checkedPositions = null;
            }
        }
        else {
            if(checkedPositions != null) {
                for(int i = 0; i < checkedPositions.length; i++) {
                    friendsAdapter.setItemSelected(checkedPositions[i], true);

                    // Friends are looked up by the saved key; a key with no matching account is
                    // skipped.
                    AccountType account = (AccountType)friendsAdapter.findAccountById(checkedPositions[i]);

                    if(account != null) {
                        // contactIdList is read at the index that account.key has in keyList, so
                        // the two lists must be kept in the same order.
                        if(account.key != null)
                            ((MessageList)getActivity()).selectAccountById(Long.parseLong((String)ServiceNetworkMessaging.contactIdList.get(ServiceNetworkMessaging.keyList.indexOf(account.key))), true);
                        else
                            ((MessageList)getActivity()).addSelectedAccount(account);
                    }
                }

                TextView counterView = ((MessageList)getActivity()).getWriteMessageCounter();

                if(((RadioButton)ui.selectionModeGroup.getChildAt(0)).isChecked())
                    counterView.setText("1");
                else
                    counterView.setText(Integer.toString(checkedPositions.length));

                checkedPositions = null;
            }
        }

        // A scroll position saved before rotation is applied once and then reset to -1.
        if(firstVisiblePosition >= 0) {
            ui.contactsList.setSelection(firstVisiblePosition);
            firstVisiblePosition = -1;
        }

        if(contacts == null) ui.loadProgress.setVisibility(View.VISIBLE);
        else ui.loadProgress.setVisibility(View.GONE);
    }

    /**
     * Scans the list once, letter by letter, and records for each letter the first index whose
     * name starts with a character at or above it; the scan for each next letter starts where the
     * last one stopped. Example: names "1x", "adam", "bob", "carl" with letters '0', 'a', 'c' give
     * 0, 1, 3. The list must be sorted by first character for the positions to rise, and each
     * searchName must be non-empty.
     */
    private int[] computeContactSections(List<ContactEntry> contacts) {
        if(contacts != null) {
            //Get section positions for fast scroll bar
            int[] sections = new int[sectionLetters.length];
            int sectionPos = 0;
            // An empty list runs no inner loop, so every entry stays 0.
            int count = contacts.size();

            for(int i = 0; i < sections.length; i++) {
                for(int j = sectionPos; j < count; j++) {
                    // The comparison is by char code, so a name starting with a capital letter
                    // counts as at or above '0' but below 'a'.
                    if(contacts.get(j).searchName.charAt(0) >= sectionLetters[i]) {
                        sections[i] = j;
                        sectionPos = j;
                        break;
                    }
                    else {
                        // Example: if the last name is "mike" and the current letter is 'r', then
                        // 'r' and every later letter get count - 1.
                        if(j == count - 1) { //No more names at all of next letter so make sure rest are at end of list
                            for(int k = i; k < sections.length; k++)
                                sections[k] = count - 1;

                            // Setting i to the length ends the letter loop once the inner loop
                            // reaches the last name and stops.
                            i = sections.length;
                        }
                    }
                }
            }

            return sections;
        }

        return null;
    }

    /**
     * Works the same way as computeContactSections, but friends linked to a contact are placed by
     * lowerContactName (the lowercased contact name) and all others by name.
     */
    public final int[] computeFriendSections(ArrayList<AccountType> accounts) {
        // A null list gives null, and an empty one gives all zeros.
        if(accounts != null) {
            //Get section positions for fast scroll bar
            int[] sections = new int[sectionLetters.length];
            int sectionPos = 0;
            int count = accounts.size();

            for(int i = 0; i < sections.length; i++) {
                for(int j = sectionPos; j < count; j++) {
                    AccountType friend = accounts.get(j);

                    if(friend.key != null) {
                        if(friend.lowerContactName.charAt(0) >= sectionLetters[i]) {
                            sections[i] = j;
                            sectionPos = j;
                            break;
                        }
                        else {
                            if(j == count - 1) { //No more names at all of next letter so make sure rest are at end of list
                                for(int k = i; k < sections.length; k++)
                                    sections[k] = count - 1;

                                i = sections.length;
                            }
                        }
                    }
                    else {
                        if(friend.name.charAt(0) >= sectionLetters[i]) {
                            sections[i] = j;
                            sectionPos = j;
                            break;
                        }
                        else {
                            if(j == count - 1) { //No more names at all of next letter so make sure rest are at end of list
                                for(int k = i; k < sections.length; k++)
                                    sections[k] = count - 1;

                                i = sections.length;
                            }
                        }
                    }
                }
            }

            return sections;
        }

        return null;
    }

    /**
     * Needs the created view, since it sets margins through getView() and writes to ui. For
     * contacts, the sections are computed here from the given list; for friends, sectionStarts is
     * left as it was.
     */
    public final void setDataSource(boolean sourceContacts, List<ContactEntry> contacts) {
        this.contactsSource = sourceContacts;

        if(this.contactsSource) { //Coming from contacts
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getView().getLayoutParams();
            layoutParams.rightMargin = sideMarginPx;
            layoutParams.leftMargin = 0;

            getView().setLayoutParams(layoutParams);
            this.restoring = false;

            ui.titleText.setText(com.lannera.droidengerlite.R.string.UI_NEWMESSAGE_TITLE);
            ui.searchEdit.setHint(com.lannera.droidengerlite.R.string.UI_SEARCHBAR_HINT_NEWMESSAGE);
            ui.contactsList.setAdapter(contactsAdapter);
            sectionStarts = computeContactSections(contacts);
        }
        else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getView().getLayoutParams();
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = sideMarginPx;

            getView().setLayoutParams(layoutParams);
            this.restoring = true;

            ui.titleText.setText(com.lannera.droidengerlite.R.string.UI_FRIENDSONLINE_TITLE);
            ui.searchEdit.setHint(com.lannera.droidengerlite.R.string.UI_SEARCHBAR_HINT_FRIENDSONLINE);
            ui.contactsList.setAdapter(friendsAdapter);
        }

        // Runs only once and reads the measured cell sizes, so the strip must already be laid out.
        // The text size is the smaller of height and width minus 4 px, so a 40 x 37 px cell gets
        // 33 px text.
        if(this.needsTextSize) {
            for(int i = 0; i < ui.indexLetters.length; i++) {
                int height = ui.indexLetters[i].getHeight();
                int width = ui.indexLetters[i].getWidth();

                if(height < width)
                    ui.indexLetters[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, height - 4);
                else
                    ui.indexLetters[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, width - 4);
            }

            needsTextSize = false;
        }
    }

    /**
     * When fromContacts is true, the tips use the new-message wording; when false, they use the
     * friends-online wording. The scroll tip is shown or hidden together with the other two.
     */
    public final void showTips(boolean visible, boolean fromContacts) {
        if(visible) {
            // The tip views are looked up through getView() on each call, so the view must exist.
            LinearLayout layoutTip1 = (LinearLayout)getView().findViewById(com.lannera.droidengerlite.R.id.llaTipNewMessageSearch);
            LinearLayout layoutTip2 = (LinearLayout)getView().findViewById(com.lannera.droidengerlite.R.id.llaTipNewMessageGroup);

            if(fromContacts) {
                TextView searchTxt = (TextView)layoutTip1.findViewById(com.lannera.droidengerlite.R.id.txtTipNewMessageSearch);
                searchTxt.setText(com.lannera.droidengerlite.R.string.TIPS_SEARCH_NEW_MSG);

                TextView multiselectTxt = (TextView)layoutTip2.findViewById(com.lannera.droidengerlite.R.id.txtTipNewMessageMultiselect);
                multiselectTxt.setText(com.lannera.droidengerlite.R.string.TIPS_MULTISELECT_NEW_MSG);
            }
            else {
                TextView searchTxt = (TextView)layoutTip1.findViewById(com.lannera.droidengerlite.R.id.txtTipNewMessageSearch);
                searchTxt.setText(com.lannera.droidengerlite.R.string.TIPS_SEARCH_FRIEND_ONLINE);

                TextView multiselectTxt = (TextView)layoutTip2.findViewById(com.lannera.droidengerlite.R.id.txtTipNewMessageMultiselect);
                multiselectTxt.setText(com.lannera.droidengerlite.R.string.TIPS_MULTISELECT_FRIEND_ONLINE);
            }

            layoutTip1.setVisibility(View.VISIBLE);
            layoutTip2.setVisibility(View.VISIBLE);

            RelativeLayout scrollingLayout = (RelativeLayout)getView().findViewById(com.lannera.droidengerlite.R.id.rlaTipNewMessageScroll);
            scrollingLayout.setVisibility(View.VISIBLE);
        }
        else {
            LinearLayout layoutTip1 = (LinearLayout)getView().findViewById(com.lannera.droidengerlite.R.id.llaTipNewMessageSearch);
            LinearLayout layoutTip2 = (LinearLayout)getView().findViewById(com.lannera.droidengerlite.R.id.llaTipNewMessageGroup);

            layoutTip1.setVisibility(View.GONE);
            layoutTip2.setVisibility(View.GONE);

            RelativeLayout scrollingLayout = (RelativeLayout)getView().findViewById(com.lannera.droidengerlite.R.id.rlaTipNewMessageScroll);
            scrollingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // While a reload is pending, contact checks are cleared, the margin moves back to the
        // contacts side and the letter text is sized again; reloadPending stays set until
        // updateContacts clears it.
        if(this.reloadPending) {
            contactsAdapter.deselectAll();

            //Position listview and associated axis to appropriate left or right alignment
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getView().getLayoutParams();
            layoutParams.rightMargin = sideMarginPx;
            layoutParams.leftMargin = 0;

            getView().setLayoutParams(layoutParams);

            // Same sizing as in setDataSource, but without the needsTextSize check.
            for(int i = 0; i < ui.indexLetters.length; i++) {
                int height = ui.indexLetters[i].getHeight();
                int width = ui.indexLetters[i].getWidth();

                if(height < width)
                    ui.indexLetters[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, height - 4);
                else
                    ui.indexLetters[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, width - 4);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        //Checked items and list position are only kept when the screen rotation has changed
        int[] selectedIds = null;
        // Defaults that are saved when the rotation has not changed: no checked keys and no scroll
        // position.
        int firstPosition = -1;

        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        // Checks are collected and then cleared from the adapter. If the number collected differs
        // from the selected count, both values fall back to their "nothing saved" defaults.
        if(display.getRotation() != rotation) {
            // The current rotation is compared with the one read in onCreateView.
            SparseBooleanArray selection;

            if(contactsSource) {
                selection = contactsAdapter.selectionMap();
                selectedIds = new int[contactsAdapter.selectedCount()];

                int arrayPos = 0;

                // Collects the keys whose value is true and stops once the array holds the
                // selected count. Example: a map {2: true, 5: false, 8: true} with count 2 gives
                // [2, 8].
                for(int i = 0; arrayPos < selectedIds.length && i < selection.size(); i++) {
                    if(selection.valueAt(i)) {
                        selectedIds[arrayPos] = selection.keyAt(i);
                        arrayPos++;
                    }
                }

                firstPosition = ui.contactsList.getFirstVisiblePosition();

                // The adapter's checks are cleared once they are collected, whether or not the
                // count matched.
                contactsAdapter.deselectAll();

                if(arrayPos != selectedIds.length) {
                    selectedIds = null;
                    firstPosition = -1;
                }
            }
            else {
                selection = friendsAdapter.getSelectedPositions();
                selectedIds = new int[friendsAdapter.getSelectedCount()];

                int arrayPos = 0;

                for(int i = 0; arrayPos < selectedIds.length && i < selection.size(); i++) {
                    if(selection.valueAt(i)) {
                        selectedIds[arrayPos] = selection.keyAt(i);
                        arrayPos++;
                    }
                }

                firstPosition = ui.contactsList.getFirstVisiblePosition();

                friendsAdapter.clearSelection();

                if(arrayPos != selectedIds.length) {
                    selectedIds = null;
                    firstPosition = -1;
                }
            }
        }

        // These keys are the ones onCreateView reads back when savedInstanceState is not null.
        outState.putString("EDIT_SEARCH_TEXT", ui.searchEdit.getText().toString());
        outState.putBoolean("EDIT_SEARCH_FOCUSED", ui.searchEdit.isFocused());
        outState.putBoolean("EDIT_SEARCH_ACTIVATED", ui.searchEdit.isActivated());
        outState.putBoolean("RADIO_SINGLE_SET", ((RadioButton)ui.selectionModeGroup.getChildAt(0)).isChecked());
        outState.putInt("CONTACTS_ITEM_FIRST", firstPosition);
        // May be null; getIntArray then returns null on restore, which leaves checkedPositions
        // null.
        outState.putIntArray("CONTACTS_ITEMS_CHECKED", selectedIds);
        outState.putBoolean("BUTTON_SEARCH_CLICKABLE", ui.searchButton.isClickable());
        outState.putBoolean("DATA_SOURCE_CONTACTS", contactsSource);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        // Listeners are detached before the fields they use are set to null.
        ui.contactsList.setOnItemClickListener(null);
        ui.selectionModeGroup.setOnCheckedChangeListener(null);
        ui.searchEdit.removeTextChangedListener(textWatcher);
        ui.searchButton.setOnClickListener(null);
        ui.indexLayout.setOnTouchListener(null);

        // The list lets go of the adapter before both adapter fields are dropped; onCreateView
        // makes new ones.
        ui.contactsList.setAdapter(null);
        contactsAdapter = null;
        friendsAdapter = null;

        itemClickListener = null;
        radioListener = null;
        textWatcher = null;
        searchButtonListener = null;
        indexTouchListener = null;
        filterListener = null;

        //Destroy all fields references and the container that views themselves are added to
        ui.titleText = null;
        ui.contactsList = null;
        ui.selectionModeGroup = null;
        ui.searchEdit = null;

        for(int i = 0; i < ui.indexLetters.length; i++)
            ui.indexLetters[i] = null;

        ui.indexLetters = null;
        // Letters are removed from the strip before it is released. super.onDestroyView() runs last, after
        // every reference has been dropped.
        ui.indexLayout.removeAllViews();
        ui.indexLayout = null;
        ui.loadProgress = null;
        ui = null;

        // The arrays are dropped too; onCreateView rebuilds sectionLetters and sectionStarts.
        sectionLetters = null;
        checkedPositions = null;
        sectionStarts = null;

        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
