/*
 * Sends one prepared MIME message over a mail session in the background and records the result on
 * the stored message. setSession, setCredentials and setMessageId must all be called before
 * execute. On success the message row, and any conversation whose last message it is, get status
 * 5; on a MessagingException both get status 7. onPostExecute then queues and broadcasts an
 * ACTIVITY_CONTACT_CONVERSATION intent with what 2 on success or what 3 on failure, flagging
 * authentication failures.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public final class EmailSendTask extends AsyncTask{
	private Session session;
	private long messageId;
	private String username;
	private String password;
	final ServiceNetworkMessaging messaging;

	public EmailSendTask(ServiceNetworkMessaging sn) {
		messaging = sn;
	}
	
	/**
	 * Returns 0 on success, -2 on an authentication failure and -1 on any other
	 * MessagingException. Only the first array element is sent.
	 */
	private Integer sendEmail(MimeMessage... message) {
		Transport transport = null;
				  
				try {
			    transport = session.getTransport();
			    transport.connect(username, password);
			    transport.sendMessage(message[0], message[0].getAllRecipients());
			    ContentValues value = new ContentValues();
			    SQLiteDatabase database = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
				database.beginTransaction();
				
				try {
					value.put("message_status", Byte.toString((byte)5));
					database.update("messages_data", value, "id=" + messageId, null);
					value.clear();
					value.put("last_message_status", Byte.toString((byte)5));
					// This matches nothing when the message is no longer its conversation's last
					// message, so only messages_data changes.
					database.update("conversations_data", value, "last_message_id=" + messageId, null);
					database.setTransactionSuccessful();
				}
				finally {
					database.endTransaction();
					database.close();
					ServiceNetworkMessaging.messageDatabase.close();
				}
					
			    
			    return 0;
			}
			catch (MessagingException e) {
			    Log.e("Total Messager", "Exception sending email: " + e);
			    
			    ContentValues value = new ContentValues();
			    SQLiteDatabase database = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
				database.beginTransaction();
				
				try {
					value.put("message_status", Byte.toString((byte)7));
					database.update("messages_data", value, "id=" + messageId, null);
					value.clear();
					value.put("last_message_status", Byte.toString((byte)7));
					database.update("conversations_data", value, "last_message_id=" + messageId, null);
					database.setTransactionSuccessful();
				}
				finally {
					database.endTransaction();
					database.close();
					ServiceNetworkMessaging.messageDatabase.close();
				}
			    
			    if (e instanceof AuthenticationFailedException) {
			    	return -2;
			    }
			    else {
			    	return -1;
			    }
			}
			finally {
				// If getTransport threw, transport is still null. The resulting exception is
				// swallowed together with any failure from close.
				try {
					transport.close();
				}
				catch (Exception e) {}
			}
	}
	
	public final void setMessageId(long msgid) {
		messageId = msgid;
	}
	
	public final void setCredentials(String user, String pass) {
		username = user;
		password = pass;
	}
	
	public final void setSession(Session session) {
		this.session = session;
	}
	
	@Override
	protected final Object doInBackground(Object... pars) {
		// pars must be an actual MimeMessage[] handed to execute for this cast to succeed.
		return sendEmail((MimeMessage[])pars);
	}
	
	@Override
	protected final void onPostExecute(Object ret) {
		Integer result = (Integer)ret;
		try {
			// Both -1 and -2 count as failure; only -2 adds the authentication extra.
			if (result < 0) {
				Intent broadcastIntent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
				broadcastIntent.putExtra("what", 3);
				broadcastIntent.putExtra("arg1", messageId);
				if (result == -2) {
					broadcastIntent.putExtra("authentication", true);
				}
				// The intent is added to intentQueue as well as broadcast locally.
				messaging.intentQueue.add(broadcastIntent);
				messaging.localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				Intent broadcastIntent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
				broadcastIntent.putExtra("what", 2);
				broadcastIntent.putExtra("arg1", messageId);
				messaging.intentQueue.add(broadcastIntent);
				messaging.localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		catch (Exception e) {
			// Failures while building or sending the intent are only printed.
			e.printStackTrace();
		}
	}
}
