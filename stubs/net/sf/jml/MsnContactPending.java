/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

/** A contact waiting for approval; contacts are added directly in the in-process network. */
public class MsnContactPending {}
