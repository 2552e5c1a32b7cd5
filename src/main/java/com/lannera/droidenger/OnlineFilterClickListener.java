/*
 * Applies the online filter to the fragment's account adapter when its toggle is clicked. Nothing
 * happens until the fragment has accounts. Otherwise the page presence is refreshed and
 * filterOnline takes the toggle state. The filter key comes from both toggles: both on gives
 * FILTER_SYNCHROFILTER_ONLINE, one on gives FILTER_ONLINE or FILTER_SYNCHRO, and both off gives
 * null.
 */
package com.lannera.droidenger;

import android.view.View;
import android.widget.ToggleButton;

final class OnlineFilterClickListener implements View.OnClickListener {

	final private ContactsAccountFragment owner;

	OnlineFilterClickListener(ContactsAccountFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.accounts != null) {
			((ContactsAccountActivity)owner.getActivity()).refreshPagePresence(owner.index);
			ToggleButton originButton=(ToggleButton)v;
			if (originButton.isChecked()) {
				owner.filterOnline=true;
				if (owner.views.synchroToggle.isChecked()) {
					owner.adapter.getFilter().filter("FILTER_SYNCHROFILTER_ONLINE");
				} else {
					owner.adapter.getFilter().filter("FILTER_ONLINE");
				}
			} else {
				owner.filterOnline=false;
				if (owner.views.synchroToggle.isChecked()) {
					owner.adapter.getFilter().filter("FILTER_SYNCHRO");
				} else {
					owner.adapter.getFilter().filter(null);
				}
			}
		}
	}

}
