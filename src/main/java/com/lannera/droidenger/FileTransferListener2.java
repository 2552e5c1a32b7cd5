/*
 * Tracks one outgoing file transfer and writes its final result onto the stored message.
 * setMessageId must name the message before a final status arrives. On completion statusUpdated
 * sets status 5 and broadcasts what 2; on error, cancellation or refusal it sets status 7 and
 * broadcasts what 3. It uses the same tables and intent as the email sender. Other status changes
 * and both stream callbacks only log.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.OutputStream;

import org.jivesoftware.smackx.filetransfer.FileTransfer.Status;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer.NegotiationProgress;

final class FileTransferListener2 implements NegotiationProgress {
	/**
	 * Row id in messages_data, also matched against conversations_data.last_message_id.
	 */
	long messageId;
	final ServiceNetworkMessaging messaging;
	
	FileTransferListener2(ServiceNetworkMessaging sn) {
		messaging = sn;
	}
	
	public final void setMessageId(long msgid) {
		messageId = msgid;
	}
	
	public void errorEstablishingStream(Exception e) {
		Log.e("Total Messager XMPP", "Error establishing stream: " + e.getCause() + " / " + e.getMessage());
	}
	
	public void outputStreamEstablished(OutputStream out) {
		Log.d("Total Messager XMPP", "Stream established correctly");
	}
	
	public void statusUpdated(Status oldStatus, Status newStatus) {
		Log.d("Total Messager XMPP", "File Transfer status update: " + newStatus.name());
		// Intermediate states such as negotiation or transfer in progress match neither branch and
		// are only logged.
		if (newStatus == Status.complete) {
			Log.d("Total Messager XMPP", "File Transfer completed");
			ContentValues value = new ContentValues();
			SQLiteDatabase database = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
			database.beginTransaction();
			
			// Both updates share one transaction so the message and conversation statuses change
			// together. An exception before setTransactionSuccessful rolls both back and
			// propagates, so the broadcast below is skipped.
			try {
				value.put("message_status", Byte.toString((byte)5));
				database.update("messages_data", value, "id=" + messageId, null);
				value.clear();
				value.put("last_message_status", Byte.toString((byte)5));
				database.update("conversations_data", value, "last_message_id=" + messageId, null);
				database.setTransactionSuccessful();
			}
			finally {
				database.endTransaction();
				database.close();
				ServiceNetworkMessaging.messageDatabase.close();
			}
			
			Intent broadcastIntent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
			broadcastIntent.putExtra("what", 2);
			broadcastIntent.putExtra("arg1", messageId);
			// arg1 carries messageId so a receiver can find the message; the intent is also kept
			// in intentQueue.
			messaging.intentQueue.add(broadcastIntent);
			messaging.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		else if (newStatus == Status.error || newStatus == Status.cancelled || newStatus == Status.refused) {
			Log.d("Total Messager XMPP", "File Transfer error");
			ContentValues value = new ContentValues();
			SQLiteDatabase database = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
			database.beginTransaction();
			
			try {
				// Status 7 is the same value EmailSendTask writes when a send fails.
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
			
			Intent broadcastIntent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
			broadcastIntent.putExtra("what", 3);
			broadcastIntent.putExtra("arg1", messageId);
			messaging.intentQueue.add(broadcastIntent);
			messaging.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
