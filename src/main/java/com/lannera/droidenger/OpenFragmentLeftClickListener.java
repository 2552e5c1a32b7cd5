/*
 * Opens the new-message fragment with its contact list as data source. It refreshes presences,
 * disables the conversation controls and the two buttons, fades them, and leaves it to
 * SlideLeftAnimationListener to show the fragment with a slide-in from the left once the content
 * fade ends.
 */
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
		// Runs only while the new-message fragment is hidden. Controls are disabled before the fade starts.
		if(!activity.newMessageFragment.isVisible()) {
			// Presences and tips need the service; when unbound, only the UI steps below run.
			if(activity.bound) {
				activity.service.refreshAllPresences();
				if(ServiceNetworkMessaging.shouldShowTips()) {
					activity.pendingCancel = true;
					activity.newMessageFragment.showTips(true, true);
				}
			}

			activity.newMessageFragment.setDataSource(true, activity.service.contactList);
			activity.conversationsFragment.getCenterControl().setEnabled(false);
			activity.conversationsFragment.getLeftControl().setEnabled(false);
			activity.conversationsFragment.getRightControl().setEnabled(false);
			activity.views.newMessageButton.setEnabled(false);
			activity.views.onlineFriendsButton.setEnabled(false);

			// The buttons fade fully out and keep that state through setFillAfter; the content
			// view dims to 0.1 over the same 300 ms.
			Animation flyAndFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			flyAndFadeAnimation.setDuration(300);
			flyAndFadeAnimation.setFillAfter(true);

			Animation alphaAnimation = new AlphaAnimation(1f, 0.1f);
			alphaAnimation.setDuration(300);
			alphaAnimation.setFillAfter(true);
			// Only the content fade has the listener, so the fragment is shown once, after that
			// animation ends.
			alphaAnimation.setAnimationListener(new SlideLeftAnimationListener(this, alphaAnimation));
			activity.views.newMessageButton.startAnimation(flyAndFadeAnimation);
			activity.views.onlineFriendsButton.startAnimation(flyAndFadeAnimation);
			activity.conversationsFragment.getContentView().startAnimation(alphaAnimation);
		}
	}
}
