/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.message.p2p;

/** The worker of a display picture retrieval; the in-process network needs none and passes null. */
public class DisplayPictureRetrieveWorker {}
