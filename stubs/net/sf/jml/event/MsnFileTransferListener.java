/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.event;

import net.sf.jml.MsnFileTransfer;

/** The in-process network calls fileTransferRequestReceived and fileTransferFinished; no transfer is ever accepted, so none starts. */
public interface MsnFileTransferListener
{
    void fileTransferRequestReceived(MsnFileTransfer transfer);

    void fileTransferStarted(MsnFileTransfer transfer);

    void fileTransferProcess(MsnFileTransfer transfer);

    void fileTransferFinished(MsnFileTransfer transfer);
}
