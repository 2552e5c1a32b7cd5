package com.lannera.droidenger;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lannera.droidengerlite.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversation screen for one contact or several. The per-contact arrays (accountGroups,
 * accountDetails, avatars, accountIndexA, accountIndexB) share one index per contact and are built
 * with the same length.
 */
public class ContactConversationActivity extends android.support.v4.app.h implements android.support.v4.app.z {

	private int contactCount;

	/** Contact names */
	String[] contactNames;

	/** Contact URIs */
	String[] contactUris;

	String[] contactLabels;

	/** Contact avatars */
	Bitmap[] avatars;

	String[] addresses;

	/** Contact type and address of a single account conversation */
	String contactKey;

	/** Indicates that the contact has accounts to send to */
	boolean hasAccounts;

	/** All configured accounts */
	AccountType[] accountTypes;

	/** Accounts of each contact */
	AccountType[][] accountGroups;

	/** Indexes of the configured accounts usable for each contact account (set in buildAccountIndexes) */
	byte[][][] accountDetails;

	/** Index of the selected contact account for each contact */
	byte[] accountIndexA;
	/** Index of the configured account used for each contact */
	byte[] accountIndexB;

	/** Account selection restored from the saved state */
	byte[] selectedAccounts;
	/** How the account choice is preset (-1 = restore saved selection, 2 = shared stream, 3 = phone number or mail link) */
	int accountSelectionCriteria = 0;

	ContactAccountsSpinnerAdapter recipientAdapter;
	ContactAccountsSpinnerAdapter accountAdapter;

	byte mediaPerRow;

	int badgeCount = 0;

	private boolean tipShown = false;

	/** Indicates that the conversation was opened from a phone number link */
	private boolean fromSmsTo = false;

	/** Indicates that the conversation was opened from a mail link */
	private boolean fromEmail = false;

	/** Incoming intent extras */
	private Bundle intentExtras = null;

	ArrayList accountList;

	boolean allTextSet;
	boolean allObjectsSet;
	/** Size of the new message */
	long newMessageSize;
	/** Sizes of the new message parts */
	ArrayList newMessageSizes;

	/** Data structure containing UI elements of a conversation view */
	ConversationViews viewHolder;

	/** Messages of the conversation */
	List messages;

	/** MessageData structure containing message in compose */
	MessageDataType currentMessage;

	/** Network messaging service handler */
	ServiceNetworkMessaging networkService;

	/** Bundle containing the contact details to load */
	Bundle contactExtras;

	/** Saved instance state */
	Bundle savedState;

	/** Indicates that the user is typing */
	boolean typing;

	/** Indicates that the recipient is composing a message */
	boolean isComposing;

	boolean hasAttachmentOption;

	boolean compact;

	/** Listener for spinner selection changes */
	AdapterView.OnItemSelectedListener itemSelectedListener = new SpinnerItemSelectedListener(this);

	/** Layout change listener */
	View.OnLayoutChangeListener layoutChangeListener = new ScrollLayoutListener(this);

	/** Shows the status message of the selected contact account, or the typing notice */
	private void refreshLabels(boolean set) {

		// Maps each contact's selected contact account to its first usable configured account.
		// Every selected entry in accountDetails must hold at least one index, or this throws
		// ArrayIndexOutOfBoundsException.
		for (byte n=0;n<accountDetails.length;n++)
			accountIndexB[n]=accountDetails[n][accountIndexA[n]][0];

		// Labels are shown only for a single contact whose chosen configured account has a status
		// above zero.
		if (accountGroups.length > 1 || accountTypes[accountIndexB[0]].status <= 0) {

			viewHolder.titleText.setVisibility(View.GONE);
			viewHolder.subtitleText.setVisibility(View.GONE);

			return;
		}

		// A type 9 account with no typing notice shows nothing, so its text is cleared as well as
		// hidden.
		if (accountGroups[0][accountIndexA[0]].type==9 && !set) {
			this.viewHolder.titleText.setText(null);
			this.viewHolder.titleText.setVisibility(View.GONE);
			this.viewHolder.subtitleText.setVisibility(View.GONE);
		}
		else {
			// A null status message still shows a pair of empty quotes, which keeps the label row
			// visible.
			if (set)
				this.viewHolder.titleText.setText(accountGroups[0][accountIndexA[0]].displayName + " " + ServiceNetworkMessaging.typingText);
			else if (accountGroups[0][accountIndexA[0]].statusMessage != null)
				this.viewHolder.titleText.setText(" \"" + accountGroups[0][accountIndexA[0]].statusMessage + "\"");
			else
				this.viewHolder.titleText.setText(" \"\"");

			this.viewHolder.titleText.setVisibility(View.VISIBLE);
			this.viewHolder.subtitleText.setVisibility(View.VISIBLE);

		}

	}

	/** Loads the contact given in contactExtras and sets up the recipient and account spinners */
	static void loadContactDetails(ContactConversationActivity activity) {

		String address = activity.contactExtras.getString("contact_data");
		String name = activity.contactExtras.getString("contact_name");
		byte contactType = activity.contactExtras.getByte("contact_type");
		String id = activity.contactExtras.getString("contact_id");
		// Cleared so that the same contact extras are loaded only once.
		activity.contactExtras = null;

		// With no contact list the whole load is skipped, but savedState is still cleared at the
		// end.
		if (activity.networkService.contactList != null) {
			int index = ServiceNetworkMessaging.contactAddresses.indexOf(address);

			// An explicit contact id takes precedence over looking the address up among the known
			// contact addresses.
			if (index >= 0 || id != null) {
				String uri = id != null
						? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						Long.valueOf(id).longValue()).toString()
						: ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						Long.valueOf((String) ServiceNetworkMessaging.contactIds.get(index)).longValue()).toString();

				ContactDataType contact = null;
				boolean found = false;
				for (int n = 0; n < activity.networkService.contactList.size(); n++) {
					contact = (ContactDataType) activity.networkService.contactList.get(n);
					if (contact.uri.equals(uri)) {
						found = contact.accountCount > 0;
						break;
					}
				}

				activity.hasAccounts = found;
				activity.contactUris = new String[1];
				activity.contactUris[0] = contact.uri;
				activity.contactNames = new String[1];
				activity.contactNames[0] = contact.name;
				activity.addresses = null;

				if (activity.hasAccounts) {
					activity.currentMessage = new MessageDataType();

					if (activity.savedState != null) {
						activity.typing = activity.savedState.getBoolean("typing", false);
						activity.isComposing = activity.savedState.getBoolean("recipient_typing", false);
						activity.currentMessage.text = activity.savedState.getString("newmsg_text");
						activity.currentMessage.objectText = activity.savedState.getString("newmsg_object");
						activity.currentMessage.mediaCount = activity.savedState.getByte("newmsg_medianum");
						activity.currentMessage.mediaPaths = activity.savedState.getStringArrayList("newmsg_mediapath");
						activity.currentMessage.mediaUris = activity.savedState.getStringArrayList("newmsg_mediauri");
						activity.currentMessage.mediaTypes = activity.savedState.getIntArray("newmsg_mediatype");
						activity.newMessageSize = activity.savedState.getLong("newmsg_size");
						activity.newMessageSizes = activity.savedState.getIntegerArrayList("newmsg_sizearray");
					}
					else {
						activity.currentMessage.mediaPaths = new ArrayList<>();
						activity.currentMessage.mediaUris = new ArrayList<>();
						activity.currentMessage.text = null;
						activity.currentMessage.objectText = null;
						activity.newMessageSize = 0L;
						activity.newMessageSizes = new ArrayList<>();
					}

					activity.contactLabels = new String[1];
					activity.contactLabels[0] = contact.label;

					activity.accountTypes = new AccountType[activity.networkService.accounts.size()];
					for (int n = 0; n < activity.networkService.accounts.size(); n++)
						activity.accountTypes[n] = (AccountType) activity.networkService.accounts.get(n);

					activity.accountGroups = new AccountType[1][];
					activity.accountDetails = new byte[activity.accountGroups.length][][];
					activity.avatars = new Bitmap[activity.accountGroups.length];
					activity.accountGroups[0] = new AccountType[contact.accountCount];
					activity.accountDetails[0] = new byte[contact.accountCount][];
					for (int n = 0; n < activity.accountGroups[0].length; n++)
						activity.accountGroups[0][n] = (AccountType) contact.accounts.get(n);
					activity.avatars[0] = contact.avatar;

					// The single-conversation key exists only when the contact has exactly one
					// account.
					if (activity.accountGroups.length == 1 && activity.accountGroups[0].length == 1)
						activity.contactKey = activity.accountGroups[0][0].type + "_" + activity.accountGroups[0][0].name;

					activity.accountIndexA = new byte[activity.accountGroups.length];
					activity.accountIndexB = new byte[activity.accountGroups.length];
					for (int n = 0; n < activity.accountGroups.length; n++) {
						activity.accountIndexA[n] = 0;
						activity.accountIndexB[n] = 0;
						if (n == 0) {
							activity.accountAdapter = new ContactAccountsSpinnerAdapter(activity, true, activity.getResources());
							activity.recipientAdapter = new ContactAccountsSpinnerAdapter(activity, false, activity.getResources());
						}
					}
				}
			}
			else {
				AccountType account = null;
				boolean found = false;

				// && binds tighter than ||. An SMS address needs an SMS account (index >= 0), and
				// a mail address needs mail enabled. Either one gets an ad-hoc account built from
				// the address.
				if (contactType == 18 && activity.networkService.smsAccountIndex >= 0 || contactType == 19 && activity.networkService.emailEnabled) {
					account = new AccountType();
					account.name = address;
					account.displayName = address;
					account.avatar = null;
					account.status = 0;
					account.statusMessage = null;
					account.type = contactType;
					account.presence = null;
					found = true;
				}
				else if (contactType != 18 && contactType != 19) {
					// Look the address up in the contacts of the configured accounts
					for (int n = 0; n < activity.networkService.accounts.size(); n++) {
						// For other types, the address must be in the contact list of a configured
						// account of the same type. That account's own contact entry is then used.
						AccountTypeUser user = (AccountTypeUser) activity.networkService.accounts.get(n);
						if (user.type == contactType && user.contactAddressList.indexOf(address) >= 0) {
							account = (AccountType) user.contactMap.get(address);
							found = true;
							break;
						}
					}
				}

				activity.hasAccounts = found;
				activity.contactUris = new String[1];
				activity.contactUris[0] = null;
				activity.contactNames = new String[1];
				activity.contactNames[0] = name;
				activity.addresses = null;
				// Unlike the phone-book branch, the key is always set here because exactly one
				// account is used.
				activity.contactKey = contactType + "_" + address;

				if (activity.hasAccounts) {
					activity.currentMessage = new MessageDataType();

					if (activity.savedState != null) {
						activity.typing = activity.savedState.getBoolean("typing", false);
						activity.isComposing = activity.savedState.getBoolean("recipient_typing", false);
						activity.currentMessage.text = activity.savedState.getString("newmsg_text");
						activity.currentMessage.objectText = activity.savedState.getString("newmsg_object");
						activity.currentMessage.mediaCount = activity.savedState.getByte("newmsg_medianum");
						activity.currentMessage.mediaPaths = activity.savedState.getStringArrayList("newmsg_mediapath");
						activity.currentMessage.mediaUris = activity.savedState.getStringArrayList("newmsg_mediauri");
						activity.currentMessage.mediaTypes = activity.savedState.getIntArray("newmsg_mediatype");
						activity.newMessageSize = activity.savedState.getLong("newmsg_size");
						activity.newMessageSizes = activity.savedState.getIntegerArrayList("newmsg_sizearray");
					}
					else {
						activity.currentMessage.mediaPaths = new ArrayList<>();
						activity.currentMessage.mediaUris = new ArrayList<>();
						activity.currentMessage.text = null;
						activity.currentMessage.objectText = null;
						activity.newMessageSize = 0L;
						activity.newMessageSizes = new ArrayList<>();
					}

					activity.contactLabels = new String[1];

					activity.accountTypes = new AccountType[activity.networkService.accounts.size()];
					for (int n = 0; n < activity.networkService.accounts.size(); n++)
						activity.accountTypes[n] = (AccountType) activity.networkService.accounts.get(n);

					activity.accountGroups = new AccountType[1][];
					activity.accountDetails = new byte[activity.accountGroups.length][][];
					activity.avatars = new Bitmap[activity.accountGroups.length];
					activity.accountGroups[0] = new AccountType[1];
					// Filled in by buildAccountIndexes, which must run before refreshLabels reads
					// it.
					activity.accountDetails[0] = new byte[1][];
					activity.accountGroups[0][0] = account;
					activity.avatars[0] = account.avatar;

					activity.accountIndexA = new byte[activity.accountGroups.length];
					activity.accountIndexB = new byte[activity.accountGroups.length];
					for (int n = 0; n < activity.accountGroups.length; n++) {
						activity.accountIndexA[n] = 0;
						activity.accountIndexB[n] = 0;
						if (n == 0) {
							activity.accountAdapter = new ContactAccountsSpinnerAdapter(activity, true, activity.getResources());
							activity.recipientAdapter = new ContactAccountsSpinnerAdapter(activity, false, activity.getResources());
						}
					}
				}
			}

			if (activity.hasAccounts) {
				activity.viewHolder.subtitleText.setText(activity.getResources().getString(R.string.STATUS_LABEL) + "    ");
				activity.buildAccountIndexes();
				// A restored selection switches the preset to -1, so handleIncomingShare reapplies
				// selectedAccounts instead of choosing defaults.
				if (activity.savedState != null) {
					activity.accountSelectionCriteria = -1;
					activity.selectedAccounts = activity.savedState.getByteArray("recipients_selected_accounts");
				}
				activity.viewHolder.accountSpinner.setAdapter(activity.accountAdapter);
				activity.viewHolder.recipientSpinner.setAdapter(activity.recipientAdapter);
				activity.viewHolder.accountSpinner.setOnItemSelectedListener(activity.itemSelectedListener);
				activity.viewHolder.recipientSpinner.setOnItemSelectedListener(activity.itemSelectedListener);
			}
			else {
				activity.viewHolder.conversationTitle = (TextView) activity.findViewById(R.id.txtConversationTitle);
				activity.viewHolder.accountSpinner.setVisibility(View.GONE);
				activity.viewHolder.recipientSpinner.setVisibility(View.GONE);
				activity.viewHolder.titleText.setVisibility(View.GONE);
				activity.viewHolder.subtitleText.setVisibility(View.GONE);
				activity.viewHolder.conversationTitle.setText(activity.contactNames[0]);
				activity.viewHolder.conversationTitle.setVisibility(View.VISIBLE);
				((TextView) activity.findViewById(R.id.txtAccountSelection)).setVisibility(View.INVISIBLE);
			}

			// A single contact is started with 0. Several contacts are prepared first and then
			// started with 1.
			if (activity.contactNames.length <= 1)
				activity.d().a(0, activity);
			else {
				activity.prepareMultipleRecipients();
				activity.d().a(1, activity);
			}
		}

		// Saved state is consumed once, so a later load starts with an empty message.
		activity.savedState = null;
	}

	/** For each contact account, builds the indexes of the configured accounts it can be reached with */
	final void buildAccountIndexes() {

		int a;
		// Holds at most 10 matches per contact account. An 11th matching configured account throws
		// ArrayIndexOutOfBoundsException.
		byte[] temp = new byte[10];

		for (byte n=0;n<accountDetails.length;n++) {
			for (byte o=0;o<accountDetails[n].length;o++) {

				// SMS (18) and mail (19) contact accounts can be reached by every configured
				// account of the same type.
				if (accountGroups[n][o].type==18) {
					a=0;
					for (byte p=0;p<accountTypes.length;p++) {
						if (accountTypes[p].type==18)
							temp[a++]=p;
					}
				}
				else if (accountGroups[n][o].type==19) {
					a=0;
					for (byte p=0;p<accountTypes.length;p++) {
						if (accountTypes[p].type==19)
							temp[a++]=p;
					}
				}
				else {
					a=0;
					for (byte p=0;p<accountTypes.length;p++) {
						// Other types need a non-null presence whose regular expression matches
						// the configured account name, and equal types. A null presence yields an
						// empty entry.
						if (accountGroups[n][o].presence!=null && accountGroups[n][o].presence.matches(accountTypes[p].name) &&
								accountGroups[n][o].type == accountTypes[p].type) {
							temp[a++]=p;
						}
					}
				}

				// Trimmed to the exact match count, which may be zero.
				accountDetails[n][o]=new byte[a];
				for (byte q=0;q<a;q++)
					accountDetails[n][o][q]=temp[q];
			}
		}
	}

	/** Selects the initial contact account and attaches a file shared from another application */
	private boolean handleIncomingShare() {

		// Only a single contact without a restored selection gets an automatic choice here.
		if (this.accountSelectionCriteria >= 0 && this.contactNames.length <= 1) {

			int c = -1;
			String s = null;
			Uri u = null;

			if (this.intentExtras != null) {

				u = (Uri) this.intentExtras.get(Intent.EXTRA_STREAM);

				if (u != null) {
					s = this.intentExtras.getString("type");
					String t = this.intentExtras.getString("scheme");

					// The request code follows the MIME prefix for content or scheme-less streams:
					// image 1, video 2, audio 3, anything else 9. A uri containing "mnt/" is
					// always 9.
					if (t == null || (t != null && t.equals("content"))) {
						if (s == null)
							c = 9;
						else if (u.toString().indexOf("mnt" + File.separator) < 0)
							c = (s.startsWith("image")?1:(s.startsWith("video")?2:(s.startsWith("audio")?3:9)));
						else
							c = 9;
					}
					else
						c = 9;

					// Cleared so a shared stream is attached only once.
					this.intentExtras = null;
				}
			}

			// A phone number or mail link takes priority over a shared stream when presetting the
			// choice.
			if (this.fromSmsTo || this.fromEmail)
				this.accountSelectionCriteria = 3;
			else if (u != null)
				this.accountSelectionCriteria = 2;

			if (this.accountSelectionCriteria != 3) {
				chooseAccountOptions(null);
				refreshLabels(isComposing);
				this.recipientAdapter.notifyDataSetChanged();
				this.accountAdapter.notifyDataSetChanged();

				if (u != null) {
					// A shared file is attached only when text input is enabled for the chosen
					// account. Otherwise a toast is shown and nothing is attached.
					if (this.allTextSet) {
						Intent m = new Intent();
						m.setData(u);
						try {
							// The share is fed through the same path as a picker result, with
							// result code 1. A failure closes the screen.
							onActivityResult(c, 1, m);
						}
						catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_FAIL, Toast.LENGTH_LONG).show();
							finish();
						}
					}
					else
						Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_NOACCOUNT, Toast.LENGTH_LONG).show();
				}

				return false;
			}
			else {
				// Without a link, the last message decides the account only for a single account
				// group with existing messages. Otherwise the default choice is used.
				if ((this.accountGroups.length > 1 || this.messages.size() <= 0) && !this.fromSmsTo && !this.fromEmail) {
					chooseAccountOptions(null);
					refreshLabels(isComposing);
					this.recipientAdapter.notifyDataSetChanged();
					this.accountAdapter.notifyDataSetChanged();
				}
				else {
					byte t = 0;
					MessageDataType m = null;

					if (this.fromSmsTo) {
						s = getIntent().getDataString();
						// Keeps the part after the scheme and drops dashes and spaces. For
						// example, "smsto:555-123 4567" becomes "5551234567".
						s=s.substring(s.indexOf(':') + 1);
						s=s.replaceAll("-", "");
						s=s.replaceAll(" ", "");
						t=18;
					}
					else if (this.fromEmail) {
						s = getIntent().getDataString();
						// The mail address after the scheme is URL-decoded.
						s=Uri.decode(s.substring(s.indexOf(':') + 1));
						t=19;
					}
					else {
						// Otherwise the account of the most recent message is reused; its subject
						// is compared with the account name.
						m = (MessageDataType)this.messages.get(this.messages.size() - 1);

						t = m.type;
						s = m.subject;
					}

					byte n, o;
					// SMS numbers also match when exactly one side has a leading '+' and the other
					// number is contained in the rest. For example, "+15551234" matches the
					// account "5551234".
					for (o=-1, n=0;n < this.accountGroups[0].length;n++) {
						// Match the right account type
						if ((this.accountGroups[0][n].type == t && this.accountGroups[0][n].name.equals(s)) ||
							(t == 18 && this.accountGroups[0][n].type == t &&
							 (s.charAt(0)=='+'
							 ? (this.accountGroups[0][n].name.charAt(0)!='+' &&
							 s.substring(1).contains(this.accountGroups[0][n].name))
							 : (this.accountGroups[0][n].name.charAt(0)=='+' &&
							 this.accountGroups[0][n].name.substring(1).contains(s))))) {
							o=n;
							break;
						}
					}

					// n stays below the length only when the loop broke on a match, and o is then
					// valid.
					if (n < this.accountGroups[0].length) {
						this.accountIndexA[0] = o;
						refreshLabels(isComposing);
						this.recipientAdapter.notifyDataSetChanged();
						this.accountAdapter.notifyDataSetChanged();

						// The last child of the content layout is the composer for the new
						// message.
						View v = this.viewHolder.contentLayout.getChildAt(this.viewHolder.contentLayout.getChildCount()-1);
						EditText x = (EditText)v.findViewById(R.id.edtMessageNewObject);
						TextView y = (TextView) v.findViewById(R.id.txtMessageNewObjectLabel);
						EditText z = (EditText) v.findViewById(R.id.edtMessageNewText);
						RelativeLayout.LayoutParams zParameters = ((RelativeLayout.LayoutParams)z.getLayoutParams());

						// Every non-mail account hides the subject field and the media input,
						// places the text under the message label, and disables text and object
						// attachment.
						if (t != 19) {
							zParameters.addRule(RelativeLayout.BELOW, R.id.txtMessageNewLabel);
							z.setLayoutParams(zParameters);
							x.setVisibility(View.GONE);
							y.setVisibility(View.GONE);
							this.viewHolder.inputLayout.getChildAt(6).setVisibility(View.GONE);
							this.viewHolder.inputLayout.getChildAt(7).setVisibility(View.GONE);
							this.viewHolder.inputLayout.setVisibility(View.GONE);
							if (!this.compact)
								((RelativeLayout)this.viewHolder.inputLayout.getParent()).findViewById(R.id.vieAnchorMediaLayout).setVisibility(View.GONE);
							this.allTextSet = false;
							this.allObjectsSet = false;

							// SMS starts its counter at "160 / 1" and keeps the attachment option.
							// Other types hide the counter.
							if (t == 18) {
								this.viewHolder.counterText.setText("160 / 1");
								this.viewHolder.counterText.setVisibility(View.VISIBLE);
								hasAttachmentOption = true;
								return true;
							}
							else {
								this.viewHolder.counterText.setVisibility(View.GONE);
								hasAttachmentOption = false;
							}

							return true;
						}

						// Mail shows the subject field and places the text below it.
						zParameters.addRule(RelativeLayout.BELOW, R.id.txtMessageNewObjectLabel);
						z.setLayoutParams(zParameters);
						x.setVisibility(View.VISIBLE);
						y.setVisibility(View.VISIBLE);
						this.viewHolder.inputLayout.getChildAt(6).setVisibility(View.VISIBLE);
						this.viewHolder.inputLayout.getChildAt(7).setVisibility(View.VISIBLE);
						this.viewHolder.inputLayout.setVisibility(View.VISIBLE);
						this.viewHolder.counterText.setText(null);
						this.viewHolder.counterText.setVisibility(View.VISIBLE);
						this.allObjectsSet = true;
						this.allTextSet = true;
						hasAttachmentOption = false;
					}
					else {
						chooseAccountOptions(null);
						refreshLabels(isComposing);
						this.recipientAdapter.notifyDataSetChanged();
						this.accountAdapter.notifyDataSetChanged();
					}
				}
			}

			return true;
		}
		else if (this.accountSelectionCriteria == -1) {
			chooseAccountOptions(selectedAccounts);
			refreshLabels(isComposing);
		} else {
			// Reached for several contacts, or a preset below -1. A shared stream then only
			// presets criterion 2.
			Uri u = null;

			if (this.intentExtras != null)
				u = (Uri) this.intentExtras.get(Intent.EXTRA_STREAM);

			if (u != null)
				this.accountSelectionCriteria=2;

			chooseAccountOptions(null);
			refreshLabels(isComposing);

			if (u != null) {
				if (this.allTextSet) {
					String s = this.intentExtras.getString("type");
					String t = this.intentExtras.getString("scheme");
					// Defaults to 9, so a stream whose scheme is neither null nor "content" is
					// sent as type 9.
					int c = 9;

					if (t == null || (t != null && t.equals("content"))) {
						if (s == null)
							c = 9;
						else if (u.toString().indexOf("mnt" + File.separator)<0)
							c = (s.startsWith("image")?1:(s.startsWith("video")?2:(s.startsWith("audio")?3:9)));
						else
							c = 9;
					}

					this.intentExtras = null;
					Intent m = new Intent();
					m.setData(u);
					try {
						onActivityResult(c, 1, m);
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_FAIL, Toast.LENGTH_LONG).show();
						finish();
					}
				}
				else
					Toast.makeText(getApplicationContext(), R.string.TOAST_ERROR_SHARE_NOACCOUNTS, Toast.LENGTH_LONG).show();
			}
		}

		// The -1 and multi-recipient paths refresh both spinners here. The branches above refresh
		// them themselves.
		this.recipientAdapter.notifyDataSetChanged();
		this.accountAdapter.notifyDataSetChanged();

		return true;
	}

}
