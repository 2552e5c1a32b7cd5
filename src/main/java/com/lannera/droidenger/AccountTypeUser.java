/*
 * Extends AccountType with the live session state of one of the user's own accounts: a password,
 * an XMPP connection with its listeners or an MSN messenger with its handlers, contact and
 * presence maps, retry counters and locks. createConnection builds an XMPPConnection whose host,
 * port, service and options depend on the account type byte, but it does not connect it.
 * disconnect later detaches the listeners registered on that connection or messenger and drops the
 * references. The copy constructor turns a plain AccountType profile into a user object with no
 * session state.
 */
package com.lannera.droidenger;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnMessengerListener;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;

public class AccountTypeUser extends AccountType {

	//Compatible instance variables
	
    public String loginPassword = null;
    /**
     * disconnect only uses this connection for types other than 1 and 2.
     */
    public XMPPConnection xmppConnection = null;
    
    public ConnectionListener connectionListener = null;
    /**
     * One object serves as packet, roster and file-transfer listener, so disconnect removes it
     * from all three.
     */
    public XmppEventListener packetListener = null;
    public FileTransferManager fileTransferManager = null;

    
    //Windows instance variables
    public MsnMessenger messenger = null;
    public MsnMessengerListener messengerListener = null;
    /**
     * One handler is registered for contact-list, message, switchboard and file-transfer events,
     * and disconnect removes all four registrations.
     */
    public MsnEventListener messengerHandler = null;
    public HashMap switchboards = null;

    public MailSessionConfig mailSettings = null;
    
    //Other variables
    public boolean connected = false;
    
    public AvatarUpdateTask avatarTask = null;
    
    public Object reconnectData = null;
    
    public int retryCount = 0;
    public boolean accountRemoved = false;
    public boolean resetPresences = false;
    public byte savedStatus = 0;
    
    public ArrayList friendNames = null;
    public ArrayList friendList = null;
    
    public HashMap contactMap = null;
    public HashMap displayNames = null;
    public HashMap statusMap = null;
    public HashMap onlineMap = null;
    
    /**
     * lock and statusLock start null, and a synchronized block on either throws
     * NullPointerException until it is assigned.
     */
    public Object lock = null;
    
    public Object statusLock = null;
    
    
    /**
     * Repeats the field-initializer defaults. lowerDisplayName, lowerContactName, avatarHash and
     * avatarTime are left at the defaults declared in AccountType.
     */
    public AccountTypeUser() {
    	
    	this.id = -1;
	    this.name = null;
	    this.lowerName = null;
	    this.displayName = null;
	    this.type = -1;
	    this.status = 0;
	    this.statusMessage = null;
	    this.photo = null;
	    this.userAccount = null;
	    this.highlighted = false;
	    this.syncValue = -Integer.MAX_VALUE;
	    this.key = null;
	    this.contactName = null;
	    
	    this.loginPassword = null;
	    this.xmppConnection = null;
	    this.messenger = null;
	    this.connectionListener = null;
	    this.messengerListener = null;
	    this.packetListener = null;
	    this.messengerHandler = null;
	    this.fileTransferManager = null;
	    this.connected = false;
	    this.reconnectData = null;
	    this.avatarTask = null;
	    this.retryCount = 0;
	    this.accountRemoved = false;
	    this.resetPresences = false;
	    this.savedStatus = 0;
	    this.friendNames = null;
	    this.friendList = null;

	    this.contactMap = null;
	    this.displayNames = null;
	    this.statusMap = null;
	    this.onlineMap = null;
	    
	    this.switchboards = null;
	    this.lock = null;
	    this.statusLock = null;
    	
    	
    }
    
    
    /**
     * Copies only the profile fields of account. key, contactName and avatarHash keep their null
     * defaults, and all connection state starts cleared and disconnected.
     */
    public AccountTypeUser(AccountType account) {
        
    	// lowerDisplayName, lowerContactName and avatarTime are not copied either.
    	this.id = account.id;
	    this.name = account.name;
	    this.lowerName = account.lowerName;
	    this.displayName = account.displayName;
	    this.type = account.type;
	    this.status = account.status;
	    this.statusMessage = account.statusMessage;
	    this.photo = account.photo;
	    this.userAccount = account.userAccount;
	    this.highlighted = account.highlighted;
	    this.syncValue = account.syncValue;
	    
	    this.loginPassword = null;
	    this.xmppConnection = null;
	    this.messenger = null;
	    this.connectionListener = null;
	    this.messengerListener = null;
	    this.packetListener = null;
	    this.messengerHandler = null;
	    this.connected = false;
	    this.fileTransferManager = null;
	    this.reconnectData = null;
	    this.avatarTask = null;
	    this.retryCount = 0;
	    this.accountRemoved = false;
	    this.resetPresences = false;
	    this.savedStatus = 0;
	    this.friendNames = null;
	    this.friendList = null;

	    this.contactMap = null;
	    this.displayNames = null;
	    this.statusMap = null;
	    this.onlineMap = null;
	    
	    this.switchboards = null;
	    this.lock = null;
	    this.statusLock = null;
        
    }


    
	/**
	 * Returns a new, unconnected XMPPConnection whose server settings come from the type byte.
	 * Types with no case, such as 3 or 8, leave connection null, so callers must handle a null
	 * result.
	 */
	public static XMPPConnection createConnection (byte type, String login) {
		
		XMPPConnection connection = null;
		AndroidConnectionConfiguration connectionConfig = null;
		
		switch (type) {
		
		case 0:
			
			connectionConfig = new AndroidConnectionConfiguration("login.oscar.aol.com", 5190, "none");
			connection = new XMPPConnection(connectionConfig);
			
			break;
			
		case 1:
			
			connectionConfig = new AndroidConnectionConfiguration("xmpp.messenger.live.com", 5222, "messenger.live.com");
			connection = new XMPPConnection(connectionConfig);
			
			break;
			
		case 2:
			
			connectionConfig = new AndroidConnectionConfiguration("scs.msg.yahoo.com", 5222, "");
			connection = new XMPPConnection(connectionConfig);
			
			break;
			
		case 4:
			
			connectionConfig = new AndroidConnectionConfiguration("talk.google.com", 5222, "gmail");
			connection = new XMPPConnection(connectionConfig);
	
			break;
			
		case 5:
						
			connectionConfig = new AndroidConnectionConfiguration("talk.google.com", 5222, "gmail");
			
			// Cases 5, 7 and 9 apply these same six settings: TLS required, SASL login, no
			// automatic reconnection, no presence sent at login, stream compression, and the
			// roster loaded at login. The other cases keep the library defaults.
			connectionConfig.setSecurityMode(SecurityMode.required);
			connectionConfig.setSASLAuthenticationEnabled(true);
			connectionConfig.setReconnectionAllowed(false);
			connectionConfig.setSendPresence(false);
			connectionConfig.setCompressionEnabled(true);
			connectionConfig.setRosterLoadedAtLogin(true);
			
			connection = new XMPPConnection(connectionConfig);
						
			break;
			
		case 6:
			
			connectionConfig = new AndroidConnectionConfiguration("login.icq.com", 5190, "none");
			connection = new XMPPConnection(connectionConfig);
			
			break;

		case 7:
			
			connectionConfig = null;

			try {
				
				//The server is the domain part of the login
				connectionConfig = new AndroidConnectionConfiguration(login.substring(login.indexOf("@") + 1), 5222);
				
			} catch (XMPPException e) {
				
				e.printStackTrace();
				// Without the server's lookup, the domain itself is the server.
				connectionConfig = new AndroidConnectionConfiguration(login.substring(login.indexOf("@") + 1), 5222, login.substring(login.indexOf("@") + 1));
				
			}
			
			connectionConfig.setSecurityMode(SecurityMode.required);
			connectionConfig.setSASLAuthenticationEnabled(true);
			connectionConfig.setReconnectionAllowed(false);
			connectionConfig.setSendPresence(false);
			connectionConfig.setCompressionEnabled(true);
			connectionConfig.setRosterLoadedAtLogin(true);
			
			connection = new XMPPConnection(connectionConfig);			
			
			break;
			
		case 9:
			
			connectionConfig = new AndroidConnectionConfiguration("chat.facebook.com", 5222, "chat.facebook.com");
			
			connectionConfig.setSecurityMode(SecurityMode.required);
			connectionConfig.setSASLAuthenticationEnabled(true);
			connectionConfig.setReconnectionAllowed(false);
			connectionConfig.setSendPresence(false);
			connectionConfig.setCompressionEnabled(true);
			connectionConfig.setRosterLoadedAtLogin(true);
			
			connection = new XMPPConnection(connectionConfig);			
			
			break;
			
		}
		
		return connection;
		
	}
    
    
	/**
	 * Removes this account's listener registrations and drops its protocol references, then marks it
	 * disconnected. It does not call any close or logout method here.
	 */
	public final void disconnect () {
		
		//Windows Live case
		if (this.type == 1) {
			
			// A non-null messengerListener or messengerHandler assumes messenger is still set;
			// otherwise the remove calls throw NullPointerException.
			if (this.messengerListener != null) {
				
				this.messenger.removeMessengerListener(this.messengerListener);
				this.messengerListener = null;
				
			}
			
			if (this.messengerHandler != null) {
				
				this.messenger.removeContactListListener(this.messengerHandler);
				
				this.messenger.removeMessageListener(this.messengerHandler);
				this.messenger.removeSwitchboardListener(this.messengerHandler);
				this.messenger.removeFileTransferListener(this.messengerHandler);
				
				this.messengerHandler = null;
				
			}
			
			// The map is emptied but kept, not set to null.
			if (this.switchboards != null) {
				this.switchboards.clear();
			}
			
			if (this.messenger != null) {
				this.messenger = null;
			}
			
		} else if (this.type != 2) { //Other accounts except Yahoo

			// Likewise, a set connectionListener or packetListener requires xmppConnection to be
			// non-null.
			if (this.connectionListener != null) {
				
				this.xmppConnection.removeConnectionListener(this.connectionListener);
				this.connectionListener = null;
				
			}
			
			if (this.packetListener != null) {

				this.xmppConnection.removePacketListener(this.packetListener);
				// The roster is read from the live connection, so this must run before
				// xmppConnection is set to null below.
				this.xmppConnection.getRoster().removeRosterListener(this.packetListener);
				
				//Special condition for file transfers
				if (this.fileTransferManager != null) {
					this.fileTransferManager.removeFileTransferListener(this.packetListener);
					this.fileTransferManager = null;
				}
				
				this.packetListener = null;
				
			}
			
		}
		
		// This step runs for every type, so for type 2 it and the connected reset are the only
		// actions taken.
		if (this.xmppConnection != null) {
			this.xmppConnection = null;
		}
		
		this.connected = false;
		
	}
	
}
