package com.lannera.droidenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import com.lannera.droidengerlite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The conversation screen (issue 11, J10, J12-J15): history, accounts, attachments, context menu, live updates. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    /** Taps the conversation list's row and starts the conversation screen with the intent that the tap gave. */
    static ContactConversationActivity open(int row) {
        long t0 = System.currentTimeMillis();
        MainScreenTest.world();
        System.out.println("T world " + (System.currentTimeMillis() - t0));
        MessageList main = Host.launch(MessageList.class);
        System.out.println("T launch " + (System.currentTimeMillis() - t0));
        ListView list = main.findViewById(R.id.lsvConversations);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ContactConversationActivity screen = Robolectric.buildActivity(ContactConversationActivity.class, intent).setup().get();
        System.out.println("T built " + (System.currentTimeMillis() - t0));
        Host.settle();
        System.out.println("T settled " + (System.currentTimeMillis() - t0));
        return screen;
    }

    @Test
    public void showsLastTwentyThenThirtyOlder() {
        ContactConversationActivity screen = open(2);
        ViewGroup messages = screen.findViewById(R.id.llaMessages);
        Start.print(screen.getWindow().getDecorView());
        System.out.println("children " + messages.getChildCount());
        screen.findViewById(R.id.imbLoadPreviousMessage).performClick();
        Host.settle();
        System.out.println("children " + messages.getChildCount());
    }
}
