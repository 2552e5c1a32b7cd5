/*
 * Connects and logs in one account on a background thread, then updates its stored profile and
 * tells the showing screen on the main thread. setAccount must be called before the task runs.
 * doInBackground hands the password array to connectAccount, which takes the MSN path for type 1
 * and the XMPP path for every type other than 0, 1, 2 and 6; types 0, 2 and 6 make no connection.
 * The outcome is left in result (1 success, 0 login failure, -1 any other error), and the returned
 * Boolean flags an authentication failure. onPostExecute reads both values, then either registers
 * a state listener or disconnects, and broadcasts "what" 17.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.lannera.droidengerlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.sf.jml.MsnObject;
import net.sf.jml.MsnProtocol;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.exception.IncorrectPasswordException;
import net.sf.jml.impl.MsnMessengerFactory;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.packet.VCard;

final class ConnectTask extends AsyncTask<Object, Void, Boolean>
{
    /**
     * Set by setAccount. Both the background and main-thread halves read and change this account's
     * fields.
     */
    AccountTypeUser account;
    final ServiceNetworkMessaging service;
    /**
     * Position of the account, passed back to the screens as the "index" extra.
     */
    int index;
    /**
     * Outcome code read by onPostExecute: 1, 0 or the default -1.
     */
    int result;
    /**
     * Seeded from account.displayName by setAccount and used as the initial MSN display name. The
     * XMPP vCard lookup may replace it or set it to null, and onPostExecute copies it back only
     * when it is non-empty.
     */
    String nickname;

    ConnectTask(ServiceNetworkMessaging service)
    {
        this.service = service;
    }

    /**
     * passwords[0] is the login password. The method returns TRUE only for a refused password, a
     * name without "@" or a message naming SASL authentication; every other path returns FALSE.
     */
    private Boolean connectAccount(final String... passwords)
    {
        String avatarPath;
        int pos;
        File pictFile;
        FileInputStream fStr;
        byte[] pictBytes;
        FileOutputStream fStrOut;
        MsnObject customObj;
        final ContentValues update;
        long now;
        VCard xmppVCard;
        SQLiteDatabase writeable;
        String hash;
        // Any exception that escapes before the inner try leaves -1 here, so onPostExecute takes
        // its generic error branch.
        result = -1;
        // Avatar files live under the external storage path plus avatarsDirName. Each file is
        // named type + "_" + name, so type 3 with "bob@host" gives ".../3_bob@host".
        avatarPath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath())).append(ServiceNetworkMessaging.avatarsDirName).toString();
        Log.i("Total Messager XMPP", "Connecting to " + account.xmppConnection.getHost());
        try
        {
            // This throw happens before the inner try, so only the outer catch sees it and result
            // stays -1.
            if (!ServiceNetworkMessaging.isNetworkConnected()) throw new Exception("Not connected to internet");
            if (account.type == 1)
            {
                account.messenger = MsnMessengerFactory.createMsnMessenger(account.name, passwords[0]);
                account.messenger.setSupportedProtocol(new MsnProtocol[]
                {
                    MsnProtocol.MSNP8, MsnProtocol.MSNP12, MsnProtocol.MSNP15
                });
                account.messenger.getOwner().setInitStatus(MsnUserStatus.ONLINE);
                account.messenger.getOwner().setInitDisplayName(nickname);
                // A missing or unreadable avatar is ignored, and the MSN login goes ahead without
                // a display picture.
                try
                {
                    pictFile = new File(new StringBuilder(String.valueOf(avatarPath)).append(account.type).append("_").append(account.name).toString());
                    if (pictFile.exists())
                    {
                        // The buffer is sized from the file length and filled by a single read
                        // call.
                        pictBytes = new byte[(int) pictFile.length()];
                        fStr = new FileInputStream(pictFile);
                        fStr.read(pictBytes);
                        fStr.close();
                        customObj = MsnObject.getInstance("Total Messager", pictBytes);
                        account.messenger.getOwner().setInitDisplayPicture(customObj);
                    }

                } catch (Exception excpt)
                {
                }
                account.messenger.setLogIncoming(false);
                account.messenger.setLogOutgoing(false);
            } else if (account.type != 2 && account.type != 0 && account.type != 6)
            {
                if (!account.xmppConnection.isConnected()) account.xmppConnection.connect();
                Log.i("Total XMPPclient", "Connected succesfully to " + account.xmppConnection.getHost());
            }
            try
            {
                if (account.type == 1)
                {
                    if (Looper.myLooper() == null) Looper.prepare();
                    // Registered before login() so that the outcome callback can wake this thread.
                    account.messenger.addMessengerListener(new LoginWaitListener(ConnectTask.this));
                    account.messengerHandler = new MsnEventListener(service);
                    account.messengerHandler.setAccount(account);
                    account.messenger.addContactListListener(account.messengerHandler);
                    account.messenger.addMessageListener(account.messengerHandler);
                    account.messenger.addSwitchboardListener(account.messengerHandler);
                    account.messenger.addFileTransferListener(account.messengerHandler);
                    // login() returns before the outcome is known. The thread blocks in wait()
                    // until LoginWaitListener calls notify from one of its callbacks; login() is
                    // called holding the monitor, so that notify can't come before the wait.
                    synchronized (ConnectTask.this)
                    {
                        account.messenger.login();
                        wait();
                    }
                    Looper.myLooper().quit();
                    // LoginWaitListener reports the outcome in loginPassword: "" means failure or
                    // logout, a single space means the password was refused, and anything else
                    // counts as success. The space is cleared before throwing.
                    if (account.loginPassword.length() == 0) throw new InterruptedException();
                    // A length of 1 is the single-space marker for a password the server refused.
                    if (account.loginPassword.length() == 1)
                    {
                        account.loginPassword = "";
                        throw new IncorrectPasswordException();
                    }
                    Log.i("Total XMPPclient", "Logged in as " + account.messenger.getOwner().getEmail());
                } else if (account.type != 2 && account.type != 0 && account.type != 6)
                {
                    account.packetListener = new XmppEventListener(service);
                    account.packetListener.setAccount(account);
                    account.xmppConnection.getRoster().addRosterListener(account.packetListener);
                    account.xmppConnection.addPacketListener(account.packetListener, new MessageTypeFilter(Message.Type.chat));
                    account.fileTransferManager = new FileTransferManager(account.xmppConnection);
                    account.fileTransferManager.addFileTransferListener(account.packetListener);
                    if (!account.xmppConnection.isAuthenticated())
                    {
                        if (account.type != 5)
                        {
                            // Every XMPP type except 5 logs in with the part before "@", so
                            // "bob@host" becomes "bob". A name without "@" is treated as a refused
                            // password.
                            pos = account.name.indexOf("@");
                            if (pos < 0) throw new IncorrectPasswordException();
                            account.xmppConnection.login(account.name.substring(0, pos), passwords[0], "Total Messager");
                        } else account.xmppConnection.login(account.name, passwords[0], "Total Messager");
                    }
                    Log.i("Total XMPPclient", "Logged in as " + account.xmppConnection.getUser());
                }
                // Set before the profile work. A vCard failure on a dropped connection rethrows
                // and resets it to 0 in the catch below, while a database failure only shows a
                // toast and leaves it at 1.
                result = 1;
                update = new ContentValues();
                now = System.currentTimeMillis();
                // Breaking out of this label skips only the avatar handling. The collected
                // ContentValues are still written to the database below.
                statusUpdate:
                if (account.type == 1)
                {
                    if (account.statusMessage != null) account.messenger.getOwner().setPersonalMessage(account.statusMessage);
                    else account.messenger.getOwner().setPersonalMessage(ServiceNetworkMessaging.statusTextDefault);
                } else if (account.type != 2 && account.type != 0 && account.type != 6)
                {
                    Presence pres = new Presence(Presence.Type.available);
                    if (account.statusMessage != null) pres.setStatus(account.statusMessage);
                    else pres.setStatus(ServiceNetworkMessaging.statusTextDefault);
                    pres.setMode(Presence.Mode.available);
                    account.xmppConnection.sendPacket(pres);
                    // The vCard, and with it the nickname and avatar, is fetched only when the
                    // network is usable.
                    if (ServiceNetworkMessaging.isNetworkUsable())
                    {
                        try
                        {
                            xmppVCard = new VCard();
                            xmppVCard.load(account.xmppConnection);
                            // The nickname is taken from FN first, then first and last name joined
                            // by a space, then the last name alone. With an empty FN, first name
                            // "Ann" and last name "Lee", it becomes "Ann Lee".
                            nickname = xmppVCard.getField("FN");
                            if (nickname == null || nickname.length() <= 0) nickname = null;
                            if (nickname == null)
                            {
                                nickname = xmppVCard.getFirstName();
                                if (nickname == null || nickname.length() <= 0) nickname = null;
                                // The last name is appended to a first name only
                                if (nickname == null) nickname = xmppVCard.getLastName();
                                else if (xmppVCard.getLastName() != null && xmppVCard.getLastName().length() > 0)
                                {
                                    nickname += " " + xmppVCard.getLastName();
                                }
                                if (nickname == null || nickname.length() <= 0) nickname = null;
                            }
                            // A nickname that ends up null stays null, so onPostExecute keeps the
                            // existing displayName.
                            if (nickname != null && nickname.length() > 0) update.put("nickname", nickname);
                        } catch (Exception exc)
                        {
                            Log.e("Total Messager XMPP", "Failed to get own avatar image for " + account.name + " : " + exc);
                            // If the connection is still up and authenticated, a vCard failure
                            // only skips the avatar step. Otherwise it is rethrown as a plain
                            // Exception, which sets result to 0.
                            if (!account.xmppConnection.isConnected() || !account.xmppConnection.isAuthenticated())
                            {
                                throw new Exception(exc.getMessage());
                            }
                            break statusUpdate;
                        }
                        try
                        {
                            pictFile = new File(new StringBuilder(String.valueOf(avatarPath)).append(account.type).append("_").append(account.name).toString());
                            hash = xmppVCard.getAvatarHash();
                            // With no hash the avatar file is deleted and a null avatar_hash is
                            // stored.
                            if (hash == null)
                            {
                                account.photo = null;
                                pictFile.delete();
                                update.put("avatar_hash", hash);
                                update.put("avatar_time", now);
                            } else if (account.avatarHash == null || !hash.equals(account.avatarHash))
                            {
                                // A hash that does not match account.avatarHash triggers a download. The
                                // image is decoded for account.photo and written to the avatar
                                // file.
                                pictBytes = xmppVCard.getAvatar();
                                if (pictBytes != null)
                                {
                                    account.photo = BitmapFactory.decodeByteArray(pictBytes, 0, pictBytes.length);
                                    pictFile.createNewFile();
                                    fStrOut = new FileOutputStream(pictFile);
                                    fStrOut.write(pictBytes);
                                    fStrOut.close();
                                    update.put("avatar_hash", hash);
                                    update.put("avatar_time", now);
                                } else
                                {
                                    account.photo = null;
                                    pictFile.delete();
                                    // Here the vCard has a hash but no image bytes. A single space
                                    // is stored in place of that hash.
                                    update.put("avatar_hash", " ");
                                    update.put("avatar_time", now);
                                }
                            }
                        } catch (Exception exc)
                        {
                        }
                    }
                }
                // The record must match both the account name, bound as a parameter, and the type,
                // for example "account = ? AND type = 3". Any row count other than exactly 1
                // throws, so the transaction is not marked successful.
                writeable = ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
                writeable.beginTransaction();
                try
                {
                    update.put("photo", "5_" + account.loginPassword);
                    if (writeable.update("user_profile_account", update, "account = ? AND type = " + account.type, new String[] { account.name }) != 1)
                    {
                        throw new Exception();
                    }
                    writeable.setTransactionSuccessful();
                } catch (Exception exc)
                {
                    // Error: display toast
                    // A toast needs the main thread's looper, which this background thread lacks.
                    service.postLongToast(R.string.TOAST_ERROR_UPDATING_USER_PROFILE);
                } finally
                {
                    // The transaction is always ended, and both the database and its helper are
                    // closed, whether the update succeeded or not.
                    writeable.endTransaction();
                    writeable.close();
                    ServiceNetworkMessaging.accountDatabase.close();
                }
            } catch (InterruptedException exc)
            {
                // Reached when loginPassword is empty after the MSN wait. It sets result 0 and returns
                // false, so no authentication flag is sent.
                if (account.type == 1) Log.e("Total Messager XMPP", "Connection failed when attempting to login to " + account.xmppConnection.getHost());
                else Log.e("Total Messager XMPP", "Connection failed to " + account.xmppConnection.getHost());
                result = 0;
            } catch (IncorrectPasswordException exc)
            {
                // Password refused by server
                if (account.type == 1) Log.e("Total Messager XMPP", "Connection failed when attempting to login to " + account.xmppConnection.getHost());
                else Log.e("Total Messager XMPP", "Connection failed when attempting to login to " + account.xmppConnection.getHost());
                // Returning TRUE makes onPostExecute add the "authentication" extra to its error
                // broadcast.
                result = 0;
                return Boolean.TRUE;
            } catch (Exception exc)
            {
                // Failed to login to protocol
                Log.e("Total Messager XMPP", "Login failed to " + account.xmppConnection.getHost());
                Log.e("Total Messager XMPP", exc.toString());
                result = 0;
                // Non-MSN connections are closed here. An exception message containing "SASL
                // authentication" is reported as an authentication failure.
                if (account.type != 1)
                {
                    if (account.xmppConnection.isConnected()) account.xmppConnection.disconnect();
                    if (exc.getMessage() != null && exc.getMessage().indexOf("SASL authentication") >= 0) return Boolean.TRUE;
                }
            }
        } catch (IllegalArgumentException exc)
        {
            Log.e("Total Messager XMPP", "Connection failed to " + account.xmppConnection.getHost() + " : Illegal Argument exception");
            Log.e("Total Messager XMPP", exc.toString());
        } catch (Exception exc)
        {
            // The host is logged only when an XMPP connection object exists.
            if (account.xmppConnection != null)
            {
                Log.e("Total Messager XMPP", "Connection failed to " + account.xmppConnection.getHost() + " : XMPP exception");
                Log.e("Total Messager XMPP", exc.toString());
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Must be called before the task executes.
     */
    public final void setAccount(AccountTypeUser account, int index)
    {
        this.index = index;
        this.account = account;
        this.nickname = this.account.displayName;
    }

    @Override
    protected final Boolean doInBackground(Object... taskParams)
    {
        // The params array must itself be a String[], such as one built with new String[] {
        // password }. An Object[] that merely holds strings fails this cast.
        return connectAccount((String[]) taskParams);
    }

    /**
     * Runs on the main thread after connectAccount. shouldReset is compared by reference, which
     * works because connectAccount returns the Boolean.TRUE constant itself.
     */
    @Override
    protected final void onPostExecute(Boolean shouldReset)
    {
        Intent intent;
        Log.i("Total Messager XMPP", "Connect Post");
        // The retry count is reset whatever the outcome.
        this.account.retryCount = 0;
        if (this.result == 1)
        {
            // Succesfully connected and logged in
            if (nickname != null && nickname.length() > 0) this.account.displayName = nickname;
            // savedStatus copies the online status 5 so that both fields agree after a successful
            // login.
            this.account.status = 5;
            this.account.savedStatus = this.account.status;
            // A state listener is added only after login succeeds, once LoginWaitListener has
            // removed itself. Type 1 watches the messenger, and every type other than 1 and 2
            // watches the XMPP connection.
            if (this.account.type == 1)
            {
                this.account.messengerListener = new MessengerStateListener(ConnectTask.this);
                this.account.messenger.addMessengerListener(this.account.messengerListener);
            } else if (this.account.type != 2)
            {
                this.account.connectionListener = new ConnectionStateListener(ConnectTask.this);
                this.account.xmppConnection.addConnectionListener(this.account.connectionListener);
            }
            // service.profilesShown means the profile screen is showing and messageListShown means the message list
            // is. The profile screen always gets "what" 17 with an error flag, while the message
            // list hears only of successes.
            synchronized (ServiceNetworkMessaging.sharedLock)
            {
                if (service.profilesShown)
                {
                    // User viewing profile
                    intent = new Intent("ACTIVITY_USER_PROFILE");
                    intent.putExtra("what", 17);
                    intent.putExtra("index", this.index);
                    intent.putExtra("error", false);
                    service.localBroadcastManager.sendBroadcast(intent);
                } else if (service.messageListShown)
                {
                    // User viewing message list
                    intent = new Intent("ACTIVITY_MESSAGE_LIST");
                    intent.putExtra("what", 17);
                    intent.putExtra("index", this.index);
                    service.localBroadcastManager.sendBroadcast(intent);
                }
            }
        } else if (this.result == 0)
        {
            // Failed to connect due to login problems
            this.account.disconnect();
            synchronized (ServiceNetworkMessaging.sharedLock)
            {
                if (service.profilesShown)
                {
                    // User viewing profile
                    intent = new Intent("ACTIVITY_USER_PROFILE");
                    intent.putExtra("what", 17);
                    intent.putExtra("index", this.index);
                    intent.putExtra("error", true);
                    if (shouldReset == Boolean.TRUE)
                    {
                        // authentication failure
                        intent.putExtra("authentication", true);
                    }
                    service.localBroadcastManager.sendBroadcast(intent);
                }
            }
        } else
        {
            // Failed to connect due to error
            this.account.disconnect();
            synchronized (ServiceNetworkMessaging.sharedLock)
            {
                if (service.profilesShown)
                {
                    // User viewing profile
                    intent = new Intent("ACTIVITY_USER_PROFILE");
                    intent.putExtra("what", 17);
                    intent.putExtra("index", this.index);
                    intent.putExtra("error", true);
                    service.localBroadcastManager.sendBroadcast(intent);
                }
            }
        }
    }
}
