/*
 * Runs one connect-and-login attempt for an account on an AsyncTask background thread, then acts
 * on the result on the main thread. connect creates an MSN messenger or connects the XMPP
 * connection (types 0, 2 and 6 skip both), logs in, and sends the saved presence and status
 * message. For accounts other than types 1 and 2 it also reads the user's own vCard to refresh the
 * display name and avatar file, and saves any change to the user_profile_account table. It leaves
 * result at 1 for success, 0 for a failed login, or -1 when the failure happens before login
 * starts. onPostExecute then either registers a drop listener and broadcasts what 22 to the shown
 * screens, or disconnects and schedules a RECONNECT_MESSAGE whose delay depends on retryCount.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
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
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.packet.VCard;

final class LoginTask extends AsyncTask<Object, Void, Void> {
	
	/**
	 * Starts as the account's display name and may be replaced by the vCard name; it is copied
	 * back to the account only on success.
	 */
	String displayName;
	AccountTypeUser account;
	/**
	 * -1 at the start of connect, 1 after login, 0 after a failed login; onPostExecute branches on
	 * these three values.
	 */
	int result;
	boolean authFailed; // login rejected because of wrong credentials
	final ServiceNetworkMessaging service;
	
	LoginTask(ServiceNetworkMessaging service) {
		super();
		this.service=service;
	}
	
	/**
	 * Must be called before the task runs, since connect and onPostExecute read account without a
	 * null check.
	 */
	public final void setAccount(AccountTypeUser account) {
		this.account=account;
		this.displayName=account.displayName;
	}
	
	/**
	 * Always returns null; the outcome is carried in result and authFailed.
	 */
	private final Void connect() {
		this.result=-1;
		this.authFailed=false;
    	// Avatar files sit under this path, named by type, underscore and name; for example type 3
    	// and "user@host" give ".../3_user@host".
    	final String avatarPath=new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(ServiceNetworkMessaging.avatarsDirName).toString();
    	Log.i("Total Messager XMPP", "Connecting to "+account.xmppConnection.getHost());
    	try {
    		// This plain Exception goes to the outer catch, so result stays -1 and onPostExecute
    		// takes the retry branch.
    		if (!ServiceNetworkMessaging.isNetworkConnected()) throw new Exception("Not connected to internet");
   
    		if (account.type==1) { // MSN
    			account.messenger=MsnMessengerFactory.createMsnMessenger(account.name, account.loginPassword);
    			/* Adding supported protocols to messenger */
    			account.messenger.setSupportedProtocol(new MsnProtocol[] {MsnProtocol.MSNP8, MsnProtocol.MSNP12, MsnProtocol.MSNP15}); 
    			// Maps savedStatus to the initial MSN status: 1 hide, 2 away, 3 idle, 4 busy,
    			// anything else online.
    			if (account.savedStatus>0) {
    				// Case 5 and default both give online; a savedStatus of 0 or less takes the
    				// else branch, which is also online.
    				switch (account.savedStatus) {
    					case 1:
    						account.messenger.getOwner().setInitStatus(MsnUserStatus.HIDE);
    						break;
    					case 2:
    						account.messenger.getOwner().setInitStatus(MsnUserStatus.AWAY);
    						break;
    					case 3:
    						account.messenger.getOwner().setInitStatus(MsnUserStatus.IDLE);
    						break;
    					case 4:
    						account.messenger.getOwner().setInitStatus(MsnUserStatus.BUSY);
    						break;
    					case 5:
    						account.messenger.getOwner().setInitStatus(MsnUserStatus.ONLINE);
    						break;
    					default:
    						account.messenger.getOwner().setInitStatus(MsnUserStatus.ONLINE);
    				}
    			}
    			else account.messenger.getOwner().setInitStatus(MsnUserStatus.ONLINE);
    			account.messenger.getOwner().setInitDisplayName(this.displayName);
    			try {
	    			File myImage=new File(new StringBuilder(avatarPath).append(account.type).append("_").append(account.name).toString());
	    			if (myImage.exists()) {
		    			// The whole file is read into an array the size of the file. Any read
		    			// error is swallowed, so login goes ahead without a picture.
		    			byte[] content=new byte[(int) myImage.length()];
		    			FileInputStream fis=new FileInputStream(myImage);
		    			fis.read(content);
		    			fis.close();
		    			/* Converting the avatar file to an MSN object */
		    			MsnObject msnObject=MsnObject.getInstance("test", content);
		   				account.messenger.getOwner().setInitDisplayPicture(msnObject);
	    			}
    			}
    			catch (Exception e) {
    			}
    			account.messenger.setLogIncoming(false);
    			account.messenger.setLogOutgoing(false);
    		}
    		else if (account.type!=2 && account.type!=0 && account.type!=6) {
    			// Connects only when not already connected, so a retry can reuse a connection that
    			// is still open.
    			if (!account.xmppConnection.isConnected()) account.xmppConnection.connect(); // connect to XMPP server    			
    			Log.i("Total Messager XMPP", "Connected succesfully to "+account.xmppConnection.getHost());
    		}

    		try {

	    		if (account.type==1) { // MSN logging in
	    			// Gives this background thread a Looper if it has none; the Looper is quit
	    			// once the wait below returns.
	    			if (Looper.myLooper()==null) Looper.prepare();
					// LoginListener is added before login() so it sees the outcome.
					// MsnEventListener is registered for contact list, message, switchboard and
					// file transfer events.
					account.messenger.addMessengerListener(new LoginListener(this));
					account.messengerHandler=new MsnEventListener(service); // event listeners
					account.messengerHandler.setAccount(account);
					account.messenger.addContactListListener(account.messengerHandler);
					account.messenger.addMessageListener(account.messengerHandler);
					account.messenger.addSwitchboardListener(account.messengerHandler);
					account.messenger.addFileTransferListener(account.messengerHandler);
					// wait until the login listener reports the outcome; login() is called holding
					// this monitor, so the listener's notify can't come before the wait
					synchronized(this) {
						account.messenger.login();
						this.wait();
					}
					Looper.myLooper().quit();
					// A 0 written by LoginListener becomes an InterruptedException, whose handler
					// below marks the attempt as failed. After loginCompleted, result still holds
					// -1 and the code goes on.
					if (this.result==0) throw new InterruptedException();					
					Log.i("Total Messager XMPP", "Logged in as "+account.messenger.getOwner().getEmail());
	    		}
	    		else if (account.type!=2 && account.type!=0 && account.type!=6) { // XMPP server connection & logging in
		    		account.packetListener=new XmppEventListener(service);
		    		account.packetListener.setAccount(account);
		    		account.xmppConnection.getRoster().addRosterListener(account.packetListener);
		    		// Only chat-type messages reach the packet listener.
		    		account.xmppConnection.addPacketListener(account.packetListener, new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));    		
		    		account.fileTransferManager=new FileTransferManager(account.xmppConnection);
		    		account.fileTransferManager.addFileTransferListener(account.packetListener);
		    		// An already authenticated connection, for example one reused on a retry,
		    		// skips login.
		    		if (!account.xmppConnection.isAuthenticated()) {
			    		if (account.type!=5) {
			    			// For types other than 5 the username is the part before "@":
			    			// "user@host" logs in as "user". A name without "@" counts as a wrong
			    			// password, so no retry follows.
			    			if (account.name.indexOf("@")<0) throw new IncorrectPasswordException();
			    			account.xmppConnection.login(account.name.substring(0, account.name.indexOf("@")), account.loginPassword, "Total Messager"); // authenticate user to XMPP server
			    		}
			    		else {
			    			account.xmppConnection.login(account.name, account.loginPassword, "Total Messager"); // authenticate user to XMPP server
			    		}
		    		}
		    		Log.i("Total Messager XMPP", "Logged in as "+account.xmppConnection.getUser());
	    		}
	    		// Set as soon as login succeeds; an exception caught by the handlers below still
	    		// turns it to 0.
	    		this.result=1;

	    		final ContentValues profileValues=new ContentValues();
	    		final long instantTime=System.currentTimeMillis();
	    		// A labelled block, so that a vCard failure on a live session can leave early and
	    		// go on to the save step with whatever profileValues already holds.
	    		profileUpdate: {
	    		if (account.type==1) { // MSN sending status message
	    			// The owner's personal message is the account's status text, or the service
	    			// default when none is set.
	    			if (account.statusMessage!=null) account.messenger.getOwner().setPersonalMessage(account.statusMessage);
	    			else account.messenger.getOwner().setPersonalMessage(ServiceNetworkMessaging.statusTextDefault);
   				}
	    		else if (account.type!=2) {
	    			// XMPP send status message
	    			final Presence presence=new Presence(Presence.Type.available);
		    		// Same savedStatus codes as for MSN, but mapped to XMPP: 1 unavailable, 2 xa,
		    		// 3 away, 4 dnd, anything else available.
		    		if (account.savedStatus>0) {
		    			switch (account.savedStatus) {
		    				case 1:
		    					// Status 1 sends an unavailable presence rather than a mode, so
		    					// the account shows as offline while staying connected.
		    					presence.setType(Presence.Type.unavailable);
		    					break;
		    				case 2:
		    					presence.setMode(Mode.xa);
		    					break;
		    				case 3:
		    					presence.setMode(Mode.away);
		    					break;
		    				case 4:
		    					presence.setMode(Mode.dnd);
		    					break;
		    				case 5:
		    					presence.setMode(Mode.available);
		    					break;
		    				default:
		    					presence.setMode(Mode.available);
		    			}
		    		}
		    		else presence.setMode(Mode.available);
	    			
		    		if (account.statusMessage!=null) presence.setStatus(account.statusMessage);
		    		else presence.setStatus(ServiceNetworkMessaging.statusTextDefault);
		    		account.xmppConnection.sendPacket(presence);

					// Get user vCard
	    			if (!ServiceNetworkMessaging.isNetworkUsable()) return null;
	    			// Reached only while the network is usable; the return above ends connect with
	    			// result already 1, so that attempt counts as a success without a profile
	    			// refresh.
	    			VCard vCard=null;
	    			try {
	    				vCard=new VCard();
	    				vCard.load(account.xmppConnection);
	
	    				// Get display name
			    		String accountDisplayName=vCard.getField("FN");
			    		if (accountDisplayName==null || accountDisplayName.length()<=0) accountDisplayName=null;
			    		if (accountDisplayName==null) {
			    			accountDisplayName=vCard.getFirstName();
				    		if (accountDisplayName==null || accountDisplayName.length()<=0) accountDisplayName=null;
				    		// The last name follows a first name, or stands alone.
				    		if (accountDisplayName==null) accountDisplayName=vCard.getLastName();
				    		else if (accountDisplayName.length()>0) {
				    			// First name "Ann" and last name "Lee" give "Ann Lee". Without a
				    			// first name the last name stands alone, even if it is null.
				    			if (vCard.getLastName()!=null && vCard.getLastName().length()>0) accountDisplayName=new StringBuilder(accountDisplayName).append(" ").append(vCard.getLastName()).toString();
				    		}
				    		else accountDisplayName=null;
			    		}
			    		if (accountDisplayName!=null && accountDisplayName.length()>0) {
			    			// nickname is written only when the vCard name differs from the
			    			// current one.
			    			if (this.displayName==null || !this.displayName.equals(accountDisplayName)) {
				       			 this.displayName=accountDisplayName;
				       			 // Update | add a new profile values to be saved
				       			 profileValues.put("nickname", this.displayName);	       			 
				    		}
			    		}
	    			}
		    		catch (Exception e) {
		    			Log.e("Total Messager XMPP", "Failed to get own avatar image for "+account.name+" : "+e.getMessage());
		    			// On a session that is still connected and authenticated only the profile
		    			// refresh is dropped. Otherwise the error is rethrown to the handler
		    			// below, which sets result 0 and disconnects.
		    			if (account.xmppConnection.isConnected() && account.xmppConnection.isAuthenticated()) break profileUpdate;	
		    			else throw new Exception(e.getMessage());
		    		}
	    			try {
			            File myImage=new File(new StringBuilder(avatarPath).append(account.type).append("_").append(account.name).toString());
			            // A null hash means the vCard has no avatar: the local file is deleted and
			            // a null hash is stored.
			            String incomingAvatarHash=vCard.getAvatarHash();
			            if (incomingAvatarHash==null) {
		    				account.photo=null;
		    				myImage.delete();
		    				// Update profile values to be saved
		    				profileValues.put("avatar_hash", incomingAvatarHash);
		    				profileValues.put("avatar_time", instantTime);
			            }
			            else if (account.avatarHash==null || !incomingAvatarHash.equals(account.avatarHash)) {
			    			byte[] photo=vCard.getAvatar();
		    				if (photo!=null) {
	    						// photo retrieval success
		    					account.photo=BitmapFactory.decodeByteArray(photo, 0, photo.length);
			    				// The decoded bitmap is kept in account.photo, and the raw bytes
			    				// are written to the avatar file.
			    				myImage.createNewFile();
		    					FileOutputStream bas=new FileOutputStream(myImage);
			   					bas.write(photo);
			   					bas.close();
			   					// Update | add a new profile values to be saved
			   					profileValues.put("avatar_hash", incomingAvatarHash);
			   					profileValues.put("avatar_time", instantTime);
			    			}
		    				else {
		    					// photo retrieval fail
		    					account.photo=null;
		    					myImage.delete();
		    					// Update | add a new profile values to be saved
		    					profileValues.put("avatar_hash", " ");
			    				profileValues.put("avatar_time", instantTime);
		    				}
			            }
	    			}
	    			catch (Exception e) {
	    			}
	    		}
	    		}
	    		// Save the changed profile values
	    		if (profileValues.size()>0) {
	    			// Runs for MSN too, but only the XMPP path adds values, so MSN logins do
	    			// nothing here.
	    			final SQLiteDatabase database=ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
	    			database.beginTransaction();
	    			try {
	    				// The name is bound as an argument and the type is inlined as an int.
	    				// Anything but exactly one updated row throws, so the transaction is not
	    				// marked successful and the change is rolled back.
	    				if (database.update("user_profile_account", profileValues, "account = ? AND type = "+(int) account.type, new String[] {account.name})!=1) throw new Exception();
	    				database.setTransactionSuccessful();
	    			}
	    			catch (Exception e) {
	    				// A toast needs the main thread's looper, which this background thread lacks.
	    				service.postLongToast(R.string.TOAST_ERROR_UPDATING_USER_PROFILE);
	    			}
	    			finally {
	    				// Closes the database and its helper on every path.
	    				database.endTransaction();
	    				database.close();
	    				ServiceNetworkMessaging.accountDatabase.close();
	    			}
	    		}
			}
			catch (InterruptedException e) {
				// Covers both a rejected MSN login and an interrupted wait.
				if (account.type==1) Log.e("Total Messager XMPP", "Connection failed when attempting to login to "+account.xmppConnection.getHost());
				else Log.e("Total Messager XMPP", "Connection failed to "+account.xmppConnection.getHost());
				this.result=0;
			}
			catch (IncorrectPasswordException e) {
				if (account.type==1) Log.e("Total Messager XMPP", "Connection failed when attempting to login to "+account.xmppConnection.getHost());
				else Log.e("Total Messager XMPP", "Connection failed when attempting to login to "+account.xmppConnection.getHost());
				this.result=0;
				// authFailed makes onPostExecute reset retryCount and schedule no reconnect.
				this.authFailed=true;
			}
			catch (Exception e) {
				Log.e("Total Messager XMPP", "Login failed to "+account.xmppConnection.getHost());
				Log.e("Total Messager XMPP", e.toString());
				this.result=0;
				if (account.type!=1) {
					// For XMPP, an error message mentioning "SASL authentication" is taken as bad
					// credentials. The connection is dropped so the next attempt starts afresh.
					if (e.getMessage()!=null && e.getMessage().indexOf("SASL authentication")>=0) this.authFailed=true;
					if (account.xmppConnection.isConnected()) account.xmppConnection.disconnect();
				}
			}
    	}
	    catch (IllegalArgumentException e) {
	    	// The outer handlers leave result at -1, which onPostExecute treats as a connection
	    	// that could not be made.
	    	Log.e("Total Messager XMPP", "Connection failed to "+account.xmppConnection.getHost()+" : Illegal Argument exception");
			Log.e("Total Messager XMPP", e.toString());
	    }
	    catch (Exception e) {
	    	if (account.xmppConnection!=null) Log.e("Total Messager XMPP", "Connection failed to "+account.xmppConnection.getHost());
			Log.e("Total Messager XMPP", e.toString());
	    }
		return null;
	}
	
    @Override
    protected final Void doInBackground(Object... params) {
    	return this.connect();
    }
    
    @Override
    protected final void onPostExecute(Void params) {
    	Log.i("Total XMPPclient", "Reconnect Post");
    	// The pending reconnect that led to this attempt is finished, so its Bundle is cleared
    	// before a new one may be stored.
    	account.reconnectData=null;
    	// When the account is flagged accountRemoved, this attempt's outcome is discarded and the
    	// account disconnected.
    	if (account.accountRemoved) {
    		// A removed account is disconnected whatever the result was, and the task drops its
    		// reference to it.
    		account.disconnect();
    		account=null;
    		return;
    	}
    	else if (this.result==1) {
        	// An empty or null name never overwrites the account's display name.
        	if (this.displayName!=null && this.displayName.length()>0) account.displayName=this.displayName;
    		// A savedStatus of 0 or less becomes status 5.
    		if (account.savedStatus>0) account.status=account.savedStatus;
    		else account.status=5; // online
    		if (account.type==1) {
    			// The drop listeners are attached only after a successful login;
    			// ConnectionListener3 schedules reconnects when an MSN session drops.
    			account.messengerListener=new ConnectionListener3(this);
    			account.messenger.addMessengerListener(account.messengerListener);
    		}
    		else if (account.type!=2) {
    			account.connectionListener=new XmppConnectionListener(this);
    			account.xmppConnection.addConnectionListener(account.connectionListener);
    		}
			synchronized (ServiceNetworkMessaging.sharedLock) {
				if (service.profilesShown || service.conversationShown) {
					if (service.conversationShown) {
	        	        final Intent statusIntent=new Intent("ACTIVITY_CONTACT_CONVERSATION");
	        	        // Screens receive what 22 together with the new status, using the same
	        	        // screen precedence as the drop listener.
	        	        statusIntent.putExtra("what", 22);
	        	        statusIntent.putExtra("account", account.name);
	        	        statusIntent.putExtra("type", account.type);
	        	        statusIntent.putExtra("status", account.status);
	        	        service.localBroadcastManager.sendBroadcast(statusIntent);
	        		}
					if (service.profilesShown) {
        	        	final Intent statusIntent=new Intent("ACTIVITY_USER_PROFILE");
        	        	statusIntent.putExtra("what", 22);
        	        	statusIntent.putExtra("account", account.name);
        	        	statusIntent.putExtra("type", account.type);
        	        	statusIntent.putExtra("status", account.status);
        	        	service.localBroadcastManager.sendBroadcast(statusIntent);
					}
				}
				else if (service.messageListShown) {
    	        	final Intent statusIntent=new Intent("ACTIVITY_MESSAGE_LIST");
    	        	statusIntent.putExtra("what", 22);
    	        	statusIntent.putExtra("account", account.name);
    	        	statusIntent.putExtra("type", account.type);
    	        	statusIntent.putExtra("status", account.status);
    	        	service.localBroadcastManager.sendBroadcast(statusIntent);					
    			}
			}
    	}
    	else if (this.result==0) {
    		// Connection or login failed
    		account.disconnect(); 
    		// A credential failure stops retries: the count is reset, no error broadcast is sent
    		// and no RECONNECT_MESSAGE is queued.
    		if (this.authFailed) account.retryCount=0; // No retries
    		else {
    			// Starting from 0, the first failure waits 1,800,000 ms, the second 200,000 ms,
    			// the third 700,000 ms, and each later one 1,800,000 ms again.
    			account.retryCount++;
    			synchronized(ServiceNetworkMessaging.sharedLock) {
    				if (service.profilesShown) {
    		    		final Intent statusIntent=new Intent("ACTIVITY_USER_PROFILE");
    					statusIntent.putExtra("what", 22);
    					statusIntent.putExtra("account", account.name);
    		        	statusIntent.putExtra("type", account.type);
    		        	statusIntent.putExtra("error", true);
    		        	service.localBroadcastManager.sendBroadcast(statusIntent);
    				}
    				// A RECONNECT_MESSAGE carries the account name and type. The same Bundle is kept
    				// in account.reconnectData.
    				final Message message=Message.obtain();
    				message.what=ServiceNetworkMessaging.RECONNECT_MESSAGE;
    				final Bundle messageData=new Bundle();
    				messageData.putString("account", account.name);
    				messageData.putByte("type", account.type);
	    			message.obj=messageData;
    				account.reconnectData=messageData;  
    	            // retry after 200 secs at the second failure, 700 secs at the third, 1800 secs otherwise
    	            if (account.retryCount==2) service.serviceHandler.sendMessageDelayed(message, 200000);
    	            else if (account.retryCount==3) service.serviceHandler.sendMessageDelayed(message, 700000);
    	            else service.serviceHandler.sendMessageDelayed(message, 1800000);
    			}
    		}
    	}
    	else { // Connection could not be established
    		// A result of -1 follows the same path as a non-credential failure; authFailed is not
    		// consulted here.
    		account.disconnect(); 
			account.retryCount++;
			synchronized(ServiceNetworkMessaging.sharedLock) {
				if (service.profilesShown) {
		    		final Intent statusIntent=new Intent("ACTIVITY_USER_PROFILE");
					statusIntent.putExtra("what", 22);
					statusIntent.putExtra("account", account.name);
		        	statusIntent.putExtra("type", account.type);
		        	statusIntent.putExtra("error", true);
		        	service.localBroadcastManager.sendBroadcast(statusIntent);
				}
				// Same message shape as above, and the same Bundle is kept in reconnectData.
				final Message message=Message.obtain();
				message.what=ServiceNetworkMessaging.RECONNECT_MESSAGE;
				final Bundle messageData=new Bundle();
				messageData.putString("account", account.name);
        		messageData.putByte("type", account.type);
	        	message.obj=messageData;
				account.reconnectData=messageData;  
	            // retry after 200 secs at the second failure, 700 secs at the third, 1800 secs otherwise
	            if (account.retryCount==2) service.serviceHandler.sendMessageDelayed(message, 200000);
	            else if (account.retryCount==3) service.serviceHandler.sendMessageDelayed(message, 700000);
	            else service.serviceHandler.sendMessageDelayed(message, 1800000);
			}
    	}
    }
}
