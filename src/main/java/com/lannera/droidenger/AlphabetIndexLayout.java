/*
 * Lays out the index letters taken from fragment.sectionLetters and, on each resize, divides its
 * height evenly among them. The text size of each label is set from that share.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AlphabetIndexLayout extends LinearLayout {
	final NewMessageFragment fragment;
	public int rowHeight;

	public AlphabetIndexLayout(NewMessageFragment f, Context context) {
		super(context);
		fragment = f;
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Labels are set only on the first layout, from 0x0. Later resizes only recompute
		// rowHeight.
		if (oldw == 0 && oldh == 0) {
			// Integer division: 520 px over 26 letters gives rowHeight 20 and a text size of 18
			// px; an empty sectionLetters would divide by zero.
			rowHeight = h / fragment.sectionLetters.length;
			for (int i = 0; i < fragment.sectionLetters.length; i++) {
				TextView item = (TextView) fragment.ui.indexLayout.getChildAt(i);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight - 2);
				// The first letter is shown as stored, while the others have 32 subtracted, which
				// turns lowercase ASCII into uppercase, e.g. 'a' (97) becomes 'A' (65).
				if (i == 0)
					item.setText(String.valueOf(fragment.sectionLetters[i]));
				else
					item.setText(String.valueOf((char) (fragment.sectionLetters[i] - 32)));
			}
		} else
			rowHeight = h / fragment.sectionLetters.length;
	}
}
