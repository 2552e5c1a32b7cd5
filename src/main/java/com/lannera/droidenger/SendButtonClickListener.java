package com.lannera.droidenger;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

import java.io.File;

/** Send message to contact **/
final class SendButtonClickListener
	implements View.OnClickListener
{
	final ContactConversationActivity activity;
	
	SendButtonClickListener(ContactConversationActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Sends only when every group's selected account is type 18. It moves the input into
	 * currentMessage, draws the outgoing view, clears the compose area, then resets currentMessage
	 * for reuse.
	 */
	@Override
	public final void onClick(View v)
	{
		// Any selected account other than type 18 requires the full app
		for(int index=0; index<activity.accountGroups.length; index++)
		{
			// The first group with a non-18 account shows the dialog and returns, leaving all
			// inputs untouched.
			if(activity.accountGroups[index][activity.recipientAccountIndex[index]].type != 18)
			{
				DeleteAccountDialog dialog = DeleteAccountDialog.newInstance();
				dialog.setCancelable(false);
				dialog.show(activity.getSupportFragmentManager(), "BUY_APP_DIALOG");
				return;
			}
		}
		
		// Place message details in new object
		EditText textInput = activity.viewHolder.messageInput;
		// The body goes into text and the subject into object. An empty string becomes
		// null, and later code tests null for "no text".
		activity.currentMessage.text = textInput.getText().toString();
		
		if(activity.currentMessage.text != null)
		{
			if(activity.currentMessage.text.length() <= 0)
				activity.currentMessage.text = null;
		}
		
		textInput.setText(null);
		
		textInput = activity.viewHolder.subjectInput;
		activity.currentMessage.object = textInput.getText().toString();
		
		if(activity.currentMessage.object != null)
		{
			if(activity.currentMessage.object.length() <= 0)
				activity.currentMessage.object = null;
		}
		
		textInput.setText(null);
		
		activity.prepareOutgoingMessage(activity.currentMessage);
		
		// Draw the message text after it has been sent
		LayoutInflater inflater = activity.getLayoutInflater();
		View messageView;
		
		// Parameters for adding element to list
		final LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if(activity.compact)
		{
			messageParams.setMargins(activity.horizontalMargin, activity.gap, 0, 0);
			messageParams.gravity = Gravity.RIGHT;
		}
		else
		{
			messageParams.setMargins(activity.horizontalMargin, activity.gap, 0, 0);
			messageParams.gravity = Gravity.BOTTOM;
		}
		
		if(activity.accountGroups.length == 1)
			{
			switch(activity.currentMessage.type)
			{
				case 19:
					if(activity.verticalLayout)
						messageView = inflater.inflate(R.layout.message_out_email_layout_vertical, null);
					else
						messageView = inflater.inflate(R.layout.message_out_email_layout, null);
					
					((TextView) messageView.findViewById(R.id.txtMessageObject)).setText(activity.currentMessage.object);
					break;
				case 18:
					if(activity.verticalLayout)
						messageView = inflater.inflate(R.layout.message_out_sms_layout_vertical, null);
					else
						messageView = inflater.inflate(R.layout.message_out_sms_layout, null);
					
					break;
				default:
					if(activity.verticalLayout)
						messageView = inflater.inflate(R.layout.message_out_im_layout_vertical, null);
					else
						messageView = inflater.inflate(R.layout.message_out_im_layout, null);
					
					break;
			}
			
			((TextView) messageView.findViewById(R.id.txtMessageAccounts)).setText(activity.currentMessage.nickname);
			((TextView) messageView.findViewById(R.id.txtMessageAccounts2)).setText(activity.currentMessage.account);
			
			((ImageView) messageView.findViewById(R.id.imgMessageType)).setImageBitmap(ServiceNetworkMessaging.protocolIcons[activity.currentMessage.type]);
			((ImageView) messageView.findViewById(R.id.imgMessageType2)).setImageBitmap(ContactConversationActivity.outgoingIcon);
		}
		else
		{
			if(activity.anyEmailSelected)
			{
				if(activity.verticalLayout)
					messageView = inflater.inflate(R.layout.message_out_email_layout_vertical, null);
				else
					messageView = inflater.inflate(R.layout.message_out_email_layout, null);
				
				((TextView) messageView.findViewById(R.id.txtMessageObject)).setText(activity.currentMessage.object);
			}
			else
			{
				if(activity.verticalLayout)
					messageView = inflater.inflate(R.layout.message_out_sms_layout_vertical, null);
				else
					messageView = inflater.inflate(R.layout.message_out_sms_layout, null);
			}
			
			((TextView) messageView.findViewById(R.id.txtMessageAccounts)).setText(null);
			((TextView) messageView.findViewById(R.id.txtMessageAccounts2)).setText(null);
		}
		
		// Format date: extract month index, time and day
		int monthIndex = Integer.valueOf(activity.currentMessage.displayDate.substring(5, 7));
		// Characters 5 and 6 of displayDate hold a 1-based month, turned 0-based for monthNames;
		// for example "03" gives index 2.
		monthIndex--;
		// displayTime takes the text after the first ';' up to the last ':', so ";14:05:30" gives
		// "14:05".
		activity.currentMessage.displayTime = activity.currentMessage.displayDate.substring(activity.currentMessage.displayDate.indexOf(";")+1, activity.currentMessage.displayDate.lastIndexOf(":"));
		// displayDate is overwritten with the day and month name, such as "07 " plus monthNames[2],
		// so it cannot be parsed again.
		activity.currentMessage.displayDate = activity.currentMessage.displayDate.substring(8, 10) + " " + ServiceNetworkMessaging.monthNames[monthIndex];
		
		TextView statusText = ((TextView) messageView.findViewById(R.id.txtMessageStatus));
		statusText.setText(ServiceNetworkMessaging.messageStatusStrings[9]+" ["+activity.currentMessage.displayTime+" - "+ServiceNetworkMessaging.todayLabel+"]");
		
		// The context-menu tag is messages.size() before the add below, which is the index this
		// message receives.
		if(!activity.compact)
		{
			ImageButton enlargeButton = (ImageButton) messageView.findViewById(R.id.imbMessageEnlarge);
			enlargeButton.setOnClickListener(activity.enlargeClickListener);
			activity.enlargeButtons.add(enlargeButton);
			activity.messageViews.add(messageView);
			
			View subView = (View) statusText.getParent();
			subView.setTag(activity.messages.size());
			activity.registerForContextMenu(subView);
		}
		else
		{
			messageView.setTag(activity.messages.size());
			activity.registerForContextMenu(messageView);
		}
		
		TextView messageText = ((TextView) messageView.findViewById(R.id.txtMessageText));
		messageText.setText(ServiceNetworkMessaging.applySmileys(activity.currentMessage.text, activity.getApplicationContext()));
		
		// Media layout contains all the media views
		LinearLayout mediaLayout = ((LinearLayout) messageView.findViewById(R.id.llaMessageMediaLayout));
		
		// mediaNumber is the number of attachments. Zero hides the media area entirely.
		if(activity.currentMessage.mediaNumber == 0)
			mediaLayout.setVisibility(View.GONE);
		else
		{
			// Remove text if layout is media-only
			if(activity.currentMessage.text == null)
				messageText.setVisibility(View.GONE);
			
			// Layout template is stored here
			LinearLayout mediaTemplate = ((LinearLayout) messageView.findViewById(R.id.llaMessageMedia));
			
			String storagePath = Environment.getExternalStorageDirectory().getPath();
			
			// Position and resize previews
			int mediaSize = activity.gap + activity.horizontalMargin;
			
			// For example, with gap 4 and margin 8 the size is 4+8+4=16 when compact and 4+8+24=36
			// otherwise.
			if(activity.compact)
				mediaSize += activity.gap;
			else
				mediaSize += activity.horizontalMargin * 3;
			
			// Insert previews and map to model
			for(int i=0; i<activity.currentMessage.mediaNumber; i++)
			{
				// mediaPaths and mediaTypes are read in parallel by i, so both must hold at
				// least mediaNumber items.
				String filePath = activity.currentMessage.mediaPaths.get(i);
				
				// Map to previews
				ImageButton thumbButton = new ImageButton(activity.getApplicationContext());
				thumbButton.setPadding(activity.mediaPadding, activity.mediaPadding, activity.mediaPadding, activity.mediaPadding);
				thumbButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				thumbButton.setBackgroundResource(R.color.buttons_bar);
				
				LinearLayout.LayoutParams thumbLayout = new LinearLayout.LayoutParams(mediaSize, mediaSize);
				thumbLayout.setMargins(activity.mediaPadding, 0, activity.mediaPadding, 0);
				
				try
				{
					File mediaFile = new File(filePath);
					
					if(!mediaFile.exists())
						thumbButton.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
					else
					{
						// States 1 and 2 decode the same-named file from the previews directory,
						// while 3 and 9 use fixed icons. Any other state leaves the button blank,
						// and any exception shows status icon 7.
						switch(activity.currentMessage.mediaTypes[i])
						{
							case 1:
								thumbButton.setImageBitmap(BitmapFactory.decodeFile(storagePath+ServiceNetworkMessaging.previewsDirName+filePath.substring(filePath.lastIndexOf("/"))));
								break;
							case 2:
								thumbButton.setImageBitmap(BitmapFactory.decodeFile(storagePath+ServiceNetworkMessaging.previewsDirName+filePath.substring(filePath.lastIndexOf("/"))));
								break;
							case 3:
								thumbButton.setImageBitmap(ServiceNetworkMessaging.musicIcon);
								break;
							case 9:
								thumbButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
								break;
						}
					}
				}
				catch(Exception e1)
				{
					thumbButton.setImageBitmap(ServiceNetworkMessaging.statusIcons[7]);
				}
				
				// Preserve reference to file for later display
				thumbButton.setTag(filePath);
				thumbButton.setOnClickListener(activity.mediaClickListener);
				
				// Group media into rows
				int rowIndex = i / activity.mediaPerRow;
				
				// With mediaPerRow 3, item 4 goes to row 1. Items arrive in order, so a missing
				// row is always the next one, which is appended.
				if(mediaLayout.getChildCount() <= rowIndex)
				{
					// Row not in layout, create and append
					LinearLayout mediaRow = new LinearLayout(activity.getApplicationContext());
					LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(mediaTemplate.getLayoutParams());
					mediaRow.setGravity(Gravity.CENTER);
					mediaRow.setOrientation(LinearLayout.HORIZONTAL);
					mediaLayout.addView(mediaRow, rowLayout);
					mediaRow.addView(thumbButton, thumbLayout);
				}
				else
					((LinearLayout) mediaLayout.getChildAt(rowIndex)).addView(thumbButton, thumbLayout);
			}
		}
		
		// Clear references from attachment preview
		for(int i=0, count=activity.viewHolder.firstAttachmentRow.getChildCount(); i<count; i++)
		{
			// Listeners are detached from each preview before the views are removed.
			activity.viewHolder.firstAttachmentRow.getChildAt(i).setOnClickListener(null);
			activity.viewHolder.firstAttachmentRow.getChildAt(i).setOnLongClickListener(null);
		}

		activity.viewHolder.firstAttachmentRow.removeAllViews();
		
		// Remove every row after the first one
		while(activity.viewHolder.attachmentRowsLayout.getChildCount() > 1)
		{
			// Row 0 is kept, and rows from index 1 are emptied and removed until only it remains.
			LinearLayout mediaRow = (LinearLayout) activity.viewHolder.attachmentRowsLayout.getChildAt(1);
			
			for(int j=0, count=mediaRow.getChildCount(); j<count; j++)
			{
				mediaRow.getChildAt(j).setOnClickListener(null);
				mediaRow.getChildAt(j).setOnLongClickListener(null);
			}
			
			mediaRow.removeAllViews();
			activity.viewHolder.attachmentRowsLayout.removeViewAt(1);
		}
		
		// Clear the text input if required
		if(activity.allEmailSelected)
			activity.viewHolder.messageInput.setText(null);

		// Map each account's message id to the new message index
		for(int i=0; i<activity.accountGroups.length; i++)
			activity.messageIndex.append((int) (activity.currentMessage.id + i), activity.messages.size());
		
		// Append new item to list after mapping and add to view
		activity.messages.add(new MessageDataType(activity.currentMessage));
		
		// The message index mapping above must use messages.size() before the add. The view goes
		// in at childCount-1 so the list's last child stays last.
		activity.viewHolder.contentLayout.addView(messageView, activity.viewHolder.contentLayout.getChildCount()-1, messageParams);
		activity.columnCount = activity.mediaPerRow;
		
		// Clear all fields
		activity.currentMessage.mediaNumber = 0;
		// currentMessage is reused for the next message, so its attachment fields are reset once
		// it has been added to messages.
		activity.currentMessage.media = null;
		activity.currentMessage.mediaPaths.clear();
		activity.currentMessage.mediaUris.clear();
		activity.currentMessage.mediaTypes = null;
		
		activity.newMessageSize = 0;
		activity.mediaSizes.clear();
		// Marks the layout as changed after the message view and attachment rows were altered.
		activity.layoutChanged = true;
		
		// Press should disable button
		activity.viewHolder.sendButton.setEnabled(false);
	}
}
