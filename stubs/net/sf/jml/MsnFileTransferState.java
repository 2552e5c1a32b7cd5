/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

public enum MsnFileTransferState { WAITING, COMPLETED, REFUSED, CANCELED, FAILED }
