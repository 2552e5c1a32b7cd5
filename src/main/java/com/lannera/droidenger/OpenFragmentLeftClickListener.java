package com.lannera.droidenger;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

final class OpenFragmentLeftClickListener implements View.OnClickListener {
	final MessageList activity;

	OpenFragmentLeftClickListener(MessageList activity) {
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
					activity.contactsFragment.showTips(true, true);
				}
			}

			// The left side selects the contacts source with the service's contactList. Tips get
			// true here, false on the right.
			activity.contactsFragment.setDataSource(true, activity.service.contactList);
			activity.accountsFragment.getCenterControl().setEnabled(false);
			activity.accountsFragment.getLeftControl().setEnabled(false);
			activity.accountsFragment.getRightControl().setEnabled(false);
			activity.viewHolder.secondButton.setEnabled(false);
			activity.viewHolder.firstButton.setEnabled(false);

			Animation flyAndFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			flyAndFadeAnimation.setDuration(300);
			flyAndFadeAnimation.setFillAfter(true);

			Animation alphaAnimation = new AlphaAnimation(1f, 0.1f);
			alphaAnimation.setDuration(300);
			alphaAnimation.setFillAfter(true);
			// Only the content fade gets a listener, so the fragment change happens when that 300
			// ms fade ends.
			alphaAnimation.setAnimationListener(new SlideLeftAnimationListener(this, alphaAnimation));
			activity.viewHolder.secondButton.startAnimation(flyAndFadeAnimation);
			activity.viewHolder.firstButton.startAnimation(flyAndFadeAnimation);
			activity.accountsFragment.getContentView().startAnimation(alphaAnimation);
		}
	}
}
