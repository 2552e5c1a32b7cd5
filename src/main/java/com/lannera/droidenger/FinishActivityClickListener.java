/*
 * Click handler that ends the InfoAppActivity it was built with by calling its finish().
 */
package com.lannera.droidenger;

import android.view.View;

final class FinishActivityClickListener implements View.OnClickListener {
	final InfoAppActivity activity;

	FinishActivityClickListener(InfoAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
