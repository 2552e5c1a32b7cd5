package com.lannera.droidenger;

import android.content.Intent;
import android.view.View;

/**
 * Opens UserProfileManagerActivity for a result with request code 0, unlike the request code 1
 * used when conversations are opened.
 */
final class ProfileButtonClickListener implements View.OnClickListener {

	final private ConversationsFragment owner;

	ProfileButtonClickListener(ConversationsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Intent profileIntent=new Intent(owner.getActivity(), UserProfileManagerActivity.class);
		owner.getActivity().startActivityForResult(profileIntent, 0);
	}

}
