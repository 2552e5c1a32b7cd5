/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

import net.sf.jml.message.MsnControlMessage;

/** One side of a conversation between a messenger and one contact. */
public class MsnSwitchboard
{
    private final MsnMessenger messenger;
    private final MsnContact peer;

    MsnSwitchboard(MsnMessenger messenger, MsnContact peer)
    {
        this.messenger = messenger;
        this.peer = peer;
    }

    public MsnContact[] getAllContacts() { return new MsnContact[] { peer }; }

    /**
     * checkAck is ignored, since delivery is a direct in-process call.
     */
    public void sendMessage(MsnControlMessage message, boolean checkAck) { send(message); }

    void send(Object message) { messenger.deliver(peer, message); }
}
