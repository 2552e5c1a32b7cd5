/*
 * Changes the personal status text of one account on the network, saves it, and reports the
 * result. doInBackground takes {text, account index as a decimal string}. Type 1 accounts set the
 * jml personal message, and all other accounts except type 2 resend a Smack presence carrying the
 * text. The text is then written to the status column of user_profile_account. onPostExecute runs
 * on the main thread, stores the text in statusMessage under sharedLock, and broadcasts to the
 * profile screen when it is shown.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lannera.droidengerlite.R;

import org.jivesoftware.smack.packet.Presence;

final class StatusTextUpdateTask extends AsyncTask {

final ServiceNetworkMessaging messaging;

StatusTextUpdateTask(final ServiceNetworkMessaging messaging) {
    this.messaging = messaging;
}

private String[] updateStatusText(final String ... strings) {
    final Integer local_account = Integer.valueOf(strings[1]);
    final AccountTypeUser accountUser = (AccountTypeUser) this.messaging.accountUsers.get(local_account);

    // {success flag, status text, account index}
    final String[] result = {"0", strings[0], strings[1]};

    try {
        // On type 1 accounts, a null or empty text sends the default status text instead, so MSN
        // never gets a blank message from this path.
        if (accountUser.type == 1) {
            if (strings[0] != null) {
                if (strings[0].length() > 0) {
                    accountUser.messenger.getOwner().setPersonalMessage(strings[0]);
                } else {
                    accountUser.messenger.getOwner().setPersonalMessage(ServiceNetworkMessaging.statusTextDefault);
                }
            } else {
                accountUser.messenger.getOwner().setPersonalMessage(ServiceNetworkMessaging.statusTextDefault);
            }
        } else if (accountUser.type != 2) {
            // XMPP accounts resend their presence with the new status text
            final Presence presence = new Presence(Presence.Type.available);
            // The mode is rebuilt from the account's current status code: 1 becomes unavailable, 2
            // and 3 both become away, 4 becomes dnd, and 5 or any other value becomes available.
            switch (accountUser.status) {
            case 1:
                presence.setType(Presence.Type.unavailable);
                break;

            case 2:
                presence.setMode(Presence.Mode.away);
                break;

            case 3:
                presence.setMode(Presence.Mode.away);
                break;

            case 4:
                presence.setMode(Presence.Mode.dnd);
                break;

            case 5:
                presence.setMode(Presence.Mode.available);
                break;

            default:
                presence.setMode(Presence.Mode.available);
                break;
            }
            // XMPP uses the same fallback: a null or empty text is sent as the default status
            // text.
            if (strings[0] != null) {
                if (strings[0].length() > 0) {
                    presence.setStatus(strings[0]);
                } else {
                    presence.setStatus(ServiceNetworkMessaging.statusTextDefault);
                }
            } else {
                presence.setStatus(ServiceNetworkMessaging.statusTextDefault);
            }
            accountUser.xmppConnection.sendPacket(presence);
        }
    } catch (Exception e) {
        Log.e("Total Messager XMPP", "Error during status text change for account " + accountUser.name + " : " + e.getMessage());
        // A failed send returns with flag "0" and skips the database write. Type 2 accounts send
        // nothing and go straight to the write.
        return result;
    }
    result[0] = "1";

    final SQLiteDatabase db = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
    db.beginTransaction();
    try {
        final ContentValues cv = new ContentValues();
        // The raw argument is stored, so a null or empty text is saved as it is, not as the
        // default that was sent to the network.
        cv.put("status", strings[0]);
        // Exactly one row matching the account name and type must be updated. Any other count
        // throws, and the transaction is rolled back at endTransaction.
        if (db.update("user_profile_account", cv, "account = ? AND type = " + accountUser.type, new String[] {accountUser.name}) != 1) {
          throw new Exception();
        }
        db.setTransactionSuccessful();
    } catch (Exception e) {
        // result[0] is already "1" here, so onPostExecute still applies the text even though the
        // database write failed.
        // A toast needs the main thread's looper, which this background thread lacks.
        messaging.postLongToast(R.string.TOAST_ERROR_UPDATING_USER_PROFILE);
        return result;
    } finally {
        db.endTransaction();
        db.close();
        ServiceNetworkMessaging.accountDatabase.close();
    }
    return result;
}

@Override
protected final Object doInBackground(Object ... objects) {
    return updateStatusText((String[]) objects);
}

@Override
protected final void onPostExecute(final Object result) {
    final String[] resultArray = (String[]) result;
    final int account = Integer.valueOf(resultArray[2]);
    final AccountTypeUser accountUser = (AccountTypeUser) this.messaging.accountUsers.get(account);
    synchronized (ServiceNetworkMessaging.sharedLock) {
        final Integer success = Integer.valueOf(resultArray[0]);
        if (success == 1) {
            // An empty text is held as null in statusMessage, which the presence-status task then
            // replaces with the default text.
            if (resultArray[1] != null && resultArray[1].length() > 0) {
                accountUser.statusMessage = resultArray[1];
            } else {
                accountUser.statusMessage = null;
            }
            if (this.messaging.profilesShown) {
                final Intent intent = new Intent("ACTIVITY_USER_PROFILE");
                intent.putExtra("what", 21);
                intent.putExtra("index", account);
                intent.putExtra("status", resultArray[1]);
                this.messaging.localBroadcastManager.sendBroadcast(intent);
            }
        } else if (this.messaging.profilesShown) {
            final Intent intent = new Intent("ACTIVITY_USER_PROFILE");
            intent.putExtra("what", 21);
            intent.putExtra("index", account);
            this.messaging.localBroadcastManager.sendBroadcast(intent);
        }
    }
}
}
