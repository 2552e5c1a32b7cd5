/*
 * Finishes OpenFragmentRightClickListener's fade: when the content animation ends, it detaches
 * itself, resets the new-message list and shows that fragment with a slide-in from the right.
 */
package com.lannera.droidenger;

import android.view.animation.Animation;

import com.lannera.droidengerlite.R;

final class SlideRightAnimationListener implements Animation.AnimationListener {
	final OpenFragmentRightClickListener owner;
	private final Animation animation;

	SlideRightAnimationListener(OpenFragmentRightClickListener owner, Animation animation) {
		this.owner = owner;
		this.animation = animation;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		/*
		 * reset fragment list contents
		 */
		this.animation.setAnimationListener(null);
		// The listener is detached just before, so the stored animation no longer calls back here;
		// the list is reset before the fragment becomes visible.
		owner.activity.newMessageFragment.resetList();
		// The transaction is kept in the activity's fragmentTransaction field.
		owner.activity.fragmentTransaction = owner.activity.getSupportFragmentManager().beginTransaction();
		// The enter animation slides in from the right; 0 means no exit animation.
		owner.activity.fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right_animation, 0);
		owner.activity.fragmentTransaction.show(owner.activity.newMessageFragment);
		owner.activity.fragmentTransaction.commit();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
