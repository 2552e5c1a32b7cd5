/*
 * Handles taps in the new-message picker list, choosing its behavior by the list's choice mode and
 * by fragment.contactsSource, which picks whether rows come from contactsAdapter as ContactEntry
 * items or from friendsAdapter as AccountType items. In single-choice mode a tap clears the
 * activity's selection, adds the tapped entry as the recipient, highlights the row and starts the
 * recipients intent for result with request code 1. In multiple-choice mode a tap toggles the row
 * in the adapter, mirrors that change into the activity's selection, and then shows or hides the
 * write-message bar with a 300 ms fade, updating its counter. An entry that can't be used is only
 * reported with a toast.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

/**
 * Every branch reads the adapters, the views in fragment.ui and the hosting MessageList activity
 * through the fragment held here.
 */
final class AccountItemClickListener2 implements AdapterView.OnItemClickListener {
	final NewMessageFragment fragment;

	AccountItemClickListener2(NewMessageFragment f) {
		fragment = f;
	}

	@Override
	public final void onItemClick(@SuppressWarnings("rawtypes") AdapterView adapter, View view, int position, long id) {
		// Single-choice mode: the tap replaces any earlier selection and opens the message screen
		// at once.
		if (fragment.ui.contactsList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			((MessageList) fragment.getActivity()).clearSelection(true);
			if (fragment.contactsSource) {
				final ContactEntry contact = (ContactEntry) fragment.contactsAdapter.getItem(position);
				// A contact is usable only with at least one account; otherwise only the toast is
				// shown, and the selection cleared above stays empty.
				if (contact != null && contact.accountCount > 0l) {
					((MessageList) fragment.getActivity()).connectAccounts();
					((MessageList) fragment.getActivity()).addSelectedRecipient(contact);

					// The adapter is given the row id cast to int, not the list position.
					fragment.contactsAdapter.selectPosition((int) id, false);
					view.setBackgroundResource(R.color.android_holo_blue_light);
					// contactsSource is known to be true in this branch, so this call passes true,
					// just as the account branch below does; the intent is built only after the
					// recipient has been added.
					final Intent showMessageIntent = ((MessageList) fragment.getActivity()).buildRecipientsIntent(fragment.contactsSource);
					fragment.getActivity().startActivityForResult(showMessageIntent, 1);
				} else {
					Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.TOAST_ERROR_CLICK_CONTACT_NO_ACCOUNT,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				final AccountType account = (AccountType) fragment.friendsAdapter.getItem(position);
				if (account != null) {
					((MessageList) fragment.getActivity()).connectAccounts();
					// For a keyed entry, the recipient id is the contactIdList value at the key's
					// position in keyList. The two lists must stay in step, and that value must
					// parse as a long. An unkeyed entry is added as the account itself.
					if (account.key != null)
						((MessageList) fragment.getActivity()).selectAccountById(
								Long.valueOf((String) ServiceNetworkMessaging.contactIdList.get(ServiceNetworkMessaging.keyList
										.indexOf(account.key))).longValue(), true);
					else
						((MessageList) fragment.getActivity()).addSelectedAccount(account);

					// As in the contacts branch, the selection is keyed by the row id, and the row
					// is painted highlighted directly without waiting for a rebind.
					fragment.friendsAdapter.setItemSelected((int) id, false);
					view.setBackgroundResource(R.color.android_holo_blue_light);
					final Intent showMessageIntent = ((MessageList) fragment.getActivity()).buildRecipientsIntent(true);
					fragment.getActivity().startActivityForResult(showMessageIntent, 1);
				} else {
					Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.TOAST_ERROR_CLICK_CONTACT_NO_ACCOUNT,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (fragment.contactsSource) {
				// When nothing is selected yet, the activity's selection is cleared first, so the
				// first toggle starts a fresh set of recipients.
				if (fragment.contactsAdapter.selectedCount() == 0)
					((MessageList) fragment.getActivity()).clearSelection(fragment.contactsSource);

				// A true result is treated as the row now being selected and adds the recipient;
				// false removes it again.
				if (fragment.contactsAdapter.toggleSelection((int) id)) {
					final ContactEntry contact = (ContactEntry) fragment.contactsAdapter.getItem(position);
					// A contact with no accounts is toggled straight back, so the adapter's count
					// and the activity's recipients stay matched, and the return skips the
					// button-bar update below.
					if (contact == null || contact.accountCount == 0) {
						fragment.contactsAdapter.toggleSelection((int) id);
						view.setBackgroundResource(R.color.transparent);
						Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.TOAST_ERROR_CLICK_CONTACT_NO_ACCOUNT,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						((MessageList) fragment.getActivity()).addSelectedRecipient(contact);
						view.setBackgroundResource(R.color.android_holo_blue_light);
					}
				} else {
					((MessageList) fragment.getActivity()).removeFromSelection(fragment.contactsAdapter.getItem(position),
							fragment.contactsSource);
					view.setBackgroundResource(R.color.transparent);
				}

				// The bar fades in only while it is INVISIBLE and fades out only while it is not,
				// so repeated taps don't restart the animation; the counter is rewritten on every
				// tap while something is selected, e.g. a third selected row sets it to 3.
				if (fragment.contactsAdapter.selectedCount() > 0) {
					LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
					if (buttons.getVisibility() == View.INVISIBLE) {
						buttons.setEnabled(true);
						buttons.setVisibility(View.VISIBLE);

						// setFillAfter keeps the final alpha after the 300 ms animation ends.
						AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
						fadeIn.setDuration(300);
						fadeIn.setFillAfter(true);
						buttons.startAnimation(fadeIn);
					}
					((MessageList) fragment.getActivity()).getWriteMessageCounter().setText(
							Integer.toString(fragment.contactsAdapter.selectedCount()));

				} else {
					LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
					if (buttons.getVisibility() != View.INVISIBLE) {
						buttons.setEnabled(false);
						buttons.setVisibility(View.INVISIBLE);

						AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
						fadeOut.setDuration(300);
						fadeOut.setFillAfter(true);
						buttons.startAnimation(fadeOut);
					}
				}
			} else {
				// Same flow as the contacts branch, but with friendsAdapter and AccountType
				// entries; here only a null entry is refused.
				if (fragment.friendsAdapter.getSelectedCount() == 0)
					((MessageList) fragment.getActivity()).clearSelection(true);

				if (fragment.friendsAdapter.toggleSelection((int) id)) {
					final AccountType entry = (AccountType) fragment.friendsAdapter.getItem(position);
					if (entry == null) {
						// A null entry is toggled back and reported with the same toast as a
						// contact with no account.
						fragment.friendsAdapter.toggleSelection((int) id);
						view.setBackgroundResource(R.color.transparent);
						Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.TOAST_ERROR_CLICK_CONTACT_NO_ACCOUNT,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						if (entry.key != null)
							((MessageList) fragment.getActivity()).selectAccountById(
									Long.valueOf((String) ServiceNetworkMessaging.contactIdList.get(ServiceNetworkMessaging.keyList
											.indexOf(entry.key))).longValue(), true);
						else
							((MessageList) fragment.getActivity()).addSelectedAccount(entry);
						view.setBackgroundResource(R.color.android_holo_blue_light);
					}
				} else {
					final AccountType entry = (AccountType) fragment.friendsAdapter.getItem(position);
					// Removal matches the add. Keyed entries are removed by their contactIdList
					// value. Others are removed by the negated account id, e.g. id 42 is removed
					// as -42.
					if (entry.key != null)
						((MessageList) fragment.getActivity()).removeRecipientById(
								Long.valueOf((String) ServiceNetworkMessaging.contactIdList.get(ServiceNetworkMessaging.keyList
										.indexOf(entry.key))).longValue());
					else
						((MessageList) fragment.getActivity()).removeRecipientById(entry.id * -1L);
					view.setBackgroundResource(R.color.transparent);
				}

				// The bar logic repeats the contacts branch, using the friends adapter's selected
				// count.
				if (fragment.friendsAdapter.getSelectedCount() > 0) {
					LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
					if (buttons.getVisibility() == View.INVISIBLE) {
						buttons.setEnabled(true);
						buttons.setVisibility(View.VISIBLE);

						AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
						fadeIn.setDuration(300);
						fadeIn.setFillAfter(true);
						buttons.startAnimation(fadeIn);
					}
					((MessageList) fragment.getActivity()).getWriteMessageCounter().setText(
							Integer.toString(fragment.friendsAdapter.getSelectedCount()));

				} else {
					LinearLayout buttons = ((MessageList) fragment.getActivity()).getWriteMessageLayout();
					if (buttons.getVisibility() != View.INVISIBLE) {
						buttons.setEnabled(false);
						buttons.setVisibility(View.INVISIBLE);

						AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
						fadeOut.setDuration(300);
						fadeOut.setFillAfter(true);
						buttons.startAnimation(fadeOut);
					}
				}
			}
		}
	}
}
