/*
 * Stand-in for com.jess.ui's item click listener type (shrunk name z): called with the clicked
 * item's view and its position in the adapter.
 */
package com.jess.ui;

import android.view.View;
import android.widget.AdapterView;

public interface z extends AdapterView.OnItemClickListener {

	void a(View view, int position);

	@Override
	default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		a(view, position);
	}
}
