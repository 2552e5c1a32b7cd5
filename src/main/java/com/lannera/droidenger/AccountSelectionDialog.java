/*
 * Shows a dialog listing either one recipient's accounts or the user's own accounts so one can be
 * picked. newInstance packs the accounts, labels and base photo into the arguments bundle;
 * onCreateDialog unpacks them into the fields, sets the title, fills in missing photos from the
 * image cache or from files in the avatars directory, and then attaches AccountSpinnerAdapter and
 * AccountSelectionClickListener, both of which read these fields directly. onDismiss detaches both
 * and drops the account array.
 */
package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

public final class AccountSelectionDialog extends android.support.v4.app.DialogFragment {
	AccountType[] accounts;
	/**
	 * Maps each shown row to an index in the full account list; it is restored only when
	 * userAccountChoice is true.
	 */
	byte[] userAccountIndexes;
	/**
	 * Handed back unchanged to the activity together with the chosen account index.
	 */
	int recipientsIndex;
	boolean userAccountChoice;
	ListView accountList;
	Bitmap basePhoto;

	/**
	 * Accounts are stored under "account0" to "accountN-1", with N in recipients_num. onCreateDialog reads back
	 * the same keys.
	 */
	public static AccountSelectionDialog newInstance(AccountType[] accounts, int recipientIndex,
			boolean userAccountChoice, String recipientName, String recipientType, byte[] userAccountIndexes,
			Bitmap basePhoto) {
		final AccountSelectionDialog frag = new AccountSelectionDialog();

		final Bundle args = new Bundle();
		args.putBoolean("user_data", userAccountChoice);
		args.putInt("recipients_index", recipientIndex);
		// Example: with five accounts and userAccountIndexes {3, 0}, only accounts[3] and
		// accounts[0] are stored, as account0 and account1, and recipients_num is 2.
		if (!userAccountChoice) {
			args.putInt("recipients_num", accounts.length);
			for (int i = 0; i < accounts.length; i++)
				args.putParcelable("account" + i, accounts[i]);
		} else {
			// When the user picks an own account, only the accounts indexed by userAccountIndexes are kept, in
			// that order. The indexes are saved so a tap can be mapped back.
			args.putInt("recipients_num", userAccountIndexes.length);
			for (int i = 0; i < userAccountIndexes.length; i++)
				args.putParcelable("account" + i, accounts[userAccountIndexes[i]]);
			args.putByteArray("user_connections", userAccountIndexes);
		}
		args.putString("recipient_name", recipientName);
		args.putString("recipient_type", recipientType);
		// A Bitmap is Parcelable, so the base photo travels in the bundle with the accounts.
		args.putParcelable("base_photo", basePhoto);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = this.getArguments();

		userAccountChoice = args.getBoolean("user_data");
		recipientsIndex = args.getInt("recipients_index");
		// The length comes from recipients_num, so in the own-account case the array holds only
		// the stored subset.
		accounts = new AccountType[args.getInt("recipients_num")];
		for (int k = 0; k < accounts.length; k++)
			accounts[k] = (AccountType) args.getParcelable("account" + k);
		final String recipientName = args.getString("recipient_name");
		final String recipientType = args.getString("recipient_type");
		basePhoto = args.getParcelable("base_photo");

		final View layout = LayoutInflater.from(getActivity()).inflate(
				R.layout.multi_recipients_list_selection_accounts, null);
		final TextView title = (TextView) layout.findViewById(R.id.txtMultipleRecipientsTitle);
		// userAccountIndexes is read only in this branch; the click listener needs it to map a
		// tapped row back.
		if (userAccountChoice) {
			userAccountIndexes = args.getByteArray("user_connections");
			title.setText(getResources().getString(R.string.DIALOG_SELECT_ACCOUNT_ME) + " " + recipientName + " "
					+ recipientType);
		} else {
			final Resources res = getResources();
			title.setText(res.getString(R.string.DIALOG_SELECT_ACCOUNT_REC1) + " " + recipientName
					+ " " + res.getString(R.string.DIALOG_SELECT_ACCOUNT_REC2));

			// Photos are fetched only for a recipient's accounts; in the own-account case each
			// account keeps the photo it carried in the bundle.
			for (int j = 0; j < accounts.length; j++) {
				// Photos are looked up only for types other than 18 and 19 whose avatarHash is longer
				// than one character.
				if (accounts[j].type != 18 && accounts[j].type != 19 && accounts[j].avatarHash.length() > 1) {
					// The cache key and the file name share the form type_name, e.g. type 3 and
					// name bob give 3_bob.
					final String uid = String.valueOf(accounts[j].type) + "_" + accounts[j].name;
					if (accounts[j].photo == null)
						accounts[j].photo = (Bitmap) ServiceNetworkMessaging.imageCache.get(uid);
					if (accounts[j].photo == null) {
						// Any exception is swallowed and leaves the photo null, so the adapter
						// falls back to another image.
						try {
							final String filepath = Environment.getExternalStorageDirectory().getPath()
									+ ServiceNetworkMessaging.avatarsDirName + uid;
							accounts[j].photo = BitmapFactory.decodeFile(filepath);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		// The adapter and listener are created only after the fields are filled, since both read
		// accounts and userAccountIndexes from this fragment.
		accountList = (ListView) layout.findViewById(R.id.lsvMultiRecipientsAccounts);
		accountList.setAdapter(new AccountSpinnerAdapter(this));
		accountList.setOnItemClickListener(new AccountSelectionClickListener(this));

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);

		return builder.create();
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// The adapter is detached before accounts is set to null, because getCount dereferences
		// accounts.
		accountList.setOnItemClickListener(null);
		accountList.setAdapter(null);
		accountList = null;
		accounts = null;

		super.onDismiss(dialog);
	}
}
