package com.lannera.droidenger;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Applies the synchro filter when its toggle is clicked, mirroring the online filter listener.
 * Once the fragment has accounts, it refreshes the page presence and stores the toggle state in
 * filterSynchro. It then picks the filter key from both toggles: both on gives
 * FILTER_SYNCHROFILTER_ONLINE, one on gives FILTER_SYNCHRO or FILTER_ONLINE, and both off gives
 * null.
 */
final class SynchroFilterClickListener implements View.OnClickListener {

	final private ContactsAccountFragment owner;

	SynchroFilterClickListener(ContactsAccountFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.accounts != null) {
			((ContactsAccountActivity)owner.getActivity()).refreshPagePresence(owner.index);
			ToggleButton originButton=(ToggleButton)v;
			if (originButton.isChecked()) {
				owner.filterSynchro=true;
				if (owner.views.onlineToggle.isChecked()) {
					owner.adapter.getFilter().filter("FILTER_SYNCHROFILTER_ONLINE");
				} else {
					owner.adapter.getFilter().filter("FILTER_SYNCHRO");
				}
			} else {
				owner.filterSynchro=false;
				if (owner.views.onlineToggle.isChecked()) {
					owner.adapter.getFilter().filter("FILTER_ONLINE");
				} else {
					owner.adapter.getFilter().filter(null);
				}
			}
		}

	}

}
