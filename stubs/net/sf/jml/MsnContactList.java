/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

import java.util.ArrayList;
import java.util.List;

/** The contacts an account lists. */
public class MsnContactList
{
    final List<MsnContact> contacts = new ArrayList<MsnContact>();

    public MsnContact[] getContacts()
    {
        synchronized (MsnMessenger.ACCOUNTS)
        {
            return contacts.toArray(new MsnContact[0]);
        }
    }

    public MsnContact getContactByEmail(Email email)
    {
        for (MsnContact contact : getContacts()) if (contact.email.getEmailAddress().equalsIgnoreCase(email.getEmailAddress())) return contact;
        return null;
    }
}
