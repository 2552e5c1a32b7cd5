package com.lannera.droidenger;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ContactConversationActivity extends android.support.v4.app.FragmentActivity implements android.support.v4.app.z 
{
	ContactAccountsSpinnerAdapter recipientAdapter;
	
	ConversationViews viewHolder;
	
	String[] contactNames;
	
	String accountType;
	
	long newMessageSize;
	ArrayList messageSizes;
	
	ServiceNetworkMessaging networkService;
	
	int horizontalMargin,
		gap,
		mediaPadding,
		columnCount;
	
	MessageDataType currentMessage;
	
	boolean compact,
			contactFound,
			allTextSet,
			layoutChanged;
	
	int badgeCount = 0;
	
	private boolean tipShown = false;
	
	private View.OnLongClickListener longClickListener = new MessagePartLongClickListener(this);
	
	View.OnClickListener mediaClickListener = new TagClickListener(this);
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent contentIntent)
	{
		super.onActivityResult(requestCode, resultCode, contentIntent);
		// A null result means the picker returned no data, so the press is reported as aborted and
		// nothing is attached.
		if(contentIntent == null)
		{
			Toast.makeText(getApplicationContext(), R.string.TOAST_OPERATION_ABORTED, Toast.LENGTH_SHORT).show();
			return;
		}
		// Square button side: gap + horizontalMargin, plus gap when compact or 3*horizontalMargin
		// otherwise; e.g. gap 8, margin 4 gives 20 compact, 24 otherwise.
		int mediaBlockSize = (gap + horizontalMargin);
		String filePath = null;
		String sourceUri = contentIntent.getDataString();
		if (compact) mediaBlockSize += gap;
		else mediaBlockSize += horizontalMargin*3;
		final ImageButton imageButton = new ImageButton(getApplicationContext());
		imageButton.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageButton.setBackgroundResource(R.color.buttons_bar);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mediaBlockSize, mediaBlockSize);
		layoutParams.setMargins(mediaPadding, 0, mediaPadding, 0);
		// One-element array used as an out-parameter, filled by getFilePathFromUri or by the
		// length lookup.
		Long[] fileSize = new Long[1];
		switch(requestCode)
		{
			case 1 :
				filePath = UriUtils.getFilePathFromUri(this, Uri.parse(sourceUri), requestCode, fileSize);
				// The media id is the last path segment of the content URI; a non-numeric segment
				// makes Integer.valueOf throw.
				int id = Integer.valueOf(sourceUri.substring(sourceUri.lastIndexOf("/")+1));
				Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				// Save the thumbnail as a preview file next to the other previews
				try
				{
					// The preview keeps the source file's name, slash included, under
					// previewsDirName on external storage.
					File previewFile = new File(Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.previewsDirName + filePath.substring(filePath.lastIndexOf("/")));
					if(!previewFile.exists()) previewFile.createNewFile();
					// A failure writing the preview does not stop the attachment from being added.
					BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(previewFile));
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
					fileStream.close();
				}
				catch(Exception e)
				{
				}
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(thumbnail);
				break;
			case 2 :
				filePath = UriUtils.getFilePathFromUri(this, Uri.parse(sourceUri), requestCode, fileSize);
				int vId = Integer.valueOf(sourceUri.substring(sourceUri.lastIndexOf("/")+1));
				Bitmap vThumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), vId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				try
				{
					File previewFile = new File(Environment.getExternalStorageDirectory().getPath() + ServiceNetworkMessaging.previewsDirName + filePath.substring(filePath.lastIndexOf("/")));
					if(!previewFile.exists()) previewFile.createNewFile();
					BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(previewFile));
					vThumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
					fileStream.close();
				}
				catch(Exception e)
				{
				}
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(vThumbnail);
				break;
			case 3 :
				filePath = UriUtils.getFilePathFromUri(this, Uri.parse(sourceUri), requestCode, fileSize);
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(ServiceNetworkMessaging.musicIcon);
				break;
			case 9 :
				filePath = Uri.parse(sourceUri).getPath();
				try
				{
					fileSize[0] = new File(filePath).length();
				}
				catch(Exception e)
				{
				}
				if(!new File(filePath).exists()) imageButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				else imageButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
				break;
			default :
				break;
		}
		imageButton.setTag(filePath);
		imageButton.setOnClickListener(mediaClickListener);
		imageButton.setOnLongClickListener(longClickListener);
		// Attachments are laid out in rows of columnCount buttons
		int partitionNumber = currentMessage.count/columnCount;
		if(viewHolder.toolbarLayout.getChildCount() <= partitionNumber)
		{
			LinearLayout layout = new LinearLayout(getApplicationContext());
			LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(viewHolder.attachmentsLayout.getLayoutParams());
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			viewHolder.toolbarLayout.addView(layout, layoutP);
			layout.addView(imageButton, layoutParams);
		}
		else
		{
			((LinearLayout)viewHolder.toolbarLayout.getChildAt(partitionNumber)).addView(imageButton, layoutParams);
		}
		currentMessage.recipients.add(filePath);
		currentMessage.recipientNicks.add(sourceUri);
		// count is a byte, so it tracks recipients.size() only up to 127.
		currentMessage.count = (byte) currentMessage.recipients.size();
		newMessageSize += fileSize[0];
		messageSizes.add(Integer.valueOf(fileSize[0].intValue()));
		// Under 1024000 bytes the total shows in KB (512000 gives "500.0 KB"), otherwise in MB of
		// 1.024E06 bytes (2048000 gives "2.0 MB").
		if(newMessageSize == 0) viewHolder.counterText.setText(null);
		else if(newMessageSize < 1024000L) viewHolder.counterText.setText(String.format("%.1f KB", Double.valueOf((double)newMessageSize/1024.0)));
		else viewHolder.counterText.setText(String.format("%.1f MB", Double.valueOf((double)newMessageSize/1.024E06)));
		// recipientStates grows by one, keeping the earlier entries and recording this request
		// code last; it must already hold count - 1 entries.
		int[] newStates = new int[currentMessage.count];
		for(int i = 0; i < currentMessage.count - 1; i++)
		{
			newStates[i] = currentMessage.recipientStates[i];
		}
		newStates[currentMessage.count - 1] = requestCode;
		currentMessage.recipientStates = newStates;
		viewHolder.contentLayout.getChildAt(viewHolder.contentLayout.getChildCount() - 1).requestFocus();
		layoutChanged = true;
		viewHolder.sendButton.setEnabled(true);
	}
	
	
	public void onBackPressed()
	{
		// While the tip is shown, Back only hides the tips and does not leave the activity.
		if(tipShown)
		{
			tipShown = false;
			findViewById(R.id.rlaTipSelectAccount).setVisibility(View.GONE);
			findViewById(R.id.txtTipSelectAccount).setVisibility(View.GONE);
			if(allTextSet)
			{
				View attachmentTip= ((RelativeLayout)viewHolder.inputLayout.getParent()).findViewById(R.id.rlaTipAttachments);
				if(attachmentTip != null) attachmentTip.setVisibility(View.GONE);
			}
		}
		else
		{
			if(contactFound)
			{
				// The reset is queued only when neither input field is activated.
				if(badgeCount > 0 && !viewHolder.messageInput.isActivated() && !viewHolder.subjectInput.isActivated())
				{
					Intent resetNotificationIntent = new Intent("ACTIVITY_MESSAGE_LIST");
					resetNotificationIntent.putExtra("what", 6);
					// The conversation URI takes precedence; the account type is used only when no
					// URI is set.
					if(networkService.uri != null) resetNotificationIntent.putExtra("uri", networkService.uri);
					else resetNotificationIntent.putExtra("accounttype", networkService.reservedText3);
					networkService.intentQueue.add(resetNotificationIntent);
					// -1 stops the reset from being queued again.
					badgeCount = -1;
				}
			}
			else if(badgeCount > 0)
			{
				Intent resetNotificationIntent = new Intent("ACTIVITY_MESSAGE_LIST");
				resetNotificationIntent.putExtra("what", 6);
				resetNotificationIntent.putExtra("accounttype", accountType);
				networkService.intentQueue.add(resetNotificationIntent);
				badgeCount = -1;
			}
			super.onBackPressed();
		}
	}
	
}
