package com.lannera.droidenger;

import android.view.View;
import android.widget.AdapterView;

final class AccountSelectionClickListener implements AdapterView.OnItemClickListener {
	final AccountSelectionDialog fragment;

	AccountSelectionClickListener(AccountSelectionDialog f) {
		fragment = f;
	}

	@Override
	public final void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
		// In user-data mode, the list holds only the userConnections subset. The tapped position
		// is therefore mapped back to the original account index.
		if (fragment.userData)
			((ContactConversationActivity) fragment.getActivity()).setOptionValue(fragment.recipientsIndex,
					fragment.userConnections[position], fragment.userData);
		else
			((ContactConversationActivity) fragment.getActivity()).setOptionValue(fragment.recipientsIndex, position,
					fragment.userData);
		fragment.dismiss();
	}
}
