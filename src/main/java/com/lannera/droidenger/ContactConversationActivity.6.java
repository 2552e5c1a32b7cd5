package com.lannera.droidenger;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.SmsMessage;
import android.text.TextWatcher;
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
import com.lannera.droidengerlite.R;
import java.io.File;
import java.util.List;

/**
 * Shows the conversation with one contact and, when hasAttachmentOption is set, a composer for a
 * new message with media.
 */
public class ContactConversationActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks {
	boolean isInitialized = false;
	boolean compact;
	boolean hasAttachmentOption;
	int badgeCount = 0;
	AccountType[][] accountGroups;
	List messageViews;
	boolean verticalLayout;
	boolean allTextSet;
	List enlargeButtons;
	private boolean tipShown = false;
	MessageDataType currentMessage;
	ConversationViews viewHolder;
	List messages;
	int gap;
	int mediaPadding;
	byte mediaPerRow;
	String[] contactNames;
	private Bundle intentExtras = null;
	String[] contactLabels;
	SparseIntArray messageIndex;

	public static Bitmap outgoingIcon;
	public static Bitmap incomingIcon;

	int accountsCount;
	boolean layoutChanged;
	String currentStatus;
	String currentAccount;
	String[] addresses;
	ContactAccountsSpinnerAdapter recipientAdapter;
	int horizontalMargin;
	private View.OnClickListener sendClickListener = new SendButtonClickListener(this);

	private View.OnClickListener attachClickListener = new MediaPickerListener(this);

	private View.OnLongClickListener longClickListener = new MessagePartLongClickListener(this);

	View.OnClickListener mediaClickListener = new TagClickListener(this);

	View.OnClickListener enlargeClickListener = new ResizeClickListener(this);

	private TextWatcher messageTextWatcher = new MessageTextWatcher(this);
	ServiceNetworkMessaging networkService;

	/**
	 * Expects a MessageLoader and a List of MessageDataType. The message rows are built only when
	 * resultCode is 0. Pending intents, share handling and account selection run either way.
	 */
	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		Loader loaderHolder = loader;
		List dataHolder = (List) data;

		MessageLoader receivedLoader = (MessageLoader) loaderHolder;
		messages = dataHolder;
		contactLabels = receivedLoader.getContactLabels();
		messageIndex = receivedLoader.getMessageIndex();
		badgeCount = receivedLoader.getBadgeCount();

		if (receivedLoader.resultCode == 0) {
			LinearLayout.LayoutParams params = null;
			View messageView = null;
			MessageDataType message;
			LayoutInflater inflater = getLayoutInflater();
			TextView tvrr = null;
			LinearLayout mediaLayout = null;

			// Only the last 20 messages are shown at first
			int numMessages = dataHolder.size();
			int messagei;
			if (numMessages < 20) {
				messagei = 0;
			} else {
				messagei = numMessages - 20;
			}

			// Holds the index of the first shown message. After the loop it is lowered by one, so
			// it ends up as the index of the newest message still hidden, or -1 when every message
			// is shown. For example, 35 messages give 14, and 12 messages give -1.
			accountsCount = messagei;

			for (int x = messagei; x < numMessages; x++) {
				message = (MessageDataType) dataHolder.get(x);
				// Each thumbnail must contain a ';'. Without one, indexOf returns -1 and substring
				// throws. The text before the first ';' picks which nick the status line shows.
				String targetAccount = message.thumbnail.substring(0,
						message.thumbnail.indexOf(';'));
				TextView status;

				// Flags 2 builds the outgoing layouts and flags 1 the incoming ones.
				if (message.flags == 2) {

					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					if(compact){
						params.setMargins(horizontalMargin, gap, 0, 0);
						params.gravity = Gravity.RIGHT;
					}else{
						params.setMargins(horizontalMargin, gap, 0, 0);
						params.gravity = Gravity.BOTTOM;
					}

					// Type 18 uses the SMS layout and type 19 the email layout. Every other type
					// uses the IM layout. type also indexes messageTypeIcons, so it must be in
					// range.
					switch (message.type) {
					case 18:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_out_sms_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_out_sms_layout, null);
							break;
						}
					case 19:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_out_email_layout_vertical,
									null);
						}else{
							messageView = inflater.inflate(
									R.layout.message_out_email_layout, null);
						}
						// For email, the attachment field is shown as the subject.
						TextView object = (TextView) messageView
								.findViewById(R.id.txtMessageObject);
						object.setText(message.attachment);
						break;
					default:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_out_im_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_out_im_layout,
									null);
							break;
						}
					}

					viewHolder.messagesLayout.addView(messageView, params);

					status = (TextView) messageView
							.findViewById(R.id.txtMessageStatus);
					if (targetAccount.equals(currentAccount)) {
						// priority indexes priorityLabels, so it must be in range.
						status.setText(ServiceNetworkMessaging.priorityLabels[message.priority]
								+ " ["
								+ message.senderKey
								+ " - "
								+ ServiceNetworkMessaging.accountNick
								+ "]");
					} else if (targetAccount.equals(currentStatus)) {
						status.setText(ServiceNetworkMessaging.priorityLabels[message.priority]
								+ " ["
								+ message.senderKey
								+ " - "
								+ ServiceNetworkMessaging.secondaryAccountNick
								+ "]");
					} else {
						status.setText(ServiceNetworkMessaging.priorityLabels[message.priority]
								+ " ["
								+ message.senderKey
								+ " - "
								+ message.senderNick + "]");
					}

					// Outgoing rows show the recipient first and the timestamp second. Incoming
					// rows swap them, and their icons are swapped too.
					tvrr = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts);
					tvrr.setText(message.recipient);

					tvrr = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts2);
					tvrr.setText(message.timestamp);

					ImageView tvic = (ImageView) messageView
							.findViewById(R.id.imgMessageType);
					tvic.setImageBitmap(ServiceNetworkMessaging.messageTypeIcons[message.type]);

					ImageView tvic2 = (ImageView) messageView
							.findViewById(R.id.imgMessageType2);
					tvic2.setImageBitmap(outgoingIcon);

				} else if (message.flags == 1) {
					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					if(compact){
						params.setMargins(0, gap, horizontalMargin, 0);
						params.gravity = Gravity.LEFT;
					}else{
						params.setMargins(horizontalMargin, 0, 0, gap);
						params.gravity = Gravity.TOP;
					}

					switch (message.type) {
					case 18:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_in_sms_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_in_sms_layout, null);
							break;
						}
					case 19:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_in_email_layout_vertical,
									null);
						}else{
							messageView = inflater.inflate(
									R.layout.message_in_email_layout, null);
						}

						TextView object = (TextView) messageView
								.findViewById(R.id.txtMessageObject);
						object.setText(message.attachment);
						break;
					default:
						if(verticalLayout) {
							messageView = inflater.inflate(
									R.layout.message_in_im_layout_vertical,
									null);
							break;
						}else{
							messageView = inflater.inflate(
									R.layout.message_in_im_layout,
									null);
							break;
						}
					}
					viewHolder.messagesLayout.addView(messageView, params);

					status = (TextView) messageView
							.findViewById(R.id.txtMessageStatus);
					if (targetAccount.equals(currentAccount)) {
						status.setText(ServiceNetworkMessaging.priorityLabels[message.priority]
								+ " ["
								+ message.senderKey
								+ " - "
								+ ServiceNetworkMessaging.accountNick
								+ "]");
					} else if (targetAccount.equals(currentStatus)) {
						status.setText(ServiceNetworkMessaging.priorityLabels[message.priority]
								+ " ["
								+ message.senderKey
								+ " - "
								+ ServiceNetworkMessaging.secondaryAccountNick
								+ "]");
					} else {
						status.setText(ServiceNetworkMessaging.priorityLabels[message.priority]
								+ " ["
								+ message.senderKey
								+ " - "
								+ message.senderNick + "]");
					}
					// Only incoming messages of priority 4 get a green status.
					if (message.priority == 4) {
						status.setTextColor(getResources().getColor(R.color.green));
					}

					tvrr = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts);
					tvrr.setText(message.timestamp);

					tvrr = (TextView) messageView
							.findViewById(R.id.txtMessageAccounts2);
					tvrr.setText(message.recipient);

					ImageView tvic = (ImageView) messageView
							.findViewById(R.id.imgMessageType);
					tvic.setImageBitmap(incomingIcon);

					ImageView tvic2 = (ImageView) messageView
							.findViewById(R.id.imgMessageType2);
					tvic2.setImageBitmap(ServiceNetworkMessaging.messageTypeIcons[message.type]);
				} else {
					messageView = null;
				}

				// The tag is x, the index into the full message list, not the on-screen position.
				// Without compact, the context menu is on the parent of txtMessageAccounts2, the
				// last view tvrr held.
				if (!compact) {
					ImageButton enlarge = (ImageButton) messageView
							.findViewById(R.id.imbMessageEnlarge);
					enlarge.setOnClickListener(enlargeClickListener);
					// enlargeButtons and messageViews grow together, so the same position in both
					// refers to one message.
					enlargeButtons.add(enlarge);
					messageViews.add(messageView);

					View detilsView = (View) tvrr.getParent();
					detilsView.setTag(Integer.valueOf(x));
					registerForContextMenu(detilsView);
				} else {
					messageView.setTag(Integer.valueOf(x));
					registerForContextMenu(messageView);
				}

				TextView messageText = (TextView) messageView
						.findViewById(R.id.txtMessageText);
				messageText.setText(ServiceNetworkMessaging.formatMessageText(
						message.body, getApplicationContext()));

				LinearLayout messageOuterLayout = (LinearLayout) messageView
						.findViewById(R.id.llaMessageMediaLayout);
				// count is the number of media. recipients then holds their paths and
				// recipientStates their kinds, both indexed 0 to count - 1.
				if (message.count == 0) {
					messageOuterLayout.setVisibility(View.GONE);
				} else {
					if (message.body == null) {
						messageText.setVisibility(View.GONE);
					}

					mediaLayout = (LinearLayout) messageView
							.findViewById(R.id.llaMessageMedia);

					int currentCard = 0;
					// Side of each square media button. With gap 4 and horizontalMargin 8, compact
					// gives 4 + 8 + 4 = 16. Otherwise it gives 4 + 8 + 24 = 36.
					int len = gap + horizontalMargin;
					if (compact) {
						len += gap;
					} else {
						len += horizontalMargin * 3;
					}
					String tag;

					for (int k = 0; k < message.count; k++) {
						tag = (String) message.recipients.get(k);
						currentCard = k;
						ImageButton mediaIM = new ImageButton(
								getApplicationContext());
						mediaIM.setPadding(mediaPadding, mediaPadding,
								mediaPadding, mediaPadding);
						mediaIM.setScaleType(ImageView.ScaleType.FIT_CENTER);
						mediaIM.setBackgroundResource(R.color.buttons_bar);
						mediaIM.setTag(tag);

						LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
								len, len);
						mediaParams.setMargins(mediaPadding, 0, mediaPadding, 0);

						String mediaRealPath = Environment.getExternalStorageDirectory().getPath();

						try {
							File testi = new File(tag);

							// A missing file shows missingMediaIcon. A thumbnail that fails to
							// decode, or any exception, shows mediaIcons[7].
							if (!testi.exists()) {
								mediaIM.setImageBitmap(ServiceNetworkMessaging.missingMediaIcon);
							} else {
								// Kinds 1 and 2 load a thumbnail named after the file, taken from
								// the last '/' onward including the slash. Kind 3 is audio and
								// kind 9 is other media. Any other kind leaves the button without
								// an image.
								switch (message.recipientStates[k]) {
								case 1:
									Bitmap imageHolder = BitmapFactory
											.decodeFile(mediaRealPath
													+ ServiceNetworkMessaging.thumbnailsDir
													+ tag.substring(tag
															.lastIndexOf("/")));
									if (imageHolder != null) {
										mediaIM.setImageBitmap(imageHolder);
									} else {
										mediaIM.setImageBitmap(ServiceNetworkMessaging.mediaIcons[7]);
									}
									break;
								case 2:
									Bitmap videoHolder = BitmapFactory
											.decodeFile(mediaRealPath
													+ ServiceNetworkMessaging.thumbnailsDir
													+ tag.substring(tag
															.lastIndexOf("/")));
									if (videoHolder != null) {
										mediaIM.setImageBitmap(videoHolder);
									} else {
										mediaIM.setImageBitmap(ServiceNetworkMessaging.mediaIcons[7]);
									}
									break;
								case 3:
									mediaIM.setImageBitmap(ServiceNetworkMessaging.audioThumbnail);
									break;
								case 9:
									mediaIM.setImageBitmap(ServiceNetworkMessaging.otherMediaThumbnail);
									break;
								default:
									break;
								}
							}
						} catch (Exception e) {
							mediaIM.setImageBitmap(
									ServiceNetworkMessaging.mediaIcons[7]);
						}

						mediaIM.setOnClickListener(mediaClickListener);

						// Row index is k / mediaPerRow, so mediaPerRow must not be zero. With 3
						// per row, items 0 to 2 share row 0 and item 3 opens row 1. Any child
						// already in the outer layout counts as a row here.
						if (messageOuterLayout.getChildCount() <= (currentCard
								/ mediaPerRow)) {
							LinearLayout newLayout = new LinearLayout(
									getApplicationContext());
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									mediaLayout.getLayoutParams());
							newLayout
									.setGravity(Gravity.CENTER);
							newLayout
									.setOrientation(LinearLayout.HORIZONTAL);
							messageOuterLayout.addView(newLayout, lp);
							newLayout.addView(mediaIM, mediaParams);
						} else {
							LinearLayout rowLayout = (LinearLayout) messageOuterLayout
									.getChildAt(currentCard
											/ mediaPerRow);
							rowLayout.addView(mediaIM, mediaParams);
						}

					}
				}
			}

			accountsCount -= 1;

			// Inflating with a root attaches the composer and returns the root itself. So
			// messageView is messagesLayout from here on, and each findViewById below searches the
			// whole message list.
			if (hasAttachmentOption) {
				if(verticalLayout) {
					messageView = inflater.inflate(
							R.layout.message_out_new_layout_vertical,
							viewHolder.messagesLayout);
				}else{
					messageView = inflater.inflate(
							R.layout.message_out_new_layout,
							viewHolder.messagesLayout);
				}

				viewHolder.addedMediaLayout = (LinearLayout) messageView
						.findViewById(R.id.llaMessageNewAddedMediaLayout);
				viewHolder.addedMedia = (LinearLayout) messageView
						.findViewById(R.id.llaMessageNewAddedMedia);
				viewHolder.newMediaLayout = (RelativeLayout) findViewById(R.id.rlaMessageNewMedia);
				viewHolder.charCounter = (TextView) messageView
						.findViewById(R.id.txtMessageCharCounter);
				viewHolder.messageText = (EditText) messageView
						.findViewById(R.id.edtMessageNewText);
				viewHolder.subjectText = (EditText) messageView
						.findViewById(R.id.edtMessageNewObject);

				// Only children 0, 2, 4 and 6 are pickers, so the child order in the layout
				// matters. Their tags 1, 2, 3 and 9 are the same media kinds that recipientStates
				// uses.
				viewHolder.newMediaLayout.getChildAt(0).setTag(
						Integer.valueOf(1));
				viewHolder.newMediaLayout.getChildAt(2).setTag(
						Integer.valueOf(2));
				viewHolder.newMediaLayout.getChildAt(4).setTag(
						Integer.valueOf(3));
				viewHolder.newMediaLayout.getChildAt(6).setTag(
						Integer.valueOf(9));

				viewHolder.newMediaLayout.getChildAt(0).setOnClickListener(
						attachClickListener);
				viewHolder.newMediaLayout.getChildAt(2).setOnClickListener(
						attachClickListener);
				viewHolder.newMediaLayout.getChildAt(4).setOnClickListener(
						attachClickListener);
				viewHolder.newMediaLayout.getChildAt(6).setOnClickListener(
						attachClickListener);

				if (!compact) {
					ImageButton enlarge = (ImageButton) messageView
							.findViewById(R.id.imbMessageNewEnlarge);
					enlarge.setOnClickListener(enlargeClickListener);
				}

				if (currentMessage.body != null) {
					viewHolder.messageText.setText(currentMessage.body);
					// calculateLength returns {parts, code units, code units remaining, code unit
					// size}. The counter shows remaining / parts.
					int[] size = SmsMessage.calculateLength(
							currentMessage.body, false);
					viewHolder.charCounter.setText(size[2] + " / " + size[0]);
				} else {
					viewHolder.messageText.setText(null);
					// An empty draft counts as one part with 160 characters free.
					viewHolder.charCounter.setText("160 / 1");
				}

				if (currentMessage.count > 0) {
					int currentScreenLandscape = 0;
					int len = gap + horizontalMargin;
					if (compact) {
						len += gap;
					} else {
						len += horizontalMargin * 3;
					}
					String tagItem;

					for (int u = 0; u < currentMessage.count; u++) {
						tagItem = (String) currentMessage.recipients.get(u);
						currentScreenLandscape = u;
						ImageButton attachMediaPreview = new ImageButton(
								getApplicationContext());
						attachMediaPreview.setPadding(mediaPadding, mediaPadding,
								mediaPadding, mediaPadding);
						attachMediaPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						attachMediaPreview.setBackgroundResource(R.color.buttons_bar);
						attachMediaPreview.setTag(tagItem);
						LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
								len, len);
						mediaParams.setMargins(mediaPadding, 0, mediaPadding, 0);

						String mediaRealPath = Environment.getExternalStorageDirectory().getPath();

						try {
							String mediaPreviewPath;
							// Unlike sent media, draft previews skip the existence check. A failed
							// decode leaves a null image instead of an icon.
							switch (currentMessage.recipientStates[u]) {
							case 1:
								mediaPreviewPath = mediaRealPath
										+ ServiceNetworkMessaging.thumbnailsDir
										+ tagItem.substring(tagItem
												.lastIndexOf("/"));
								attachMediaPreview
										.setImageBitmap(BitmapFactory
												.decodeFile(mediaPreviewPath));
								break;
							case 2:
								mediaPreviewPath = mediaRealPath
										+ ServiceNetworkMessaging.thumbnailsDir
										+ tagItem.substring(tagItem
												.lastIndexOf("/"));
								attachMediaPreview
										.setImageBitmap(BitmapFactory
												.decodeFile(mediaPreviewPath));
								break;
							case 3:
								attachMediaPreview.setImageBitmap(ServiceNetworkMessaging.audioThumbnail);
								break;
							case 9:
								attachMediaPreview.setImageBitmap(ServiceNetworkMessaging.otherMediaThumbnail);
								break;
							default:
								break;
							}
						} catch (Exception e) {
							attachMediaPreview.setImageBitmap(null);
						}

						attachMediaPreview.setTag(tagItem);
						attachMediaPreview
								.setOnClickListener(mediaClickListener);
						// Only draft previews get the long-click listener.
						attachMediaPreview
								.setOnLongClickListener(longClickListener);

						if (viewHolder.addedMediaLayout.getChildCount() <= (currentScreenLandscape / mediaPerRow)) {
							LinearLayout newLayout = new LinearLayout(
									getApplicationContext());
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									viewHolder.addedMedia.getLayoutParams());
							newLayout
									.setGravity(Gravity.CENTER);
							newLayout
									.setOrientation(LinearLayout.HORIZONTAL);
							viewHolder.addedMediaLayout.addView(newLayout, lp);
							newLayout.addView(
									attachMediaPreview,
									mediaParams);
						} else {
							LinearLayout rowLayout = (LinearLayout) viewHolder.addedMediaLayout
									.getChildAt(currentScreenLandscape
											/ mediaPerRow);
							rowLayout.addView(attachMediaPreview,
									mediaParams);
						}
					}
				}

				viewHolder.sendButton = (ImageButton) messageView
						.findViewById(R.id.imbMessageNewSend);
				viewHolder.sendButton.setOnClickListener(sendClickListener);
				// Send is enabled when the draft has non-empty text or at least one attachment.
				if (currentMessage.body != null) {
					if (currentMessage.body.length() > 0) {
						viewHolder.sendButton.setEnabled(true);

					} else {
						if (currentMessage.count > 0) {
							viewHolder.sendButton.setEnabled(true);
						} else {
							viewHolder.sendButton.setEnabled(false);
						}
					}
				} else {
					if (currentMessage.count > 0) {
						viewHolder.sendButton.setEnabled(true);
					} else {
						viewHolder.sendButton.setEnabled(false);
					}
				}
				// The watcher is added after the draft text is set, so that setText does not reach
				// it. The shared text set further down does reach it.
				viewHolder.messageText.addTextChangedListener(messageTextWatcher);
			}

			// With 20 or fewer messages everything is already shown, so "load more" is hidden.
			if (numMessages <= 20) {
				viewHolder.loadMoreView.setVisibility(View.GONE);
			}

			viewHolder.messagesLayout.setVisibility(View.VISIBLE);
			layoutChanged = true;
		}

		// Runs whatever resultCode the loader reported.
		processPendingIntents();

		if (hasAttachmentOption) {

			handleIncomingShare();

			if(ServiceNetworkMessaging.showTips()){
				View helpTipLayout = findViewById(R.id.rlaTipSelectAccount);
				if(helpTipLayout!=null){
					tipShown = true;
					helpTipLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtTipSelectAccount).setVisibility(View.VISIBLE);
					// The attachments tip is found in the parent of newMediaLayout and is shown
					// only when allTextSet is true.
					if (allTextSet) {
						helpTipLayout = ((RelativeLayout)viewHolder.newMediaLayout.getParent()).
						findViewById(R.id.rlaTipAttachments);
						helpTipLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			// Share extras are used once and then cleared, so a later reload does not apply them
			// again.
			if (intentExtras != null) {
				String intentImTitle = (String) intentExtras
						.get("android.intent.extra.TEXT");
				if (intentImTitle != null) {
					viewHolder.messageText.setText(intentImTitle);
				}
				String intentMailSubject = (String) intentExtras
						.get("android.intent.extra.SUBJECT");
				if (intentMailSubject != null) {
					viewHolder.subjectText.setText(intentMailSubject);
				}
				intentExtras = null;
			}
		}

		if (isInitialized) {
			String singleAccountSelected = null;
			// The condition is read under the service lock. selectAccount is called after the lock
			// is released.
			synchronized (ServiceNetworkMessaging.lock) {
				if (networkService
						.isConnected && hasAttachmentOption && accountGroups.length == 1 && badgeCount > 0) {
					if (networkService.defaultAccount != null) {
						// With a default account the first address is used. Otherwise the first
						// account of the only group is used.
						singleAccountSelected = addresses[0];
					} else {
						singleAccountSelected = accountGroups[0][0].name;
					}
				}
			}
			if (singleAccountSelected != null) {
				networkService.selectAccount(singleAccountSelected);
			}
		}
	}
}
