/*
 * Handles touches on the index strip: a press or drag highlights the letter cell under the finger
 * and scrolls the fragment's contact list to that letter's section start, and lifting the finger
 * clears the highlight. It reads the fragment's indexLetters and sectionStarts and shares
 * selectedIndex with it, so those arrays must exist and have one entry per letter before the first
 * touch.
 */
package com.lannera.droidenger;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lannera.droidengerlite.R;

//OnTouchListener for alphabet index layout
final class IndexTouchListener implements View.OnTouchListener {
    private int touchY, hoveredIndex;
    /**
     * Letter count taken from sectionLetters on the first press, then kept.
     */
    private int sectionCount;
    private long lastMoveTime;

    final NewMessageFragment fragment;

    IndexTouchListener(NewMessageFragment fragment) {
        this.fragment = fragment;
        sectionCount = 0;
        lastMoveTime = 0;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch(event.getActionMasked()) {
            // No break: a press falls through to the move code, so touching a letter jumps to it
            // at once.
            case MotionEvent.ACTION_DOWN:
                if(sectionCount == 0)
                    sectionCount = fragment.sectionLetters.length;

            case MotionEvent.ACTION_MOVE:
                long currentTime = SystemClock.elapsedRealtime();
                long sinceLastMove = currentTime - lastMoveTime;

                // Events that arrive sooner are dropped, not queued, so a fast drag can skip
                // letters; lastMoveTime starting at 0 lets the first event through.
                if(sinceLastMove >= 100) { //Only scroll to position if 100ms elapsed
                    lastMoveTime = currentTime;
                    touchY = (int)event.getY();
                    // A touch below every cell's bottom edge maps to the last letter. Example:
                    // bottoms 40, 80 and 120 with touchY 90 give 2, touchY 10 gives 0, and touchY
                    // 200 also gives 2.
                    hoveredIndex = sectionCount - 1;

                    //We have a y coordinate to match against section position
                    for(int i = 0; i < sectionCount; i++) {
                        if(touchY < fragment.ui.indexLetters[i].getBottom()) {
                            hoveredIndex = i;
                            break;
                        }
                    }

                    //Remove past selection
                    if(fragment.selectedIndex != hoveredIndex) {
                        // -1 means no letter is lit, so there is no old highlight to clear.
                        if(fragment.selectedIndex >= 0)
                            fragment.ui.indexLetters[fragment.selectedIndex].setBackgroundResource(R.color.transparent);

                        //Select current
                        fragment.selectedIndex = hoveredIndex;
                        fragment.ui.indexLetters[fragment.selectedIndex].setBackgroundResource(R.color.android_holo_blue_dark);

                        fragment.ui.contactsList.setSelection(fragment.sectionStarts[fragment.selectedIndex]);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                if(fragment.selectedIndex >= 0) {
                    fragment.ui.indexLetters[fragment.selectedIndex].setBackgroundResource(R.color.transparent);
                    fragment.selectedIndex = -1;
                }

                break;
        }

        // Consuming every event keeps the move and up events coming to this listener.
        return true;
    }
}
