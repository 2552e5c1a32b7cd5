/*
 * Sets the user's presence for one account on the network, saves it, and reports it to open
 * screens. doInBackground takes {status code, account index}. Type 1 accounts map the code to a
 * jml MsnUserStatus, and all other accounts except type 2 send a Smack Presence packet. After a
 * successful send the code is stored in savedStatus and in the database, and the method returns
 * {success flag, code, index}. onPostExecute runs on the main thread, applies the code to the
 * account's live status under sharedLock, and broadcasts the outcome.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lannera.droidengerlite.R;

import net.sf.jml.MsnUserStatus;

import org.jivesoftware.smack.packet.Presence;

final class PresenceStatusUpdateTask extends AsyncTask {

final ServiceNetworkMessaging messaging;

PresenceStatusUpdateTask(final ServiceNetworkMessaging messaging) {
    this.messaging = messaging;
}

private Integer[] updatePresenceStatus(final Integer ... integers) {
    final Integer local_account = integers[1];
    final AccountTypeUser accountUser = (AccountTypeUser) this.messaging.accountUsers.get(local_account);
    // {success flag, requested status, account index}
    final Integer[] result = {0, integers[0], local_account};
    
    try {
        // Codes 1 to 4 map to HIDE, AWAY, IDLE and BUSY. Code 5 and any other value fall back to
        // ONLINE, so an out-of-range code such as 9 shows the user online.
        if (accountUser.type == 1) {
            switch (integers[0]) {
            case 1:
                accountUser.messenger.getOwner().setStatus(MsnUserStatus.HIDE);
                break;

            case 2:
                accountUser.messenger.getOwner().setStatus(MsnUserStatus.AWAY);
                break;

            case 3:
                accountUser.messenger.getOwner().setStatus(MsnUserStatus.IDLE);
                break;

            case 4:
                accountUser.messenger.getOwner().setStatus(MsnUserStatus.BUSY);
                break;

            case 5:
                accountUser.messenger.getOwner().setStatus(MsnUserStatus.ONLINE);
                break;

            default:
                accountUser.messenger.getOwner().setStatus(MsnUserStatus.ONLINE);
                break;
            }
        } else if (accountUser.type != 2) {
            final Presence presence = new Presence(Presence.Type.available);
            // For XMPP, code 1 makes the packet unavailable, and codes 2 to 4 set the modes xa,
            // away and dnd. So code 3, which is IDLE on MSN, goes out as away here, and 5 or any
            // other value goes out as available.
            switch (integers[0]) {
            case 1:
                presence.setType(Presence.Type.unavailable);
                break;

            case 2:
                presence.setMode(Presence.Mode.xa);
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
            // The packet carries the account's status message, or the default text when that
            // message is null, so changing the mode still sends a status line.
            if (accountUser.statusMessage != null) {
                presence.setStatus(accountUser.statusMessage);
            } else {
                presence.setStatus(ServiceNetworkMessaging.statusTextDefault);
            }
            accountUser.xmppConnection.sendPacket(presence);
        }
    } catch (Exception e) {
        Log.e("Total Messager XMPP", "Error during status presence change for account " + accountUser.name + " : " + e.getMessage());
        // On a network failure the flag stays 0, and neither savedStatus nor the database is
        // touched.
        return result;
    }
    result[0] = 1;

    // savedStatus changes before the database write, so it keeps the new value even if that write
    // fails.
    accountUser.savedStatus = integers[0].byteValue();
    final SQLiteDatabase db = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
    db.beginTransaction();
    try {
        final ContentValues cv = new ContentValues();
        // The "photo" column holds "<savedStatus>_<loginPassword>". For example, status 4 with
        // password 7 is stored as "4_7".
        cv.put("photo", String.valueOf(accountUser.savedStatus) + "_" + accountUser.loginPassword);
        // Exactly one row, matched by account name and type, must change. Otherwise the exception
        // skips setTransactionSuccessful and endTransaction rolls the write back, while result[0]
        // stays 1.
        if (db.update("user_profile_account", cv, "account = ? AND type = " + accountUser.type, new String[] {accountUser.name}) != 1) {
          throw new Exception();
        }
        db.setTransactionSuccessful();
    } catch (Exception e) {
        // A toast needs the main thread's looper, which this background thread lacks.
        messaging.postLongToast(R.string.TOAST_ERROR_UPDATING_USER_PROFILE);
        return result;
    } finally {
        // The database and the helper are closed on every path, including the early return from
        // the catch.
        db.endTransaction();
        db.close();
        ServiceNetworkMessaging.accountDatabase.close();
    }
    return result;
}

@Override
protected final Object doInBackground(Object ... objects) {
    return updatePresenceStatus((Integer[]) objects);
}

@Override
protected final void onPostExecute(final Object result) {
    final Integer[] resultArray = (Integer[]) result;
    final AccountTypeUser accountUser = (AccountTypeUser) this.messaging.accountUsers.get(resultArray[2]);
    synchronized (ServiceNetworkMessaging.sharedLock) {
        // status changes only on success. The profile screen is told first if profilesShown is set;
        // otherwise the message list is told if messageListShown is set.
        if (resultArray[0].intValue() == 1) {
            accountUser.status = resultArray[1].byteValue();
            if (this.messaging.profilesShown) {
                final Intent intent = new Intent("ACTIVITY_USER_PROFILE");
                intent.putExtra("what", 20);
                intent.putExtra("index", resultArray[2].intValue());
                intent.putExtra("status", resultArray[1].intValue());
                this.messaging.localBroadcastManager.sendBroadcast(intent);
            } else if (this.messaging.messageListShown) {
                final Intent intent = new Intent("ACTIVITY_MESSAGE_LIST");
                intent.putExtra("what", 20);
                intent.putExtra("index", resultArray[2].intValue());
                intent.putExtra("status", resultArray[1].intValue());
                this.messaging.localBroadcastManager.sendBroadcast(intent);
            }
        } else if (this.messaging.profilesShown) {
            final Intent intent = new Intent("ACTIVITY_USER_PROFILE");
            intent.putExtra("what", 20);
            intent.putExtra("index", resultArray[2].intValue());
            this.messaging.localBroadcastManager.sendBroadcast(intent);
        }
    }
}
}
