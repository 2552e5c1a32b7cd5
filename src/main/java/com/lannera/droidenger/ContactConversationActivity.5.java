package com.lannera.droidenger;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.telephony.SmsMessage;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lannera.droidengerlite.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversation screen for one contact, with a compose view for a new message whose subject, media
 * and counter depend on the option chosen for each account.
 */
public class ContactConversationActivity extends android.support.v4.app.h implements android.support.v4.app.z {
	boolean contactFound;
	String[] addresses;
	String[] contactNames;
	String accountType;
	String[] accountIds;
	String[] accountLabels;
	List messages;
	
	private boolean tipShown = false;
	
	byte mediaPerRow;
	int horizontalMargin;
	int gap;
	int mediaPadding;
	
	MessageDataType currentMessage;
	long newMessageSize;
	ArrayList<Integer> mediaSizes;
	boolean allObjectsSet;
	boolean allTextSet;
	boolean hasAttachmentOption;
	
	boolean awaitingOptionChange;
	boolean layoutChanged;
	boolean isComposing;
	
	ServiceNetworkMessaging networkService;
	ConversationViews viewHolder;
	ArrayList<Intent> accountList;
	
	boolean compact;
	boolean verticalLayout;
	
	AccountType[][] accountGroups;
	AccountSpinnerAdapter recipientAdapter;
	AccountSpinnerAdapter accountAdapter;
	byte[] accountIndexA;
	byte[] accountIndexB;
	
	private View.OnClickListener sendClickListener = new SendButtonClickListener(this);
	private View.OnClickListener attachClickListener = new MediaPickerListener(this);
	private View.OnLongClickListener longClickListener = new ThumbnailLongClickListener(this);
	View.OnClickListener mediaClickListener = new MediaClickListener(this);
	View.OnClickListener enlargeClickListener = new EnlargeClickListener(this);
	private TextWatcher messageTextWatcher = new MessageTextWatcher(this);
	
	/**
	 * Builds the compose view only when a contact was found; the attach button is hidden in every
	 * case. The text, media and send state are restored from currentMessage.
	 */
	final void buildNewMessageView() {
		if (this.contactFound) {
			View v;
			
			// Setup new message view
			if (this.verticalLayout) {
				// inflate with a root attaches the layout and returns that root, so the lookups
				// below search the whole content layout.
				v = getLayoutInflater().inflate(R.layout.message_out_new_layout_vertical, this.viewHolder.contentLayout);
			} else {
				v = getLayoutInflater().inflate(R.layout.message_out_new_layout, this.viewHolder.contentLayout);
			}
			
			// Get references to tools bar and media container
			this.viewHolder.toolbarLayout = (LinearLayout) v.findViewById(R.id.llaMessageNewAddedMediaLayout);
			this.viewHolder.attachmentsLayout = (LinearLayout) v.findViewById(R.id.llaMessageNewAddedMedia);
			
			// Looked up on the activity, not on v, so it finds the first view with this id
			// anywhere in the window.
			this.viewHolder.inputLayout = (RelativeLayout) findViewById(R.id.rlaMessageNewMedia);
			
			this.viewHolder.counterText = (TextView) v.findViewById(R.id.txtMessageCharCounter);
			
			this.viewHolder.messageInput = (EditText) v.findViewById(R.id.edtMessageNewText);
			this.viewHolder.subjectInput = (EditText) v.findViewById(R.id.edtMessageNewObject);
			
			// Set tag types and OnClickListener for the media buttons
			this.viewHolder.inputLayout.getChildAt(0).setTag(Integer.valueOf(1));
			this.viewHolder.inputLayout.getChildAt(2).setTag(Integer.valueOf(2));
			this.viewHolder.inputLayout.getChildAt(4).setTag(Integer.valueOf(3));
			this.viewHolder.inputLayout.getChildAt(6).setTag(Integer.valueOf(9));
			this.viewHolder.inputLayout.getChildAt(0).setOnClickListener(this.attachClickListener);
			this.viewHolder.inputLayout.getChildAt(2).setOnClickListener(this.attachClickListener);
			this.viewHolder.inputLayout.getChildAt(4).setOnClickListener(this.attachClickListener);
			this.viewHolder.inputLayout.getChildAt(6).setOnClickListener(this.attachClickListener);
			
			if (!this.compact) {
				ImageButton enlargeButton = (ImageButton) v.findViewById(R.id.imbMessageNewEnlarge);
				
				enlargeButton.setOnClickListener(this.enlargeClickListener);
			}
			
			// Restore text from currentMessage object, if available
			if (this.currentMessage.mimeType != null) {
				this.viewHolder.messageInput.setText((String) this.currentMessage.mimeType);
				
				// calculateLength returns {parts, units used, units left, encoding}, so the
				// counter reads "left / parts".
				int[] result = SmsMessage.calculateLength(this.currentMessage.mimeType, false);
				
				this.viewHolder.counterText.setText(new StringBuilder(String.valueOf(result[2])).append(" / ").append(result[0]).toString());
			} else {
				this.viewHolder.messageInput.setText(null);
				
				// The counter for empty text: 160 units left in 1 part.
				this.viewHolder.counterText.setText("160 / 1");
			}
			
			// Restore media from currentMessage object, if available
			if (this.currentMessage.count > 0) {
				String recipient;
				int i;
				ImageButton mediaButton;
				LinearLayout rowLayout;
				LinearLayout.LayoutParams linLayParams;
				LinearLayout.LayoutParams buttonParams;
				String path;
				
				// Setup button dimensions
				int dimension = this.gap + this.horizontalMargin;
				if (this.compact) dimension += this.gap;
				else dimension += (this.horizontalMargin) * 3;
				
				// recipients and recipientStates must hold at least count entries.
				for (i = 0; i < this.currentMessage.count; i++) {
					recipient = (String) this.currentMessage.recipients.get(i);
					
					mediaButton = new ImageButton(getApplicationContext());
					mediaButton.setPadding(this.mediaPadding, this.mediaPadding, this.mediaPadding, this.mediaPadding);
					mediaButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mediaButton.setBackgroundResource(R.color.buttons_bar);
					mediaButton.setTag(recipient);
					
					buttonParams = new LinearLayout.LayoutParams(dimension, dimension);
					buttonParams.setMargins(this.mediaPadding, 0, this.mediaPadding, 0);
					
					// Set media preview
					path = Environment.getExternalStorageDirectory().getPath();
					try {
						// decodeFile returns null for a missing or unreadable preview. A recipient
						// without "/" makes substring(-1) throw, and the catch leaves the button
						// without an image. Other states get no image.
						switch (this.currentMessage.recipientStates[i]) {
							case 1:
								mediaButton.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(String.valueOf(path)).append(ServiceNetworkMessaging.previewsDirName).append(recipient.substring(recipient.lastIndexOf("/"))).toString()));
								break;
							
							case 3:
								mediaButton.setImageBitmap(ServiceNetworkMessaging.musicIcon);
								break;
							
							case 2:
								mediaButton.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(String.valueOf(path)).append(ServiceNetworkMessaging.previewsDirName).append(recipient.substring(recipient.lastIndexOf("/"))).toString()));
								break;
							
							case 9:
								mediaButton.setImageBitmap(ServiceNetworkMessaging.fileIcon);
								break;
							
							default:
								break;
						}
					} catch (Exception e) {
						mediaButton.setImageBitmap(null);
					}
					
					mediaButton.setTag(recipient);
					
					// Add onClick/onLongClick listener
					mediaButton.setOnClickListener(this.mediaClickListener);
					mediaButton.setOnLongClickListener(this.longClickListener);
					
					// Check if row is full
					if (i / this.mediaPerRow >= this.viewHolder.toolbarLayout.getChildCount()) {
						// Create new container for additional media
						rowLayout = new LinearLayout(getApplicationContext());
						// New rows copy the layout params of the first media container.
						linLayParams = new LinearLayout.LayoutParams(this.viewHolder.attachmentsLayout.getLayoutParams());
						rowLayout.setGravity(Gravity.CENTER);
						rowLayout.setOrientation(LinearLayout.HORIZONTAL);
						
						// Add container to tools bar
						this.viewHolder.toolbarLayout.addView(rowLayout, linLayParams);
						
						rowLayout.addView(mediaButton, buttonParams);
					} else {
						rowLayout = (LinearLayout) this.viewHolder.toolbarLayout.getChildAt(i / this.mediaPerRow);
						rowLayout.addView(mediaButton, buttonParams);
					}
				}
			}
			
			// Add click listener for sending messages
			this.viewHolder.sendButton = (ImageButton) v.findViewById(R.id.imbMessageNewSend);
			this.viewHolder.sendButton.setOnClickListener(this.sendClickListener);
			
			// Send is enabled when there is non-empty text or at least one media item.
			if (this.currentMessage.mimeType != null) {
				if (this.currentMessage.mimeType.length() > 0) {
					this.viewHolder.sendButton.setEnabled(true);
				} else {
					if (this.currentMessage.count > 0) {
						this.viewHolder.sendButton.setEnabled(true);
					} else {
						this.viewHolder.sendButton.setEnabled(false);
					}
				}
			} else {
				if (this.currentMessage.count > 0) {
					this.viewHolder.sendButton.setEnabled(true);
				} else {
					this.viewHolder.sendButton.setEnabled(false);
				}
			}
			
			// Attach edit text watcher to only enable send button when text is available
			this.viewHolder.messageInput.addTextChangedListener(this.messageTextWatcher);
		}
		
		this.viewHolder.attachButton.setVisibility(View.GONE);
	}
	
	/**
	 * Removes every attachment, always taking the first one. After each removal, recipients,
	 * recipientNicks, recipientStates and mediaSizes stay in step with count.
	 */
	private void removeAttachments() {
		boolean showMessage = false;
		int position;
		LinearLayout mediaRow;
		View v;
		
		// Remove all media views
		while (this.currentMessage.count > 0) {
			// Always 0, so each pass removes the first media button.
			position = 0;
			// Selected item is first
			// Next to assign as being primary is first one in next row, if available
			// If not, possibly empty row is removed
			
			// Find media button's parent
			mediaRow = (LinearLayout) this.viewHolder.toolbarLayout.getChildAt(position / this.mediaPerRow);
			
			// Clear media view for selected item
			mediaRow.getChildAt(position % this.mediaPerRow).setOnClickListener(null);
			mediaRow.getChildAt(position % this.mediaPerRow).setOnLongClickListener(null);
			mediaRow.removeViewAt(position % this.mediaPerRow);
			
			// Shift rows to fill current row elements
			for (int i = position / this.mediaPerRow, m = this.viewHolder.toolbarLayout.getChildCount() - 1; i < m; i++) {
				LinearLayout parent = (LinearLayout) this.viewHolder.toolbarLayout.getChildAt(i + 1);
				v = parent.getChildAt(0); // Always 0 because previous row was already shifted by 1
				parent.removeViewAt(0);
				
				mediaRow.addView(v); // Add view at last position of current row - elements are 1 left shifted for each row
				mediaRow = parent; // Chain previous parent as current one
			}
			
			// Row, in which the last element was moved, is now the last row
			// If row is empty after all elements were shifted, remove it
			// Condition outside for loop prevents, that a possibly existing first row is removed
			if ((mediaRow.getChildCount() == 0) && (this.viewHolder.toolbarLayout.getChildCount() > 1)) {
				this.viewHolder.toolbarLayout.removeView(mediaRow);
			}
			
			// Remove currentMessage reference for media at position
			this.currentMessage.count--;
			this.currentMessage.recipients.remove(position);
			this.currentMessage.recipientNicks.remove(position);
			
			// Drops the first state. For example, [1, 3, 9] with count 3 becomes [3, 9] with count
			// 2.
			int[] recipientStates = new int[this.currentMessage.count];
			int k = 0;
			
			while (k < this.currentMessage.count) {
				recipientStates[k] = this.currentMessage.recipientStates[k + 1];
				k++;
			}
			
			this.currentMessage.recipientStates = recipientStates;
			
			// Update message size
			this.newMessageSize -= this.mediaSizes.remove(position);
			
			showMessage = true;
		}
		
		// Enable/Disable send button according to message content
		if (this.currentMessage.count > 0) {
			this.viewHolder.sendButton.setEnabled(true);
		} else {
			if (this.viewHolder.messageInput.getText().toString().length() > 0) {
				this.viewHolder.sendButton.setEnabled(true);
			} else {
				this.viewHolder.sendButton.setEnabled(false);
			}
		}
		
		// The toast appears only if at least one attachment was removed.
		if (showMessage) {
			Toast.makeText(getApplicationContext(), R.string.TOAST_MEDIA_ATTACHED_REMOVED, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Passes each queued intent to handleServiceEvent in order, then empties the queue. The size
	 * is read once, before the loop.
	 */
	private void processPendingIntents() {
		int k = 0;
		int m = this.accountList.size();
		
		while (k < m) {
			handleServiceEvent(this.accountList.get(k));
			
			k++;
		}
		
		this.accountList.clear();
	}
	
	// Loader with all query arguments for id 0, with addresses only otherwise
	@Override
	public final android.support.v4.a.h a(int id) {
		if (id == 0) return new MessageLoader(getApplicationContext(), this.accountIds, this.addresses, this.accountType, this.contactNames);
		else return new MessageLoader(getApplicationContext(), this.addresses);
	}
	
	@Override
	public final void a() {
		// Drops the reference to the loaded messages.
		this.messages = null;
	}
	
	/*
	 * Updates the selected option of an account row
	 */
	public final void setOptionValue(int accountIdx, int selectedPos, boolean isTyping) {
		if (isTyping) {
			this.accountIndexB[accountIdx] = (byte) selectedPos;
			
			this.accountAdapter.notifyDataSetChanged();
		} else {
			// Read before the update, so the typing notice below names the account that was
			// selected before.
			byte oldPos = this.accountIndexA[accountIdx];
			byte oldPosB = this.accountIndexB[accountIdx];
			
			if (oldPos != selectedPos) {
				this.accountIndexA[accountIdx] = (byte) selectedPos;
				
				if (this.awaitingOptionChange) {
					// Cleared first, so sendTypingState always receives false here.
					this.awaitingOptionChange = false;
					
					// Notify the service that typing stopped on the previous account
					this.networkService.sendTypingState(this.awaitingOptionChange, this.accountGroups[accountIdx][oldPos].name, oldPosB);
				}
				
				if (this.isComposing) {
					this.isComposing = false;
				}
				
				// isComposing is always false at this point.
				refreshLabels(this.isComposing);
				
				this.recipientAdapter.notifyDataSetChanged();
				this.accountAdapter.notifyDataSetChanged();
				
				// Enable/Disable manual character counter appearance
				if (this.accountGroups[accountIdx][this.accountIndexA[accountIdx]].type != 18) {
					boolean oldHasAttachmentOption = this.hasAttachmentOption;
					this.hasAttachmentOption = false;
					
					for (int k = 0, m = this.accountGroups.length; k < m; k++) {
						if (this.accountGroups[k][this.accountIndexA[k]].type == 18) {
							this.hasAttachmentOption = true;
							
							break;
						}
					}
					
					if ((oldHasAttachmentOption != this.hasAttachmentOption) && this.contactFound) {
						if (this.hasAttachmentOption) {
							// Set manual text counter text
							this.viewHolder.counterText.setVisibility(View.VISIBLE);
							int[] result = SmsMessage.calculateLength(this.viewHolder.messageInput.getText(), false);
							
							this.viewHolder.counterText.setText(new StringBuilder(String.valueOf(result[2])).append(" / ").append(result[0]).toString());
							// result[1] is the number of units used, so send is disabled when the
							// text is empty.
							if (result[1] <= 0) this.viewHolder.sendButton.setEnabled(false);
							else this.viewHolder.sendButton.setEnabled(true);
						} else {
							// Hide manual text counter
							this.viewHolder.counterText.setVisibility(View.INVISIBLE);
						}
					}
				} else if (!this.hasAttachmentOption) {
					this.hasAttachmentOption = true;
					
					if (this.contactFound) {
						// Show manual text counter
						this.viewHolder.counterText.setVisibility(View.VISIBLE);
						int[] result = SmsMessage.calculateLength(this.viewHolder.messageInput.getText(), false);
						
						this.viewHolder.counterText.setText(new StringBuilder(String.valueOf(result[2])).append(" / ").append(result[0]).toString());
						if (result[1] <= 0) this.viewHolder.sendButton.setEnabled(false);
						else this.viewHolder.sendButton.setEnabled(true);
					}
				}
				
				// Add/Remove view for message subject and media buttons
				boolean oldAllObjectsSet = this.allObjectsSet;
				boolean oldAllTextSet = this.allTextSet;
				
				this.allObjectsSet = false;
				this.allTextSet = true;
				
				for (int k = 0, m = this.accountGroups.length; k < m; k++) {
					if (this.accountGroups[k][this.accountIndexA[k]].type == 19) this.allObjectsSet = true;
					else this.allTextSet = false;
				}
				
				if ((oldAllObjectsSet != this.allObjectsSet) || (oldAllTextSet != this.allTextSet)) {
					if (this.contactFound) {
						if (oldAllObjectsSet != this.allObjectsSet) {
							// Change subject field and label visibility
							
							// Get new message list element
							View v = this.viewHolder.contentLayout.getChildAt(this.viewHolder.contentLayout.getChildCount() - 1);
							EditText subjectEdit = ((EditText) v.findViewById(R.id.edtMessageNewObject));
							TextView objectLabel = ((TextView) v.findViewById(R.id.txtMessageNewObjectLabel));
							EditText textEdit = ((EditText) v.findViewById(R.id.edtMessageNewText));
							RelativeLayout.LayoutParams textEditParams = (RelativeLayout.LayoutParams) textEdit.getLayoutParams();
							
							if (this.allObjectsSet) {
								// Change text box position to below subject box again
								subjectEdit.setVisibility(View.VISIBLE);
								objectLabel.setVisibility(View.VISIBLE);
								// addRule replaces the previous BELOW anchor. setLayoutParams is
								// needed to apply the change.
								textEditParams.addRule(RelativeLayout.BELOW, R.id.txtMessageNewObjectLabel);
								textEdit.setLayoutParams(textEditParams);
								
								if (this.allTextSet) {
									if (!this.compact) ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.VISIBLE);
									// Children 6 and 7 are shown and hidden together with the
									// whole media bar.
									this.viewHolder.inputLayout.getChildAt(6).setVisibility(View.VISIBLE);
									this.viewHolder.inputLayout.getChildAt(7).setVisibility(View.VISIBLE);
									this.viewHolder.inputLayout.setVisibility(View.VISIBLE);
									
									// Below 1024000 bytes the size is shown in units of 1024, for
									// example 2048 gives "2.0 KB". From there on it is divided by
									// 1024000, for example 2048000 gives "2.0 MB". The format uses
									// the default locale's decimal sign.
									if (this.newMessageSize == 0) this.viewHolder.counterText.setText(null);
									else if (this.newMessageSize < 1024000) this.viewHolder.counterText.setText(String.format("%.1f KB", this.newMessageSize / 1024.0));
									else this.viewHolder.counterText.setText(String.format("%.1f MB", this.newMessageSize / 1024000.0));
									
									this.viewHolder.counterText.setVisibility(View.VISIBLE);
									
									// tipShown records that the tip is visible, so it is looked up
									// again only when it needs hiding.
									if (ServiceNetworkMessaging.shouldShowTips()) {
										View tipLayout = ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.rlaTipAttachments);
										
										if (tipLayout != null) {
											this.tipShown = true;
											tipLayout.setVisibility(View.VISIBLE);
										}
									}
								} else {
									this.viewHolder.inputLayout.getChildAt(6).setVisibility(View.GONE);
									this.viewHolder.inputLayout.getChildAt(7).setVisibility(View.GONE);
									this.viewHolder.inputLayout.setVisibility(View.GONE);
									if (!this.compact) ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
									
									if (this.tipShown) {
										View tipLayout = ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.rlaTipAttachments);
										
										if (tipLayout != null) {
											this.tipShown = false;
											tipLayout.setVisibility(View.GONE);
										}
									}
								}
								
								this.layoutChanged = true;
							} else {
								// Change text box position to below label again
								textEditParams.addRule(RelativeLayout.BELOW, R.id.txtMessageNewLabel);
								textEdit.setLayoutParams(textEditParams);
								subjectEdit.setVisibility(View.GONE);
								objectLabel.setVisibility(View.GONE);
								
								this.viewHolder.inputLayout.getChildAt(6).setVisibility(View.GONE);
								this.viewHolder.inputLayout.getChildAt(7).setVisibility(View.GONE);
								this.viewHolder.inputLayout.setVisibility(View.GONE);
								if (!this.compact) ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
								
								// Remove all attachments
								removeAttachments();
								
								// Hide attachments tip
								if (this.tipShown) {
									View tipLayout = ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.rlaTipAttachments);
									
									if (tipLayout != null) {
										this.tipShown = false;
										tipLayout.setVisibility(View.GONE);
									}
								}
							}
						} else if (oldAllTextSet != this.allTextSet) {
							if (this.allTextSet) {
								if (!this.compact) ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.VISIBLE);
								this.viewHolder.inputLayout.getChildAt(6).setVisibility(View.VISIBLE);
								this.viewHolder.inputLayout.getChildAt(7).setVisibility(View.VISIBLE);
								this.viewHolder.inputLayout.setVisibility(View.VISIBLE);
								
								if (this.newMessageSize == 0) this.viewHolder.counterText.setText(null);
								else if (this.newMessageSize < 1024000) this.viewHolder.counterText.setText(String.format("%.1f KB", this.newMessageSize / 1024.0));
								else this.viewHolder.counterText.setText(String.format("%.1f MB", this.newMessageSize / 1024000.0));
								
								this.viewHolder.counterText.setVisibility(View.VISIBLE);
								
								if (ServiceNetworkMessaging.shouldShowTips()) {
									View tipLayout = ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.rlaTipAttachments);
									
									if (tipLayout != null) {
										this.tipShown = true;
										tipLayout.setVisibility(View.VISIBLE);
									}
								}
							} else {
								// Hide media buttons and remove all attachments
								this.viewHolder.inputLayout.getChildAt(6).setVisibility(View.GONE);
								this.viewHolder.inputLayout.getChildAt(7).setVisibility(View.GONE);
								this.viewHolder.inputLayout.setVisibility(View.GONE);
								if (!this.compact) ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
								
								removeAttachments();
								
								// Hide attachments tip
								if (this.tipShown) {
									View tipLayout = ((RelativeLayout) this.viewHolder.inputLayout.getParent()).findViewById(R.id.rlaTipAttachments);
									
									if (tipLayout != null) {
										this.tipShown = false;
										tipLayout.setVisibility(View.GONE);
									}
								}
							}
							
							this.layoutChanged = true;
						}
					}
				}
			}
		}
	}
}
