package com.lannera.droidenger;

/**
 * Page-change listener for ContactsAccountActivity that reacts to no event.
 */
final class AccountPageChangeListener extends
		android.support.v4.view.ViewPager.SimpleOnPageChangeListener {
	final ContactsAccountActivity activity;

	AccountPageChangeListener(ContactsAccountActivity act) {
		this.activity = act;
	}

	@Override
	public final void onPageSelected(int index) {
		// Nothing to do on this page event
	}
}
