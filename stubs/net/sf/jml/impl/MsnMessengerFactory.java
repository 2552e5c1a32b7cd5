/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.impl;

import net.sf.jml.MsnMessenger;

public final class MsnMessengerFactory
{
    private MsnMessengerFactory() {}

    /** A messenger for an account of the in-process network; login checks the password. */
    public static MsnMessenger createMsnMessenger(String email, String password) { return new MsnMessenger(email, password); }
}
