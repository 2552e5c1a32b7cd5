/*
 * Disconnects one account in the background and clears the profile photo stored for it.
 * selectAccount must run first; it picks the account from messaging.accounts by index.
 * doInBackground then calls disconnect. That method logs type 1 out through messenger, calls
 * xmppConnection.disconnect for every type except 2, and then nulls the photo column in
 * user_profile_account inside a transaction. A failed photo update shows a toast, and any other
 * failure is only logged.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lannera.droidengerlite.R;

final class AccountDisconnectTask extends AsyncTask {
	private AccountTypeUser currentAccount;
	final ServiceNetworkMessaging messaging;
	
	AccountDisconnectTask(ServiceNetworkMessaging sn) {
		messaging = sn;
	}
	
	private Void disconnect() {
		Log.i("Total Messager XMPP", "Disconnecting from " + currentAccount.xmppConnection.getHost());
		try {
			// Type 2 takes neither branch, so for it only the stored photo is cleared.
			if (currentAccount.type == 1) {
				currentAccount.messenger.logout();
			}
			else if (currentAccount.type != 2) {
				currentAccount.xmppConnection.disconnect();
			}
			
			//Clear the stored profile photo of the account
			
			SQLiteDatabase database = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
			database.beginTransaction();
			try {
				ContentValues value = new ContentValues();
				value.put("photo", (String)null);
				// The update must touch exactly one row. Zero or several rows throw here, which
				// skips setTransactionSuccessful, so endTransaction rolls the change back.
				int num = database.update("user_profile_account", value, "account = ? AND type = ?", new String[] { currentAccount.name, Integer.toString(currentAccount.type) });
				if (num != 1) {
					throw new Exception();
				}
				database.setTransactionSuccessful();
			}
			catch (Exception e) {
				// A toast needs the main thread's looper, which this background thread lacks.
				messaging.postLongToast(R.string.TOAST_ERROR_UPDATING_USER_PROFILE);
			}
			finally {
				// endTransaction commits only when the transaction was marked successful. The
				// database and its helper are then closed on every path.
				database.endTransaction();
				database.close();
				ServiceNetworkMessaging.accountDatabase.close();
			}
		}
		catch (Exception e) {
			Log.e("Total Messager XMPP", "Disconnection failed from " + currentAccount.name);
			Log.e("Total Messager XMPP", e.toString());
		}
		
		return null;
	}
	
	/**
	 * Must run before execute(). loginPassword is cleared at selection time, before the background
	 * disconnect starts.
	 */
	public final void selectAccount(int num) {
		currentAccount = messaging.accounts.get(num);
		currentAccount.loginPassword = null;
	}
	
	protected final Object doInBackground(Object... pars) {
    	return disconnect();
    }
}
