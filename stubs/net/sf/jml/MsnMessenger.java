/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.sf.jml.event.MsnContactListListener;
import net.sf.jml.event.MsnFileTransferListener;
import net.sf.jml.event.MsnMessageListener;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.event.MsnSwitchboardListener;
import net.sf.jml.exception.IncorrectPasswordException;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnInstantMessage;

/**
 * A messenger on a small MSN network kept inside the process. register and addContact set up its
 * accounts and contact lists. Each messenger calls its listeners in order on a thread of its own,
 * after the call that caused the event has returned.
 */
public class MsnMessenger
{
    /** The accounts by lower-case address; also the lock of all network state. */
    static final Map<String, MsnContact> ACCOUNTS = new HashMap<String, MsnContact>();

    private final String email, password;
    private final Owner owner = new Owner();
    private final Connection connection = new Connection();
    /** The account, once logged in. */
    private volatile MsnContact me;
    private MsnUserStatus initStatus = MsnUserStatus.ONLINE;
    private String initDisplayName;
    private MsnObject initPicture;
    private final Map<String, MsnSwitchboard> switchboards = new HashMap<String, MsnSwitchboard>();
    private final List<MsnMessengerListener> messengerListeners = new CopyOnWriteArrayList<MsnMessengerListener>();
    private final List<MsnContactListListener> contactListListeners = new CopyOnWriteArrayList<MsnContactListListener>();
    private final List<MsnMessageListener> messageListeners = new CopyOnWriteArrayList<MsnMessageListener>();
    private final List<MsnSwitchboardListener> switchboardListeners = new CopyOnWriteArrayList<MsnSwitchboardListener>();
    private final List<MsnFileTransferListener> fileTransferListeners = new CopyOnWriteArrayList<MsnFileTransferListener>();
    private final Executor events = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
        Thread thread = new Thread(r, "MSN " + MsnMessenger.this.email);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * In the library MsnMessenger is an interface made by MsnMessengerFactory; here it is a class
     * built directly, and it opens no network connection.
     */
    public MsnMessenger(String email, String password)
    {
        this.email = email;
        this.password = password;
    }

    /** Adds an account to the network, or gives an existing one a new password. */
    public static void register(String email, String password)
    {
        // register and addContact have no counterpart in the library, where accounts and contact
        // lists live on the servers.
        synchronized (ACCOUNTS)
        {
            MsnContact account = ACCOUNTS.get(key(email));
            if (account == null) ACCOUNTS.put(key(email), account = new MsnContact(email));
            account.password = password;
        }
    }

    /** Puts the registered account contact on the contact list of the registered account. */
    public static void addContact(String account, String contact)
    {
        synchronized (ACCOUNTS)
        {
            ACCOUNTS.get(key(account)).list.contacts.add(ACCOUNTS.get(key(contact)));
        }
    }

    static String key(String email) { return email.trim().toLowerCase(Locale.ENGLISH); }

    public Owner getOwner() { return owner; }

    public Connection getConnection() { return connection; }

    /** The account's contacts; empty before login. */
    public MsnContactList getContactList() { return me == null ? new MsnContactList() : me.list; }

    /** The network speaks one protocol, whatever is offered. */
    public void setSupportedProtocol(MsnProtocol[] protocols) {}

    /** No traffic goes over a wire, so there is nothing to log. */
    public void setLogIncoming(boolean log) {}

    /**
     * Ignored, as is setLogIncoming, while the library logs the traffic in that direction when
     * these are set.
     */
    public void setLogOutgoing(boolean log) {}

    /**
     * Checks the password and logs in. The listeners then hear loginCompleted, the contact list
     * callbacks and the presence of the visible contacts, or exceptionCaught with an
     * IncorrectPasswordException. An earlier login to the account is logged out.
     */
    public void login()
    {
        events.execute(() -> {
            MsnContact account;
            MsnMessenger replaced = null;
            synchronized (ACCOUNTS)
            {
                account = ACCOUNTS.get(key(email));
                if (account != null && account.password.equals(password))
                {
                    replaced = account.online;
                    account.online = this;
                    account.status = initStatus;
                    if (initDisplayName != null) account.displayName = initDisplayName;
                    if (initPicture != null) account.avatar = initPicture;
                    me = account;
                } else account = null;
            }
            if (account == null)
            {
                each(messengerListeners, l -> l.exceptionCaught(this, new IncorrectPasswordException()));
                return;
            }
            if (replaced != null && replaced != this) replaced.loggedOut();
            each(messengerListeners, l -> l.loginCompleted(this));
            each(contactListListeners, l -> l.contactListInitCompleted(this));
            each(contactListListeners, l -> l.contactListSyncCompleted(this));
            for (MsnContact contact : account.list.getContacts())
            {
                if (contact.getStatus() == MsnUserStatus.OFFLINE) continue;
                each(contactListListeners, l -> l.contactStatusChanged(this, contact));
                if (contact.getPersonalMessage() != null) each(contactListListeners, l -> l.contactPersonalMessageChanged(this, contact));
            }
            tellWatchers(false);
        });
    }

    /** Goes offline; the listeners hear logout, and the contacts see the account offline. */
    public void logout()
    {
        synchronized (ACCOUNTS)
        {
            if (!isOnline()) return;
            me.online = null;
        }
        tellWatchers(false);
        loggedOut();
    }

    private void loggedOut()
    {
        synchronized (ACCOUNTS)
        {
            switchboards.clear();
        }
        fire(messengerListeners, l -> l.logout(this));
    }

    private boolean isOnline() { return me != null && me.online == this; }

    /** Sends a text to a visible contact, opening a switchboard with it first if there is none. */
    public void sendText(Email to, String text)
    {
        MsnSwitchboard switchboard = switchboard(to.getEmailAddress());
        if (switchboard != null) switchboard.send(new MsnInstantMessage(text));
    }

    /** Offers a file to a contact that is logged in; it hears fileTransferRequestReceived. Null when it can't be reached. */
    public MsnFileTransfer sendFile(Email to, File file)
    {
        MsnContact peer;
        MsnMessenger other;
        synchronized (ACCOUNTS)
        {
            peer = ACCOUNTS.get(key(to.getEmailAddress()));
            other = peer == null ? null : peer.online;
            if (!isOnline() || other == null) return null;
        }
        MsnFileTransfer sending = new MsnFileTransfer(this, peer, file, true), receiving = new MsnFileTransfer(other, me, file, false);
        sending.other = receiving;
        receiving.other = sending;
        other.fire(other.fileTransferListeners, l -> l.fileTransferRequestReceived(receiving));
        return sending;
    }

    void finished(MsnFileTransfer transfer) { fire(fileTransferListeners, l -> l.fileTransferFinished(transfer)); }

    /** This messenger's switchboard with the visible account at address, started on first use. */
    MsnSwitchboard switchboard(String address)
    {
        MsnSwitchboard switchboard;
        synchronized (ACCOUNTS)
        {
            MsnContact peer = ACCOUNTS.get(key(address));
            if (!isOnline() || peer == null || peer.getStatus() == MsnUserStatus.OFFLINE) return null;
            switchboard = switchboards.get(key(address));
            if (switchboard != null) return switchboard;
            switchboards.put(key(address), switchboard = new MsnSwitchboard(this, peer));
        }
        final MsnSwitchboard started = switchboard;
        fire(switchboardListeners, l -> l.switchboardStarted(started));
        return switchboard;
    }

    /** Hands a message to the messenger logged in to peer, through its switchboard with this account. */
    void deliver(MsnContact peer, Object message)
    {
        MsnMessenger other;
        MsnContact from;
        synchronized (ACCOUNTS)
        {
            other = peer.online;
            from = isOnline() ? me : null;
        }
        final MsnSwitchboard back = other == null || from == null ? null : other.switchboard(from.email.getEmailAddress());
        if (back == null) return;
        other.fire(other.messageListeners, l -> {
            if (message instanceof MsnInstantMessage) l.instantMessageReceived(back, (MsnInstantMessage) message, from);
            else l.controlMessageReceived(back, (MsnControlMessage) message, from);
        });
    }

    /** Hands over the bytes of a picture whose account is visible; otherwise FILE_NOT_FOUND and no data. */
    public void retrieveDisplayPicture(MsnObject picture, DisplayPictureListener listener)
    {
        events.execute(() -> {
            boolean found = false;
            synchronized (ACCOUNTS)
            {
                for (MsnContact account : ACCOUNTS.values()) found |= account.avatar == picture && account.getStatus() != MsnUserStatus.OFFLINE;
            }
            // The worker is always null here, while the library passes the
            // DisplayPictureRetrieveWorker that fetched the picture.
            listener.notifyMsnObjectRetrieval(this, null, picture, found ? DisplayPictureListener.ResultStatus.GOOD : DisplayPictureListener.ResultStatus.FILE_NOT_FOUND, found ? picture.data : null, null);
        });
    }

    /** Tells the other logged-in accounts that list this one of its status, or of its personal message. */
    private void tellWatchers(boolean personalMessage)
    {
        final MsnContact account = me;
        List<MsnMessenger> watchers = new ArrayList<MsnMessenger>();
        synchronized (ACCOUNTS)
        {
            for (MsnContact other : ACCOUNTS.values()) if (other.online != null && other != account && other.list.contacts.contains(account)) watchers.add(other.online);
        }
        for (MsnMessenger m : watchers) m.fire(m.contactListListeners, personalMessage ? l -> l.contactPersonalMessageChanged(m, account) : l -> l.contactStatusChanged(m, account));
    }

    private <L> void fire(List<L> listeners, Consumer<L> call) { events.execute(() -> each(listeners, call)); }

    private static <L> void each(List<L> listeners, Consumer<L> call)
    {
        for (L listener : listeners)
        {
            try
            {
                call.accept(listener);
            } catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void addMessengerListener(MsnMessengerListener l) { messengerListeners.add(l); }

    public void removeMessengerListener(MsnMessengerListener l) { messengerListeners.remove(l); }

    public void addContactListListener(MsnContactListListener l) { contactListListeners.add(l); }

    public void removeContactListListener(MsnContactListListener l) { contactListListeners.remove(l); }

    public void addMessageListener(MsnMessageListener l) { messageListeners.add(l); }

    public void removeMessageListener(MsnMessageListener l) { messageListeners.remove(l); }

    public void addSwitchboardListener(MsnSwitchboardListener l) { switchboardListeners.add(l); }

    public void removeSwitchboardListener(MsnSwitchboardListener l) { switchboardListeners.remove(l); }

    public void addFileTransferListener(MsnFileTransferListener l) { fileTransferListeners.add(l); }

    public void removeFileTransferListener(MsnFileTransferListener l) { fileTransferListeners.remove(l); }

    /** The account as its own messenger sets it. The setters without Init act while logged in only. */
    public final class Owner
    {
        public Email getEmail() { return Email.parseStr(email); }

        public void setInitStatus(MsnUserStatus status) { initStatus = status; }

        public void setInitDisplayName(String name) { initDisplayName = name; }

        public void setInitDisplayPicture(MsnObject picture) { initPicture = picture; }

        public void setStatus(MsnUserStatus status)
        {
            if (!isOnline()) return;
            me.status = status;
            fire(contactListListeners, l -> l.ownerStatusChanged(MsnMessenger.this));
            tellWatchers(false);
        }

        public void setDisplayName(String name)
        {
            if (!isOnline()) return;
            me.displayName = name;
            fire(contactListListeners, l -> l.ownerDisplayNameChanged(MsnMessenger.this));
            tellWatchers(false);
        }

        public void setPersonalMessage(String message)
        {
            if (!isOnline()) return;
            me.personalMessage = message;
            tellWatchers(true);
        }
    }

    /** The link to the network, which lives in this process. */
    public static final class Connection
    {
        /**
         * A fixed loopback address, while the library gives the address of the server it is
         * connected to.
         */
        public String getRemoteIP() { return "127.0.0.1"; }
    }
}
