/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.event;

import java.util.Date;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnDatacastMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.message.MsnUnknownMessage;
import net.sf.jml.message.p2p.MsnP2PMessage;

/** The in-process network calls instantMessageReceived and controlMessageReceived; it carries no other kinds. */
public interface MsnMessageListener
{
    void instantMessageReceived(MsnSwitchboard switchboard, MsnInstantMessage message, MsnContact contact);

    void controlMessageReceived(MsnSwitchboard switchboard, MsnControlMessage message, MsnContact contact);

    void systemMessageReceived(MsnMessenger messenger, MsnSystemMessage message);

    void datacastMessageReceived(MsnSwitchboard switchboard, MsnDatacastMessage message, MsnContact contact);

    void unknownMessageReceived(MsnSwitchboard switchboard, MsnUnknownMessage message, MsnContact contact);

    void offlineMessageReceived(String body, String contentType, String encoding, Date date, MsnContact contact);

    void p2pMessageReceived(MsnSwitchboard switchboard, MsnP2PMessage message, MsnContact contact);
}
