/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.event;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnSwitchboard;

/** The in-process network calls switchboardStarted; its switchboards hold two parties from the start and stay open. */
public interface MsnSwitchboardListener
{
    void switchboardStarted(MsnSwitchboard switchboard);

    void switchboardClosed(MsnSwitchboard switchboard);

    void contactJoinSwitchboard(MsnSwitchboard switchboard, MsnContact contact);

    void contactLeaveSwitchboard(MsnSwitchboard switchboard, MsnContact contact);
}
