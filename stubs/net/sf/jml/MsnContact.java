/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

/** An account of the in-process network, as its contacts see it. */
public class MsnContact
{
    final Email email;
    volatile String password;
    final MsnContactList list = new MsnContactList();
    /** The messenger logged in to this account, or null. */
    MsnMessenger online;
    MsnUserStatus status = MsnUserStatus.ONLINE;
    volatile String displayName, personalMessage;
    volatile MsnObject avatar;

    MsnContact(String email)
    {
        this.email = Email.parseStr(email);
        displayName = email;
    }

    public Email getEmail() { return email; }

    /** OFFLINE while the account is logged out or hidden. */
    public MsnUserStatus getStatus()
    {
        synchronized (MsnMessenger.ACCOUNTS)
        {
            return online == null || status == MsnUserStatus.HIDE ? MsnUserStatus.OFFLINE : status;
        }
    }

    public String getDisplayName() { return displayName; }

    public String getPersonalMessage() { return personalMessage; }

    public MsnObject getAvatar() { return avatar; }
}
