/*
 * Changes the user's own display name for one account and saves it in the account database.
 * doInBackground takes {new nickname, account index as a decimal string}, pushes the name to the
 * network according to the account type, then writes it to the nickname column of
 * user_profile_account, returning {"1", nickname, index}. onPostExecute runs on the main thread
 * and copies the nickname into the account's in-memory fields under sharedLock. It also broadcasts
 * the change when the profile screen is shown.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lannera.droidengerlite.R;

import java.util.Locale;

import org.jivesoftware.smackx.packet.VCard;

final class NicknameUpdateTask extends AsyncTask {

final ServiceNetworkMessaging messaging;

NicknameUpdateTask(final ServiceNetworkMessaging messaging) {
    this.messaging = messaging;
}

private String[] updateNickname(final String ... strings) {
    final Integer local_account = Integer.valueOf(strings[1]);
    final AccountTypeUser accountUser = (AccountTypeUser) this.messaging.accountUsers.get(local_account);

    // result[0] is never changed from "1", and onPostExecute does not read it.
    final String[] result = {"1", strings[0], strings[1]};

        try {
                if (accountUser.type == 1) {
                        if (strings[0] != null) {
                                if (strings[0].length() > 0) {
                                        accountUser.messenger.getOwner().setDisplayName(strings[0]);
                                } else {
                                        // A null or empty nickname on a type 1 account falls back
                                        // to the account name up to its last '@', so "user@host"
                                        // gives "user". A name with no '@' makes substring throw,
                                        // and the catch below only logs that.
                                        accountUser.messenger.getOwner().setDisplayName(accountUser.name.substring(0, accountUser.name.lastIndexOf((char) '@')));
                                }
                        } else {
                                accountUser.messenger.getOwner().setDisplayName(accountUser.name.substring(0, accountUser.name.lastIndexOf((char) '@')));
                        }
                } else if (accountUser.type == 2) {
                        final byte status = accountUser.status;
                } else if (accountUser.type != 19) {
                        // other XMPP accounts store the nickname in their vCard
                        final VCard vCard = new VCard();
                        // The vCard is loaded before saving, so writing it back changes only the
                        // nickname and keeps the fields already stored on the server.
                        vCard.load(accountUser.xmppConnection);
                        vCard.setNickName(strings[0]);
                        vCard.save(accountUser.xmppConnection);
                }
        } catch (Exception e) {
                Log.e("Total Messager XMPP", "Error during namwe change for account " + accountUser.name + " : " + e.getMessage());
        }

        // The database write runs even when the network change failed, since the catch above only
        // logs. update must touch exactly one row matching the account name and type. Any other
        // count throws, setTransactionSuccessful is skipped, and endTransaction rolls the write
        // back.
        final SQLiteDatabase db = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
                final ContentValues cv = new ContentValues();
                cv.put("nickname", strings[0]);
                if (db.update("user_profile_account", cv, "account = ? AND type = " + accountUser.type, new String[] {accountUser.name}) != 1) {
                  throw new Exception();
                }
                db.setTransactionSuccessful();
        } catch (Exception e) {
                // A toast needs the main thread's looper, which this background thread lacks.
                messaging.postLongToast(R.string.TOAST_ERROR_UPDATING_USER_PROFILE);
                return result;
        } finally {
                // The database and the shared helper are closed on every path, so each task
                // reopens them through getWritableDatabase.
                db.endTransaction();
                db.close();
                ServiceNetworkMessaging.accountDatabase.close();
        }
        return result;
}

@Override
protected final Object doInBackground(Object ... objects) {
        return updateNickname((String[]) objects);
}

@Override
protected final void onPostExecute(final Object result) {
        final String[] resultArray = (String[]) result;
        final int account = Integer.valueOf(resultArray[2]);
        final AccountTypeUser accountUser = (AccountTypeUser) this.messaging.accountUsers.get(account);
        synchronized (ServiceNetworkMessaging.sharedLock) {
                // The raw argument is applied even if the network or database step failed. It may
                // be null or empty while an MSN account shows the fallback name.
                accountUser.displayName = resultArray[1];
                // lowerDisplayName is overwritten with the lowercased display name. Locale.ENGLISH keeps the
                // result the same whatever the device locale is.
                // A null name leaves it as it is.
                if (accountUser.displayName != null)
                        accountUser.lowerDisplayName = accountUser.displayName.toLowerCase(Locale.ENGLISH);
                if (this.messaging.profilesShown) {
                        final Intent intent = new Intent("ACTIVITY_USER_PROFILE");
                        intent.putExtra("what", 28);
                        intent.putExtra("index", account);
                        intent.putExtra("name", resultArray[1]);
                        this.messaging.localBroadcastManager.sendBroadcast(intent);
                }
        }
}
}
