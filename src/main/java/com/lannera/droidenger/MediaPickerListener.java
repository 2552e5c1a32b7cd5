/*
 * Starts a media picker chosen by the clicked view's tag and shows a toast naming what to select.
 * The tag is parsed as an integer and reused as the request code, so the activity's result handler
 * gets 1, 2, 3 or 9 for an image, video, audio or any-file pick.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

final class MediaPickerListener implements View.OnClickListener {

	final ContactConversationActivity activity;

	MediaPickerListener(final ContactConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		final Intent intent;
		// A tag that is not an integer string throws NumberFormatException, and a null tag throws
		// NullPointerException; integers other than 1, 2, 3 and 9 match no case and do nothing.
		switch (Integer.valueOf(v.getTag().toString())) {
		case 1:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 1);
			Toast.makeText(activity.getApplicationContext(), R.string.TOAST_MEDIA_SELECT_IMAGE,
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 2);
			Toast.makeText(activity.getApplicationContext(), R.string.TOAST_MEDIA_SELECT_VIDEO,
					Toast.LENGTH_SHORT).show();
			break;
		case 3:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 3);
			Toast.makeText(activity.getApplicationContext(), R.string.TOAST_MEDIA_SELECT_AUDIO,
					Toast.LENGTH_SHORT).show();
			break;
		case 9:
			intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
			// Accepts any MIME type but limits the choice to openable, local content, and wraps
			// the intent in a chooser titled from resources.
			intent.setType("*/*");
			intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
			intent.putExtra(android.content.Intent.EXTRA_LOCAL_ONLY, true);
			activity.startActivityForResult(android.content.Intent.createChooser(intent,
					activity.getResources().getString(R.string.DIALOG_MEDIA_FILE_BROWSE_TITLE)), 9);
			Toast.makeText(activity.getApplicationContext(), R.string.TOAST_MEDIA_SELECT_FILE,
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
