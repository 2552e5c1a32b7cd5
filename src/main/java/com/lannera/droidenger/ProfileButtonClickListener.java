package com.lannera.droidenger;

import android.content.Intent;
import android.view.View;

final class ProfileButtonClickListener implements View.OnClickListener {

	final private ConversationsFragment owner;

	ProfileButtonClickListener(ConversationsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		((MessageList)owner.k()).placeRequested=null;
		Intent mIntent=new Intent(owner.k(), UserProfileManagerActivity.class);
		owner.k().startActivityForResult(mIntent, 0);
	}

}
