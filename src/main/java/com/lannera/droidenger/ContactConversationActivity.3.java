package com.lannera.droidenger;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lannera.droidengerlite.R;
import java.io.File;
import java.util.List;

/**
 * Shows one conversation's messages and stores and sends a new message to every recipient in
 * accountGroups.
 */
public class ContactConversationActivity extends android.support.v4.app.h implements android.support.v4.app.z {

	public static Bitmap incomingIcon;

	String[] addresses;
	List messages;
	SparseIntArray messageIndex;
	List enlargeButtons;
	List messageViews;
	String[] contactUris;
	byte mediaPerRow;
	int horizontalMargin;
	int gap;
	int mediaPadding;
	long newMessageSize;
	boolean objectAccountSelected;
	boolean allObjectsSet;
	boolean smsAccountSelected;
	boolean layoutChanged;
	boolean awaitingOptionChange;
	ServiceNetworkMessaging networkService;
	ConversationViews viewHolder;
	String currentAccount;
	String currentStatus;
	boolean compact;
	boolean verticalLayout;
	ContactAccountsSpinnerAdapter recipientAdapter;
	AccountType[] accountTypes;
	AccountType[][] accountGroups;
	/**
	 * One entry per recipient: the index of the chosen account in that recipient's accountGroups
	 * row.
	 */
	byte[] accountIndexA;
	/**
	 * One entry per recipient: the index into accountTypes of the own account used to send to that
	 * recipient.
	 */
	byte[] accountIndexB;
	/**
	 * accountDetails[i][j] lists indexes into accountTypes that go with account j of recipient i.
	 */
	byte[][][] accountDetails;
	String[] contactNames;
	int accountSelectionCriteria = 0;
	View.OnClickListener mediaClickListener = new MediaClickListener(this);
	View.OnClickListener enlargeClickListener = new EnlargeClickListener(this);


	/**
	 * Writes one message row per recipient, then creates or updates that recipient's conversation
	 * row, all in one transaction. A failed insert returns -1 and throws nothing, so the
	 * transaction still commits and only the error toast reports it.
	 */
	private void storeMessages(MessageDataType message, boolean sendSms) {
		boolean error = false;
		Intent messageIntent;
		MessageDataType recipientMessage;
		SQLiteDatabase storeDatabase = ServiceNetworkMessaging.messageDatabase.getWritableDatabase();

		storeDatabase.beginTransaction();
		try {
			ContentValues recipient, conversation, keyValidity;
			for (int x=0; x<accountGroups.length; x++) {
				messageIntent = new Intent("ACTIVITY_MESSAGE_LIST");
				messageIntent.putExtra("what", 4);

				boolean storedOK = false;
				recipientMessage = new MessageDataType(message);

				String conversationSelection;

				recipient = new ContentValues();
				// Types below 18 store the account's own key. SMS (18), e-mail (19) and higher
				// types store the recipient address instead.
				if (accountGroups[x][accountIndexA[x]].type < 18) {
					recipient.put("key", accountGroups[x][accountIndexA[x]].key);
				} else {
					recipient.put("key", addresses[x]);
				}
				recipient.put("nickname", accountGroups[x][accountIndexA[x]].nickname);
				recipient.put("account", accountGroups[x][accountIndexA[x]].account);
				recipient.put("type", accountGroups[x][accountIndexA[x]].type);
				recipient.put("user_account", accountTypes[accountIndexB[x]].account);
				// e-mail accounts (type 19) use the account address as nickname
				if (accountTypes[accountIndexB[x]].type == 19) {
					recipient.put("user_nickname", accountTypes[accountIndexB[x]].account);
				} else {
					recipient.put("user_nickname", accountTypes[accountIndexB[x]].nickname);
				}
				recipient.put("message_object", message.object);
				recipient.put("message_text", message.text);
				recipient.put("message_media", message.media);
				recipient.put("message_media_number", message.mediaNumber);
				recipient.put("message_date", message.date);
				recipient.put("recipients_number", message.recipientsNumber);
				recipient.put("message_status", message.status);
				recipient.put("message_direction", message.direction);

				recipientMessage.id = storeDatabase.insert("messages_data", null, recipient);

				if (recipientMessage.id < 0) {
					error = true;
					// Only the first recipient's row id goes back into the caller's message. It is
					// -1 when that insert failed.
					if (x == 0) {
						message.id = -1;
					}
				} else {
					storedOK = true;
					if (x == 0) {
						message.id = recipientMessage.id;
					}

					// The copy that is sent always carries the recipient address as its key,
					// whichever key was stored in the row.
					recipientMessage.key = addresses[x];
					recipientMessage.nickname = accountGroups[x][accountIndexA[x]].nickname;
					recipientMessage.account = accountGroups[x][accountIndexA[x]].account;
					recipientMessage.type = accountGroups[x][accountIndexA[x]].type;
					recipientMessage.userAccount = accountTypes[accountIndexB[x]].account;
					if (accountTypes[accountIndexB[x]].type == 19) {
						recipientMessage.userNickname = accountTypes[accountIndexB[x]].account;
					} else {
						recipientMessage.userNickname = accountTypes[accountIndexB[x]].nickname;
					}

					messageIntent.putExtra("message", recipientMessage);
				}

				// Built as type + "_" + account, so type 3 with account "bob" gives "3_bob".
				String accountTypeKey = accountGroups[x][accountIndexA[x]].type+"_"+accountGroups[x][accountIndexA[x]].account;
				String[] selectionArgs;

				// A conversation is found by recipient address when there is one, otherwise by the
				// account type key.
				if (addresses[x] != null) {
					conversationSelection = "key=?";
					selectionArgs = new String[] {addresses[x]};
				} else {
					conversationSelection = "account_type=?";
					selectionArgs = new String[] {accountTypeKey};
				}

				Cursor c = storeDatabase.query("conversations_data", new String[] {"id", "account_type", "nickname"}, conversationSelection, selectionArgs, null, null, null);
				try {
					if (c.getCount() > 0) {
						c.moveToFirst();
						long id = c.getLong(0);
						conversation = new ContentValues();
	
						c.moveToFirst();
						String accountTypeString = c.getString(1);
						String accountNickname = c.getString(2);

						int i;
						String newNickname = accountGroups[x][accountIndexA[x]].nickname;
						boolean alreadyExists = false;

						// account types and nicknames are stored as ",\""-separated lists
						String[] atParts = accountTypeString.split(",\"");
						for (i=0; i<atParts.length; i++) {
							if (atParts[i].equals(accountTypeKey)) {
								alreadyExists = true;
								break;
							}
						}
						if (alreadyExists == false) {
							conversation.put("account_type", accountTypeString+",\""+accountTypeKey);
						}
						
						alreadyExists = false;
						String[] anParts = accountNickname.split(",\"");
						for (i=0; i<anParts.length; i++) {
							if (anParts[i].equals(newNickname)) {
								alreadyExists = true;
								break;
							}
						}
						if (alreadyExists == false) {
							conversation.put("nickname", accountNickname+",\""+newNickname);
						}

						// This is -1 when the message row for this recipient failed to insert.
						conversation.put("last_message_id", recipientMessage.id);
						conversation.put("last_message_date", message.date);
						conversation.put("last_message_status", message.status);
						if (message.mediaNumber > 0) {
							conversation.put("last_message_text", ServiceNetworkMessaging.mediaPresentText);
						} else {
							conversation.put("last_message_text", message.text);
						}
						conversation.put("last_message_type", accountGroups[x][accountIndexA[x]].type);

						if (storeDatabase.update("conversations_data", conversation, "id="+id, null) <= 0) {
							error = true;
						}

						// A message is queued and sent only when its own row was stored.
						// Conversation update errors do not stop the send.
						if (storedOK == true) {
							messageIntent.putExtra("conversation_record_id", id);
							if (addresses[x] != null) {
								messageIntent.putExtra("contact_uri", contactUris[x]);
							}
							networkService.intentQueue.add(messageIntent);
							// An existing conversation always passes false for the key-saved flag.
							networkService.sendMessage(storeDatabase, recipientMessage, false, addresses[x], contactUris[x], null, awaitingOptionChange);
						}
					} else {
						conversation = new ContentValues();
		
						conversation.put("key", addresses[x]);
						conversation.put("account_type", accountTypeKey);
						conversation.put("nickname", accountGroups[x][accountIndexA[x]].nickname);
						conversation.put("last_message_id", recipientMessage.id);
						conversation.put("last_message_date", message.date);
						if (message.mediaNumber > 0) {
							conversation.put("last_message_text", ServiceNetworkMessaging.mediaPresentText);
						} else {
							conversation.put("last_message_text", message.text);
						}
						conversation.put("last_message_type", accountGroups[x][accountIndexA[x]].type);
						conversation.put("last_message_status", message.status);
						conversation.put("recipients_number", message.recipientsNumber);
		
						long conversationId = storeDatabase.insert("conversations_data", null, conversation);
						if (conversationId < 0) {
							error = true;
						}

						// A new conversation with a known address also gets a keys_validity row.
						// Whether that insert worked is passed to sendMessage.
						if (addresses[x] != null) {
							keyValidity = new ContentValues();
							keyValidity.put("current_key", addresses[x]);
							keyValidity.put("key", addresses[x]);
							keyValidity.put("contact_name", contactNames[x]);
							keyValidity.put("contact_uri", contactUris[x]);
							boolean keySaved = (storeDatabase.insert("keys_validity", null, keyValidity) >= 0);

							if (storedOK == true) {
								messageIntent.putExtra("conversation_record_id", conversationId);
								messageIntent.putExtra("contact_uri", contactUris[x]);
								messageIntent.putExtra("key", addresses[x]);
								messageIntent.putExtra("name", contactNames[x]);
								networkService.intentQueue.add(messageIntent);
								networkService.sendMessage(storeDatabase, recipientMessage, keySaved, addresses[x], contactUris[x], contactNames[x], awaitingOptionChange);
							}
						} else {
							if (storedOK == true) {
								messageIntent.putExtra("conversation_record_id", conversationId);
								// Without an address the intent carries the account type key
								// instead of contact data.
								messageIntent.putExtra("accounttype", accountTypeKey);
								networkService.intentQueue.add(messageIntent);
								networkService.sendMessage(storeDatabase, recipientMessage, false, addresses[x], contactUris[x], null, awaitingOptionChange);
							}
						}
					}
				} finally {
					c.close();
				}

				// Only the first recipient's send receives the pending option-change flag. Later
				// recipients get false.
				awaitingOptionChange = false;
			}
			storeDatabase.setTransactionSuccessful();
		} finally {
			storeDatabase.endTransaction();
			storeDatabase.close();
			ServiceNetworkMessaging.messageDatabase.close();
		}

		// The sent-box copy is made after the commit and outside the transaction. A failure here
		// is only logged and does not set error.
		try {
			// SMS messages are also copied to the system's sent box
			if (message.type == 18) {
				if (sendSms == true) {
					ContentValues systemMessage = new ContentValues();
					systemMessage.put("address", message.account);
					systemMessage.put("body", message.text);
					getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/sent"), systemMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// One toast is shown no matter how many recipients failed.
		if (error == true) {
			Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_STORING_MESSAGE, Toast.LENGTH_LONG).show();
		}
	}

	// Picks an account for every recipient and adapts the new message input to the chosen types
	private boolean chooseAccountOptions(byte[] preselectedIndex) {
		boolean objectAccount = false, textSelected = false, allObjects = true;
		byte i, optionIndex;

		// i is a byte, so no more than 127 recipients can be indexed.
		for (i=0; i<accountGroups.length; i++, i=(byte)i) {
			byte j;
			int k;
			byte bestIMIndic = -1, bestObjectIndic = -1;
			int bestIMIndex = -1, bestSMSIndex = -1, bestEmailIndex = -1, bestObjectIndex = -1;
			boolean optionFound = false;

			// Criteria 1 takes the first SMS account at once and criteria 2 the first e-mail
			// account. Any other type is ranked by its own priority and by the best priority among
			// its accountDetails entries. On equal priorities the earlier account wins.
			if (preselectedIndex == null) {
				for (j=0; j<accountGroups[i].length; j++) {
					if (accountGroups[i][j].type == 18) {
						if (bestSMSIndex >= 0) {
							continue;
						}

						if (accountSelectionCriteria == 1) {
							accountIndexA[i] = j;
							allObjects = false;
							optionFound = true;
							textSelected = true;
							break;
						}

						bestSMSIndex = j;
					} else if (accountGroups[i][j].type == 19) {
						if (bestEmailIndex >= 0) {
							continue;
						}

						if (accountSelectionCriteria == 2) {
							accountIndexA[i] = j;
							optionFound = true;
							objectAccount = true;
							break;
						}

						bestEmailIndex = j;
					} else {
						if (accountGroups[i][j].priority > bestIMIndic) {
							bestIMIndic = accountGroups[i][j].priority;
							bestIMIndex = j;
						}

						for (k=0; k<accountDetails[i][j].length; k++) {
							if (accountTypes[accountDetails[i][j][k]].priority > bestObjectIndic) {
								bestObjectIndic = accountTypes[accountDetails[i][j][k]].priority;
								bestObjectIndex = j;
							}
						}
					}
				}
			} else {
				// A preselected index is used as given. Only the flags are derived from its type.
				accountIndexA[i] = preselectedIndex[i];
				optionIndex = accountIndexA[i];
				if (accountGroups[i][optionIndex].type == 19) {
					objectAccount = true;
				} else if (accountGroups[i][optionIndex].type == 18) {
					allObjects = false;
					textSelected = true;
				} else {
					allObjects = false;
				}
				continue;
			}

			// Fallback order: an IM account with priority above 0, then SMS, then e-mail, then an
			// account whose details have a priority above 0, else index 0. A priority-0 IM account
			// is picked only through the index-0 fallback.
			if (optionFound == false) {
				if (bestIMIndic > 0) {
					accountIndexA[i] = (byte)bestIMIndex;
					allObjects = false;
				} else if (bestSMSIndex >= 0) {
					accountIndexA[i] = (byte)bestSMSIndex;
					textSelected = true;
					allObjects = false;
				} else if (bestEmailIndex >= 0) {
					accountIndexA[i] = (byte)bestEmailIndex;
					objectAccount = true;
				} else if (bestObjectIndic > 0) {
					accountIndexA[i] = (byte)bestObjectIndex;
					allObjects = false;
				} else {
					accountIndexA[i] = 0;
					allObjects = false;
				}
			}
		}

		// The last child of contentLayout is always the new-message bubble, because addMessageView
		// inserts in front of it.
		View lastConversationBubble = viewHolder.contentLayout.getChildAt(viewHolder.contentLayout.getChildCount()-1);
		EditText edtInput = (EditText) lastConversationBubble.findViewById(R.id.edtMessageNewObject);
		TextView txtLabel = (TextView) lastConversationBubble.findViewById(R.id.txtMessageNewObjectLabel);
		EditText edtText = (EditText) lastConversationBubble.findViewById(R.id.edtMessageNewText);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edtText.getLayoutParams();
		// The subject field shows as soon as any recipient uses e-mail. The media input and size
		// counter stay only when every recipient uses e-mail. With no recipients allObjects stays
		// true and objectAccount stays false.
		if (objectAccount == true) {
			edtInput.setVisibility(View.VISIBLE);
			txtLabel.setVisibility(View.VISIBLE);
			params.addRule(RelativeLayout.BELOW, R.id.txtMessageNewObjectLabel);
			edtText.setLayoutParams(params);
			if (allObjects == false) {
				viewHolder.inputLayout.getChildAt(6).setVisibility(View.GONE);
				viewHolder.inputLayout.getChildAt(7).setVisibility(View.GONE);
				viewHolder.inputLayout.setVisibility(View.GONE);
				if (compact == false) {
					View mediaBar = (RelativeLayout)viewHolder.inputLayout.getParent();
					mediaBar = mediaBar.findViewById(R.id.vieAnchorMediaLayout);
					mediaBar.setVisibility(View.GONE);
				}
			} else {
				viewHolder.inputLayout.getChildAt(6).setVisibility(View.VISIBLE);
				viewHolder.inputLayout.getChildAt(7).setVisibility(View.VISIBLE);

				// Below 1,024,000 bytes the size is shown in KB (2048 gives "2.0 KB"). From there
				// on it is divided by 1024*1000 (1,536,000 gives "1.5 MB"). The decimal mark
				// follows the default locale.
				if (newMessageSize == 0) {
					viewHolder.counterText.setText(null);
				} else if (newMessageSize < 1000 * 1024) {
					viewHolder.counterText.setText(String.format("%.1f KB", ((double)newMessageSize)/1024));
				} else {
					viewHolder.counterText.setText(String.format("%.1f MB", ((double)newMessageSize)/(1024 * 1000)));
				}
			}
		} else {
			params.addRule(RelativeLayout.BELOW, R.id.txtMessageNewLabel);
			edtText.setLayoutParams(params);
			edtInput.setVisibility(View.GONE);
			txtLabel.setVisibility(View.GONE);
			viewHolder.inputLayout.getChildAt(6).setVisibility(View.GONE);
			viewHolder.inputLayout.getChildAt(7).setVisibility(View.GONE);
			viewHolder.inputLayout.setVisibility(View.GONE);
			if (compact == false) {
				View mediaBar = (RelativeLayout)viewHolder.inputLayout.getParent();
				mediaBar = mediaBar.findViewById(R.id.vieAnchorMediaLayout);
				mediaBar.setVisibility(View.GONE);
			}
		}

		if (textSelected == true || allObjects == true) {
			viewHolder.counterText.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the counter's space in the layout.
			viewHolder.counterText.setVisibility(View.INVISIBLE);
		}

		objectAccountSelected = objectAccount;
		allObjectsSet = allObjects;
		smsAccountSelected = textSelected;

		// Always returns true.
		return true;
	}

	private void addMessageView(MessageDataType message) {
		MessageDataType messageData = new MessageDataType(message);
		// The timestamp must contain ';', or substring throws. The part before it is compared with
		// currentAccount for the today label and with currentStatus for the yesterday label.
		String receivedAccountType = messageData.timestamp.substring(0, messageData.timestamp.indexOf(';'));
		LayoutInflater messageInflater = getLayoutInflater();

		View messageContainer;
		LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (compact == true) {
			paramsContainer.setMargins(0, gap, horizontalMargin, 0);
			paramsContainer.gravity = Gravity.LEFT;
		} else {
			paramsContainer.setMargins(horizontalMargin, 0, 0, gap);
			paramsContainer.gravity = Gravity.TOP;
		}

		switch (messageData.type) {
			case 18:
				if (verticalLayout == true) {
					messageContainer = messageInflater.inflate(R.layout.message_in_sms_layout, null);
				} else {
					messageContainer = messageInflater.inflate(R.layout.message_in_sms_layout, null);
				}
			break;
			case 19:
				if (verticalLayout == true) {
					messageContainer = messageInflater.inflate(R.layout.message_in_email_layout_vertical, null);
				} else {
					messageContainer = messageInflater.inflate(R.layout.message_in_email_layout, null);
				}
				TextView messageObject = (TextView)messageContainer.findViewById(R.id.txtMessageObject);
				messageObject.setText(messageData.object);
			break;
			default:
				if (verticalLayout == true) {
					messageContainer = messageInflater.inflate(R.layout.message_in_im_layout_vertical, null);
				} else {
					messageContainer = messageInflater.inflate(R.layout.message_in_im_layout, null);
				}
		}
		((TextView)messageContainer.findViewById(R.id.txtMessageAccounts)).setText(messageData.userNickname);
		((TextView)messageContainer.findViewById(R.id.txtMessageAccounts2)).setText(messageData.nickname);
		((ImageView)messageContainer.findViewById(R.id.imgMessageType)).setImageBitmap(incomingIcon);
		((ImageView)messageContainer.findViewById(R.id.imgMessageType2)).setImageBitmap(ServiceNetworkMessaging.protocolIcons[messageData.type]);

		// Expects "yyyy-MM-dd;HH:mm:ss". "MM" 03 selects monthNames[2], and "…;14:05:33" gives
		// time "14:05".
		int month = Integer.valueOf(messageData.timestamp.substring(5, 7))-1;
		messageData.time = messageData.timestamp.substring(messageData.timestamp.indexOf(";")+1, messageData.timestamp.lastIndexOf(":"));
		messageData.date = messageData.timestamp.substring(8, 10)+" "+ServiceNetworkMessaging.monthNames[month];

		TextView txtStatus;
		txtStatus = (TextView)messageContainer.findViewById(R.id.txtMessageStatus);
		if (receivedAccountType.equals(currentAccount)) {
			// messageStatusStrings is indexed by status, and protocolIcons by type, so both values
			// must lie within those arrays.
			txtStatus.setText(ServiceNetworkMessaging.messageStatusStrings[messageData.status]+
			" ["+messageData.time+
			" - "+ServiceNetworkMessaging.todayLabel+"]");
		} else if (receivedAccountType.equals(currentStatus)) {
			txtStatus.setText(ServiceNetworkMessaging.messageStatusStrings[messageData.status]+
			" ["+messageData.time+
			" - "+ServiceNetworkMessaging.yesterdayLabel+"]");
		} else {
			txtStatus.setText(ServiceNetworkMessaging.messageStatusStrings[messageData.status]+
			" ["+messageData.time+
			" - "+messageData.date+"]");
		}
		txtStatus.setTextColor(getResources().getColor(R.color.green));

		if (compact == true) {
			// The tag is the position this message will take in messages, because the message is
			// added only at the end of this method.
			messageContainer.setTag(messages.size());
			registerForContextMenu(messageContainer);
		} else {
			ImageButton enlargeButton = (ImageButton)messageContainer.findViewById(R.id.imbMessageEnlarge);
			enlargeButton.setOnClickListener(enlargeClickListener);
			enlargeButtons.add(enlargeButton);
			messageViews.add(messageContainer);
			View statusContainer = (View)txtStatus.getParent();
			statusContainer.setTag(messages.size());
			registerForContextMenu(statusContainer);
		}

		TextView txtText = (TextView)messageContainer.findViewById(R.id.txtMessageText);
		txtText.setText(ServiceNetworkMessaging.applySmileys(messageData.text, getApplicationContext()));

		LinearLayout mediaMainLayout = (LinearLayout)messageContainer.findViewById(R.id.llaMessageMediaLayout);
		if (messageData.mediaNumber == 0) {
			mediaMainLayout.setVisibility(View.GONE);
		} else {
			if (messageData.text == null) {
				txtText.setVisibility(View.GONE);
			}

			LinearLayout mediaTemplateLayout = (LinearLayout)messageContainer.findViewById(R.id.llaMessageMedia);

			String mediaName, externalDir = Environment.getExternalStorageDirectory().getPath();
			ImageButton previewImage;
			LinearLayout mediaRow;
			LinearLayout.LayoutParams previewParams, rowParams;
			// Each preview is a square. With gap 10 and horizontalMargin 20 it is 40 px in compact
			// mode and 90 px otherwise.
			int i, bitmapSize = gap+horizontalMargin;

			if (compact == true) {
				bitmapSize += gap;
			} else {
				bitmapSize += horizontalMargin*3;
			}

			for (i=0; i<messageData.mediaNumber; i++) {
				mediaName = (String) messageData.mediaFiles.get(i);
				previewImage = new ImageButton(getApplicationContext());
				previewImage.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
				previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				previewImage.setBackgroundResource(R.color.buttons_bar);

				previewParams = new LinearLayout.LayoutParams(bitmapSize, bitmapSize);
				previewParams.setMargins(mediaPadding, 0, mediaPadding, 0);

				// Types 1 and 2 load a preview named after the media file: "/a/b/pic.jpg" reads
				// externalDir + previewsDirName + "/pic.jpg". Any other type leaves the button
				// without an image.
				if (new File(mediaName).exists() == false) {
					previewImage.setImageBitmap(ServiceNetworkMessaging.fileNotFoundImage);
				} else {
					switch (messageData.mediaTypes[i]) {
						case 1:
							previewImage.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(externalDir).append(ServiceNetworkMessaging.previewsDirName).append(mediaName.substring(mediaName.lastIndexOf("/"))).toString()));
						break;
						case 2:
							previewImage.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(externalDir).append(ServiceNetworkMessaging.previewsDirName).append(mediaName.substring(mediaName.lastIndexOf("/"))).toString()));
						break;
						case 3:
							previewImage.setImageBitmap(ServiceNetworkMessaging.musicIcon);
						break;
						case 9:
							previewImage.setImageBitmap(ServiceNetworkMessaging.fileIcon);
					}
				}

				previewImage.setTag(mediaName);
				previewImage.setOnClickListener(mediaClickListener);

				// previews are laid out in rows of mediaPerRow buttons
				if (mediaMainLayout.getChildCount() <= (i/mediaPerRow)) {
					mediaRow = new LinearLayout(getApplicationContext());
					rowParams = new LinearLayout.LayoutParams(mediaTemplateLayout.getLayoutParams());
					mediaRow.setGravity(Gravity.CENTER);
					mediaRow.setOrientation(LinearLayout.HORIZONTAL);
					mediaMainLayout.addView(mediaRow, rowParams);
					mediaRow.addView(previewImage, previewParams);
				} else {
					mediaRow = (LinearLayout)mediaMainLayout.getChildAt((i/mediaPerRow));
					mediaRow.addView(previewImage, previewParams);
				}
			}
		}

		// Maps the message id, cut to int, to its position in messages. This must run before the
		// add so that size() equals the new position.
		messageIndex.append((int)messageData.id, messages.size());
		messages.add(messageData);
		// Inserted at count-1 so the new-message bubble stays the last child.
		viewHolder.contentLayout.addView(messageContainer, viewHolder.contentLayout.getChildCount()-1, paramsContainer);
		layoutChanged = true;
	}

}
