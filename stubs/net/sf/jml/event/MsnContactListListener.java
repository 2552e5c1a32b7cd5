/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.event;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnContactPending;
import net.sf.jml.MsnGroup;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;

/** The in-process network calls the list, status, personal-message and owner callbacks; it has no groups or approvals. */
public interface MsnContactListListener
{
    void contactListInitCompleted(MsnMessenger messenger);

    void contactListSyncCompleted(MsnMessenger messenger);

    void contactStatusChanged(MsnMessenger messenger, MsnContact contact);

    void contactPersonalMessageChanged(MsnMessenger messenger, MsnContact contact);

    void ownerStatusChanged(MsnMessenger messenger);

    void ownerDisplayNameChanged(MsnMessenger messenger);

    void contactAddedMe(MsnMessenger messenger, MsnContact contact);

    void contactAddedMe(MsnMessenger messenger, MsnContactPending[] pending);

    void contactRemovedMe(MsnMessenger messenger, MsnContact contact);

    void contactAddCompleted(MsnMessenger messenger, MsnContact contact, MsnList list);

    void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact, MsnList list);

    void groupAddCompleted(MsnMessenger messenger, MsnGroup group);

    void groupRemoveCompleted(MsnMessenger messenger, MsnGroup group);

    void contactAddInGroupCompleted(MsnMessenger messenger, MsnContact contact, MsnGroup group);

    void contactRemoveFromGroupCompleted(MsnMessenger messenger, MsnContact contact, MsnGroup group);
}
