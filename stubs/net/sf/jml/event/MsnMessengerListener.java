/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

public interface MsnMessengerListener
{
    void loginCompleted(MsnMessenger messenger);

    void logout(MsnMessenger messenger);

    void exceptionCaught(MsnMessenger messenger, Throwable throwable);
}
