package com.lannera.droidenger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.SparseIntArray;

import java.util.HashMap;

/** Callbacks for service binding, passed to bindService() **/
final class ConversationServiceConnection
	implements ServiceConnection
{
	final ContactConversationActivity activity;
	
	ConversationServiceConnection(ContactConversationActivity activity)
	{
		this.activity = activity;
	}
	
    /**
     * Stores the bound service, then publishes this conversation's contact and account mapping to
     * it under sharedLock.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
        // Bound to the service, cast the IBinder and get the service instance
        activity.networkService = ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        
        // Connecting and processing pending intents happen only when contact extras were supplied.
        if(activity.contactExtras != null)
        {
        	// Login as required
        	activity.networkService.refreshAllPresences();
            activity.processPendingIntents();
        }
        
        int unreadCount = 0;
        String notificationAddress = null;
        
        // The reserved texts, conversationAccountIndex and the flags are all written under sharedLock so the
        // service sees them as one update.
        synchronized(ServiceNetworkMessaging.sharedLock)
        {
	        // These are cleared first so values from an earlier conversation never survive.
	        activity.networkService.openAddress = null;
	        activity.networkService.openContactUri = null;
	        activity.networkService.openAccountType = null;
	            
	        if(activity.contactFound)
	        {
	        	if(activity.accountGroups.length == 1)
	        	{
	        		// With one group, an address sets texts 1 and 2. Otherwise text 3 gets
	        		// "type_name", for example type 5 and name "bob" give "5_bob".
	        		if(activity.addresses[0] != null)
	        		{
	        			activity.networkService.openAddress = activity.addresses[0];
	        			activity.networkService.openContactUri = activity.contactUris[0];
	        			
	        			if(activity.badgeCount > 0)
	        			{
	        				notificationAddress = activity.addresses[0];
	        				unreadCount = activity.badgeCount;
	        			}
	        		}
	        		else
	        		{
	        			activity.networkService.openAccountType = activity.accountGroups[0][0].type+"_"+activity.accountGroups[0][0].name;
	        			
	        			if(activity.badgeCount > 0)
	        			{
	        				notificationAddress = activity.accountGroups[0][0].name;
	        				unreadCount = activity.badgeCount;
	        			}
	        		}
	        	}
	        	
	        	// Row 0 maps "type_userAccount" to a row index. Each later row maps account names of
	        	// one type to "i_j" group coordinates.
	        	activity.networkService.conversationAccountIndex.clear();
	        	activity.networkService.conversationAccountIndex.add(new HashMap<String, String>());
	        	
	        	SparseIntArray protocols = new SparseIntArray();
	        	int rows = 1;
	        	
	        	for(int i=0; i<activity.accountGroups.length; i++)
	        	{
	        		for(int j=0; j<activity.accountGroups[i].length; j++)
	        		{
	        			// Types 18 and 19 are skipped
	        			if(activity.accountGroups[i][j].type != 18 && activity.accountGroups[i][j].type != 19)
	        			{
	        				// Rows are assigned in first-seen order from 1, so types 3, 7, 3 map
	        				// to rows 1, 2, 1.
	        				int protocolIndex = protocols.get(activity.accountGroups[i][j].type, -1);
	        				
	        				if(protocolIndex < 0)
	        				{
	        					protocols.put(activity.accountGroups[i][j].type, rows);
	        					protocolIndex = rows;
	        					rows++;
	        					
	        					activity.networkService.conversationAccountIndex.add(new HashMap<String, String>());
	        				}
	        				
	        				activity.networkService.conversationAccountIndex.get(protocolIndex).put(activity.accountGroups[i][j].name, i+"_"+j);
	   
	        				// Map type and userAccount to the protocol row
	        				activity.networkService.conversationAccountIndex.get(0).put(activity.accountGroups[i][j].type+"_"+activity.accountGroups[i][j].userAccount, Integer.toString(protocolIndex));
	        			}
	        		}
	        	}
	        	
	        	protocols.clear();
	        }
	        // These flags are set on every connect, whether or not a contact was found.
	        activity.networkService.conversationShown = true;
	        
	        if(!activity.isStarted)
	        	activity.networkService.conversationVisible = false;
	        else
	        	activity.networkService.conversationVisible = true;
        }
        
    	// This runs outside the lock, and only when a badge count was recorded for a single-group
    	// contact.
    	if(unreadCount > 0)
    		activity.networkService.clearNotificationForAddress(notificationAddress);
    	
    	// A conversation opened from a link or a notification loads its contact, which needs the
    	// service's contact list, once the service is bound; loadContactDetails clears contactExtras.
    	if(activity.contactExtras != null)
    		ContactConversationActivity.loadContactDetails(activity);
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        activity.serviceBound = false;
        // Clearing serviceBound together with the reference marks the service as unusable.
        activity.networkService = null;
    }
}
