/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

import net.sf.jml.message.p2p.DisplayPictureRetrieveWorker;

/** Receives a display picture asked for with MsnMessenger.retrieveDisplayPicture. */
public interface DisplayPictureListener
{
    enum ResultStatus { GOOD, FILE_NOT_FOUND }

    void notifyMsnObjectRetrieval(MsnMessenger messenger, DisplayPictureRetrieveWorker worker, MsnObject msnObject, ResultStatus result, byte[] data, Object context);
}
