package com.lannera.droidenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Manages up to ten user accounts, one layout row each. Row i always shows entry i of
 * service.accounts, so list order and row order must stay the same. Changes are reported to the
 * caller through the bits in resultCode.
 */
public class UserProfileManagerActivity extends android.support.v4.app.FragmentActivity
{

    /**
     * Bit mask handed to setResult. Bit 1 means stored accounts changed and bit 2 comes from a
     * child activity result. Bits are only ever ORed in, so both can be set at once (1 | 2 = 3).
     */
    int resultCode;

    /**
     * Screen data read once in onCreate. refreshAccountViews uses it only to decide whether the
     * first free row is kept as a blank place.
     */
    private int rotation = 0;
    boolean highDensity = false;
    boolean lowDensity = false;
    private boolean largeScreen = false;

    private Runnable delayedAction = new PendingOperationRunner(this);

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AccountStatusReceiver accountReceiver;
    private ArrayList pendingList;

    /**
     * Index of the account whose connect dialog survived recreation, or -1 when there is none.
     * refreshAccountViews consumes it once and resets it to -1.
     */
    private int connectIndex = -1;
    int pendingIndex;
    /**
     * These fields hold the arguments for delayedAction. They are set before the post because the
     * runnable only runs 500 ms after the calling method has returned.
     */
    String pendingAccountName;
    byte pendingAction;

    ServiceNetworkMessaging service;
    boolean serviceBound = false;

    /**
     * Static, so it outlives recreation of the activity. onCreate reacquires it by its fragment
     * tag.
     */
    static ProgressDialogFragment importContactsDialog;

    /**
     * False while switch states are set from code and true again afterwards. The comments in
     * refreshAccountViews tie false to the checked-change listeners being disabled.
     */
    boolean suppressListeners = false;

    boolean tipsVisible = false;
    boolean resumeHandled = false;
    boolean refreshNeeded = false;

    ActivityViews accountViews;

    View.OnClickListener imageClickListener = new LoadImageClickListener(this);

    View.OnClickListener friendlistClickListener = new ContactsAccountClickListener(this);

    View.OnClickListener deleteClickListener = new DeleteAccountClickListener(this);

    View.OnClickListener nameClickListener = new ChangeNameClickListener(this);

    View.OnClickListener statusClickListener = new ChangeStatusClickListener(this);

    View.OnClickListener statusTextClickListener = new ChangeStatusTextClickListener(this);

    CompoundButton.OnCheckedChangeListener connectionCheckedListener = new ConnectAccountCheckListener(this);

    View.OnClickListener addAccountClickListener = new AddAccountClickListener(this);

    View.OnClickListener importAccountsClickListener = new ImportAccountsClickListener(this);

    View.OnClickListener importContactsClickListener = new ImportContactsClickListener(this);

    View.OnClickListener settingsClickListener = new AccountSettingsClickListener(this);

    View.OnClickListener appIconClickListener = new FinishClickListener(this);

    ServiceConnection serviceConnection = new AccountServiceConnection2(this);


    /**
     * Redraws one row from the stored account. position indexes both service.accounts and the ten
     * row arrays, so it must be below userCount and below 10.
     */
    public final void refreshAccountRow(int position)
    {
	AccountTypeUser userAccount = service.accounts.get(position);
	suppressListeners = false;

	// Set drawable according to status
	accountViews.statusIconButtons[position].setImageBitmap(ServiceNetworkMessaging.statusIcons[userAccount.status]);
	// Any non-zero status counts as connected: the status button is shown and the switch ticked.
	// status also indexes statusIcons.
	if (userAccount.status != 0)
	{
	    accountViews.statusIconButtons[position].setVisibility(View.VISIBLE);
	    accountViews.connectSwitches[position].setChecked(true);
	}
	else
	{
	    accountViews.statusIconButtons[position].setVisibility(View.INVISIBLE);
	    accountViews.connectSwitches[position].setChecked(false);
	}
	if (userAccount.photo == null)
	    accountViews.avatarButtons[position].setImageBitmap(ServiceNetworkMessaging.defaultContactImage);
	else
	    accountViews.avatarButtons[position].setImageBitmap(userAccount.photo);
	accountViews.nicknameViews[position].setText(userAccount.displayName);

	// Only set back after every setChecked call above, so the programmatic ticks happen while the
	// flag is false.
	suppressListeners = true;
    } //refreshAccountRow



    /**
     * Same switch and status button handling as refreshAccountRow, but the status comes from the
     * caller and not from the stored account.
     */
    public final void setAccountStatusIcon(int position, byte status)
    {
	suppressListeners = false;

	accountViews.statusIconButtons[position].setImageBitmap(ServiceNetworkMessaging.statusIcons[status]);
	if (status != 0)
	{
	    accountViews.statusIconButtons[position].setVisibility(View.VISIBLE);
	    accountViews.connectSwitches[position].setChecked(true);
	}
	else
	{
	    accountViews.statusIconButtons[position].setVisibility(View.INVISIBLE);
	    accountViews.connectSwitches[position].setChecked(false);
	}

	suppressListeners = true;
    } //setAccountStatusIcon



    public final void updatePresence(int index, int status)
    {
	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_UPDATE_PRESENCE_TEXT);
	progDialog.setCancelable(false);
	// The account index travels as the dialog's request code.
	progDialog.setRequestCode(index);
	progDialog.show(getSupportFragmentManager(), "STATUS_PROGRESS_DIALOG");

	// Set new presence status with the network messaging service
	service.updatePresence(status, index);
    } //updatePresence



    public final void setStatusText(int index, String text)
    {
	// An empty text shows the default status string instead of a blank line.
	if (text.length() > 0)
	    accountViews.statusTextViews[index].setText(text);
	else
	    accountViews.statusTextViews[index].setText(R.string.IM_STATUSTEXT_DISPLAYED_DEFAULT);
    } //setStatusText

    public final void addAccount(String name, int accountType)
    {
	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_ADD_ACCOUNT_TEXT);
	progDialog.setCancelable(false);
	progDialog.show(getSupportFragmentManager(), "ADD_PROGRESS_DIALOG");
	// The name, type and action code 1 are stored before the post. delayedAction runs later, on
	// the thread that created the Handler.
	pendingAccountName = name;
	pendingIndex = accountType;
	// Pending operation: add account
	pendingAction = 1;
	// new Handler() binds to the calling thread's Looper, so this must be called from a thread
	// that has one, such as the UI thread.
	Handler handler = new Handler();
	handler.postDelayed(delayedAction, 500);
    } //addAccount



    public final void connectAccount(boolean confirmed, int index, String password)
    {
	// With confirmed false no login happens. The switch is unticked while the flag is false, and
	// only then re-enabled.
	if (confirmed)
	{
	    // Display progress dialog
	    ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_CONNECT_ACCOUNT_TEXT);
	    progDialog.setCancelable(false);
	    progDialog.setRequestCode(index);
	    progDialog.show(getSupportFragmentManager(), "CONNECT_PROGRESS_DIALOG");

	    // Let the network messaging service log in the account
	    service.loginAccount(index, password);
	} //if (confirmed)
	else
	{
	    suppressListeners = false;
	    accountViews.connectSwitches[index].setChecked(false);
	    suppressListeners = true;
	    accountViews.connectSwitches[index].setEnabled(true);
	}
    } //connectAccount



    public final void confirmDeleteAccount(int index)
    {
	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_DELETE_ACCOUNT_TEXT);
	progDialog.setCancelable(false);
	progDialog.show(getSupportFragmentManager(), "DELETE_PROGRESS_DIALOG");
	// Action code 2 with the index stored before the delayed post, as in addAccount.
	pendingIndex = index;
	// Pending operation: delete account
	pendingAction = 2;
	Handler handler = new Handler();
	handler.postDelayed(delayedAction, 500);
    } //confirmDeleteAccount



    public final void updateStatusText(int index, String text)
    {
	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_UPDATE_STATUS_TEXT);
	progDialog.setCancelable(false);
	progDialog.setRequestCode(index);
	progDialog.show(getSupportFragmentManager(), "STATUSTEXT_PROGRESS_DIALOG");

	// Update the status text with the network messaging service
	service.updateStatusText(text, index);
    } //updateStatusText



    /**
     * Builds an account of type accountType and stores it in the database and the service. It
     * inserts after any leading phone accounts, or at the end for E-mail (type 19). Accounts are
     * rejected past ten entries, and a second phone account (type 18) is rejected.
     */
    public final void insertAccountType(String name, int accountType)
    {

	boolean success = false;
	int insertPosition = 0;

	final AccountType newAccount = new AccountType();
	// accountType is narrowed to a byte, so it must stay within 0..127 to match the cases below.
	newAccount.type = (byte) accountType;
	newAccount.name = name;
	newAccount.statusMessage = null;
	newAccount.status = 0;

	newAccount.displayName = null;
	newAccount.photo = null;


  try {
	// Types without a case, such as 8 or 11 to 17, keep a null displayName.
	switch (newAccount.type)
	{

	case 0:

	    newAccount.displayName = newAccount.name.substring(0, newAccount.name.lastIndexOf("@"));
	    break;

	case 1:

	    newAccount.displayName = newAccount.name.substring(0, newAccount.name.lastIndexOf("@"));
	    break;

	case 2:

	    newAccount.displayName = newAccount.name.substring(0, newAccount.name.lastIndexOf("@"));
	    break;

	case 3:

	    newAccount.displayName = "skype";
	    break;

	case 4:

	    newAccount.displayName = "qq";
	    break;

	case 5:

	    newAccount.displayName = newAccount.name.substring(0, newAccount.name.lastIndexOf("@"));
	    break;

	case 6:

	    newAccount.displayName = "icq";
	    break;

	case 7:

	    newAccount.displayName = newAccount.name.substring(0, newAccount.name.lastIndexOf("@"));
	    break;

	case 9:

	    newAccount.displayName = newAccount.name.substring(0, newAccount.name.lastIndexOf("@"));
	    break;

	case 10:

	    newAccount.displayName = "whatsapp";
	    break;

	case 18:

	    newAccount.displayName = this.getResources().getString(R.string.CODE_ACCOUNT_PHONE_NICKNAME);
	    break;

	case 19:

	    newAccount.displayName = this.getResources().getString(R.string.CODE_ACCOUNT_EMAIL_NICKNAME);
	    // For E-mail accounts the insert position is the end of the list.
	    insertPosition = (byte) service.accounts.size();
	    break;
	}//SWITCH
  }//TRY
  catch (StringIndexOutOfBoundsException ioobe)
  {

    // Nothing has been written yet at this point, so the account is neither stored nor added.
    Toast toast = Toast.makeText(getApplicationContext(), R.string.TOAST_ACCOUNT_INSERTED_ERROR, Toast.LENGTH_LONG);
    toast.show();
    return;
  }

	// Phone accounts sit at the top of the list
	if (newAccount.type != 19)
	{
	    // Counts phone accounts at the head of the list: 0, 1 or 2. The count becomes the insert
	    // position, so new accounts go right after them.
	    if ((service.userCount > 0) && (service.accounts.get(0).type == 18))
	    {
		if (service.userCount > 1)
		{
		    if (service.accounts.get(1).type == 18)
			insertPosition = 2;
		    else
			insertPosition = 1;
		}
		else
		    insertPosition = 1;
	    }
	}
	// Display error in case the user tries to insert
	// a phone account while one is already stored
	if ((newAccount.type == 18) && (insertPosition > 0))
	{
	    Toast toast = Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_USER_PROFILES_PHONE_EXCEEDED, Toast.LENGTH_LONG);
	    toast.show();
	}
	else
	{
	    // Ten is the number of rows built in onCreate. More accounts would have no row to show
	    // them.
	    if (service.userCount < 10)
	    {
		SQLiteDatabase db = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
                db.beginTransaction();
		try
		{
		    ContentValues values = new ContentValues();
                        if (newAccount.type == 19)
                        {
                    // The photo column keeps the account
                    // type and the contact name
                                values.put("photo", newAccount.type + " " + newAccount.contactName);
                        }
                            values.put("type", (int) newAccount.type);
                            values.put("account", newAccount.name);
                            values.put("nickname", newAccount.displayName);
                            values.put("sync", -2147483647);
                            values.put("avatar_time", 0);
                            newAccount.id = db.insert("user_profile_account", null, values);
		    // SQLiteDatabase.insert returns -1 on failure. Throwing skips
		    // setTransactionSuccessful, so endTransaction rolls the insert back.
		    if (newAccount.id < 0) throw new Exception();
		    // The account has been stored in the
		    // database
		    success = true;
		    db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			// Notify user about the problem; an account that wasn't stored isn't added either
			Toast toast = Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_UPDATING_USER_PROFILE, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		finally
		{
                    // The database and its helper are closed after every operation. Each method
                    // reopens them through getWritableDatabase.
                    db.endTransaction();
                    db.close();
                    ServiceNetworkMessaging.accountDatabase.close();
		}

		// Flag the activity result for a stored phone account, or for
		// an E-mail account while the service's E-mail flag is not set
		if ((success) && ((newAccount.type == 18) || ((newAccount.type == 19) && (!service.emailAccountFlag))))
		{
		    // Bit 1 is set only when the insert was committed, and only for phone accounts or,
		    // while the service's E-mail flag is false, for E-mail accounts.
		    resultCode |= 1;
		    setResult(resultCode);
		}

		// Add the account both to the service storage and to our local display
		service.addAccount(newAccount, insertPosition);
		refreshAccountViews();

		// Tell the user to set the E-mail account
		if (newAccount.type == 19)
		{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.TOAST_NEED_SET_EMAIL_ACCOUNT, Toast.LENGTH_LONG);
			toast.show();
		}
	    } //if
	    else
	    {
		Toast toast = Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_USER_PROFILES_MAX_EXCEEDED, Toast.LENGTH_LONG);
		toast.show();
	    }
	}
    } //insertAccountType



    /**
     * Deletes the account row and its IM contacts in one transaction. On any exception nothing is
     * committed and a toast is shown.
     */
    public final void removeAccount(int index)
    {
	// Name and type are read before service.removeAccount shifts the list.
	String account = service.accounts.get(index).name;

	Byte type = service.accounts.get(index).type;
	SQLiteDatabase db = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
	db.beginTransaction();
	try
	{
	    // Remove the account from the database
	    if (db.delete("user_profile_account", "account = ? AND type = " + type, new String[] { account }) != 1) throw new Exception();

	    // Remove the account from the service storage
	    service.removeAccount(index, type);
	    refreshAccountViews();

	    // Also remove the account's IM contacts
	    db.delete("im_contacts_accounts", "user_account = ? AND type = " + type, new String[] { account });

	    // This account removal was successfull, so set the
	    // necessary activity results
	    db.setTransactionSuccessful();
	    // Bit 1 is set only after the transaction was marked successful.
	    resultCode |= 1;
	    setResult(resultCode);
	} //try
	catch (Exception e)
	{
		// Notify user about the problem
		Toast toast = Toast.makeText(this, R.string.TOAST_ERROR_UPDATING_USER_PROFILE, Toast.LENGTH_LONG);
		toast.show();
	}
	finally
	{
            db.endTransaction();
            db.close();
            ServiceNetworkMessaging.accountDatabase.close();
	}
    } //removeAccount



    public final void updateAccountName(int index, String name)
    {
	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_UPDATE_NAME_TEXT);
	progDialog.setCancelable(false);
	progDialog.setRequestCode(index);
	progDialog.show(getSupportFragmentManager(), "NAME_PROGRESS_DIALOG");

	// Update the account name with the network messaging service
	service.updateAccountName(name, index);
    } //updateAccountName



    public final void disconnectAccount(int index)
    {
	// Disable the connect switch button while disconnecting
	accountViews.connectSwitches[index].setEnabled(false);

	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_DISCONNECT_ACCOUNT_TEXT);
	progDialog.setCancelable(false);
	progDialog.setRequestCode(index);
	progDialog.show(getSupportFragmentManager(), "DISCONNECT_DIALOG");

	// Hand the request over to the network messaging service
	service.disconnectAccount(index);
    } //disconnectAccount



    // Refresh the account rows from the service's account list
    public final void refreshAccountViews()
    {
	// Disable checked change listeners when fiddling with the states
	suppressListeners = false;

	// Read in the profiles, adding the appropriate
	// information to the UI components that we associated
	// with our activity XML layout structure
	byte profileCount;
	boolean keepBlankRow = false;
	// Fills at most ten rows, even when userCount is larger. profileCount stays in the loop's
	// scope and then marks the first free row.
	for (profileCount = 0; (profileCount < service.userCount) && (profileCount < 10); profileCount++)
	{
	    final AccountType account = service.accounts.get(profileCount);
	    accountViews.nicknameViews[profileCount].setText(account.displayName);
	    accountViews.accountNameViews[profileCount].setText(account.name);
	    // Phone, E-mail and type 9 accounts show no status text
	    if ((account.type != 18) && (account.type != 19) && (account.type != 9))
	    {
		if (account.statusMessage != null)
		    accountViews.statusTextViews[profileCount].setText("\"" + account.statusMessage + "\"");
		else
		    accountViews.statusTextViews[profileCount].setText(R.string.IM_STATUSTEXT_DISPLAYED_DEFAULT);
	    }
	    else
		accountViews.statusTextViews[profileCount].setText(null);
	    if (account.photo == null)
		accountViews.avatarButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.defaultContactImage);
	    else
		accountViews.avatarButtons[profileCount].setImageBitmap(account.photo);
	    // Allow buttons to be enabled/disabled/invisible depending on this
	    // user profile type, and tick the connect switch if the user
	    // is connected
	    switch (account.type)
	    {

	    case 0:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[0]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 1:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[1]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 2:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[2]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 3:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[3]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 4:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[4]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 5:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[5]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 6:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[6]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 7:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[7]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(true);
		break;

	    case 9:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[9]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(false);
		accountViews.statusIconButtons[profileCount].setEnabled(false);
		break;

	    case 10:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[10]);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		if (account.status != 0)
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(true);
		}
		else
		{
		    accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		    accountViews.connectSwitches[profileCount].setChecked(false);
		}
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.VISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(true);
		accountViews.statusIconButtons[profileCount].setEnabled(false);
		break;

	    case 18:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[18]);
		accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		accountViews.friendlistButtons[profileCount].setVisibility(View.INVISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.INVISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(false);
		break;

	    case 19:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageBitmap(ServiceNetworkMessaging.protocolIcons[19]);
		accountViews.statusIconButtons[profileCount].setVisibility(View.INVISIBLE);
		accountViews.friendlistButtons[profileCount].setVisibility(View.INVISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.INVISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(false);
		break;

	    // Covers every other type, such as 8 or 11 to 17: a generic icon, no switch, and a
	    // disabled status button.
	    default:
		accountViews.avatarButtons[profileCount].setEnabled(false);
		accountViews.protocolIconViews[profileCount].setImageResource(R.drawable.chat_blue);
		accountViews.statusIconButtons[profileCount].setImageBitmap(ServiceNetworkMessaging.statusIcons[account.status]);
		accountViews.statusIconButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.friendlistButtons[profileCount].setVisibility(View.VISIBLE);
		accountViews.connectSwitches[profileCount].setVisibility(View.INVISIBLE);
		accountViews.statusTextViews[profileCount].setEnabled(false);
		accountViews.statusIconButtons[profileCount].setEnabled(false);
		break;
	    } //switch
	    // Make sure account's row is visible
	    accountViews.rowLayouts[profileCount].setVisibility(View.VISIBLE);
	} //for

	// Tick the connection switch of the account whose connect
	// dialog was open when the activity got recreated
	if (connectIndex >= 0)
	{
	    // Restores the tick for the account whose connect dialog was open, then clears the index
	    // so later refreshes leave the switch alone.
	    accountViews.connectSwitches[connectIndex].setChecked(true);
	    connectIndex = -1;
	}

	// Hide the rest of user profiles; depending on the screen,
	// the first free row may be kept as a blank place
	if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))
	{
	    if (largeScreen)
		keepBlankRow = true;
	    else
	    {
		if (lowDensity)
		    keepBlankRow = false;
		else
		    keepBlankRow = true;
	    }
	}
	else
	{
	    if (largeScreen)
		keepBlankRow = true;
	    else
	    {
		if (highDensity)
		    keepBlankRow = true;
		else
		    keepBlankRow = false;
	    }
	}
	for (; profileCount < 10; profileCount++)
	{
	    // The first free row stays as an invisible
	    // blank place if its index is odd
	    if (keepBlankRow)
	    {
		// At most one blank row. With 3 accounts and keepBlankRow true, row 3 is odd and becomes
		// INVISIBLE, and rows 4 to 9 become GONE. With 4 accounts, row 4 is even, the flag is
		// cleared, and every free row becomes GONE.
		if ((profileCount % 2) != 0)
		{
		    accountViews.rowLayouts[profileCount].setVisibility(View.INVISIBLE);
		    keepBlankRow = false;
		    continue;
		}
		keepBlankRow = false;
	    }
	    accountViews.rowLayouts[profileCount].setVisibility(View.GONE);
	}

	// Enable the listener for checked changed the states
	suppressListeners = true;
    } // refreshAccountViews



    /*********************
     * Start the account import after a short delay
     *********************/
    public final void confirmImportAccounts()
    {
	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newInstance(R.string.DIALOG_PROGRESS_IMPORT_ACCOUNTS_TEXT);
	// Action code 3. The import itself runs in autoImportAccounts after the delay.
	progDialog.setCancelable(false);
	progDialog.show(getSupportFragmentManager(), "IMPORT_PROGRESS_DIALOG");
	// Pending operation: import accounts
	pendingAction = 3;
	Handler handler = new Handler();
	handler.postDelayed(delayedAction, 500);
    } //confirmImportAccounts



    /***********************
     * Do the account auto-import
     ***********************/
    public final void autoImportAccounts()
    {
	// Collect the GTalk accounts; the ones that already
	// have a matching E-mail account get cleared again
	String[] emailList = { "", "", "", "", "", "", "", "", "", "" };
	byte emailListCount = 0;
	boolean insertFailed = false;
	boolean roomLeft = true;
	for (int count = 0; count < service.userCount; count++)
	{
	    final AccountType account = service.accounts.get(count);
	    if (account.type == 5)
	    {
		if (emailListCount < emailList.length)
		{
		    emailList[emailListCount] = account.name;
		    emailListCount++;
		}
	    }
	    else
	    {
		if (account.type == 19)
		{
		    for (byte index2 = 0; index2 < emailListCount; index2++)
		    {
			// The whole name must be equal. Cleared entries are empty strings and never match a
			// non-empty name.
			if (account.name.equals(emailList[index2]))
			    emailList[index2] = "";
		    }
		}
	    }
	}

	// Commit the changes
	SQLiteDatabase db = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
            try
            {
		// Insert an E-mail account for every GTalk
		// account that is still in our list
		for (byte index = 0; index < emailListCount; index++)
		{
		    if (emailList[index].length() > 0)
		    {
			if (service.userCount < 10)
			{
			    AccountType email = new AccountType();
			    // Setup our buddy list entry
			    // for the database insertion
			    email.name = emailList[index];
			    email.lowerName = email.name.toLowerCase(Locale.ENGLISH);
			    email.displayName = this.getResources().getString(R.string.CODE_ACCOUNT_EMAIL_NICKNAME);
			    email.lowerDisplayName = email.displayName.toLowerCase(Locale.ENGLISH);
			    email.type = 19;
			    email.statusMessage = null;
			    email.status = 0;
			    email.photo = null;
			    // Insert the current entry in your local database
                            db.beginTransaction();
                                try
                                {
				ContentValues values = new ContentValues();
				values.put("type", (int) email.type);
				values.put("account", email.name);
				values.put("nickname", email.displayName);
				values.put("sync", -2147483647);
				values.put("avatar_time", 0);
				email.id = db.insert("user_profile_account", null, values);
                                if (email.id < 0) throw new Exception();
				// Bit 1 is only set while the service's E-mail flag is false. E-mail accounts are
				// appended at the end of the list.
				if (!service.emailAccountFlag)
				{
				    resultCode |= 1;
				    setResult(resultCode);
				}
				// Notify the user service about the new
				// account and add it to the service storage
				service.addAccount(email, service.accounts.size());
				// Committed only after service.addAccount returned. An exception from either call
				// rolls the insert back.
				db.setTransactionSuccessful();
			    } //try
			    catch (Exception e)
			    {
				// insertFailed is set on any failed insert, whatever the account type, and leads to
				// the error toast below.
				insertFailed = true;
			    }
                                finally
                                {
					db.endTransaction();
				}

			} //if
			else
			{
			    // We have reached the maximum possible number
			    // of accounts allowed for this user
			    roomLeft = false;
			}
		    } //if
		} //for

		// Count the phone accounts at the top of the list
		int phoneCount;
		// Counted after the E-mail inserts, which go to the end and so do not change the leading
		// phone accounts.
		if ((service.userCount > 0) && (service.accounts.get(0).type == 18))
		{
		    if (service.userCount > 1)
		    {
			if (service.accounts.get(1).type == 18)
			    phoneCount = 2;
			else
			    phoneCount = 1;
		    }
		    else
			phoneCount = 1;
		}
		else
		    phoneCount = 0;

		// Insert a phone account if there is none
		if (phoneCount == 0)
		{
		    if (service.userCount < 10)
		    {
			AccountType phone = new AccountType();
			phone.type = 18;
			phone.name = this.getResources().getString(R.string.CODE_ACCOUNT_PHONE_NAME);
			phone.statusMessage = null;
			phone.status = 0;
			phone.displayName = this.getResources().getString(R.string.CODE_ACCOUNT_PHONE_NICKNAME);
			phone.photo = null;
			db.beginTransaction();
			try
			{
			    ContentValues values = new ContentValues();
			    values.put("type", (int) phone.type);
			    values.put("account", phone.name);
			    values.put("nickname", phone.displayName);
			    values.put("sync", -2147483647);
			    values.put("avatar_time", 0);
			    phone.id = db.insert("user_profile_account", null, values);
			    if (phone.id < 0) throw new Exception();
			    db.setTransactionSuccessful();
			    resultCode |= 1;
			    setResult(resultCode);
			    // The phone account goes to index 0. The increment makes the Google and MSN
			    // inserts below land right after it.
			    service.addAccount(phone, phoneCount);
			    phoneCount++;
			}
			catch (Exception e)
			{
			    insertFailed = true;
			}
			finally
			{
			    db.endTransaction();
			}
		    }
		    else
		    {
			// We have reached the maximum possible number
			// of accounts allowed for this user
			roomLeft = false;
		    }
		}

		// Check for "main" Google accounts
		// and insert them if necessary...
		AccountManager manager = AccountManager.get(getApplicationContext());
		Account[] deviceAccounts = manager.getAccounts();
		for (int count = 0; count < deviceAccounts.length; count++)
		{
		    // A substring check on the account type, so any type containing "google" qualifies.
		    if (deviceAccounts[count].type.contains("google"))
		    {
			// Read in our account list and try
			// to see if this "main" Google account
			// is already entered, as GTalk or as
			// E-mail account
			boolean found = false;
			boolean foundEmail = false;
			for (int count2 = 0; count2 < service.userCount; count2++)
			{
			    // found means a type 5 entry with this name exists, and foundEmail means a type 19
			    // entry exists. Both compare the whole device account name.
			    if ((service.accounts.get(count2).name.equals(deviceAccounts[count].name)) && (service.accounts.get(count2).type == 5))
				found = true;
			    else
			    {
				if ((service.accounts.get(count2).name.equals(deviceAccounts[count].name)) && (service.accounts.get(count2).type == 19))
				    foundEmail = true;
			    }
			}
			if (!found)
			{
			    // Our "main" Google account is not
			    // currently in our local database
			    if (service.userCount < 10)
			    {
				AccountType google = new AccountType();
				// Setup our buddy list entry
				// for the database insertion
				google.name = deviceAccounts[count].name;
				google.lowerName = google.name.toLowerCase(Locale.ENGLISH);
				google.displayName = google.name.substring(0, google.name.lastIndexOf("@"));
				google.lowerDisplayName = google.displayName.toLowerCase(Locale.ENGLISH);
				google.type = 5;
				google.statusMessage = null;
				google.status = 0;
				google.photo = null;
                                db.beginTransaction();
                                try
                                {
                                    ContentValues values = new ContentValues();
                                    values.put("type", (int) google.type);
                                    values.put("account", google.name);
                                    values.put("nickname", google.displayName);
                                    values.put("sync", -2147483647);
                                    values.put("avatar_time", 0);
                                    google.id = db.insert("user_profile_account", null, values);
                                    if (google.id < 0) throw new Exception();

                                    db.setTransactionSuccessful();
                                    // Notify the user service about the new
                                    // account and add it to the service storage
                                    service.addAccount(google, phoneCount);
                                }
                                catch (Exception e)
                                {
                                    insertFailed = true;
                                }
                                finally
                                {
				db.endTransaction();
                                }
			    } //if
			    else
			    {
				// We have reached the maximum possible number
				// of accounts allowed for this user
				roomLeft = false;
			    }
			} //if (!found)
			// Also store the "main" Google account
			// as E-mail account if it isn't yet
			if (!foundEmail)
			{
			    if (service.userCount < 10)
			    {
				AccountType email = new AccountType();
				// Setup our buddy list entry
				// for the database insertion
				email.name = deviceAccounts[count].name;
				email.lowerName = email.name.toLowerCase(Locale.ENGLISH);
				email.displayName = this.getResources().getString(R.string.CODE_ACCOUNT_EMAIL_NICKNAME);
				email.lowerDisplayName = email.displayName.toLowerCase(Locale.ENGLISH);
				email.type = 19;
				email.statusMessage = null;
				email.status = 0;
				email.photo = null;

                                db.beginTransaction();
                                try{
                                    ContentValues values = new ContentValues();
                                    values.put("type", (int) email.type);
                                    values.put("account", email.name);
                                    values.put("nickname", email.displayName);
                                    values.put("sync", -2147483647);
                                    values.put("avatar_time", 0);
                                    email.id = db.insert("user_profile_account", null, values);
                                    if (email.id < 0) throw new Exception();
                                    if (!service.emailAccountFlag)
                                    {
                                        resultCode |= 1;
                                        setResult(resultCode);
                                    }
                                    // Notify the user service about the new
                                    // account and add it to the service storage
                                    service.addAccount(email, service.accounts.size());
                                    db.setTransactionSuccessful();
                                }
                                catch (Exception e)
                                {
                                    insertFailed = true;
                                }finally{

					db.endTransaction();
				}
			    } //if
			    else
			    {
				// We have reached the maximum possible number
				// of accounts allowed for this user
				roomLeft = false;
			    }
			} //if (!foundEmail)
		    } //if (type.contains("google"))
		    else
		    {
			// Only device account types containing "msn" are checked, and only against type 1
			// entries.
			if (deviceAccounts[count].type.contains("msn"))
			{
			    // Read in our account list and try
			    // to see if this MSN account
			    // is already entered
			    boolean found = false;
			    for (int count2 = 0; count2 < service.userCount; count2++)
			    {
				if ((service.accounts.get(count2).name.equals(deviceAccounts[count].name)) && (service.accounts.get(count2).type == 1))
				    found = true;
			    }
			    if (!found)
			    {
				// Our MSN account is not currently in our local database
				if (service.userCount < 10)
				{
				    AccountType msn = new AccountType();
				    // Setup our buddy list entry
				    // for the database insertion
				    msn.name = deviceAccounts[count].name;
				    msn.lowerName = msn.name.toLowerCase(Locale.ENGLISH);
				    try
				    {
					// Falls back to the whole name when it has no '@'.
					msn.displayName = msn.name.substring(0, msn.name.lastIndexOf("@"));
				    }
				    catch (Exception e)
				    {
					msn.displayName = msn.name;
				    }
				    msn.lowerDisplayName = msn.displayName.toLowerCase(Locale.ENGLISH);
				    msn.type = 1;
				    msn.statusMessage = null;
				    msn.status = 0;
				    msn.photo = null;

				    // Insert the current entry in your local database
                                    db.beginTransaction();
                                    try
                                    {
					ContentValues values = new ContentValues();
					values.put("type", (int) msn.type);
					values.put("account", msn.name);
					values.put("nickname", msn.displayName);
					values.put("sync", -2147483647);
					values.put("avatar_time", 0);
					msn.id = db.insert("user_profile_account", null, values);
                                        if (msn.id < 0) throw new Exception();
					// Notify the user service of the
					// new account and add it to the storage
					service.addAccount(msn, phoneCount);
					db.setTransactionSuccessful();
				    } //try
				    catch (Exception e)
				    {
					insertFailed = true;
				    } //catch
                                    finally{

						db.endTransaction();
					}
				} // if
				else
				{
				    // We have reached the maximum possible number
				    // of accounts allowed for this user
				    roomLeft = false;
				} //else
			    } //if
			} //if
		    } //else
		} //for
	    } //try
	    finally
	    {
                // Runs even when an exception escapes the loops, so the database is closed once
                // for the whole import.
                db.close();
		ServiceNetworkMessaging.accountDatabase.close();
	    }

	// The operation was unsuccesfull, notify
	// user
	if (insertFailed)
	{
		Toast toast = Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_UPDATING_USER_PROFILE, Toast.LENGTH_LONG);
		toast.show();
	}

	// The operation was unsuccesfull due
	// to the limited number of storable
	// accounts, notify user
	if (!roomLeft)
	{
		Toast toast = Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_USER_PROFILES_MAX_EXCEEDED, Toast.LENGTH_LONG);
		toast.show();
	}

	// Refresh the views with the account data that was read
	refreshAccountViews();

    } //autoImportAccounts



    /***********************
     * Import contacts in a background task
     ***********************/
    public final void importContacts()
    {
	// Display progress dialog
	ProgressDialogFragment progDialog = ProgressDialogFragment.newImportContactsInstance();
	progDialog.setCancelable(false);
	progDialog.show(getSupportFragmentManager(), "IMPORTCONTACTS_PROGRESS_DIALOG");
	// Kept in the static field, where onCreate can reacquire it by tag after recreation.
	importContactsDialog = progDialog;

	// Multithreading has been changed in Honeycomb
	// and above... We need to call execute differently
	// in these Android versions...
	if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
	{
	    ContactsSyncTask contactsSync = new ContactsSyncTask(this);
	    contactsSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	else
	{
	    ContactsSyncTask contactsSync = new ContactsSyncTask(this);
	    contactsSync.execute();
	} //else
    } //importContacts



    // Override the activity result method
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	// Positive request codes carry an account index plus one. For example, request code 3 reloads
	// the preferences of account 2; 0 is left for the other request.
	if (requestCode > 0)
	{
	    if (resultCode == 1)
	    {
		// Reload the changed account settings in the activity
		service.refreshAccountPreferences(requestCode - 1);
	    }
	}
	else
	{
	    if (resultCode == 1)
	    {
		// Flag the activity result
		this.resultCode |= 2;
		setResult(this.resultCode);
	    }
	}
    } //onActivityResult


    // Hide the tips first if they are shown
    @Override
    public void onBackPressed()
    {
	// Maybe the tips assistant is present...
	if (tipsVisible)
	{
	    tipsVisible = false;
	    findViewById(R.id.rlaTipAddAccount).setVisibility(View.GONE);
	    findViewById(R.id.rlaTipConnectAccount).setVisibility(View.GONE);
	    findViewById(R.id.rlaTipImportData).setVisibility(View.GONE);
	}
	else
	{
		super.onBackPressed();
	}
    } //onBackPressed



    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// Set main layout
	setContentView(R.layout.user_profile_manager_layout);
	resultCode = 0;
	setResult(resultCode);

	// Start the network messaging service (in case it is not running already)
	Intent intent = new Intent(this, ServiceNetworkMessaging.class);
	// Started before binding, so the service keeps running after unbindService in onDestroy.
	startService(intent);

	// Initialize class variables manually
	suppressListeners = false;
	resumeHandled = false;
	refreshNeeded = false;
	pendingList = new ArrayList();

	// Initialize device screen data
	rotation = this.getWindowManager().getDefaultDisplay().getRotation();
	DisplayMetrics dm = new DisplayMetrics();
	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	// Thresholds are 320 dpi and up for high density, and 160 dpi and below for low density.
	// Densities in between set neither flag.
	highDensity = dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	lowDensity = dm.densityDpi <= DisplayMetrics.DENSITY_MEDIUM;
	if (((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
	    largeScreen = true;

	// Get our UI elements
	accountViews = new ActivityViews(this);
	accountViews.rowLayouts = new RelativeLayout[10];
	accountViews.avatarButtons = new ImageButton[10];

	accountViews.statusIconButtons = new ImageButton[10];
	accountViews.protocolIconViews = new ImageView[10];
	accountViews.accountSettingsButtons = new ImageButton[10];
	accountViews.friendlistButtons = new Button[10];
	accountViews.deleteAccountButtons = new Button[10];
	accountViews.nicknameViews = new TextView[10];
	accountViews.accountNameViews = new TextView[10];
	accountViews.statusTextViews= new TextView[10];
	accountViews.connectSwitches = new Switch[10];
	accountViews.appIconButton = (ImageButton) findViewById(R.id.imbAppIconUserProfileActivity);
	accountViews.addAccountLayout = (RelativeLayout) findViewById(R.id.rlaAddAccountButtonLayout);
	accountViews.importAccountsButton = (Button) findViewById(R.id.btnImportAccounts);
	accountViews.importContactsButton = (Button) findViewById(R.id.btnImportContacts);
	for (int count = 0; count < 10; count++)
	{
	    // The layout must define ids userProfileAccount1 to userProfileAccount10. count is
	    // zero-based, hence the + 1.
	    accountViews.rowLayouts[count] = (RelativeLayout) findViewById(getResources().getIdentifier("userProfileAccount" + (count + 1), "id", getPackageName()));
	    accountViews.avatarButtons[count] = (ImageButton) accountViews.rowLayouts[count].findViewById(R.id.imbUserProfileAccountImage );
	    accountViews.statusIconButtons[count] = (ImageButton) accountViews.rowLayouts[count].findViewById(R.id.imbUserProfileAccountStatus);
	    accountViews.protocolIconViews[count] = (ImageView) accountViews.rowLayouts[count].findViewById(R.id.imgUserProfileAccountIcon);
	    accountViews.accountSettingsButtons[count] = (ImageButton) accountViews.rowLayouts[count].findViewById(R.id.imbUserProfileAccountSettings);
	    accountViews.friendlistButtons[count] = (Button) accountViews.rowLayouts[count].findViewById(R.id.btnUserProfileAccountFriendlist);
	    accountViews.deleteAccountButtons[count] = (Button) accountViews.rowLayouts[count].findViewById(R.id.btnUserProfileAccountDelete);
	    accountViews.nicknameViews[count] = (TextView) accountViews.rowLayouts[count].findViewById(R.id.txtUserProfileAccountNick);
	    accountViews.accountNameViews[count] = (TextView) accountViews.rowLayouts[count].findViewById(R.id.txtUserProfileAccountName);
	    accountViews.statusTextViews[count] = (TextView) accountViews.rowLayouts[count].findViewById(R.id.txtUserProfileAccountStatus);
	    accountViews.connectSwitches[count] = (Switch) accountViews.rowLayouts[count].findViewById(R.id.swcUserProfileAccountConnection);
	    // Each tag holds the row index, which is also the account index, so one shared listener
	    // serves all ten rows.
	    accountViews.avatarButtons[count].setTag((Integer) count);
	    accountViews.statusIconButtons[count].setTag((Integer) count);
	    accountViews.friendlistButtons[count].setTag((Integer) count);
	    accountViews.deleteAccountButtons[count].setTag((Integer) count);
	    accountViews.statusTextViews[count].setTag((Integer) count);
	    accountViews.connectSwitches[count].setTag((Integer) count);
	    accountViews.nicknameViews[count].setTag((Integer) count);
	    accountViews.accountSettingsButtons[count].setTag((Integer) count);
	}
	// Recover screen information on activity restart
	if (savedInstanceState != null)
	{
	    resultCode = savedInstanceState.getInt("ACTIVITY_RESULT");
	    setResult(resultCode);
	    // Recover the index of the account being connected
	    // while the connect dialog is still present
	    if (getSupportFragmentManager().findFragmentByTag("CONNECT_ACCOUNT_DIALOG") != null)
	    {
		connectIndex = savedInstanceState.getInt("CONNECT_ACCOUNT_INDEX");
		// Stays disabled while the restored connect dialog is open.
		accountViews.connectSwitches[connectIndex].setEnabled(false);
	    }
	    else
	    connectIndex = -1;
	    // Reacquiring handle on Import contacts progress dialog
	    importContactsDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("IMPORTCONTACTS_PROGRESS_DIALOG");
	} //if (savedInstanceState != null)
	else
	connectIndex = -1;

	// Install our listeners for the main activity buttons
	accountViews.appIconButton.setOnClickListener(appIconClickListener);
	accountViews.addAccountLayout.setOnClickListener(addAccountClickListener);
	accountViews.importAccountsButton.setOnClickListener(importAccountsClickListener);
	accountViews.importContactsButton.setOnClickListener(importContactsClickListener);

	// Set OnClick listeners for the data buttons on each of the rows
	for (int count = 0; count < 10; count++)
	{
	    accountViews.avatarButtons[count].setOnClickListener(imageClickListener);
	    accountViews.friendlistButtons[count].setOnClickListener(friendlistClickListener);
	    accountViews.deleteAccountButtons[count].setOnClickListener(deleteClickListener);
	    accountViews.statusIconButtons[count].setOnClickListener(statusClickListener);
	    accountViews.accountSettingsButtons[count].setOnClickListener(settingsClickListener);
	    accountViews.statusTextViews[count].setOnClickListener(statusTextClickListener);
	    accountViews.nicknameViews[count].setOnClickListener(nameClickListener);
	    accountViews.connectSwitches[count].setOnCheckedChangeListener(connectionCheckedListener);
	    // Every row starts hidden until refreshAccountViews fills and shows the used ones.
	    accountViews.rowLayouts[count].setVisibility(View.GONE);
	}

	// Get the local broadcast manager, bind to it in order
	// to receive messages from the network messaging service
	localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	accountReceiver = new AccountStatusReceiver(this);
	localBroadcastManager.registerReceiver(accountReceiver, new IntentFilter("ACTIVITY_USER_PROFILE"));

	// Finally, connect to the network messaging service in order to use it
	Intent serviceIntent = new Intent(this, ServiceNetworkMessaging.class);
	// BIND_AUTO_CREATE creates the service if needed. BIND_ABOVE_CLIENT gives the service a higher
	// importance than this activity.
	bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

    } //onCreate



    // Unbind and release our broadcast receiver
    @Override
    public void onDestroy()
    {
	// Unbind from our messaging service
	if (serviceBound)
	{
	    // The flag is changed under ServiceNetworkMessaging.sharedLock, the same lock object other
	    // threads of this program can hold.
	    synchronized (ServiceNetworkMessaging.sharedLock)
	    {
		service.profilesShown = false;
	    }
	    service.clearMessageNotification();
	    unbindService(serviceConnection);
	    serviceBound = false;
	    service = null;
	}
	serviceConnection = null;

	// Release the receiver
	localBroadcastManager.unregisterReceiver(accountReceiver);
	accountReceiver = null;

	// Get rid of our peding operation list
	pendingList.clear();

	// Release our UI elements
	accountViews.appIconButton.setOnClickListener(null);
	accountViews.addAccountLayout.setOnClickListener(null);
	accountViews.importAccountsButton.setOnClickListener(null);
	accountViews.importContactsButton.setOnClickListener(null);
	// Release OnClick listeners from data buttons on each of the rows
	for (int count = 0; count < 10; count++)
	{
	    accountViews.avatarButtons[count].setOnClickListener(null);
	    accountViews.friendlistButtons[count].setOnClickListener(null);
	    accountViews.deleteAccountButtons[count].setOnClickListener(null);
	    accountViews.statusIconButtons[count].setOnClickListener(null);
	    accountViews.accountSettingsButtons[count].setOnClickListener(null);
	    accountViews.statusTextViews[count].setOnClickListener(null);
	    accountViews.nicknameViews[count].setOnClickListener(null);
	    accountViews.connectSwitches[count].setOnCheckedChangeListener(null);
	}

	// Release our event listeners
	imageClickListener = null;

	friendlistClickListener = null;
	deleteClickListener = null;

	statusClickListener = null;
	statusTextClickListener = null;
	nameClickListener = null;

	connectionCheckedListener = null;
	addAccountClickListener = null;

	importAccountsClickListener = null;
	importContactsClickListener = null;
	appIconClickListener = null;

	settingsClickListener = null;
	// Release our UI elements
	for (int count = 0; count < 10; count++)
	{
	    accountViews.rowLayouts[count] = null;
	    accountViews.avatarButtons[count] = null;

	    accountViews.statusIconButtons[count] = null;
	    accountViews.protocolIconViews[count] = null;
	    accountViews.friendlistButtons[count] = null;

	    accountViews.accountSettingsButtons[count] = null;
	    accountViews.nicknameViews[count] = null;

	    accountViews.accountNameViews[count] = null;
	    accountViews.statusTextViews[count] = null;
	    accountViews.connectSwitches[count] = null;
	}
	accountViews.rowLayouts = null;
	accountViews.avatarButtons = null;

	accountViews.statusIconButtons = null;
	accountViews.protocolIconViews = null;
	accountViews.friendlistButtons = null;

	accountViews.accountSettingsButtons = null;
	accountViews.nicknameViews = null;

	accountViews.accountNameViews = null;
	accountViews.statusTextViews = null;
	accountViews.connectSwitches = null;
	accountViews.addAccountLayout = null;
	accountViews.importAccountsButton = null;
	accountViews.importContactsButton = null;

	accountViews.appIconButton = null;

	accountViews = null;

	// Release our pending method runner
	delayedAction = null;
	importContactsDialog = null;

	// Call the parent action
        super.onDestroy();
    } // onDestroy



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	// Always reports the item as handled, whatever the parent returned.
	super.onOptionsItemSelected(item);

	return true;
    } //onOptionsItemSelected



    @Override
    public void onPause()
    {
	super.onPause();
    } //onPause



    @Override
    public void onResume()
    {
	super.onResume();

	// On the first resume, views are refreshed only when refreshNeeded is set. Every later resume
	// always refreshes them.
	if (!resumeHandled)
	{
	    // First resume: refresh the views only when
	    // the refresh flag has been set
	    resumeHandled = true;
	    if (refreshNeeded)
	    {
		refreshAccountViews();
		refreshNeeded = false;
		// Maybe we need to show the application tips
		if (ServiceNetworkMessaging.shouldShowTips())
		{
		    View tipView = findViewById(R.id.rlaTipAddAccount);
		    if (tipView != null)
		    {
			tipsVisible = true;
			// General tip for adding User accounts
			tipView.setVisibility(View.VISIBLE);
			// Now tip for Imports
			findViewById(R.id.rlaTipImportData).setVisibility(View.VISIBLE);
			// Show the connection tip in case the
			// first account is no Phone/E-mail account
			byte type = 18;
			if (service.userCount > 0)
			    type = service.accounts.get(0).type;
			if ((type != 18) && (type != 19))
			{
			    findViewById(R.id.rlaTipConnectAccount).setVisibility(View.VISIBLE);
			}
			else
			{
			    // Otherwise show the connect tip in case
			    // the second account is not an E-Mail/Phone
			    if (service.userCount > 1)
			    {
				type = service.accounts.get(1).type;
				if ((type != 18) && (type != 19))
				{
				    findViewById(R.id.rlaTipConnectAccount).setVisibility(View.VISIBLE);
				}
			    }
			}
		    } //if (tipView != null)
		} //if (shouldShowTips())
	    } //if (refreshNeeded)
	}
	else
	{
	    refreshAccountViews();
	}
    } //onResume



    // Save our member variables before pausing for an
    // orientation change, so we avoid losing them
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
	// Set the current global application result
	outState.putInt("ACTIVITY_RESULT", resultCode);
	// Keep the index of the account being connected
	// while the connect dialog is present
	ConnectAccountDialog dialogFragment = (ConnectAccountDialog) getSupportFragmentManager().findFragmentByTag("CONNECT_ACCOUNT_DIALOG");
	// The index is stored only while the connect dialog exists, matching the check in onCreate.
	if (dialogFragment != null)
	outState.putInt("CONNECT_ACCOUNT_INDEX", dialogFragment.getConnectIndex());
	super.onSaveInstanceState(outState);
    } //onSaveInstanceState



    @Override
    public void onStart()
    {
	super.onStart();
    } //onStart



    @Override
    public void onStop()
    {
	super.onStop();
    } // onStop



} // UserProfileManagerActivity
