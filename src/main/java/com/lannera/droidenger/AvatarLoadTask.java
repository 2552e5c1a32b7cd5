/*
 * Loads a contact avatar from external storage on a background thread and sets it on one
 * conversation item when done. The constructor fixes the target conversation. execute takes the
 * file name as its first parameter, doInBackground decodes the file, and onPostExecute assigns the
 * bitmap on the UI thread.
 */
package com.lannera.droidenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

final class AvatarLoadTask extends AsyncTask {

	final private ConversationsFragment owner;
	private final ConversationDataType conversation;

	AvatarLoadTask(ConversationsFragment owner, ConversationDataType conversation) {
		super();
		this.owner = owner;
		this.conversation=conversation;
	}
	
	private static Bitmap loadBitmap(String... urls) {
		Bitmap loadedBitmap=null;
		String imagePath;
		try {
			// The path is the external storage root, then the avatars directory name, then the
			// first parameter. Any further parameters are ignored.
			imagePath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath()))
			.append(ServiceNetworkMessaging.avatarsDirName).append(urls[0]).toString();
		} catch (Exception e) {
			// storage path not available: no avatar
			return loadedBitmap;
		}
		// decodeFile returns null when the file is missing or can't be decoded, so the
		// conversation's photo can end up null.
		loadedBitmap=BitmapFactory.decodeFile(imagePath);
		return loadedBitmap;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return loadBitmap((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		Bitmap avatar=(Bitmap)result;
		conversation.photo=avatar;
	}

}
