/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

/** Protocol versions a messenger offers; the in-process network speaks one. */
public enum MsnProtocol { MSNP8, MSNP12, MSNP15 }
