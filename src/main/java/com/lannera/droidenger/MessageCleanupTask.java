/*
 * Marks, clears and trims stored messages on a background thread inside one database transaction.
 * When the first argument is "true", messages matching the where clause in argument 1 with status
 * 4 get status 2, conversations matching argument 2 get zero unread, and a positive count in
 * argument 3 deletes that many oldest matching messages; otherwise argument 2 holds the count. Row
 * counts that differ from what was expected only raise a toast on the main thread, and the
 * transaction still commits.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

final class MessageCleanupTask extends AsyncTask {
	final ContactConversationActivity activity;
	
	MessageCleanupTask(ContactConversationActivity act) {
		this.activity = act;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// Callers must pass String arguments, since the varargs array is cast to String[].
		return this.cleanupMessages((String[])params);
	}
	
	private Void cleanupMessages(String... cleanupArgs) {
		boolean errorOccurred = false;
		ContentValues cv = new ContentValues();
				
		SQLiteDatabase db = ServiceNetworkMessaging.messageDatabase
				.getWritableDatabase();

		db.beginTransaction();
		try {
			if (cleanupArgs[0].equals("true")) {
				cv.put("message_status", (byte) 2);
				int affectedRows = db.update("messages_data", cv, cleanupArgs[1] + " AND message_status='4'", null);
				
				if (affectedRows <= 0) {
					errorOccurred = true;
				}
				
				cv = new ContentValues();
				cv.put("messages_unread", 0);
				
				affectedRows = db.update("conversations_data", cv, cleanupArgs[2], null);
				
				if (affectedRows <= 0) {
					errorOccurred = true;
				}
				
				// A non-numeric count throws here, and the finally block then ends the transaction
				// without marking it successful, so the updates are rolled back.
				int amountToCleanup = Integer.valueOf(cleanupArgs[3]);
				
				if (amountToCleanup > 0) {
					// Conversations are deleted first because, once the messages are gone, the
					// same subquery would select the next-oldest ids instead.
					affectedRows = db.delete("conversations_data", "last_message_id in (select id from messages_data where " + cleanupArgs[1] + " order by message_date ASC LIMIT " + amountToCleanup + ")", null);
					affectedRows = db.delete("messages_data", "id in (select id from messages_data where " + cleanupArgs[1] + " order by message_date ASC LIMIT " + amountToCleanup + ")", null);
					
					// Only the message delete is checked, e.g. asking for 5 when just 3 messages
					// match sets the error.
					if (affectedRows != amountToCleanup) {
						errorOccurred = true;
					}
				}
			} else {
				int amountToCleanup = Integer.valueOf(cleanupArgs[2]);
				
				int affectedRows = db.delete("conversations_data", "last_message_id in (select id from messages_data where " + cleanupArgs[1] + " order by message_date ASC LIMIT " + amountToCleanup + ")", null);
				affectedRows = db.delete("messages_data", "id in (select id from messages_data where " + cleanupArgs[1] + " order by message_date ASC LIMIT " + amountToCleanup + ")", null);
				
				if (affectedRows != amountToCleanup) {
					errorOccurred = true;
				}
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			ServiceNetworkMessaging.messageDatabase.close();
		}
		
		if (errorOccurred) {
			// Toasts must be shown from the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity.getApplicationContext(), R.string.TOAST_ERROR_STORING_MESSAGE, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		return null;
	}

}
