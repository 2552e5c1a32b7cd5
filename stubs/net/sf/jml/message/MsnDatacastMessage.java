/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.message;

/** A nudge or wink; the in-process network carries none. */
public class MsnDatacastMessage {}
