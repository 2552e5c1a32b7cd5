/*
 * Writes changed contact nicknames into im_contacts_accounts for one network type. params[0] maps
 * each account to its new nickname, params[1] maps accounts to their current nickname, and
 * params[2] is the type. Only the accounts in params[1] are checked. All writes share one
 * transaction, which is opened at the first change, then ended and closed in finally.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.lannera.droidengerlite.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class NicknameUpdateTask2 extends AsyncTask<Object, Void, Void> {
	final ServiceNetworkMessaging service;
	private HashMap nicknamesByAccount;
	private Integer accountType;
	private HashMap accountsToUpdate;

	public NicknameUpdateTask2(final ServiceNetworkMessaging service) {
		this.service = service;
	}

	private Void updateNicknames(final Object[] params) {
		nicknamesByAccount = (HashMap) params[0];
		accountsToUpdate = (HashMap) params[1];
		accountType = (Integer) params[2];
		Set accountsToUpdateKeys = accountsToUpdate.keySet();
		if (accountsToUpdateKeys.size() > 0) {
			boolean transactionStarted = false;
			boolean updateFailed = false;
			SQLiteDatabase database = null;
			ContentValues values = null;
			try {
				Iterator iter = accountsToUpdateKeys.iterator();
				while (iter.hasNext()) {
					String account = (String) iter.next();
					String nickname = (String) nicknamesByAccount.get(account);
					// only accounts whose nickname changed are written
					if (nickname == null || accountsToUpdate.get(account).equals(nickname)) {
						continue;
					}

					// Opened lazily, so if every nickname is unchanged or missing the database is
					// never opened.
					if (!transactionStarted) {
						values = new ContentValues();
						transactionStarted = true;
						database = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
						database.beginTransaction();
					}

					values.clear();
					values.put("nickname", nickname);
					// The type goes into the SQL text and the account is bound: type 2 gives
					// "account=? AND type=2". Any count other than 1 marks a failure, but the loop
					// goes on and the other writes still commit.
					int updated = database.update("im_contacts_accounts", values, "account=? AND type=" + accountType, new String[] { account });
					if (updated != 1) {
						updateFailed = true;
					}
				}

				if (transactionStarted) {
					database.setTransactionSuccessful();
				}
			} finally {
				// If an update throws, setTransactionSuccessful is never reached, so
				// endTransaction rolls back every write of this run.
				if (transactionStarted) {
					database.endTransaction();
					database.close();
					ServiceNetworkMessaging.accountDatabase.close();
				}
			}

			if (updateFailed) {
				// A toast needs the main thread's looper, which this background thread lacks.
				service.postLongToast(R.string.TOAST_ERROR_UPDATING_IMCONTACTS);
			}
		}

		return null;
	}

	@Override
	protected final Void doInBackground(final Object[] params) {
		return this.updateNicknames(params);
	}
}
