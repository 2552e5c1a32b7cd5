package com.lannera.droidenger;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lannera.droidengerlite.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Context menu handling for a message in the conversation: resend, copy text, delete and add as
 * contact.
 */
public class ContactConversationActivity extends android.support.v4.app.h implements android.support.v4.app.z {
	private int contactCount;
	
	boolean allObjectsSet;
	boolean compact;
	boolean verticalLayout;
	boolean layoutChanged;
	
	ConversationViews viewHolder;	
	
	ServiceNetworkMessaging networkService;
	
	int accountsCount;
	int horizontalMargin, gap;
	int mediaPadding;
	byte mediaPerRow;
	
	View.OnClickListener mediaClickListener = new MediaClickListener(this);
	View.OnClickListener enlargeClickListener = new EnlargeClickListener(this);
	
	AccountSpinnerAdapter recipientAdapter;
	
	List enlargeButtons;
	List messages;
	List messageViews;
	
	SparseIntArray messageIndex;
	
	AccountType accountGroups[][];
	byte[] selectedAccountIndexes;
	String[] recipientNames;
	public static Bitmap outgoingIcon; 

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		// contactCount must be a valid index into messages, or get throws
		// IndexOutOfBoundsException before any case runs.
		MessageDataType message = (MessageDataType)messages.get(contactCount);
		
		switch (item.getItemId())
		{
			case R.id.menu_message_resend:
			case R.id.menu_message_resendselection:
				// Any selected account that is not SMS
				// prompts for the app purchase
				
				for (int i=0;i<accountGroups.length;i++)
				{
					// This check runs before anything is cloned or drawn, so a selection outside
					// protocol 18 ends the resend with only the dialog shown.
					if (accountGroups[i][selectedAccountIndexes[i]].protocol != 18)
					{
						DeleteAccountDialog dialog = DeleteAccountDialog.newInstance();
						dialog.prepare();
						dialog.show(b, "BUY_APP_DIALOG");
						
						return true;
					}
				}
				
				// Clone the current message
				MessageDataType outMessage = new MessageDataType();
				
				// Empty text and subject become null, so an empty string is never stored and a
				// media-only resend hides the body view.
				outMessage.text = message.text;
				if(outMessage.text!=null && outMessage.text.length()<=0)
				{
					outMessage.text = null;
				}

				outMessage.subject = message.subject;
				if(outMessage.subject!=null && outMessage.subject.length()<=0)
				{
					outMessage.subject = null;
				}
					
					outMessage.mediaCount = message.mediaCount;
					
					if (message.mediaCount>0)
					{
						// mediaData is shared with the source message. mediaPaths is a shallow
						// clone, and mediaTypes is copied element by element, so changes to either
						// list or array leave the original alone.
						outMessage.mediaData = message.mediaData;
						outMessage.mediaPaths = (ArrayList)message.mediaPaths.clone();
						outMessage.mediaTypes = new int[message.mediaTypes.length];
						for (int i=0;i<outMessage.mediaTypes.length;i++)
						{
							outMessage.mediaTypes[i] = message.mediaTypes[i];
						}
					}
					else
					{
						outMessage.mediaData = null;
						outMessage.mediaPaths = new ArrayList();
						outMessage.mediaExtras = new ArrayList();
						outMessage.mediaTypes = null;
					}
					
					// The date parsing further down needs dateText to hold the month at characters
					// 5-6, the day at 8-9, and the time between ';' and the last ':'. Otherwise
					// substring or Integer.valueOf throws. The month value is used minus one as a
					// monthNames index, so "04" gives index 3.
					prepareOutgoingMessage(outMessage);
					
					LayoutInflater inflater = getLayoutInflater();
					LinearLayout.LayoutParams paramsH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					View outMsg;
					
					if(compact==true)
					 {
					 paramsH.setMargins(horizontalMargin, gap, 0, 0);
					 paramsH.gravity = Gravity.RIGHT;
					 
					 }
					 else
					 {
					 paramsH.setMargins(horizontalMargin, gap, 0, 0);
					 paramsH.gravity = Gravity.BOTTOM;
					 }
					 
					if(accountGroups.length==1)
					 {
					 // Single account, layout chosen by the message type
					 	switch(outMessage.accountType)
					 	{
					 		case 19:
					 		{
					 			if(verticalLayout==true)
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_email_layout_vertical, null);
					 			}
					 			else
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_email_layout, null);
					 			}
					 			
					 			TextView messageObject = (TextView)outMsg.findViewById(R.id.txtMessageObject);
					 			messageObject.setText(outMessage.subject);
					 		}
					 			break;
					 		case 18:
					 		{
					 			if(verticalLayout==true)
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_sms_layout_vertical, null);
					 			}
					 			else
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_sms_layout, null);
					 			}

					 		}
					 			break;
					 		default:
					 		{
					 			if(verticalLayout==true)
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_im_layout_vertical, null);
					 			}
					 			else
					 			{
					 				outMsg = inflater.inflate(R.layout.message_out_im_layout, null);
					 			}
					 			
					 		}
					 	}
					 	
					 	TextView messageAccount = (TextView)outMsg.findViewById(R.id.txtMessageAccounts);
						messageAccount.setText(outMessage.accountName);
						
						TextView messageAccount2 = (TextView)outMsg.findViewById(R.id.txtMessageAccounts2);
						messageAccount2.setText(outMessage.accountDetail);
						
						ImageView msgTypeIcon = (ImageView)outMsg.findViewById(R.id.imgMessageType);
						msgTypeIcon.setImageBitmap(ServiceNetworkMessaging.typeIcons[outMessage.accountType]);

						ImageView msgTypeIcon2 = (ImageView)outMsg.findViewById(R.id.imgMessageType2);
						msgTypeIcon2.setImageBitmap(outgoingIcon);
					  }
					 else
					 {
					 // Multiple accounts, use the email or SMS layout	
							if(allObjectsSet==true)
							{
								if(verticalLayout==true)
						 		{
									outMsg = inflater.inflate(R.layout.message_out_email_layout_vertical, null);
								}
								else
								{
									outMsg = inflater.inflate(R.layout.message_out_email_layout, null);
								}
								
								TextView messageObject = (TextView)outMsg.findViewById(R.id.txtMessageObject);
					 			messageObject.setText(outMessage.subject);
							}
							else
							{
								if(verticalLayout==true)
						 		{
									outMsg = inflater.inflate(R.layout.message_out_sms_layout_vertical, null);
								}
								else
								{
									outMsg = inflater.inflate(R.layout.message_out_sms_layout, null);
								}
							}
							
							TextView messageAccount = (TextView)outMsg.findViewById(R.id.txtMessageAccounts);
							messageAccount.setText(null);
							
							TextView messageAccount2 = (TextView)outMsg.findViewById(R.id.txtMessageAccounts2);
							messageAccount2.setText(null);
					  }

					// Month number from the date text
					int monthNumber = Integer.valueOf(outMessage.dateText.substring(5, 7)).intValue()-1;
					
					// time part of the date text
					outMessage.timeText = outMessage.dateText.substring(outMessage.dateText.indexOf(";")+1, outMessage.dateText.lastIndexOf(":"));
					
					// day number followed by the month name
					outMessage.dateText = outMessage.dateText.substring(8, 10) + " " + ServiceNetworkMessaging.monthNames[monthNumber];
					
					TextView messageStatus = (TextView)outMsg.findViewById(R.id.txtMessageStatus);
					messageStatus.setText(ServiceNetworkMessaging.statusTexts[9] + " [" + outMessage.timeText + " - " + ServiceNetworkMessaging.senderName + "]");
						
					if(compact==false)
					 {
						// Keep the enlarge button
						ImageButton messageEnlargeButton = (ImageButton)outMsg.findViewById(R.id.imbMessageEnlarge);
						messageEnlargeButton.setOnClickListener(enlargeClickListener);
						enlargeButtons.add(messageEnlargeButton);
						
						// Keep the outgoing message view
						messageViews.add(outMsg);
						
						// In the non-compact layout, the status line's parent gets the tag and the
						// context menu, not the whole message view.
						View messageHeader = (View)messageStatus.getParent();
						// The tag is the index the message will get in messages. It must be read
						// before messages.add below, while size() still excludes the new message.
						messageHeader.setTag(Integer.valueOf(messages.size()));
						registerForContextMenu(messageHeader);
					 }
					 else
					 {
						outMsg.setTag(Integer.valueOf(messages.size()));
						registerForContextMenu(outMsg);
					 }
						
					TextView messageBody = (TextView)outMsg.findViewById(R.id.txtMessageText);
					messageBody.setText(ServiceNetworkMessaging.formatText(outMessage.text, getApplicationContext()));
					
					LinearLayout mediaWrapper = (LinearLayout)outMsg.findViewById(R.id.llaMessageMediaLayout);
					if(outMessage.mediaCount==0)
					 {
						mediaWrapper.setVisibility(View.GONE);
					 }
					 else
					 {
						if(outMessage.text==null)
						 {
						  messageBody.setVisibility(View.GONE);
						 }
						
						int mediaIndex, mediaObjectSize, mediaPathId;
						LinearLayout innerMediaWrapper;
						LinearLayout mediaContent = (LinearLayout)outMsg.findViewById(R.id.llaMessageMedia);
						String sdData = Environment.getExternalStorageDirectory().getPath();
						
						// Button side length: with horizontalMargin 10 and gap 4, compact gives
						// 10+4+4 = 18, otherwise 10+4+30 = 44.
						mediaObjectSize = horizontalMargin + gap;
						if(compact==true)
						 {
						  mediaObjectSize += gap;
						 }
						 else
						 {
						  mediaObjectSize += (horizontalMargin*3);
						 }
						
						for(mediaIndex=0;mediaIndex<outMessage.mediaCount;mediaIndex++)
						 {
							String mediaPath = (String)outMessage.mediaPaths.get(mediaIndex);

							ImageButton mediaObject = new ImageButton(getApplicationContext());
							mediaObject.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
							mediaObject.setScaleType(ImageView.ScaleType.FIT_CENTER);
							mediaObject.setBackgroundResource(R.color.buttons_bar);
							LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(mediaObjectSize, mediaObjectSize);
							imageParams.setMargins(mediaPadding, 0, mediaPadding, 0);
							
							try
							 {
								// Types not listed here leave the button without an image.
								switch(outMessage.mediaTypes[mediaIndex])
								 {
									case 9:
									{
										mediaObject.setImageBitmap(ServiceNetworkMessaging.otherMediaIcon);
									}
										break;
									case 3:
									{
										mediaObject.setImageBitmap(ServiceNetworkMessaging.mediaIcon);
									}
										break;
									case 1:
									{
										// Only the file name from the last "/" onward is kept and
										// looked up under the media folder. A path without "/"
										// makes substring throw, and the catch below clears the
										// image.
										Bitmap objectBitmap = BitmapFactory.decodeFile(sdData + ServiceNetworkMessaging.mediaFolder + mediaPath.substring(mediaPath.lastIndexOf("/")));
										mediaObject.setImageBitmap(objectBitmap);
									}
										break;
									case 2:
									{
										Bitmap objectBitmap = BitmapFactory.decodeFile(sdData + ServiceNetworkMessaging.mediaFolder + mediaPath.substring(mediaPath.lastIndexOf("/")));
										mediaObject.setImageBitmap(objectBitmap);
									 }
										break;
								 }
							 }
							catch(Exception e)
							 {
								// Any failure while picking the image leaves the button without an
								// image, but it is still added and stays clickable.
								mediaObject.setImageBitmap(null);
							 }
							
							mediaObject.setTag(mediaPath);
							mediaObject.setOnClickListener(mediaClickListener);
							
							// With mediaPerRow 3, indexes 0-2 go to row 0 and 3-5 to row 1.
							// mediaPerRow must be non-zero, or the division throws
							// ArithmeticException.
							mediaPathId = mediaIndex/mediaPerRow;
							// A row is created only when the wrapper has no child at that row
							// position yet. Later items of the same row reuse it.
							if(mediaWrapper.getChildCount()<=mediaPathId)
							 {
								// Start a new horizontal row holding the button
								innerMediaWrapper = new LinearLayout(getApplicationContext());
								LinearLayout.LayoutParams paramsHC = new LinearLayout.LayoutParams(mediaContent.getLayoutParams());
								innerMediaWrapper.setGravity(Gravity.CENTER);
								innerMediaWrapper.setOrientation(LinearLayout.HORIZONTAL);
								mediaWrapper.addView(innerMediaWrapper, paramsHC);
							
								innerMediaWrapper.addView(mediaObject, imageParams);
							 }
							 else
							 {
							 	innerMediaWrapper = (LinearLayout)mediaWrapper.getChildAt(mediaPathId);
							 	innerMediaWrapper.addView(mediaObject, imageParams);
							 }
						 }
					 }
					 
					 								
					for (int i=0;i<accountGroups.length;i++)
					 {
						// One key per account group (id, id+1, ...) maps to the same list
						// position. Like the tags, this must run before messages.add.
						messageIndex.append((int)(outMessage.id+i), messages.size());
					 }
							
					messages.add(new MessageDataType(outMessage));
					
					// Inserting at childCount-1 keeps the layout's current last child at the
					// bottom.
					viewHolder.contentLayout.addView(outMsg, viewHolder.contentLayout.getChildCount()-1, paramsH);
					
					layoutChanged = true;
					
					result = true;
					break;
			case R.id.menu_message_copytext:
				// Null or empty text copies nothing and shows the not-found toast.
				if(message.text!=null && message.text.length()>0)
				{
					ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
					
					ClipData clip = ClipData.newPlainText("blabla", message.text);
					
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getApplicationContext(), R.string.TOAST_CLIPBOARD_TEXT_COPY_SUCCESFULLY, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.TOAST_CLIPBOARD_TEXT_COPY_NOTFOUND, Toast.LENGTH_SHORT).show();
				}
				
				result = true;
				break;
			case R.id.menu_message_delete:
			{
				// Find the previous message of the same conversation
				MessageDataType prevMessage = null;
				if(message.key!=null)
				{
					// The search walks back from the message just before the selected one. It
					// keeps the latest earlier message with the same key, or with the same type
					// and address when there is no key. prevMessage stays null when none matches.
					for(int i=contactCount-1;i>=0;i--)
					{
						prevMessage = (MessageDataType)messages.get(i);
						
						if(prevMessage.key.equals(message.key))
						{
							break;
						}
						prevMessage = null;
					}

				}
				else
				{
					for(int i=contactCount-1;i>=0;i--)
					{
						prevMessage = (MessageDataType)messages.get(i);
						
						if(prevMessage.accountType==message.accountType && prevMessage.address.equals(message.address))
						{
							break;
						}
						prevMessage = null;
					}
				}
				
				SQLiteDatabase db = ServiceNetworkMessaging.databaseHelper.getWritableDatabase();
				int resultNum = 0;
								
				db.beginTransaction();
				 try
				 {
					// The message row and its conversation summary change in one transaction. If
					// anything throws before setTransactionSuccessful, endTransaction rolls both
					// back.
					resultNum = db.delete("messages_data", "id=" + message.id, null);
					// The conversation row is updated or deleted only if its last_message_id is
					// this message. Deleting an older message matches no conversation row.
					if(prevMessage!=null)
					{
						ContentValues rowValues = new ContentValues();
						
						rowValues.put("last_message_id", prevMessage.id);
						rowValues.put("last_message_date", prevMessage.date);
						
						// Media messages store mediaMessageText as the summary instead of their
						// text.
						if(prevMessage.mediaCount>0)
						{
							rowValues.put("last_message_text", ServiceNetworkMessaging.mediaMessageText);
						}
						else
						{
							rowValues.put("last_message_text", prevMessage.text);
						}
						rowValues.put("last_message_type", prevMessage.accountType);
						rowValues.put("last_message_status", prevMessage.status);
						
						if(message.key!=null)
						{
							db.update("conversations_data", rowValues, "last_message_id=" + message.id + " AND key=?", new String[] { message.key });
						}
						else
						{
							// Without a key, the account_type column is matched against
							// "type_address", for example "18_" followed by the address.
							db.update("conversations_data", rowValues, "last_message_id=" + message.id + " AND account_type=?", new String[] { message.accountType + "_" + message.address });
						}
					}
					else
					{
						if(message.key!=null)
						{
							db.delete("conversations_data", "last_message_id=" + message.id + " AND key=?", new String[] { message.key });
						}
						else
						{
							db.delete("conversations_data", "last_message_id=" + message.id + " AND account_type=?", new String[] { message.accountType + "_" + message.address });
						}
					 
				    }
					 db.setTransactionSuccessful();
				  }
			     finally
					{
					 // The database and the helper are closed even when the delete throws.
					 db.endTransaction();
					 db.close();
					 ServiceNetworkMessaging.databaseHelper.close();
				    }
				 
				 // Detach the listeners of the message view and remove it

				 int position = contactCount;
				 // With contactCount 5 and accountsCount 2, position is 5-3+1 = 3. With a negative
				 // accountsCount, it is contactCount+1.
				 if(accountsCount>=0)
				 {
					 position -= accountsCount + 1;
				 }
				 
				 position += 1;
				 
				 View view = viewHolder.contentLayout.getChildAt(position);
				 
				 		LinearLayout mediaLayoutInner = (LinearLayout)view.findViewById(R.id.llaMessageMediaLayout);
						
						int mediaIndex = mediaLayoutInner.getChildCount();
						
						LinearLayout mediaLayout;
						
						for (int i=0;i<mediaIndex;i++)
						{
							mediaLayout = (LinearLayout)mediaLayoutInner.getChildAt(i);
							int mediaCount = mediaLayout.getChildCount();
							for (int j=0;j<mediaCount;j++)
							{
								mediaLayout.getChildAt(j).setOnClickListener(null);
								mediaLayout.getChildAt(j).setOnLongClickListener(null);
							}
						}
						
						if(!compact)
						{
							view.findViewById(R.id.imbMessageEnlarge).setOnClickListener(null);
							
							// Non-compact views registered their header for the context menu, so
							// both of the first two children are unregistered.
							unregisterForContextMenu(((LinearLayout) view).getChildAt(0));
							unregisterForContextMenu(((LinearLayout) view).getChildAt(1));
						}
						else
						{
							unregisterForContextMenu(view);
						}
				 // The view and the list entry are removed even when the database delete matched
				 // no row.
				 viewHolder.contentLayout.removeViewAt(position);
				 
				 messages.remove(contactCount);
				 
				 // This holds only when the removed message was the last in the list and an
				 // earlier one remains. The service is then told about the new last message.
				 if(contactCount==messages.size() && contactCount>0)
				 {
					// The last message was deleted, report the new last message to the service
					MessageDataType winnerMsg = (MessageDataType)messages.get(contactCount-1);
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.putExtra("what", 27);
					// last_msg_id carries the deleted message's id, and new_msg_id carries the one
					// replacing it.
					broadcastIntent.putExtra("last_msg_id", message.id);
					
					if(winnerMsg.mediaCount>0)
					{
						broadcastIntent.putExtra("last_msg_text", ServiceNetworkMessaging.mediaMessageText);
					}
					else
					{
						broadcastIntent.putExtra("last_msg_text", winnerMsg.text);
					}
					
					broadcastIntent.putExtra("last_msg_type", winnerMsg.accountType);
					broadcastIntent.putExtra("last_msg_status", winnerMsg.status);
					broadcastIntent.putExtra("last_msg_date", winnerMsg.date);
					broadcastIntent.putExtra("new_msg_id", winnerMsg.id);
					
					networkService.intentQueue.add(broadcastIntent);
				 }
					 
					 // A count other than one, including zero for an already missing row, shows
					 // the error toast.
					 if(resultNum==1)
					 {
						Toast.makeText(getApplicationContext(), R.string.TOAST_MESSAGE_DELETED_SUCCESFULLY, Toast.LENGTH_SHORT).show();
					 }
					 else
					 {
						Toast.makeText(getApplicationContext(), R.string.TOAST_MESSAGE_DELETED_ERROR, Toast.LENGTH_LONG).show();
					 }
				
				result = true;
			}
				break;
			case R.id.menu_message_addcontact:
				// A failure to start the contacts insert/edit screen only shows a toast.
				try
				{
					Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					addIntent.setType(android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, message.address);
					startActivity(addIntent);
				}
				catch(Exception e)
				{
					Toast.makeText(getApplicationContext(), R.string.TOAST_CONVERSATION_OPERATION_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
				}
				
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		
		return result;
	}
}
