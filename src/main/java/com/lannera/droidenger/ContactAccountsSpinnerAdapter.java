/*
 * Feeds the two account spinners of a conversation screen, one for the user's sending accounts
 * when outgoing is true and one for the recipient's accounts otherwise, reading every value from
 * arrays on the activity. getView draws the closed spinner and getDropDownView the open list; in
 * the list, position 0 stands for the closed spinner and rows 1 and up map to index position - 1.
 * With more than one group in accountGroups, rows list one entry per group; with a single group
 * they list either the accounts of group 0 (incoming) or the choices in accountDetails (outgoing).
 * The holder and storedHeight fields are shared across calls.
 */
package com.lannera.droidenger;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

final class ContactAccountsSpinnerAdapter extends BaseAdapter implements
		SpinnerAdapter {

	/**
	 * Full height of a drop-down row, captured the first time row 0 is drawn, before that row is
	 * squashed, and then used to restore rows 1 and up.
	 */
	int storedHeight = 0;
	/**
	 * Picks the user-account layouts and labels when true, the recipient ones when false; fixed by
	 * the constructor.
	 */
	private boolean outgoing = false;
	final ContactConversationActivity activity;

	private String titleText;
	private String subtitleText;

	/**
	 * itemOneText, itemTwoText and singleTitleText are filled only on the outgoing side and are
	 * read only under outgoing checks, so they stay null for a recipient spinner.
	 */
	private String itemOneText;
	private String itemTwoText;

	private String singleTitleText;
	private String singleItemText;

	/**
	 * Holder last created or read from a tag, kept in a field shared by getView and
	 * getDropDownView rather than in a local.
	 */
	private AccountViewHolder holder;

	/**
	 * Loads every label once from resources; the incoming side needs only the title, subtitle and
	 * singleItemText.
	 */
	public ContactAccountsSpinnerAdapter(ContactConversationActivity act,
			boolean outgoing, Resources res) {
		this.activity = act;
		this.outgoing = outgoing;

		if (this.outgoing) {
			this.titleText = res
					.getString(R.string.CODE_MSG_GROUP_ME_TITLE);

			this.subtitleText = res
					.getString(R.string.CODE_MSG_GROUP_ME_SUBTITLE);

			this.itemOneText = res
					.getString(R.string.CODE_MSG_GROUP_ME_ITEM1);

			this.itemTwoText = res
					.getString(R.string.CODE_MSG_GROUP_ME_ITEM2);

			this.singleTitleText = res
					.getString(R.string.CODE_MSG_SINGLE_ME_TITLE);

			this.singleItemText = res
					.getString(R.string.CODE_MSG_SINGLE_ME_ITEM);

		} else {
			this.titleText = res
					.getString(R.string.CODE_MSG_GROUP_REC_TITLE);

			this.subtitleText = res
					.getString(R.string.CODE_MSG_GROUP_REC_SUBTITLE);

			this.singleItemText = res
					.getString(R.string.CODE_MSG_SINGLE_REC_ITEM_CHAT);
		}
	}

	/**
	 * Adds one row for position 0. For example, 3 groups give 4 rows; with one group, outgoing
	 * counts the entries of accountDetails[0][recipientAccountIndex[0]] and incoming the accounts
	 * in accountGroups[0], each plus one. accountGroups must hold at least one group.
	 */
	public int getCount() {
		if (this.activity.accountGroups.length > 1) {
			return this.activity.accountGroups.length + 1;
		} else {
			if (outgoing) {
				return this.activity.accountDetails[0][this.activity.recipientAccountIndex[0]].length + 1;
			} else {
				return this.activity.accountGroups[0].length + 1;
			}
		}
	}

	/**
	 * Rows are identified by position alone; their data lives in the activity's arrays.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		}

		return 1;
	}

	// Spinners take adapters of one view type only: from Android 5 setAdapter throws otherwise.
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Title and subtitle are set only when the view is inflated, so a reused multi-group
			// view keeps the text it was built with.
			if (this.activity.accountGroups.length > 1) {
				convertView = inflater
						.inflate(
								R.layout.contact_conversation_multirecipients_accounts_spinner_layout_base,
								parent, false);

				TextView title = (TextView) convertView
						.findViewById(R.id.txtTitleGroupRecipientsAccountsSpinner);
				TextView subtitle = (TextView) convertView
						.findViewById(R.id.txtSubtitleGroupRecipientsAccountsSpinner);

				if (outgoing) {
					title.setText(this.titleText);
					subtitle.setText(this.subtitleText);
				} else {
					// Only the recipient title carries the group count, e.g. three groups give the
					// title followed by " [3]".
					StringBuffer titleBuffer = new StringBuffer();
					titleBuffer.append(this.titleText);
					titleBuffer.append(" [")
							.append(this.activity.accountGroups.length)
							.append("]");

					title.setText(titleBuffer.toString());
					subtitle.setText(this.subtitleText);
				}
			} else {
				if (outgoing) {
					convertView = inflater
							.inflate(
									R.layout.contact_conversation_user_accounts_spinner_layout_base,
									parent, false);

					holder = new AccountViewHolder(this);
					holder.nicknameText = (TextView) convertView
							.findViewById(R.id.txtNicknameUserAccountsSpinner);
					holder.accountText = (TextView) convertView
							.findViewById(R.id.txtAccountUserAccountsSpinner);
					holder.photoView = (ImageView) convertView
							.findViewById(R.id.imgUserAccountsPhotoSpinner);
					holder.typeView = (ImageView) convertView
							.findViewById(R.id.imgUserAccountsTypeSpinner);
					holder.statusView = (ImageView) convertView
							.findViewById(R.id.imgUserAccountsStatusSpinner);
				} else {
					convertView = inflater
							.inflate(
									R.layout.contact_conversation_recipients_accounts_spinner_layout_base,
									parent, false);

					holder = new AccountViewHolder(this);
					holder.nicknameText = (TextView) convertView
							.findViewById(R.id.txtNicknameRecipientsAccountsSpinner);
					holder.accountText = (TextView) convertView
							.findViewById(R.id.txtAccountRecipientsAccountsSpinner);
					holder.photoView = (ImageView) convertView
							.findViewById(R.id.imgRecipientsAccountsPhotoSpinner);
					holder.typeView = (ImageView) convertView
							.findViewById(R.id.imgRecipientsAccountsTypeSpinner);
					holder.statusView = (ImageView) convertView
							.findViewById(R.id.imgRecipientsAccountsStatusSpinner);
				}

				// Only single-group views get a holder as tag; the multi-group layout has none.
				convertView.setTag(holder);
			}
		}

		// Outgoing shows accountTypes[userAccountIndex[0]]; incoming shows
		// accountGroups[0][recipientAccountIndex[0]].
		if ((this.activity.accountGroups.length <= 1)) {
			if (outgoing) {
				// Only the compact, non-vertical case puts the type's display name on a new line,
				// as title, newline, "[name]"; the other two cases keep it on the same line after
				// a space.
				if (this.activity.compact) {
					if (!this.activity.verticalLayout) {
						StringBuffer singleTitleBuffer = new StringBuffer();
						singleTitleBuffer.append(this.singleTitleText);
						singleTitleBuffer
								.append("\n[")
								.append(this.activity.accountTypes[this.activity.userAccountIndex[0]].displayName)
								.append("]");

						holder.nicknameText.setText(singleTitleBuffer
								.toString());
					} else {
						StringBuffer singleTitleBuffer = new StringBuffer();
						singleTitleBuffer.append(this.singleTitleText);
						singleTitleBuffer
								.append(" [")
								.append(this.activity.accountTypes[this.activity.userAccountIndex[0]].displayName)
								.append("]");

						holder.nicknameText.setText(singleTitleBuffer
								.toString());
					}
				} else {
					StringBuffer singleTitleBuffer = new StringBuffer();
					singleTitleBuffer.append(this.singleTitleText);
					singleTitleBuffer
							.append(" [")
							.append(this.activity.accountTypes[this.activity.userAccountIndex[0]].displayName)
							.append("]");

					holder.nicknameText.setText(singleTitleBuffer.toString());
				}

				holder.accountText
						.setText(this.activity.accountTypes[this.activity.userAccountIndex[0]].name);
				if (this.activity.accountTypes[this.activity.userAccountIndex[0]].photo != null) {
					holder.photoView
							.setImageBitmap(this.activity.accountTypes[this.activity.userAccountIndex[0]].photo);
				} else {
					holder.photoView
							.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
				}
				// protocolIcons and statusIcons are indexed directly by the account's type and
				// status, so those values must lie within the icon arrays.
				holder.typeView
						.setImageBitmap(ServiceNetworkMessaging.protocolIcons[this.activity.accountTypes[this.activity.userAccountIndex[0]].type]);

				// Accounts of type 18 or 19 show no status icon; the view is hidden with GONE as
				// well as cleared.
				if ((this.activity.accountTypes[this.activity.userAccountIndex[0]].type == 19)
						|| (this.activity.accountTypes[this.activity.userAccountIndex[0]].type == 18)) {
					holder.statusView.setImageBitmap(null);
					holder.statusView.setVisibility(View.GONE);
				} else {
					holder.statusView
							.setImageBitmap(ServiceNetworkMessaging.statusIcons[this.activity.accountTypes[this.activity.userAccountIndex[0]].status]);
					holder.statusView.setVisibility(View.VISIBLE);
				}
			} else {
				// The nickname is the contact's name, and the account line prefers displayName,
				// falling back to name when it is null.
				holder.nicknameText.setText(this.activity.contactNames[0]);

				if (this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].displayName != null) {
					holder.accountText
							.setText(this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].displayName);
				} else {
					holder.accountText
							.setText(this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].name);
				}
				holder.typeView
						.setImageBitmap(ServiceNetworkMessaging.protocolIcons[this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].type]);

				// For type 18 or 19 the photo is the contact's avatar, or the default image when
				// there is none.
				if ((this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].type == 19)
						|| (this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].type == 18)) {
					if (this.activity.avatars[0] != null) {
						holder.photoView
								.setImageBitmap(this.activity.avatars[0]);
					} else {
						holder.photoView
								.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
					}

					holder.statusView.setImageBitmap(null);
					holder.statusView.setVisibility(View.GONE);
				} else {
					// With several accounts in the group the account's own photo wins; with one
					// account the contact's avatar is used instead.
					if (this.activity.accountGroups[0].length > 1) {
						if (this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].photo != null) {
							holder.photoView
									.setImageBitmap(this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].photo);
						} else {
							// The cache key is the type, an underscore and the account name, e.g.
							// type 7 with name abc gives "7_abc".
							StringBuffer idBuffer = new StringBuffer();
							idBuffer.append(this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].type);
							idBuffer.append("_");
							idBuffer.append(this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].name);

							// Only use an already cached picture here
							Bitmap cached = (Bitmap) ServiceNetworkMessaging.imageCache
									.get(idBuffer.toString());
							if (cached != null) {
								holder.photoView.setImageBitmap(cached);
							} else {
								holder.photoView
										.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
							}
						}
					} else if (this.activity.avatars[0] != null) {
						holder.photoView
								.setImageBitmap(this.activity.avatars[0]);
					} else {
						holder.photoView
								.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
					}

					holder.statusView
							.setImageBitmap(ServiceNetworkMessaging.statusIcons[this.activity.accountGroups[0][this.activity.recipientAccountIndex[0]].status]);
					holder.statusView.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (outgoing) {
				convertView = inflater
						.inflate(
								R.layout.contact_conversation_user_accounts_spinner_layout,
								parent, false);

				holder = new AccountViewHolder(this);
				holder.nicknameText = (TextView) convertView
						.findViewById(R.id.txtNicknameUserAccountsSpinner);
				holder.accountText = (TextView) convertView
						.findViewById(R.id.txtAccountUserAccountsSpinner);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.imgUserAccountsPhotoSpinner);
				holder.typeView = (ImageView) convertView
						.findViewById(R.id.imgUserAccountsTypeSpinner);
				holder.statusView = (ImageView) convertView
						.findViewById(R.id.imgUserAccountsStatusSpinner);
				holder.arrowView = (ImageView) convertView
						.findViewById(R.id.imgUserAccountsArrowSpinner);
			} else {
				convertView = inflater
						.inflate(
								R.layout.contact_conversation_recipients_accounts_spinner_layout,
								parent, false);

				holder = new AccountViewHolder(this);
				holder.nicknameText = (TextView) convertView
						.findViewById(R.id.txtNicknameRecipientsAccountsSpinner);
				holder.accountText = (TextView) convertView
						.findViewById(R.id.txtAccountRecipientsAccountsSpinner);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.imgRecipientsAccountsPhotoSpinner);
				holder.typeView = (ImageView) convertView
						.findViewById(R.id.imgRecipientsAccountsTypeSpinner);
				holder.statusView = (ImageView) convertView
						.findViewById(R.id.imgRecipientsAccountsStatusSpinner);
				holder.arrowView = (ImageView) convertView
						.findViewById(R.id.imgRecipientsAccountsArrowSpinner);
			}

			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder) convertView.getTag();
		}

		if (position == 0) {
			// The first row stands for the closed spinner and is hidden
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			// The height is recorded before it is overwritten, so later rows, which may reuse this
			// squashed view, can be set back to it.
			if (this.storedHeight == 0) {
				this.storedHeight = layoutParams.height;
			}

			layoutParams.height = 1;
			convertView.setLayoutParams(layoutParams);
			// Every field is cleared, so a recycled view that showed an account shows nothing in
			// row 0.
			holder.nicknameText.setText(null);
			holder.accountText.setText(null);
			holder.photoView.setImageBitmap(null);
			holder.statusView.setImageBitmap(null);
			holder.typeView.setImageBitmap(null);
			holder.arrowView.setImageBitmap(null);
		} else {
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			// Restoring the height is needed because any view squashed as row 0 can come back as a
			// later row.
			layoutParams.height = this.storedHeight;
			convertView.setLayoutParams(layoutParams);

			// Row 1 reads index 0 of the activity arrays, row 2 reads index 1, and so on.
			int newPosition = position - 1;
			if (this.activity.accountGroups.length > 1) {
				if (outgoing) {
					// The label joins itemOneText, the contact's name, itemTwoText and the sending
					// account's display name in brackets, the account taken from userAccountIndex
					// for that recipient.
					holder.nicknameText
							.setText(new StringBuffer()
									.append(this.itemOneText)
									.append(this.activity.contactNames[newPosition])
									.append(this.itemTwoText)
									.append(" [")
									.append(this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].displayName)
									.append("]").toString());
					holder.accountText
							.setText(this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].name);
					if (this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].photo != null) {
						holder.photoView
								.setImageBitmap(this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].photo);
					} else {
						holder.photoView
								.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
					}
					holder.typeView
							.setImageBitmap(ServiceNetworkMessaging.protocolIcons[this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].type]);

					if ((this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].type == 19)
							|| (this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].type == 18)) {
						holder.statusView.setImageBitmap(null);
						holder.statusView.setVisibility(View.GONE);
					} else {
						holder.statusView
								.setImageBitmap(ServiceNetworkMessaging.statusIcons[this.activity.accountTypes[this.activity.userAccountIndex[newPosition]].status]);
						holder.statusView.setVisibility(View.VISIBLE);
					}

					// The left arrow appears only when this recipient's current entry in
					// accountDetails holds more than one accountTypes index.
					if (this.activity.accountDetails[newPosition][this.activity.recipientAccountIndex[newPosition]].length > 1) {
						holder.arrowView
								.setImageResource(R.drawable.arrow_left);
					} else {
						holder.arrowView.setImageBitmap(null);
					}
				} else {
					// Same recipient fields as the single-group case in getView, but read at
					// newPosition instead of 0.
					holder.nicknameText
							.setText(this.activity.contactNames[newPosition]);

					if (this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].displayName != null) {
						holder.accountText
								.setText(this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].displayName);
					} else {
						holder.accountText
								.setText(this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].name);
					}
					holder.typeView
							.setImageBitmap(ServiceNetworkMessaging.protocolIcons[this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].type]);

					if ((this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].type == 19)
							|| (this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].type == 18)) {
						if (this.activity.avatars[newPosition] != null) {
							holder.photoView
									.setImageBitmap(this.activity.avatars[newPosition]);
						} else {
							holder.photoView
									.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
						}

						holder.statusView.setImageBitmap(null);
						holder.statusView.setVisibility(View.GONE);
					} else {
						holder.statusView
								.setImageBitmap(ServiceNetworkMessaging.statusIcons[this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].status]);
						holder.statusView.setVisibility(View.VISIBLE);

						// Unlike getView, a missing photo here queues a load by the type_name key,
						// showing the default image meanwhile, rather than only reading the cache.
						if (this.activity.accountGroups[newPosition].length > 1) {
							if (this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].photo != null) {
								holder.photoView
										.setImageBitmap(this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].photo);
							} else {
								StringBuffer idBuffer = new StringBuffer();
								idBuffer.append(this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].type);
								idBuffer.append("_");
								idBuffer.append(this.activity.accountGroups[newPosition][this.activity.recipientAccountIndex[newPosition]].name);

								ServiceNetworkMessaging.imageCache
										.queueKeyedImage(idBuffer
												.toString(),
												holder.photoView,
												ServiceNetworkMessaging.defaultContactImageThemed);
							}
						} else {
							if (this.activity.avatars[newPosition] != null) {
								holder.photoView
										.setImageBitmap(this.activity.avatars[newPosition]);
							} else {
								holder.photoView
										.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
							}
						}
					}

					// The right arrow marks recipients whose group has more than one account.
					if (this.activity.accountGroups[newPosition].length > 1) {
						holder.arrowView
								.setImageResource(R.drawable.arrow_right);
					} else {
						holder.arrowView.setImageBitmap(null);
					}
				}
			} else {
				// Single-group rows never show the arrow.
				holder.arrowView.setVisibility(View.GONE);
				if (outgoing) {
					// accountDetails[0][recipientAccountIndex[0]] holds indexes into accountTypes, and
					// newPosition picks one of them.
					int newAccountPosition = this.activity.accountDetails[0][this.activity.recipientAccountIndex[0]][newPosition];

					// Each row shows singleItemText, then the chosen account type's display name
					// in brackets on a new line.
					StringBuffer singleTitleBuffer = new StringBuffer();
					singleTitleBuffer.append(this.singleItemText);
					singleTitleBuffer
							.append("\n[")
							.append(this.activity.accountTypes[newAccountPosition].displayName)
							.append("]");

					holder.nicknameText.setText(singleTitleBuffer.toString());
					holder.accountText
							.setText(this.activity.accountTypes[newAccountPosition].name);

					if (this.activity.accountTypes[newAccountPosition].photo != null) {
						holder.photoView
								.setImageBitmap(this.activity.accountTypes[newAccountPosition].photo);
					} else {
						holder.photoView
								.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
					}

					holder.typeView
							.setImageBitmap(ServiceNetworkMessaging.protocolIcons[this.activity.accountTypes[newAccountPosition].type]);

					if ((this.activity.accountTypes[newAccountPosition].type == 19)
							|| (this.activity.accountTypes[newAccountPosition].type == 18)) {
						holder.statusView.setImageBitmap(null);
						holder.statusView.setVisibility(View.GONE);
					} else {
						holder.statusView
								.setImageBitmap(ServiceNetworkMessaging.statusIcons[this.activity.accountTypes[newAccountPosition].status]);
						holder.statusView.setVisibility(View.VISIBLE);
					}
				} else {
					// Here newPosition indexes the accounts inside group 0, not the groups; types
					// 18 and 19 take fixed resource labels and other types show singleItemText
					// with the display name on a new line.
					if (this.activity.accountGroups[0][newPosition].type == 18) {
						holder.nicknameText
								.setText(R.string.CODE_MSG_SINGLE_REC_ITEM_PHONE);
					} else if (this.activity.accountGroups[0][newPosition].type == 19) {
						holder.nicknameText
								.setText(R.string.CODE_MSG_SINGLE_REC_ITEM_EMAIL);
					} else {
						StringBuffer singleTitleBuffer = new StringBuffer();
						singleTitleBuffer.append(this.singleItemText);
						singleTitleBuffer
								.append("\n[")
								.append(this.activity.accountGroups[0][newPosition].displayName)
								.append("]");

						holder.nicknameText.setText(singleTitleBuffer
								.toString());
					}
					holder.accountText
							.setText(this.activity.accountGroups[0][newPosition].name);
					holder.typeView
							.setImageBitmap(ServiceNetworkMessaging.protocolIcons[this.activity.accountGroups[0][newPosition].type]);

					if ((this.activity.accountGroups[0][newPosition].type == 19)
							|| (this.activity.accountGroups[0][newPosition].type == 18)) {
						holder.statusView.setImageBitmap(null);
						holder.statusView.setVisibility(View.GONE);

						// Type 18 and 19 rows all share the contact's avatar rather than a
						// per-account picture.
						if (this.activity.avatars[0] != null) {
							holder.photoView
									.setImageBitmap(this.activity.avatars[0]);
						} else {
							holder.photoView
									.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
						}
					} else {
						holder.statusView
								.setImageBitmap(ServiceNetworkMessaging.statusIcons[this.activity.accountGroups[0][newPosition].status]);
						holder.statusView.setVisibility(View.VISIBLE);

						// Photo order: the account's own photo, then the contact's avatar when the
						// group has only one account, then a default-only request when avatarHash
						// has at most one character, else a queued load by the type_name key;
						// avatarHash must not be null once those first two checks fail.
						if (this.activity.accountGroups[0][newPosition].photo != null) {
							holder.photoView
									.setImageBitmap(this.activity.accountGroups[0][newPosition].photo);
						} else if ((this.activity.accountGroups[0].length == 1)
								&& (this.activity.avatars[0] != null)) {
							holder.photoView
									.setImageBitmap(this.activity.avatars[0]);
						} else if (this.activity.accountGroups[0][newPosition].avatarHash
								.length() <= 1) {
							ServiceNetworkMessaging.imageCache
									.queueImage(holder.photoView,
											ServiceNetworkMessaging.defaultContactImageThemed);
						} else {
							StringBuffer idBuffer = new StringBuffer();
							idBuffer.append(this.activity.accountGroups[0][newPosition].type);
							idBuffer.append("_");
							idBuffer.append(this.activity.accountGroups[0][newPosition].name);

							ServiceNetworkMessaging.imageCache
									.queueKeyedImage(idBuffer.toString(), holder.photoView,
											ServiceNetworkMessaging.defaultContactImageThemed);
						}
					}
				}
			}
		}

		return convertView;
	}
}
