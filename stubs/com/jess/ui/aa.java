/*
 * Stand-in for com.jess.ui's item long click listener type (shrunk name aa): called with the
 * item's position and id in the adapter; true consumes the long click.
 */
package com.jess.ui;

import android.view.View;
import android.widget.AdapterView;

public interface aa extends AdapterView.OnItemLongClickListener {

	boolean a(int position, long id);

	@Override
	default boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return a(position, id);
	}
}
