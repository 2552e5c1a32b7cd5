/*
 * Stand-in for com.jess.ui.TwoWayGridView (the two-way grid view library, not served by any
 * registry reached here). Only what the app calls: it is built from a layout, and Android's own
 * GridView lays the adapter's items out in a grid, scrolls, keeps the selection and the first
 * visible position. Item clicks and long clicks reach the TwoWayAdapterView listeners, which
 * are AdapterView listeners.
 */
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class TwoWayGridView extends GridView {

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
