/*
 * Plain holder for an InfoAppActivity's icon and license buttons; both fields start null and are
 * set from outside.
 */
package com.lannera.droidenger;

import android.widget.Button;
import android.widget.ImageButton;

final class InfoAppViewHolder {
	final InfoAppActivity activity;

	ImageButton iconButton;
	Button licenseButton;

	private InfoAppViewHolder(InfoAppActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored; this constructor only forwards to the private one.
	 */
	InfoAppViewHolder(InfoAppActivity activity, byte unused) {
		this(activity);
	}
}
