/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

/** A contact list kind; the in-process network keeps one list per account and names none. */
public class MsnList {}
