/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.message;

/** A message from the network itself; the in-process network sends none. */
public class MsnSystemMessage {}
