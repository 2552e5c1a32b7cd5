package com.lannera.droidenger;

/**
 * Page-change listener for ContactsAccountActivity that reacts to no event.
 */
final class AccountPageChangeListener extends
		android.support.v4.view.ay {
	final ContactsAccountActivity activity;

	AccountPageChangeListener(ContactsAccountActivity act) {
		this.activity = act;
	}

	@Override
	public final void a(int index) {
		// Nothing to do on this page event
	}
}
