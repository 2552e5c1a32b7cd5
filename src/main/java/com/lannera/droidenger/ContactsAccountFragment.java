/*
 * Shows one messaging account's contacts in a two-way grid, with a toolbar for multiple selection,
 * online and synchro filters, a message button and a bar that lists the NO-Synchro contacts. The
 * owning ContactsAccountActivity registers the page through bindPage and later hands it the
 * account list through setAccounts. refreshRoster and updateViews then redraw the adapter and the
 * toolbar. updateViews reads the views holder that onDestroyView sets to null, so the attached
 * flag guards it. Selection and scroll position survive a rotation: onSaveInstanceState saves them
 * and setAccounts and updateViews replay them, while contacts picked through pickContact come back
 * in onActivityResult and are written to the account and message databases.
 */
package com.lannera.droidenger;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
* A fragment that shows the contacts of one messaging account in a grid.
*/
public final class ContactsAccountFragment extends Fragment {
  // Instance State keys:
  private static final String GROUP_MSG_CHECKED = "GROUP_MSG_CHECKED";            
  /**
   * Bundle keys written by onSaveInstanceState. The filter and online keys are read back in
   * onCreate, and the scroll and checked-item keys in onCreateView.
   */
  private static final String IMFILTER_ONLINE = "IMFILTER_ONLINE";
  private static final String IMFILTER_SYNCHRO = "IMFILTER_SYNCHRO";
  private static final String IMCONTACTS_ITEM_FIRST = "IMCONTACTS_ITEM_FIRST";
  private static final String IMCONTACTS_ITEMS_CHECKED = "IMCONTACTS_ITEMS_CHECKED";
  private static final String ACCOUNT_ONLINE = "ACCOUNT_ONLINE";
  // Instance State keys - argument passed at construction:
  static final String ACCOUNT_NAME = "ACCOUNT_NAME";
  /**
   * Together with ACCOUNT_NAME, these are argument keys read once in onCreate from getArguments. A
   * missing byte or int argument reads as 0, so a page built without INDEX behaves as page 0.
   */
  static final String ACCOUNT_NICK = "ACCOUNT_NICK";
  static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
  static final String INDEX = "INDEX";
  /**
   * Request code given to the delete progress dialog as its target code. showDeleteProgress also
   * stores it in pendingAction while that deletion is running.
   */
  private static final int TASK_DELETE_NOSYNCHRO_CONTACTS = 1;
  private static final String DELETE_NOSYNCHRO_PROGRESS_DIALOG = "DELETE_NOSYNCHRO_PROGRESS_DIALOG";        
  // Variables used to restore state after instance persistence (rotation):
  private int[] checkedItems;
  /**
   * -1 means there is no scroll position to restore. updateViews scrolls to any value of 0 or more
   * once, then sets it back to -1.
   */
  private int firstVisibleItem = -1;
  // UI:
  MessageListViewHolder views;
  /**
   * Display rotation at creation. onSaveInstanceState saves the selection and scroll position only
   * when the current rotation differs from this one.
   */
  private int initialRotation;
  // Account identification & contact information:
  private String accountName, accountNick;
  /**
   * Joined straight into the SQL where clause of the database updates; being a byte, it always
   * appears there as a plain number.
   */
  private byte accountType;
  /**
   * The same list object is handed to the adapter by setAccounts. It is sorted in place after a
   * contact link changes, so its order must stay in step with what the adapter shows.
   */
  ArrayList accounts;
  /**
   * This page's position in the activity. It is passed to bindPage and refreshPagePresence, and
   * compared with getSelectedAccount to decide whether the tips are shown.
   */
  int index;
  // Account's adapter:
  ContactListAdapter adapter;
  // Number of NO-Synchro contacts, kept at the end of the accounts list:
  private int noSynchroCount;
  // Filter toggle setings: 
  boolean filterOnline = false, filterSynchro = false;
  // Is the parent account online:
  private boolean accountOnline;
  // States:
  public boolean attached = false;  
  /**
   * Set when onCreateView makes the tip overlays visible, and cleared by hideTips.
   */
  public boolean tipShown = false;
  // Selected contact:
  int selectedId;
  /**
   * Last sync value received by setAccounts; the int argument is widened to long on assignment.
   */
  private long accountSync;
  /**
   * 0 while idle; showDeleteProgress sets it to TASK_DELETE_NOSYNCHRO_CONTACTS.
   */
  private byte pendingAction;


  
  
  
  // LISTENERS -----------------------------------------------------------------------------  

  // Single tap: while multiple selection is on, toggles the item's selection;
  // otherwise opens a chat with the tapped account.
  AdapterView.OnItemClickListener itemClickListener = new AccountItemClickListener(this);
  
  // Same as the above but for the grid view:
  com.jess.ui.TwoWayAdapterView.OnItemClickListener gridItemClickListener = new AccountGridClickListener(this);
  
  // Long tap on an item:
  AdapterView.OnItemLongClickListener itemLongClickListener = new AccountItemLongClickListener(this);
  
  // Same as the above but used for the grid view
  com.jess.ui.TwoWayAdapterView.OnItemLongClickListener gridItemLongClickListener = new AccountLongClickHandler(this);
  
  // Listener of the button that deletes the NO-Synchro accounts:
  View.OnClickListener deleteClickListener = new ManageAccountClickListener(this);
   
  // Listens for selection mode changes:
  View.OnClickListener selectionClickListener = new SelectionToggleListener(this);
  
  // Listener of the message button:
  View.OnClickListener messageClickListener = new SelectedAccountsClickListener(this);
  
  // Online filter toggle:
  View.OnClickListener onlineFilterClickListener = new OnlineFilterClickListener(this);
  
  // Synchro filter toggle:
  View.OnClickListener contactFilterClickListener = new SynchroFilterClickListener(this);

  
  
  
  
  // ---------------------------------------------------------------------------------
  // METHODS -------------------------------------------------------------------------
  // --------------------------------------------------------------------------------- 



  @Override
  public final void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
  
  
  
  /**
   * Handles results from the contact picker started by pickContact. Request code 0 links a picked
   * contact to the selected account and code 1 replaces the linked contact. Any other code, or a
   * result other than RESULT_OK, only shows the aborted toast. Code 2 with RESULT_OK matches
   * neither branch and does nothing.
   */
  @Override
  public final void onActivityResult(final int requestCode, 
                                     final int resultCode, final Intent data) {
    if (((requestCode != 0) && (requestCode != 1) &&
         (requestCode != 2)) || (resultCode != Activity.RESULT_OK)) {
      Toast.makeText(getActivity().getApplicationContext(), com.lannera.droidengerlite.R.string.TOAST_OPERATION_ABORTED, 
                     Toast.LENGTH_SHORT).show();
    } else if ((requestCode == 0) || (requestCode == 1)) {
      // data is used without a null check, so an OK result for codes 0 and 1 has to carry the
      // picked contact's URI.
      Uri pickedUri = data.getData();
      // The projection order fixes the column indices used below: 0 is the display name, 1 the
      // lookup key, 2 the id and 3 the visible-group flag.
      Cursor cursor = 
      getActivity().getContentResolver().query(pickedUri, 
                                         new String[] {
                                                       ContactsContract.Contacts.DISPLAY_NAME, 
                                                       ContactsContract.Contacts.LOOKUP_KEY,
                                                       ContactsContract.Contacts._ID,
                                                       ContactsContract.Contacts.IN_VISIBLE_GROUP
                                                      }, null, null, null);      
      // Exactly one row is expected. Zero or several rows take the final else branch, which only
      // closes the cursor and shows the add or edit error.
      if (cursor.getCount() == 1) {
        String name, key, contactUri;
        long id;
        boolean visible;
        cursor.moveToFirst();
        // A contact that is in no visible group is refused before anything is stored, in memory or
        // in a database.
        visible = (cursor.getInt(3) > 0);
        if (!visible) {
          cursor.close();
          Toast.makeText(getActivity().getApplicationContext(), 
                         com.lannera.droidengerlite.R.string.TOAST_ERROR_SYNCHRO_CONTACT_NOT_VISIBLE,
                         Toast.LENGTH_LONG).show();
        } else {
          name = cursor.getString(0);
          key = cursor.getString(1);
          id = cursor.getLong(2);
          // Built from the numeric contact id. After the database step it is passed to putAccount
          // or updateAccount as the key for the account.
          contactUri = (ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)).toString();
          cursor.close();
          // If selectedId matches no account in the adapter, nothing is written and the picked
          // contact is dropped without a message.
          AccountType account = adapter.findAccountById(selectedId);
          if (account != null) {
            // The in-memory account gets its new name and key before the database write runs. A
            // failed write below therefore does not restore these fields.
            account.contactName = name;
            // lowerContactName is lower-cased with a fixed locale so the result does not depend on the
            // device language.
            account.lowerContactName = name.toLowerCase(Locale.ENGLISH);
            account.key = key;
            // Both databases are opened and both transactions begun before any write, so the
            // account row and the key row are handled inside one try block.
            SQLiteDatabase accountDatabase = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
            SQLiteDatabase messageDatabase = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
            accountDatabase.beginTransaction();
            messageDatabase.beginTransaction();
            try {
              ContentValues values = new ContentValues();
              values.put("contact_name", name);
              values.put("key", key);
              // Matches the row by the contact's account name, the owning user account and the
              // account type.
              int updatedRows = accountDatabase.update("im_contacts_accounts", values,
                  "account=? AND user_account=? AND type=" + accountType,
                  new String[] {account.name, accountName});
              // Any count other than one jumps to the catch block, which skips
              // setTransactionSuccessful, so endTransaction in finally rolls the update back. The
              // catch then shows the add error for code 0 or the edit error for code 1.
              if (updatedRows != 1) {
                throw new Exception();
              }
              accountDatabase.setTransactionSuccessful();
              adapter.notifyDataSetChanged();
              // Checks whether keys_validity already holds a row for this lookup key.
              Cursor currentKeyCursor = 
              messageDatabase.query("keys_validity",
                                    new String[] {
                                                  "key"
                                                 },
                        "key=?", new String[] {key}, null, null, null);
              try {
                // Only a key not yet known is inserted, with current_key equal to key, and then
                // registered with the service through addKey. A key that is already known leaves
                // the message database unchanged.
                if (currentKeyCursor.getCount() <= 0) {
                  values = new ContentValues();
                  values.put("current_key", key);
                  values.put("key", key);
                  values.put("contact_name", name);
                  // Turns the lookup key into the contact's current lookup URI. That string is
                  // stored in contact_uri and also passed to addKey.
                  Uri contactUriObject = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(),
                                         Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key));
                  String lookupUri = contactUriObject.toString();
                  values.put("contact_uri", lookupUri);
                  messageDatabase.insert("keys_validity", null, values);
                  // The message transaction is marked successful only on this insert path. On the
                  // other path the transaction ends with nothing written.
                  messageDatabase.setTransactionSuccessful();
                  ServiceNetworkMessaging.addKey(key, lookupUri, name);
                }
              } finally {
                // Has its own finally, so the cursor is closed even when the lookup or the insert
                // throws.
                currentKeyCursor.close();
              }              
            } catch (Exception e) { 
              // Inside this branch the code is either 0, which reports an add error, or 1, which
              // reports an edit error.
              if (requestCode == 0) { 
                Toast.makeText(getActivity().getApplicationContext(), 
                               com.lannera.droidengerlite.R.string.TOAST_ERROR_ADDING_ACCOUNT_TO_CONTACT,
                               Toast.LENGTH_LONG).show();
              } else {
                Toast.makeText(getActivity().getApplicationContext(), 
                               com.lannera.droidengerlite.R.string.TOAST_ERROR_EDITING_ACCOUNT_TO_CONTACT,
                               Toast.LENGTH_LONG).show();
              }
            } finally {
              // Both transactions are ended first, then the two handles are closed, then the
              // service's two database helpers.
              accountDatabase.endTransaction();
              messageDatabase.endTransaction();  
              accountDatabase.close();
              messageDatabase.close();
              ServiceNetworkMessaging.accountDatabase.close();
              ServiceNetworkMessaging.messageDatabase.close();
            }
            // Runs after the finally block whatever the write outcome. Code 0 adds the account to
            // the activity under contactUri and code 1 updates it there.
            if (requestCode == 0) {
              ((ContactsAccountActivity) getActivity()).putAccount(contactUri, account);
            } else if (requestCode == 1) {
              ((ContactsAccountActivity) getActivity()).updateAccount(contactUri, account);
            }
            // The list is re-sorted because the contact name and lowerContactName just changed. refreshRoster
            // then rebuilds the selection and reapplies the filters on the new order.
            Collections.sort(accounts);
            refreshRoster();   
            ((ContactsAccountActivity) getActivity()).sortContacts();
          }
        }
      } else {
        // Reached when the picker returns no single row: the cursor is closed and only the error
        // toast for the request code is shown.
        cursor.close();
        if (requestCode == 0) { 
          Toast.makeText(getActivity().getApplicationContext(), 
                         com.lannera.droidengerlite.R.string.TOAST_ERROR_ADDING_ACCOUNT_TO_CONTACT,
                         Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(getActivity().getApplicationContext(), 
                         com.lannera.droidengerlite.R.string.TOAST_ERROR_EDITING_ACCOUNT_TO_CONTACT,
                         Toast.LENGTH_LONG).show();
        }
      }
    }
  }  
  
 
  
  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    // Reads the page arguments, creates the adapter and restores the filter flags. No views exist
    // yet, so all UI work waits for onCreateView.
    super.onCreate(savedInstanceState);
    // Get account requirements from the fragment initial bundle and store them
    // locally for later use:
    final Bundle bundle = this.getArguments();
    accountName = bundle.getString(ACCOUNT_NAME);
    accountNick = bundle.getString(ACCOUNT_NICK);
    accountType = bundle.getByte(ACCOUNT_TYPE);
    index = bundle.getInt(INDEX);
    noSynchroCount = 0;
    attached = false;
    // Create the custom adapter:
    adapter = new ContactListAdapter(getActivity().getApplicationContext());
    pendingAction = 0;
    // Only the filters and the online flag are read here. The checked items and scroll position
    // are read in onCreateView and applied later by setAccounts and updateViews.
    if (savedInstanceState != null) {
      accountOnline = savedInstanceState.getBoolean(ACCOUNT_ONLINE);
      filterOnline = savedInstanceState.getBoolean(IMFILTER_ONLINE);
      filterSynchro = savedInstanceState.getBoolean(IMFILTER_SYNCHRO);
    } else {
      accountOnline = false;
      filterOnline = false;
      filterSynchro = false;
    }
    // Used for restoring selection status:
    initialRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
    // On first creation the page registers with the activity here. After a recreation,
    // onCreateView registers it instead, once the views exist and attached is true.
    if (savedInstanceState == null) {
      ((ContactsAccountActivity) getActivity()).bindPage(this, index);
    }
  }
  
  

  /**
   * Inflates the layout, fills the views holder, wires every toolbar listener and the grid, then
   * draws the current state through updateViews.
   */
  @Override  
  public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, 
                           final Bundle savedInstanceState) {
    // Inflate the main layout for this fragment:
    final View fragmentMainView = layoutInflater.inflate(com.lannera.droidengerlite.R.layout.
                                                         contacts_grid_account_fragment_layout,
                                                         container, false);
    // Create the UI elements:
    views = new MessageListViewHolder();
    views.titleText = (TextView) fragmentMainView.findViewById(
        com.lannera.droidengerlite.R.id.txtAccountValueAccountsFragment);
    views.subtitleText = (TextView) fragmentMainView.findViewById(
        com.lannera.droidengerlite.R.id.txtNicknameValueAccountsFragment);
    views.deleteButton = (ImageButton) fragmentMainView.findViewById(
        com.lannera.droidengerlite.R.id.btnDeleteAccountsNoSynchro); 
    views.containerLayout = (LinearLayout) fragmentMainView.findViewById(
        com.lannera.droidengerlite.R.id.llaAccountsNoSynchroToDelete);
    views.selectionToggle = (ToggleButton) fragmentMainView.
                                           findViewById(com.lannera.droidengerlite.R.id.tbnContactsMultipleSelection);
    views.countButton = (Button) fragmentMainView.findViewById(com.lannera.droidengerlite.R.id.btnMessage);
    views.onlineToggle = (ToggleButton) fragmentMainView.findViewById(
        com.lannera.droidengerlite.R.id.tbnOnlineFilter);
    views.synchroToggle = (ToggleButton) fragmentMainView.findViewById(
        com.lannera.droidengerlite.R.id.tbnContactFilter);
    views.progressBar = (ProgressBar) fragmentMainView.findViewById(
        com.lannera.droidengerlite.R.id.pgbContactsListAccount);
    // Views of the NO-Synchro bar:
    views.noSynchroImages = new ArrayList();
    views.noSynchroNames = new ArrayList();
    // Restore the checked items and the first visible item:
    if (savedInstanceState != null) { 
      // These stay pending until setAccounts and updateViews apply them. checkedItems is null, and
      // firstVisibleItem -1, when the rotation had not changed before saving.
      checkedItems = savedInstanceState.getIntArray(IMCONTACTS_ITEMS_CHECKED);
      firstVisibleItem = savedInstanceState.getInt(IMCONTACTS_ITEM_FIRST);
    }
    // Set view listeners:
    views.deleteButton.setOnClickListener(deleteClickListener);
    views.selectionToggle.setOnClickListener(selectionClickListener);
    views.countButton.setOnClickListener(messageClickListener);
    views.onlineToggle.setOnClickListener(onlineFilterClickListener);
    views.synchroToggle.setOnClickListener(contactFilterClickListener);
    // Both orientations use the grid; in landscape the account and the nick
    // share one line, in portrait they are shown on two:
    final int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
    // Only rotations of 90 or 270 take this branch. For example, with ROTATION_90 the title reads
    // "name / nick" and the subtitle is empty, while ROTATION_0 puts the name and the nick on
    // separate lines.
    if ((orientation != Surface.ROTATION_0) && (orientation != Surface.ROTATION_180)) {
      views.twoWayGrid = (TwoWayGridView) fragmentMainView.findViewById
                                              (com.lannera.droidengerlite.R.id.contacts_list_account_layout);
      views.twoWayGrid.setOnItemClickListener(gridItemClickListener);
      views.twoWayGrid.setOnItemLongClickListener(gridItemLongClickListener);
      // The list listeners are not used:
      itemClickListener = null;
      itemLongClickListener = null;
      // Set the adapter:
      views.twoWayGrid.setAdapter(adapter);
      // Set the top text of the contact:
      views.titleText.setText(accountName + " / " + accountNick);
      views.subtitleText.setText(null);
    } else {
      views.twoWayGrid = (TwoWayGridView) fragmentMainView.findViewById
                                                         (com.lannera.droidengerlite.R.id.contacts_list_account_layout);
      views.twoWayGrid.setOnItemClickListener(gridItemClickListener);
      views.twoWayGrid.setOnItemLongClickListener(gridItemLongClickListener);
      // The list listeners are not used:
      itemClickListener = null;
      itemLongClickListener = null;
      // Set the adapter:
      views.twoWayGrid.setAdapter(adapter);
      // Set the top text of the contact:
      views.titleText.setText(accountName);
      views.subtitleText.setText(accountNick);
    }
    // Views are ready:
    attached = true;
    // When recreated from a saved state, register with the activity again:
    if (savedInstanceState != null) { 
      ((ContactsAccountActivity) getActivity()).bindPage(this, index);
    }
    // Update the UI:
    updateViews();
    // Show tips if it's the last selected item:
    if (ServiceNetworkMessaging.shouldShowTips() &&
        ((ContactsAccountActivity) getActivity()).getSelectedAccount() == index) {
      // The tip layout may be missing from the inflated layout, so the three tips are shown only
      // when it is found.
      if (fragmentMainView.findViewById(com.lannera.droidengerlite.R.id.rlaTipSelectFriends) != null) {
        tipShown = true;
        fragmentMainView.
        findViewById(com.lannera.droidengerlite.R.id.rlaTipSelectFriends).setVisibility(View.VISIBLE);
        fragmentMainView.
        findViewById(com.lannera.droidengerlite.R.id.llaTipPressFriend).setVisibility(View.VISIBLE);
        fragmentMainView.
        findViewById(com.lannera.droidengerlite.R.id.llaTipFilterFriends).setVisibility(View.VISIBLE);
      }
    }
    return fragmentMainView;
  }  

  
  
  @Override
  public final void onPause() {
    super.onPause();
  }  
  
  
  
  @Override
  public final void onDestroyView() {
    // attached goes false before the views are cleared, so a later refreshRoster skips
    // updateViews, which would otherwise dereference the null holder.
    attached = false;
    // Listeners and the adapter are removed from whichever grid holder field is set.
    if (views.gridView != null) {
      views.gridView.setOnItemClickListener(null);
      views.gridView.setOnItemLongClickListener(null);
    } else {
      views.twoWayGrid.setOnItemClickListener(null);
      views.twoWayGrid.setOnItemLongClickListener(null);
    }
    views.deleteButton.setOnClickListener(null);
    views.selectionToggle.setOnClickListener(null);   
    views.countButton.setOnClickListener(null);
    views.onlineToggle.setOnClickListener(null);
    views.synchroToggle.setOnClickListener(null);
    if (views.gridView != null) {
      views.gridView.setAdapter(null);
    } else {
      views.twoWayGrid.setAdapter(null);
    }
    // Drops the NO-Synchro rows that updateViews built.
    views.containerLayout.removeAllViews();
    // Reset the views object:
    views.titleText = null;
    views.subtitleText = null;
    views.gridView = null;
    views.twoWayGrid = null;
    views.deleteButton = null;
    views.containerLayout = null;
    views.noSynchroImages = null;
    views.noSynchroNames = null;
    views.selectionToggle = null;
    views.countButton = null;
    views.onlineToggle = null;
    views.synchroToggle = null;
    views.progressBar = null;
    // From here until the next onCreateView, views is null. onSaveInstanceState checks for this,
    // and other callers rely on attached.
    views = null;
    super.onDestroyView();
  }
  

  
  @Override
  public final void onDestroy() {
    // Drops the listeners and empties the adapter before releasing it. refreshRoster checks for
    // the null adapter that this leaves behind.
    itemClickListener = null;
    itemLongClickListener = null;
    deleteClickListener = null;
    selectionClickListener = null;
    messageClickListener = null;
    contactFilterClickListener = null;
    onlineFilterClickListener = null;
    adapter.setAccounts(null, 0, false);
    adapter.notifyDataSetChanged();
    adapter = null;
    accounts = null;
    super.onDestroy();
  }
  

  
  @Override
  public final void onSaveInstanceState(final Bundle outState) {
    // -1 and null mean there is nothing to restore. These are the values saved when the rotation
    // has not changed.
    int firstVisible = -1;
    int[] indices = null;
    if (getActivity().getWindowManager().getDefaultDisplay().
        getRotation() != initialRotation) {
      // The selection is captured only when the display rotation differs from the one seen in
      // onCreate.
      SparseBooleanArray positions = adapter.getCheckedStates();      
      // Sized by the selected count and filled by walking the sparse array until that many true
      // entries are found. For example, states {3:true, 5:false, 8:true} with a count of 2 give
      // [3, 8].
      indices = new int[adapter.getSelectedCount()];
      int filled = 0;
      int i = 0;
      while (filled < indices.length) {
        if (positions.valueAt(i)) {
          indices[filled++] = positions.keyAt(i);
        }
        i++;
      }
      if (views != null) {
        if (views.gridView != null) {
          firstVisible = views.gridView.getFirstVisiblePosition();
        } else {
          firstVisible = views.twoWayGrid.getFirstVisiblePosition();
        }
      }
      // The adapter's selection is cleared once saved, so after recreation it comes back only from
      // the saved indices.
      adapter.clearSelection();
    }
    // Save the necessary objects:    
    if (views != null) {
      // views is null after onDestroyView, so the toggle state is saved only while the views
      // exist.
      outState.putBoolean(GROUP_MSG_CHECKED, views.selectionToggle.isChecked());
    }
    outState.putInt(IMCONTACTS_ITEM_FIRST, firstVisible);
    outState.putIntArray(IMCONTACTS_ITEMS_CHECKED, indices);
    outState.putBoolean(IMFILTER_ONLINE, filterOnline);
    outState.putBoolean(IMFILTER_SYNCHRO, filterSynchro);
    outState.putBoolean(ACCOUNT_ONLINE, accountOnline);
    super.onSaveInstanceState(outState);
  }
  

  
  /**
   * Refreshes the presence of this page's account.
   */
  @Override
  public final void onStart() {
    super.onStart();
    // Refresh the account's presence through the main activity:
    ((ContactsAccountActivity) getActivity()).refreshPagePresence(index);
  }

  
  
  @Override
  public final void onStop() {
    super.onStop();
  }

  
  
  @Override
  public final void onResume() {
    super.onResume();
  }
  
  
  
  /**
   * Unlinks the selected account from its contact. It clears the name and key in memory, stores
   * "~" as the contact name with a null key, then tells the activity and re-sorts. If selectedId
   * matches no account, nothing happens.
   */
  public final void removeContactAccount() {
    AccountType account = adapter.findAccountById(selectedId);
    if (account != null) {
      account.contactName = null;
      account.key = null;
      SQLiteDatabase accountDatabase = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
      accountDatabase.beginTransaction();
      try {
        ContentValues values = new ContentValues();
        values.put("contact_name", "~");
        values.put("key", (String) null);
        int updatedRows = accountDatabase.update("im_contacts_accounts", values,
            "account=? AND user_account=? AND type=" + accountType,
            new String[] {account.name, accountName});
        // Any count other than one rolls the update back through the catch and finally blocks and
        // shows the remove error.
        if (updatedRows != 1) {
          throw new Exception();
        }
        accountDatabase.setTransactionSuccessful();
        adapter.notifyDataSetChanged();
      } catch (Exception e) { 
        Toast.makeText(getActivity().getApplicationContext(), 
                       com.lannera.droidengerlite.R.string.TOAST_ERROR_REMOVING_ACCOUNT_TO_CONTACT,
                       Toast.LENGTH_LONG).show();
      } finally {
        accountDatabase.endTransaction();
        accountDatabase.close();
        ServiceNetworkMessaging.accountDatabase.close();
      }
      ((ContactsAccountActivity) getActivity()).removeContact(account);
      // Re-sorted because contactName just changed; refreshRoster then rebuilds the selection and
      // the filters on the new order.
      Collections.sort(accounts);
      refreshRoster();
      ((ContactsAccountActivity) getActivity()).sortContacts();
    }
  }
    
  
  
  /**
   * Refreshes the presence of this page's account each time the page becomes visible to the user.
   */
  @Override
  public final void setUserVisibleHint(final boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // The pager marks its first page visible before the page is attached; onStart refreshes it then.
    if (isVisibleToUser && (getActivity() != null)) {
      ((ContactsAccountActivity) getActivity()).refreshPagePresence(index);
    }
  }
  

  
  /*
   * Sets the accounts shown by this fragment; null clears them:
   */
  public final void setAccounts(final ArrayList accountList, final int validContacts, 
                                final int sync, final boolean online) {
    // A null list clears the page only if it held a list, resetting selection, scroll, filters and
    // the online flag. A second null call does nothing.
    if (accountList == null) {
      if (accounts != null) {
        accounts = null;
        adapter.setAccounts(null, 0, false);
        adapter.notifyDataSetChanged();            
        checkedItems = null;
        firstVisibleItem = -1;
        filterOnline = false;
        filterSynchro = false;
        accountOnline = false;
      }
    } else {
      accounts = accountList;
      accountOnline = online;
      accountSync = sync;
      noSynchroCount = 0;
      // Entries past validContacts count as NO-Synchro. For example, 10 accounts with 7 valid give
      // noSynchroCount 3, meaning the last three entries; validContacts at or above the size gives
      // 0.
      if (validContacts < accounts.size()) {
        noSynchroCount = accounts.size() - validContacts;
      } 
      adapter.setAccounts(accounts, validContacts, accountOnline);
      // Restore selection state if device after rotate:
      if (checkedItems != null) {
        // Indices saved before a rotation are replayed once through select, then cleared so later
        // calls do not select them again.
        for (int i = 0; i < checkedItems.length; i++) {
          // Toggle the contact on the adapter as if selected by the user:
          adapter.select(checkedItems[i]);
        }
        checkedItems = null;
        // Filters are reapplied only on this restore path, using the same strings that
        // refreshRoster builds.
        String appendedFilters = null;
        if (filterOnline) {
          if (filterSynchro) {
            // The two filters are enabled - add the appropriate filter:
            appendedFilters = "FILTER_ONLINEFILTER_SYNCHRO";            
          } else {
            // The online filter only is activated:
            appendedFilters = "FILTER_ONLINE";
          }
        } else {
          if (filterSynchro) {
            // The synchronised filter only is activated:
            appendedFilters = "FILTER_SYNCHRO";
          }
        }
        if (appendedFilters != null) {
          adapter.getFilter().filter(appendedFilters);
        }
      } else {
        // With no pending selection both filters reset to off, so a newly delivered list is shown
        // unfiltered.
        filterOnline = false;
        filterSynchro = false;
      }
      adapter.notifyDataSetChanged();      
    }
  }
  
  
  
  /*
   * Refreshes the roster shown by the adapter, applying the active filters again:
   */
  public final void refreshRoster() {
    // Does nothing after onDestroy has set the adapter to null.
    if (adapter != null) {
      Toast.makeText(getActivity().getApplicationContext(), 
                     com.lannera.droidengerlite.R.string.TOAST_FRIENDS_ROSTER_UPDATED,
                     Toast.LENGTH_SHORT).show();
      // Both filters on gives "FILTER_ONLINEFILTER_SYNCHRO", one alone gives its own string, and
      // none leaves the adapter unfiltered here.
      adapter.rebuildSelectionState();
      String appendedFilters = null;
      if (filterOnline) {
        if (filterSynchro) {
          // The two filters are enabled - add the appropriate filter:
          appendedFilters = "FILTER_ONLINEFILTER_SYNCHRO";            
        } else {
          // The online filter only is activated:
          appendedFilters = "FILTER_ONLINE";
        }
      } else {
        if (filterSynchro) {
          // The synchronised filter only is activated:
          appendedFilters = "FILTER_SYNCHRO";
        }
      }
      if (appendedFilters != null) {
        adapter.getFilter().filter(appendedFilters);
      }
      adapter.notifyDataSetChanged();
      // updateViews runs only while the views exist, between onCreateView and onDestroyView.
      if (attached) {
        updateViews();
      }
    }
  }
  
  
  
  /*
   * Updates the toolbar, the NO-Synchro bar and the progress state:
   */
  public final void updateViews() { 
    // Update group messages, selection etc. items:
    if (accounts == null) {
      // With no list yet, the toggles and the delete button are off, the NO-Synchro bar is hidden
      // and emptied, and the progress bar shows that loading is in progress.
      views.onlineToggle.setChecked(false);
      views.synchroToggle.setChecked(false); 
      views.deleteButton.setEnabled(false);
      views.containerLayout.setVisibility(View.INVISIBLE);
      views.containerLayout.removeAllViews();
      views.selectionToggle.setEnabled(false);
      // Update selected:
      views.countButton.setEnabled(true);
      views.countButton.setText("0");
      views.progressBar.setVisibility(View.VISIBLE);
    } else {
      if (noSynchroCount > 0) {
        int position;
        AccountType noSynchroAccount;
        // Index of the first NO-Synchro entry. For example, 10 accounts with 3 NO-Synchro give 7,
        // so entries 7, 8 and 9 get rows.
        int startPosition = accounts.size() - noSynchroCount;
        // The bar is built anew each time, so the rows of an earlier call go first.
        views.containerLayout.removeAllViews();
        views.noSynchroImages.clear();
        views.noSynchroNames.clear();
        for (int i = 0; i < noSynchroCount; i++) {
          noSynchroAccount = (AccountType) accounts.get(startPosition + i);
          getLayoutInflater(null).inflate(com.lannera.droidengerlite.R.layout.
                                       account_contact_list_nosynchro_single_layout,
                                       views.containerLayout);
          // Each inflate appends one child to containerLayout. Its index equals the noSynchroImages size
          // before the add, so the child, its image and its name share that index.
          position = views.noSynchroImages.size();
          views.noSynchroImages.add(views.containerLayout.getChildAt(position).
                                                                 findViewById(com.lannera.droidengerlite.R.id.
                                                                              imgContactNoSynchroSingleImage));
          views.noSynchroNames.add(views.containerLayout.getChildAt(position).
                                                                  findViewById(com.lannera.droidengerlite.R.id.
                                                                               txtContactNoSynchroSingleName));
          // An account without a photo shows the service's default contact image.
          if (noSynchroAccount.photo != null) {
            ((ImageView) views.noSynchroImages.get(position)).setImageBitmap(noSynchroAccount.photo);
          } else {
            // Use the default application image:
            ((ImageView) views.noSynchroImages.get(position)).setImageBitmap(ServiceNetworkMessaging.defaultContactImage);
          }
          ((TextView) views.noSynchroNames.get(position)).setText(noSynchroAccount.displayName);
        }
        // Delete is enabled only when at least one NO-Synchro contact exists.
        views.deleteButton.setEnabled(true);
      } else {
        views.deleteButton.setEnabled(false);
      }
      // Once a list exists the bar is visible, even when it has no rows.
      views.containerLayout.setVisibility(View.VISIBLE);
      // Multiple selection needs at least two synchronised contacts. For example, 5 accounts with
      // 4 NO-Synchro leave 1, so the toggle is disabled.
      if ((accounts.size() - noSynchroCount) > 1) {
        views.selectionToggle.setEnabled(true);
      } else {
        views.selectionToggle.setEnabled(false);
      }
      if (filterOnline) {
        views.onlineToggle.setChecked(true);
      } else {
        views.onlineToggle.setChecked(false);
      }
      if (filterSynchro) {
        views.synchroToggle.setChecked(true);          
      } else {
        views.synchroToggle.setChecked(false);
      }
      views.progressBar.setVisibility(View.GONE);
      // The message button shows the selected count and is disabled when the count is zero.
      if (adapter.getSelectedCount() > 0) {
        // Update selected:
        views.countButton.setEnabled(true);
        views.countButton.setText(Integer.toString(adapter.getSelectedCount()));
      } else {
        // Update selected
        views.countButton.setEnabled(false);
        views.countButton.setText("0");
      }
      // A restored scroll position is applied once and then cleared, so later refreshes keep the
      // user's own scroll.
      if (firstVisibleItem >= 0) {
        if (views.gridView != null) {
          views.gridView.setSelection(firstVisibleItem);
        } else {
          views.twoWayGrid.setSelection(firstVisibleItem);
        }
        firstVisibleItem = -1;
      }
    }
  }
  
  
  
  /**
   * Opens the system contact picker. The result comes back to this fragment's onActivityResult
   * with the same requestCode, where 0 adds a link and 1 edits it.
   */
  public final void pickContact(final int requestCode) {
    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    // Fails with a clear message when the fragment has no activity, before the picker is started.
    if (getActivity() == null) {
      throw new IllegalStateException("Fragment " + this + " not attached to Activity");
    }
    startActivityForResult(i, requestCode);    
  }
  
  
  
  /**
   * Leaves multiple selection as the toggle does when it is unchecked.
   */
  public final void exitSelectionMode() {
    // The toggle is unchecked before its listener runs, the same order as a user tap that unchecks
    // it.
    views.selectionToggle.setChecked(false);
    selectionClickListener.onClick(views.selectionToggle);
  }



  /**
   * getView is null before onCreateView and after onDestroyView, so this may be called only while
   * the views exist.
   */
  public final void hideTips() {
    tipShown = false;
    View v = getView();
    v.findViewById(com.lannera.droidengerlite.R.id.
                   rlaTipSelectFriends).setVisibility(View.GONE);
    v.findViewById(com.lannera.droidengerlite.R.id.
                   llaTipPressFriend).setVisibility(View.GONE);
    v.findViewById(com.lannera.droidengerlite.R.id.
                   llaTipFilterFriends).setVisibility(View.GONE);    
  }
  
  
  
  /**
   * Shows a non-cancelable progress dialog targeted at this fragment under
   * TASK_DELETE_NOSYNCHRO_CONTACTS, and records that task in pendingAction.
   */
  public final void showDeleteProgress() {
    ProgressDialogFragment df = 
    ProgressDialogFragment.newInstance(com.lannera.droidengerlite.R.string.DIALOG_PROGRESS_DELETE_FRIENDS_TEXT);
    df.setCancelable(false);
    df.setTargetFragment(this, TASK_DELETE_NOSYNCHRO_CONTACTS);
    df.show(getFragmentManager(), DELETE_NOSYNCHRO_PROGRESS_DIALOG);    
    pendingAction = TASK_DELETE_NOSYNCHRO_CONTACTS;
  }
  
  
  
  /*
   * Shows the dialog to edit or delete the contact synchronised with an account:
   */
  static void showEditDeleteSynchroDialog(final ContactsAccountFragment fragment) {
    // The argument 1 here, against 0 in showAddSynchroDialog, selects the dialog's mode. The
    // fragment is the target with code 0, under its own tag.
    DeleteAccountDialogFragment3 dialog = DeleteAccountDialogFragment3.newInstance(1);
    dialog.setTargetFragment(fragment, 0);
    dialog.show(fragment.getFragmentManager(), "EDITDELETE_SYNCHRO_DIALOG");
  }
  
  
  
  /*
   * Shows the dialog to synchronise an account with a contact:
   */
  static void showAddSynchroDialog(final ContactsAccountFragment fragment) {
    DeleteAccountDialogFragment3 dialog = DeleteAccountDialogFragment3.newInstance(0);
    dialog.setTargetFragment(fragment, 0);
    dialog.show(fragment.getFragmentManager(), "ADD_SYNCHRO_DIALOG");
  }
  
  
  
  /*
   * Shows the dialog to delete the NO-Synchro accounts:
   */
  static void showDeleteNoSynchroDialog(final ContactsAccountFragment fragment) {
    // Uses the other dialog class, also targeted at the fragment with code 0 and shown under its
    // own tag.
    DeleteAccountDialogFragment2 dialog = DeleteAccountDialogFragment2.createInstance();
    dialog.setTargetFragment(fragment, 0);
    dialog.show(fragment.getFragmentManager(), "DELETE_NOSYNCHRO_DIALOG");
  }
  
  
}
