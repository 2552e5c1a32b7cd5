/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

/** A contact group; the in-process network has no groups. */
public class MsnGroup {}
