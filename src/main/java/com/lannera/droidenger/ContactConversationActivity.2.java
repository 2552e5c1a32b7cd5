package com.lannera.droidenger;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContactConversationActivity extends android.support.v4.app.h 
implements android.support.v4.app.z {
	public static Bitmap incomingIcon;
	public static Bitmap outgoingIcon;
	Bitmap[] avatars;
	List messages;
	List enlargeButtons;
	List messageViews;
	byte mediaPerRow;
	int sideMargin;
	int gapMargin;
	int mediaPadding;
	MessageDataType currentMessage;
	long newMessageSize;
	ArrayList mediaSizes;
	int oldestShownIndex;
	boolean loadingMessages;
	boolean messagesShown;
	boolean awaitingOptionChange;
	ConversationViews viewHolder;
	String todayDate;
	String yesterdayDate;
	boolean verticalConversation;
	boolean verticalMessageLayout;
	int accountsCount;
	ContactAccountsSpinnerAdapter recipientAdapter;
	ContactAccountsSpinnerAdapter accountAdapter;
	AccountType[] accountTypes;
	AccountType[][] accountGroups;
	byte[] accountIndexA;
	byte[] accountIndexB;
	byte[][][] accountDetails;
	String[] contactNames;

	View.OnClickListener mediaClickListener = new MediaClickListener(this);
	View.OnClickListener enlargeClickListener = new EnlargeClickListener(this);

	///////////////////////////////////////////////////////////////////////

	// Inflates up to 30 messages, walking backwards from the given index
	static void showOlderMessages(ContactConversationActivity activity, int index) {
		TextView textView = null;
		LayoutInflater inflater = activity.getLayoutInflater();
		int count = 0;
		// Walks from newest to oldest, at most 30 per call. When the loop ends, index points at
		// the newest message not yet shown, or is -1.
		for (; index >= 0 && count < 30; index--, count++) {
			MessageDataType message = (MessageDataType) activity.messages.get(index);
			// Timestamps are written as date, ';', time (see prepareOutgoingMessage), so the
			// character code 59 is ';' and day is the yyyy-MM-dd part. A timestamp without ';'
			// makes indexOf return -1, and substring then throws.
			String day = message.timestamp.substring(0, message.timestamp.indexOf(59));
			View messageView;
			if (message.direction == 2) {
				// -2 is WRAP_CONTENT. Gravity 5 is RIGHT and 80 is BOTTOM.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
				if (activity.verticalConversation) {
					params.setMargins(activity.sideMargin, activity.gapMargin, 0, 0);
					params.gravity = 5;
				} else {
					params.setMargins(activity.sideMargin, activity.gapMargin, 0, 0);
					params.gravity = 80;
				}
				switch (message.protocol) {
					case 18:
						if (activity.verticalMessageLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_sms_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_sms_layout,
								null);
						break;
					// Protocol 19 carries a subject line, shown in txtMessageObject.
					case 19:
						if (activity.verticalMessageLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_email_layout_vertical,
									null);
						} else {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_email_layout,
									null);
						}
						((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageObject))
								.setText(message.subject);
						break;
					default:
						if (activity.verticalMessageLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_im_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_out_im_layout,
								null);
						break;
				}
				// Each older message goes in at position 1, above the newer ones already added, so
				// the list reads oldest to newest while the child at position 0 stays first.
				activity.viewHolder.messageContainer.addView(messageView, 1, params);
				TextView statusView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageStatus);
				if (day.equals(activity.todayDate)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.statusNames[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.todayLabel).append("]").toString());
				} else if (day.equals(activity.yesterdayDate)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.statusNames[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.yesterdayLabel).append("]").toString());
				} else {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.statusNames[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(message.displayDate).append("]").toString());
				}
				((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts)).setText(message.localDisplayName);
				textView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts2);
				textView.setText(message.remoteDisplayName);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType))
						.setImageBitmap(ServiceNetworkMessaging.protocolIcons[message.protocol]);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType2)).setImageBitmap(outgoingIcon);
			} else if (message.direction == 1) {
				// Gravity 3 is LEFT and 48 is TOP.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
				if (activity.verticalConversation) {
					params.setMargins(0, activity.gapMargin, activity.sideMargin, 0);
					params.gravity = 3;
				} else {
					params.setMargins(activity.sideMargin, 0, 0, activity.gapMargin);
					params.gravity = 48;
				}
				switch (message.protocol) {
					case 18:
						if (activity.verticalMessageLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_sms_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_sms_layout,
								null);
						break;
					case 19:
						if (activity.verticalMessageLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_email_layout_vertical,
									null);
						} else {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_email_layout,
									null);
						}
						((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageObject))
								.setText(message.subject);
						break;
					default:
						if (activity.verticalMessageLayout) {
							messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_im_layout_vertical,
									null);
							break;
						}
						messageView = inflater.inflate(com.lannera.droidengerlite.R.layout.message_in_im_layout,
								null);
						break;
				}
				activity.viewHolder.messageContainer.addView(messageView, 1, params);
				TextView statusView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageStatus);
				if (day.equals(activity.todayDate)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.statusNames[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.todayLabel).append("]").toString());
				} else if (day.equals(activity.yesterdayDate)) {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.statusNames[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(ServiceNetworkMessaging.yesterdayLabel).append("]").toString());
				} else {
					statusView.setText(new StringBuilder(String.valueOf(ServiceNetworkMessaging.statusNames[message.status])).append(" [")
							.append(message.displayTime).append(" - ").append(message.displayDate).append("]").toString());
				}
				if (message.status == 4) {
					statusView.setTextColor(activity.getResources().getColor(com.lannera.droidengerlite.R.color.green));
				}
				((TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts)).setText(message.remoteDisplayName);
				textView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageAccounts2);
				textView.setText(message.localDisplayName);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType)).setImageBitmap(incomingIcon);
				((ImageView) messageView.findViewById(com.lannera.droidengerlite.R.id.imgMessageType2))
						.setImageBitmap(ServiceNetworkMessaging.protocolIcons[message.protocol]);
			} else {
				messageView = null;
			}
			// enlargeButtons and messageViews are filled only for the horizontal layout and grow
			// together, one entry per message.
			if (!activity.verticalConversation) {
				ImageButton enlargeButton = (ImageButton) messageView.findViewById(com.lannera.droidengerlite.R.id.imbMessageEnlarge);
				enlargeButton.setOnClickListener(activity.enlargeClickListener);
				activity.enlargeButtons.add(enlargeButton);
				activity.messageViews.add(messageView);
				// In the horizontal layout, the context menu hangs on the parent of the second
				// account label rather than the whole bubble. Either way the tag carries the
				// message's position in messages.
				View parent = (View) textView.getParent();
				parent.setTag(Integer.valueOf(index));
				activity.registerForContextMenu(parent);
			} else {
				messageView.setTag(Integer.valueOf(index));
				activity.registerForContextMenu(messageView);
			}
			textView = (TextView) messageView.findViewById(com.lannera.droidengerlite.R.id.txtMessageText);
			textView.setText(ServiceNetworkMessaging.formatText(message.text, activity.getApplicationContext()));
			LinearLayout mediaLayout = (LinearLayout) messageView.findViewById(com.lannera.droidengerlite.R.id.llaMessageMediaLayout);
			if (message.mediaCount == 0) {
				mediaLayout.setVisibility(8);
			} else {
				// The text view is hidden only when attachments exist and there is no text.
				if (message.text == null) {
					textView.setVisibility(8);
				}
				LinearLayout mediaRowTemplate = (LinearLayout) messageView.findViewById(com.lannera.droidengerlite.R.id.llaMessageMedia);
				// Example with gapMargin 10 and sideMargin 20: the vertical size is 10+20+10 = 40,
				// and the horizontal size is 10+20+60 = 90.
				int baseSize = activity.gapMargin + activity.sideMargin;
				int mediaSize;
				if (activity.verticalConversation) {
					mediaSize = baseSize + activity.gapMargin;
				} else {
					mediaSize = baseSize + activity.sideMargin * 3;
				}
				for (int mediaIndex = 0; mediaIndex < message.mediaCount; mediaIndex++) {
					String mediaPath = (String) message.mediaPaths.get(mediaIndex);
					ImageButton mediaButton = new ImageButton(activity.getApplicationContext());
					mediaButton.setPadding(activity.mediaPadding, activity.mediaPadding, activity.mediaPadding, activity.mediaPadding);
					mediaButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mediaButton.setBackgroundResource(com.lannera.droidengerlite.R.color.buttons_bar);
					mediaButton.setTag(mediaPath);
					LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(mediaSize, mediaSize);
					mediaParams.setMargins(activity.mediaPadding, 0, activity.mediaPadding, 0);
					String storagePath = Environment.getExternalStorageDirectory().getPath();
					try {
						if (!new File(mediaPath).exists()) {
							mediaButton.setImageBitmap(ServiceNetworkMessaging.missingMediaIcon);
						} else {
							switch (message.mediaTypes[mediaIndex]) {
								case 1:
									{
										// The thumbnail is looked up by file name under the
										// external storage path plus thumbnailFolder. For
										// "/x/pic.jpg" the name appended is "/pic.jpg". A path
										// with no '/' makes substring(-1) throw, and the catch
										// below supplies the fallback icon.
										Bitmap thumbnail = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(storagePath))
												.append(ServiceNetworkMessaging.thumbnailFolder)
												.append(mediaPath.substring(mediaPath.lastIndexOf("/"))).toString());
										if (thumbnail != null) {
											mediaButton.setImageBitmap(thumbnail);
											break;
										}
										mediaButton.setImageBitmap(ServiceNetworkMessaging.mediaIcons[7]);
										break;
									}
								case 2:
									{
										Bitmap thumbnail = BitmapFactory.decodeFile(new StringBuilder(String.valueOf(storagePath))
												.append(ServiceNetworkMessaging.thumbnailFolder)
												.append(mediaPath.substring(mediaPath.lastIndexOf("/"))).toString());
										if (thumbnail != null) {
											mediaButton.setImageBitmap(thumbnail);
											break;
										}
										mediaButton.setImageBitmap(ServiceNetworkMessaging.mediaIcons[7]);
										break;
									}
								case 3:
									mediaButton.setImageBitmap(ServiceNetworkMessaging.audioIcon);
									break;
								case 9:
									mediaButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
									break;
								// Other media types leave the button without an image.
								default:
									break;
							}
						}
					} catch (Exception e) {
						mediaButton.setImageBitmap(ServiceNetworkMessaging.mediaIcons[7]);
					}
					mediaButton.setOnClickListener(activity.mediaClickListener);
					// Buttons fill rows of mediaPerRow, so with 3 per row index 4 lands in row 1.
					// mediaPerRow must not be 0. A row is created only when the first index of
					// that row arrives, which works because indices ascend.
					int row = mediaIndex / activity.mediaPerRow;
					if (mediaLayout.getChildCount() <= row) {
						LinearLayout rowLayout = new LinearLayout(activity.getApplicationContext());
						// New rows copy the layout params of the template row.
						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(mediaRowTemplate.getLayoutParams());
						rowLayout.setGravity(17);
						rowLayout.setOrientation(0);
						mediaLayout.addView(rowLayout, rowParams);
						rowLayout.addView(mediaButton, mediaParams);
					} else {
						((LinearLayout) mediaLayout.getChildAt(row)).addView(mediaButton, mediaParams);
					}
				}
			}
		}
		// Every message has been inflated, so there is nothing more to load.
		if (index < 0) {
			activity.viewHolder.loadMoreView.setVisibility(8);
		}
		// The next call resumes from here. With -1, the loop body never runs.
		activity.oldestShownIndex = index;
		activity.messagesShown = true;
		activity.loadingMessages = false;
	}

	// Removes an attachment from the message being written and shifts the following ones back
	static void removeAttachment(ContactConversationActivity activity, int column, int row) {
		// column and row locate the attachment in the rows of the message being written. Every row
		// before the last is assumed to hold exactly mediaPerRow items.
		LinearLayout rowLayout = (LinearLayout) activity.viewHolder.attachmentRows.getChildAt(row);
		rowLayout.getChildAt(column).setOnClickListener(null);
		rowLayout.getChildAt(column).setOnLongClickListener(null);
		rowLayout.removeViewAt(column);
		int lastRow = activity.viewHolder.attachmentRows.getChildCount() - 1;
		if (row < lastRow) {
			int currentRow = row;
			LinearLayout nextRow = null;
			// Moves the first item of each following row to the end of the previous one, so the
			// rows stay full after the removal.
			while (currentRow < lastRow) {
				nextRow = (LinearLayout) activity.viewHolder.attachmentRows.getChildAt(currentRow + 1);
				View movedView = nextRow.getChildAt(0);
				nextRow.removeViewAt(0);
				rowLayout.addView(movedView);
				currentRow++;
				rowLayout = nextRow;
			}
			// The emptied last row is dropped, but at least one row is always kept.
			if (nextRow.getChildCount() == 0 && activity.viewHolder.attachmentRows.getChildCount() > 1) {
				activity.viewHolder.attachmentRows.removeView(nextRow);
			}
		}
		// Flat index, e.g. mediaPerRow 3, row 1, column 2 gives 5. mediaCount, mediaPaths,
		// mediaSources, mediaTypes and mediaSizes must all stay aligned on this index.
		int mediaIndex = column + activity.mediaPerRow * row;
		activity.currentMessage.mediaCount--;
		activity.currentMessage.mediaPaths.remove(mediaIndex);
		activity.currentMessage.mediaSources.remove(mediaIndex);
		// Rebuilds mediaTypes one shorter, skipping mediaIndex.
		int[] remainingTypes = new int[activity.currentMessage.mediaCount];
		for (int i = 0; i < mediaIndex; i++) {
			remainingTypes[i] = activity.currentMessage.mediaTypes[i];
		}
		for (int i = mediaIndex; i < activity.currentMessage.mediaCount; i++) {
			remainingTypes[i] = activity.currentMessage.mediaTypes[i + 1];
		}
		activity.currentMessage.mediaTypes = remainingTypes;
		activity.newMessageSize -= ((Integer) activity.mediaSizes.remove(mediaIndex)).longValue();
		if (activity.newMessageSize == 0L) {
			activity.viewHolder.attachmentSizeView.setText(null);
		} else if (activity.newMessageSize < 1024000L) {
			activity.viewHolder.attachmentSizeView.setText(String.format("%.1f KB", Double.valueOf(activity.newMessageSize / 1024.0)));
		} else {
			activity.viewHolder.attachmentSizeView.setText(String.format("%.1f MB", Double.valueOf(activity.newMessageSize / 1.024E06)));
		}
		Toast.makeText(activity.getApplicationContext(), com.lannera.droidengerlite.R.string.TOAST_MEDIA_REMOVED, 0)
				.show();
	}

	// Opens a media file in an external viewer chosen by its extension
	static void openMedia(ContactConversationActivity activity, String path) {
		boolean fileMissing = false;
		File file = new File(path);
		boolean noViewer;
		if (file.exists()) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			Intent intent = new Intent("android.intent.action.VIEW");
			String extension = FileUtils.getExtension(path);
			if (extension != null) {
				// The literal NO_EXTENSION is treated the same as a null extension: no viewer is
				// tried.
				if (!extension.matches("NO_EXTENSION")) {
					String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
					intent.setDataAndType(Uri.fromFile(file), mimeType);
					// 268435456 is FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(268435456);
					// Stays true unless startActivity returns. ActivityNotFoundException leaves it
					// set so the toast below is shown.
					noViewer = true;
					try {
						activity.startActivity(intent);
						noViewer = false;
					} catch (ActivityNotFoundException e) {}
				} else {
					noViewer = true;
				}
			} else {
				noViewer = true;
			}
		} else {
			noViewer = false;
			fileMissing = true;
		}
		// A missing file takes precedence over the no-viewer message. Both use the long toast
		// duration.
		if (fileMissing) {
			Toast.makeText(activity.getApplicationContext(),
					com.lannera.droidengerlite.R.string.TOAST_ERROR_MEDIA_NOT_FOUND, 1).show();
		} else if (noViewer) {
			Toast.makeText(activity.getApplicationContext(),
					com.lannera.droidengerlite.R.string.TOAST_ERROR_APP_NOT_FOUND, 1).show();
		}
	}

	/**
	 * Stamps, describes and addresses a message the user is sending, stores it, and sets result
	 * code 1.
	 */
	private void prepareOutgoingMessage (MessageDataType message) {
		Date d = new java.util.Date();
		// Uses the same "date;time" layout that showOlderMessages splits on ';'. Locale.US keeps
		// the digits ASCII.
		message.displayDate = new SimpleDateFormat
				("yyyy-MM-dd;HH:mm:ss", Locale.US).format(d);
		message.timestamp = message.displayDate;

		message.status = 9;

		if (message.mediaPaths != null) {
			if (message.mediaPaths.size() > 0) {
				// The count is cast to byte, so more than 127 attachments would wrap.
				message.mediaCount = (byte)message.mediaPaths.size();
				// Each attachment becomes type + "_" + path + '"'. Types 1 and 2 with paths /a and
				// /b give 1_/a"2_/b". mediaStates gets one status digit per attachment, e.g. "99".
				message.mediaDescriptor = message.mediaTypes [0] + "_" + message.mediaPaths.get(0) + "\"";
				message.mediaStates = Integer.toString (message.status);
				for (byte i = 1; i < message.mediaCount; i++) {
					message.mediaDescriptor += (message.mediaTypes [i] + "_" + message.mediaPaths.get (i) + "\"");
					message.mediaStates += Integer.toString (message.status);
				}
			} else {
				message.mediaCount = 0;
				message.mediaDescriptor = null;
				message.mediaStates = Integer.toString (message.status);
			}
		} else {
			message.mediaCount = 0;
			message.mediaDescriptor = null;
			message.mediaStates = Integer.toString (message.status);
		}
		// Sender and recipient are filled in only when there is exactly one account group.
		// Otherwise mediaStates is cleared and the accounts are left as they were.
		if (accountGroups.length == 1) {
			message.localAccount = accountGroups[0][accountIndexA[0]].name;
			message.localDisplayName = accountGroups[0][accountIndexA[0]].displayName;
			message.protocol = accountGroups[0][accountIndexA[0]].type;
			message.remoteAccount = accountTypes[accountIndexB[0]].name;
			// For protocol 19 the recipient's account name is also used as its display name.
			if (accountTypes[accountIndexB[0]].type == 19) {
				message.remoteDisplayName = accountTypes[accountIndexB[0]].name;
			} else {
				message.remoteDisplayName = accountTypes[accountIndexB[0]].displayName;
			}
			if (accountGroups[0][accountIndexA[0]].status <= 0) {
				awaitingOptionChange = false;
			}
		} else {
			message.mediaStates = "";
		}
		message.category = 1;
		message.direction = 2;  // outgoing
		storeMessages(message, ServiceNetworkMessaging.isSmsArchiving());

		setResult(1);
	}
}
