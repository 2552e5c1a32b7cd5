/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.message.p2p;

/** A peer-to-peer message; the in-process network hands display pictures over directly. */
public class MsnP2PMessage {}
