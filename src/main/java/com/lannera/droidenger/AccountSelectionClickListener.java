package com.lannera.droidenger;

import android.view.View;
import android.widget.AdapterView;

final class AccountSelectionClickListener implements AdapterView.OnItemClickListener {
	final AccountSelectionDialog fragment;

	AccountSelectionClickListener(AccountSelectionDialog selectionDialog) {
		fragment = selectionDialog;
	}

	@Override
	public final void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
		// When the user picks an own account, the list holds only the userAccountIndexes subset. The tapped position
		// is therefore mapped back to the original account index.
		if (fragment.userAccountChoice)
			((ContactConversationActivity) fragment.getActivity()).setOptionValue(fragment.recipientsIndex,
					fragment.userAccountIndexes[position], fragment.userAccountChoice);
		else
			((ContactConversationActivity) fragment.getActivity()).setOptionValue(fragment.recipientsIndex, position,
					fragment.userAccountChoice);
		fragment.dismiss();
	}
}
