/*
 * Supplies rows for the account-selection dialog straight from the dialog's accounts array, one
 * row per account. getView reuses recycled rows through a view holder kept in each row's tag, then
 * fills in the label, account name, photo, protocol icon and status icon.
 */
package com.lannera.droidenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

final class AccountSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	/**
	 * Reassigned on every getView call, so it refers only to the row currently being bound.
	 */
	private AccountSpinnerViewHolder holder;
	final AccountSelectionDialog fragment;

	public AccountSpinnerAdapter(AccountSelectionDialog selectionDialog) {
		fragment = selectionDialog;
	}

	@Override
	public final int getCount() {
		return fragment.accounts.length;
	}

	@Override
	public final Object getItem(int position) {
		// Returns the position itself rather than the account; the click listener works from the
		// position.
		return position;
	}

	@Override
	public final long getItemId(int position) {
		// The row id is the account's id, not its position.
		return fragment.accounts[position].id;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only when a row is inflated; recycled rows get their holder
		// back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getActivity()).inflate(
					R.layout.contact_conversation_recipients_accounts_spinner_layout, parent, false);

			holder = new AccountSpinnerViewHolder(this, (byte) 0);
			holder.nicknameView = (TextView) convertView
					.findViewById(R.id.txtNicknameRecipientsAccountsSpinner);
			holder.accountView = (TextView) convertView
					.findViewById(R.id.txtAccountRecipientsAccountsSpinner);
			holder.photoView = (ImageView) convertView
					.findViewById(R.id.imgRecipientsAccountsPhotoSpinner);
			holder.typeIcon = (ImageView) convertView
					.findViewById(R.id.imgRecipientsAccountsTypeSpinner);
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.imgRecipientsAccountsStatusSpinner);
			convertView.setTag(holder);
		} else {
			holder = (AccountSpinnerViewHolder) convertView.getTag();
		}

		// Types 18 and 19 show a fixed string instead of displayName.
		if (fragment.accounts[position].type == 18) {
			holder.nicknameView.setText(R.string.DIALOG_ACCOUNT_PHONE);
		} else if (fragment.accounts[position].type == 19) {
			holder.nicknameView.setText(R.string.DIALOG_ACCOUNT_EMAIL);
		} else {
			holder.nicknameView.setText(fragment.accounts[position].displayName);
		}
		holder.accountView.setText(fragment.accounts[position].name);
		// Photo fallback order is the account's own photo, then the base photo for types 18 and 19
		// outside the own-account choice, then the default image.
		if (fragment.accounts[position].photo != null) {
			holder.photoView.setImageBitmap(fragment.accounts[position].photo);
		} else if (!fragment.userAccountChoice && (fragment.accounts[position].type == 18 || fragment.accounts[position].type == 19)
				&& fragment.basePhoto != null) {
			holder.photoView.setImageBitmap(fragment.basePhoto);
		} else {
			holder.photoView.setImageBitmap(ServiceNetworkMessaging.defaultContactImageThemed);
		}

		// protocolIcons is indexed by type and statusIcons by status, so both values must be
		// within those arrays.
		holder.typeIcon.setImageBitmap(ServiceNetworkMessaging.protocolIcons[fragment.accounts[position].type]);
		// Types 18 and 19 have no status icon: it is cleared and set to GONE. Every other type
		// must set it VISIBLE again, because a recycled row may arrive hidden.
		if (fragment.accounts[position].type != 19 && fragment.accounts[position].type != 18) {
			holder.statusIcon.setImageBitmap(ServiceNetworkMessaging.statusIcons[fragment.accounts[position].status]);
			holder.statusIcon.setVisibility(View.VISIBLE);
		} else {
			holder.statusIcon.setImageBitmap(null);
			holder.statusIcon.setVisibility(View.GONE);
		}

		return convertView;
	}
}
