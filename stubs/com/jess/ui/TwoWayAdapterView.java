/*
 * Stand-in for com.jess.ui.TwoWayAdapterView (the two-way grid view library, not served by any
 * registry reached here). Only its two item listener interfaces, which the app uses; both are
 * AdapterView listeners, so Android's GridView calls them.
 */
package com.jess.ui;

import android.view.View;
import android.widget.AdapterView;

public final class TwoWayAdapterView {

	private TwoWayAdapterView() {
	}

	/*
	 * Item click listener: called with the clicked item's view and its position in the adapter.
	 */
	public interface OnItemClickListener extends AdapterView.OnItemClickListener {

		void onItemClick(View view, int position);

		@Override
		default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onItemClick(view, position);
		}
	}

	/*
	 * Item long click listener: called with the item's position and id in the adapter; true
	 * consumes the long click.
	 */
	public interface OnItemLongClickListener extends AdapterView.OnItemLongClickListener {

		boolean onItemLongClick(int position, long id);

		@Override
		default boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return onItemLongClick(position, id);
		}
	}
}
