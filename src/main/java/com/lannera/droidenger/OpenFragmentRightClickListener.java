package com.lannera.droidenger;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.ArrayList;

final class OpenFragmentRightClickListener implements View.OnClickListener {
	final MessageList activity;

	OpenFragmentRightClickListener(MessageList activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Runs only when n() is false. Controls are disabled before the fade starts.
		if(!activity.contactsFragment.n()) {
			if(activity.serviceBound) {
				activity.service.connectAllAccounts();
				if(ServiceNetworkMessaging.shouldShowTips()) {
					activity.showContactTips();
					activity.contactsFragment.showTips(true, false);
				}
			}

			ArrayList contactLists = null;

			contactLists = activity.service.pendingLists;

			// The right side selects the non-contacts source with no list. Tips get false here,
			// true on the left.
			activity.contactsFragment.setDataSource(false, null);
			activity.accountsFragment.getCenterControl().setEnabled(false);
			activity.accountsFragment.getLeftControl().setEnabled(false);
			activity.accountsFragment.getRightControl().setEnabled(false);
			activity.viewHolder.secondButton.setEnabled(false);
			activity.viewHolder.firstButton.setEnabled(false);

			Animation flyAndFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			flyAndFadeAnimation.setDuration(300);
			// fillAfter keeps the faded alpha once the 300 ms run ends.
			flyAndFadeAnimation.setFillAfter(true);

			Animation alphaAnimation = new AlphaAnimation(1f, 0.1f);
			alphaAnimation.setDuration(300);
			alphaAnimation.setFillAfter(true);
			// Only the content fade gets a listener, so the fragment change happens when that 300
			// ms fade ends.
			alphaAnimation.setAnimationListener(new SlideRightAnimationListener(this, alphaAnimation));
			activity.viewHolder.secondButton.startAnimation(flyAndFadeAnimation);
			activity.viewHolder.firstButton.startAnimation(flyAndFadeAnimation);
			activity.accountsFragment.getContentView().startAnimation(alphaAnimation);
		}
	}
}
