/*
 * Receives a send report for one stored SMS, keyed by the "id" extra, writes the resulting status
 * to the message row and to any conversation whose last message it is, then tells the open
 * screens. For multipart sends the service's retryCounts counts reports per message and only the
 * last one goes on; a failed earlier part leaves 7 in retryLimits, so the final status shows
 * failure.
 */
package com.lannera.droidenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

// This class defines a broadcast receiver to handle the SMS transmission status

final class SmsStatusReceiver extends BroadcastReceiver {
	
	final ServiceNetworkMessaging service;
	/**
	 * Per-report values, overwritten on every onReceive.
	 */
	byte status;
	long messageId;
	int partCount, sentParts;
	ContentValues values;
	SQLiteDatabase database;
	
	SmsStatusReceiver(ServiceNetworkMessaging netService) {
		service = netService;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		
		messageId = intent.getLongExtra("id", -1);
		partCount = intent.getIntExtra("parts", -1);
		
		if (partCount >= 0) {
			// The count starts from the stored value, or -1000 when none is stored; with a stored
			// 0 and 3 parts, reports give 1, 2 and 3, and only the third goes past the check.
			sentParts = service.retryCounts.get((int) messageId, -1000);
			sentParts++;
			
			if (sentParts < partCount) {
				service.retryCounts.put((int) messageId, sentParts);
				if (getResultCode() != Activity.RESULT_OK) {
					// 7 marks the message as failed once its last part arrives.
					service.retryLimits.put((int) messageId, 7);
				}
				return;
			}
			
			if (getResultCode() != Activity.RESULT_OK) {
				status = 7;
			} else {
				// With the last part OK, the status is the one stored in retryLimits, or 7 when
				// none is stored.
				status = (byte) service.retryLimits.get((int) messageId, 7);
			}
			
			// Both entries are removed, so a later send under the same id starts afresh.
			service.retryLimits.delete((int) messageId);
			service.retryCounts.delete((int) messageId);
			
		} else {
			// Without a part count, status is 7 on failure and 5 on success.
			if (getResultCode() != Activity.RESULT_OK) {
				status = 7;
			} else {
				status = 5;
			}
		}
		
		// Update the database
		
		database = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
		// Both updates commit together; on an exception the transaction ends without being marked
		// successful and neither is kept.
		database.beginTransaction();
		try {
			values = new ContentValues();
			values.put("message_status", Byte.toString(status));
			
			// Update the message and the conversation's last message status
			database.update("messages_data", values, "id=" + messageId, null);
			values.clear();
			values.put("last_message_status", Byte.toString(status));
			// Updates only conversations whose last message is this one.
			database.update("conversations_data", values, "last_message_id=" + messageId, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// Ignored
		} finally {
			database.endTransaction();
			database.close();
			ServiceNetworkMessaging.messageDatabase.close();
		}
		
		// Notify the SMS listener
		
		Intent notifyIntent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
		
		// Status 5 becomes "what" 2; any other status becomes 3.
		if (status == 5) {
			notifyIntent.putExtra("what", 2);
		} else {
			notifyIntent.putExtra("what", 3);
		}
		
		notifyIntent.putExtra("arg1", messageId);
		
		// The intent is queued whatever screen is shown.
		service.intentQueue.add(notifyIntent);
		
		synchronized (ServiceNetworkMessaging.sharedLock) {
			if (!service.conversationShown) {
				// The message list is refreshed only when no conversation or profile screen is
				// shown.
				if (service.messageListShown && !service.profilesShown) {
					Intent messagesIntent = new Intent("ACTIVITY_MESSAGE_LIST");
					messagesIntent.putExtra("what", 15);
					service.localBroadcastManager.sendBroadcast(messagesIntent);
				}
			} else {
				// While the conversation screen is shown, it also gets the intent at once;
				// otherwise it stays only in intentQueue.
				service.localBroadcastManager.sendBroadcast(notifyIntent);
			}
		}
	}
}
