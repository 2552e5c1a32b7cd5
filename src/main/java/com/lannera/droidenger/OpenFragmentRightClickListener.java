/*
 * Opens the new-message fragment with the non-contacts source. Like the left variant, it refreshes
 * presences, disables the controls and fades them, but the fragment slides in from the right
 * through SlideRightAnimationListener.
 */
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
		// Runs only while the new-message fragment is hidden. Controls are disabled before the fade starts.
		if(!activity.newMessageFragment.isVisible()) {
			if(activity.bound) {
				activity.service.refreshAllPresences();
				if(ServiceNetworkMessaging.shouldShowTips()) {
					activity.pendingCancel = true;
					// The second argument is false here and true in the left variant.
					activity.newMessageFragment.showTips(true, false);
				}
			}

			ArrayList contactLists = null;

			contactLists = activity.service.allFriends;

			// false selects the non-contacts source, and no list is passed, unlike the left
			// variant.
			activity.newMessageFragment.setDataSource(false, null);
			activity.conversationsFragment.getCenterControl().setEnabled(false);
			activity.conversationsFragment.getLeftControl().setEnabled(false);
			activity.conversationsFragment.getRightControl().setEnabled(false);
			activity.views.newMessageButton.setEnabled(false);
			activity.views.onlineFriendsButton.setEnabled(false);

			// The buttons fade fully out and keep that state; the content view dims to 0.1 over
			// the same 300 ms.
			Animation flyAndFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			flyAndFadeAnimation.setDuration(300);
			flyAndFadeAnimation.setFillAfter(true);

			Animation alphaAnimation = new AlphaAnimation(1f, 0.1f);
			alphaAnimation.setDuration(300);
			alphaAnimation.setFillAfter(true);
			// Only the content fade has the listener, so the fragment is shown once, after that
			// animation ends.
			alphaAnimation.setAnimationListener(new SlideRightAnimationListener(this, alphaAnimation));
			activity.views.newMessageButton.startAnimation(flyAndFadeAnimation);
			activity.views.onlineFriendsButton.startAnimation(flyAndFadeAnimation);
			activity.conversationsFragment.getContentView().startAnimation(alphaAnimation);
		}
	}
}
