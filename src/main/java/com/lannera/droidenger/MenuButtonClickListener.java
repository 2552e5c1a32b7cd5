/*
 * Shows the main options popup menu anchored to the tapped view. The fourth item's checked state
 * mirrors the pref_key_show_tips preference, which counts as true when unset. Item clicks go to
 * the activity, so the owner fragment must be attached to a MessageList activity.
 */
package com.lannera.droidenger;

import android.content.SharedPreferences;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.lannera.droidengerlite.R;

final class MenuButtonClickListener implements View.OnClickListener {

	final private ConversationsFragment owner;

	MenuButtonClickListener(ConversationsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		PopupMenu popup=new PopupMenu(owner.getActivity().getApplicationContext(), v);
		MenuInflater inflater=popup.getMenuInflater();
		inflater.inflate(R.menu.menu_main_options_layout, popup.getMenu());
		SharedPreferences preferences=owner.getActivity().getSharedPreferences("general_preferences", 0);
		popup.getMenu().getItem(3).setChecked(preferences.getBoolean("pref_key_show_tips", true));
		popup.setOnMenuItemClickListener((MessageList)owner.getActivity());
		popup.show();
	}

}
