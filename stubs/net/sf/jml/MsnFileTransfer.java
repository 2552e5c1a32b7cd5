/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

import java.io.File;

/** One side of a file offer. Nothing accepts offers here, so a transfer only waits or ends cancelled or refused. */
public class MsnFileTransfer
{
    private final MsnMessenger messenger;
    private final MsnContact contact;
    private final File file;
    private final boolean sender;
    MsnFileTransfer other;
    private volatile MsnFileTransferState state = MsnFileTransferState.WAITING;

    MsnFileTransfer(MsnMessenger messenger, MsnContact contact, File file, boolean sender)
    {
        this.messenger = messenger;
        this.contact = contact;
        this.file = file;
        this.sender = sender;
    }

    public MsnFileTransferState getState() { return state; }

    public boolean isSender() { return sender; }

    /** The other party. */
    public MsnContact getContact() { return contact; }

    public File getFile() { return file; }

    /** Ends a waiting transfer: this side is CANCELED, and a sender whose offer is turned down sees REFUSED. */
    public void cancel()
    {
        synchronized (MsnMessenger.ACCOUNTS)
        {
            if (state != MsnFileTransferState.WAITING) return;
            state = MsnFileTransferState.CANCELED;
            other.state = sender ? MsnFileTransferState.CANCELED : MsnFileTransferState.REFUSED;
        }
        messenger.finished(this);
        other.messenger.finished(other);
    }
}
