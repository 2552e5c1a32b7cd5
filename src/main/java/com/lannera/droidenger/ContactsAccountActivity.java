/*
 * Shows one page of contacts per account in a ViewPager with a title indicator, backed by
 * ServiceNetworkMessaging. onCreate starts and binds the service, reads the page count and each
 * page's name, nick and type from the launching intent, and wires the pager. bindPage fills a page
 * only while serviceBound is true. Contact edits, sorting and presence refreshes go to
 * networkService, and buildChatIntent packs the accounts and chosen recipients into extras.
 * onResume picks the starting page once, and onDestroy undoes the binding, the receiver and the
 * pager wiring.
 */
package com.lannera.droidenger;

import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.lannera.droidengerlite.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Collections;

public class ContactsAccountActivity extends FragmentActivity {
	
	//Pager components
	ContactsAccountFragment[] pageFragments;
    AccountPagerAdapter accountAdapter;
	/**
	 * Holds the pager and indicator views that onCreate looks up.
	 */
	private PagerHolder pagerHolder;
	/**
	 * Stays true from onCreate until the first onResume, so the starting page is set only once per
	 * activity instance.
	 */
	boolean pendingInitPage;
	/**
	 * Holds the page saved by onSaveInstanceState, or -1 when there is no saved state, in which
	 * case the ACCOUNT_SELECTED extra decides.
	 */
	int initPage;
	
	/**
	 * Holds the number of pages. It sizes accountNames, accountNicks, accountTypes and
	 * pageFragments, and is 0 when the extra is missing.
	 */
	int accountsToShow;
	
	//Page texts and titles
    String[] accountNames;
    String[] accountNicks;
    byte[] accountTypes;

    //Broadcasts
    private LocalBroadcastManager localBroadcastManager;
    private AccountActionReceiver accountReceiver;
    private ArrayList pendingIntents;
    
	//Service connection data
	boolean serviceBound = false;
	ServiceConnection serviceConnection = new AccountServiceConnection(this);
	
	ViewPager.OnPageChangeListener pageChangeListener = new AccountPageChangeListener(this);
	
    //Service object
	ServiceNetworkMessaging networkService;

	
    /**
     * Like putAccount, updateAccount, sortContacts and buildChatIntent, this uses networkService
     * without checking serviceBound, so it may only be called while the service is bound.
     */
    public final void removeContact (AccountType account) {
    	
    	networkService.removeFromContactEntry(account);
    	
    }
    
    
    /**
     * Remembers the fragment for its page. It fills the fragment only once the service is bound
     * and friendLists exists; otherwise the fragment is left as it is.
     */
    public final void bindPage (ContactsAccountFragment fragment, int pageNumber) {
    	
    	ArrayList accountsList = null;
    	AccountTypeUser user = null;
    	int pageOffset;

    	
    	// The fragment is stored even when it cannot be filled yet, so onBackPressed can reach it.
    	this.pageFragments[pageNumber] = fragment;
    	
    	if (this.serviceBound && this.networkService.friendLists != null) {
    		
    		// Page n maps to accounts entry n+1 when smsUserIndex >= 0, otherwise to entry n.
    		// friendLists is indexed by page with no offset. Example: smsUserIndex 2, page 0
    		// reads friendLists[0] and accounts[1].
    		pageOffset = (this.networkService.smsUserIndex >= 0) ? 1 : 0;
    		
    		accountsList = (ArrayList) this.networkService.friendLists.get(pageNumber);
    		user = (AccountTypeUser) this.networkService.accounts.get(pageOffset + pageNumber);
    		
    		this.networkService.refreshPresence(user);
    		
        	fragment.setAccounts(accountsList, ((ArrayList) this.networkService.friendLists.get(pageNumber)).size(), user.syncValue, user.status > 0);
    		
    	}
    	
    }
    
    
    /**
     * Returns whatever the service's refreshPresence returns for the page's account, or -1 when
     * the service is not bound. It uses the same offset as bindPage: with smsUserIndex >= 0, page
     * 1 refreshes accounts entry 2.
     */
    public final int refreshPagePresence (int pageIndex) {
 	
    	int accountIndex;
    	int pageOffset;
    	int index = -1;
    	
    	
    	if (this.serviceBound) {

    		pageOffset = (this.networkService.smsUserIndex >= 0) ? 1 : 0;
    		
    		accountIndex = pageOffset + pageIndex;
    		index = this.networkService.refreshPresence ((AccountTypeUser) this.networkService.accounts.get(accountIndex));
    		
   		}
    	
    	return index;
    	
    }
	
	
    public final int getSelectedAccount () {
    	
    	// Falls back to page 0 when the launching intent has no ACCOUNT_SELECTED extra.
    	return this.getIntent().getIntExtra("ACCOUNT_SELECTED", 0);
    	
    }
	
    
	public final void putAccount (String key, AccountType account) {
		
		this.networkService.addToContactEntry(key, account);
		
	}
	
	
	public final void sortContacts () {
		
		// Sorts the service's list in place by the natural ordering of its elements.
		Collections.sort(this.networkService.allFriends);
		
	}
	
	
	public final void updateAccount (String key, AccountType account) {
		
		this.networkService.moveToContactEntry(key, account);
		
	}

	
	/**
	 * Builds the intent for ContactConversationActivity but does not start it. Every account the
	 * service holds goes into useraccounts. Each recipient i gets extras ending in i:
	 * recipientsaccounts (a one-element array), recipientsphoto, recipientkey, and contacturi when
	 * the key is found in keyList.
	 */
	public final Intent buildChatIntent (AccountType[] recipients) {
		
		Intent intent = new Intent(this.getApplicationContext(), ContactConversationActivity.class);
		AccountType[] accounts;
		AccountType recipientAccount;
		Bitmap cachedPhoto;
		String photoId;
		String[] names;
		String contactUri;
		
		
		//Tells the composer activity that this is a new message
		intent.putExtra ("com.lannera.sendmsg", true);
		
		//Accounts
		accounts = new AccountType[this.networkService.accounts.size()];
		
		for (int i = 0; i < accounts.length; i++)
			accounts[i] = (AccountType) this.networkService.accounts.get(i);
		
		intent.putExtra ("com.lannera.useraccounts", accounts);
		
		//Recipients
		intent.putExtra("com.lannera.recipientsnumber", recipients.length);
		
		names = new String[recipients.length];
			
		for (int i = 0; i < recipients.length; i++) { 
			
			recipientAccount = recipients[i];
			accounts = new AccountType[1];
			accounts[0] = recipientAccount;
				
			intent.putExtra("com.lannera.recipientsaccounts" + i, accounts);
				
			//Photos
			if (recipientAccount.photo != null) {
					
				intent.putExtra("com.lannera.recipientsphoto" + i, recipientAccount.photo);
					
			} else {
					
				// When the recipient has no photo, the image cache is looked up by type, an
				// underscore and the name; a type 4 entry named "ann" uses "4_ann". If the cache
				// holds nothing for that key, the extra is null.
				photoId = recipientAccount.type + "_" + recipientAccount.name;
				cachedPhoto = (Bitmap) ServiceNetworkMessaging.imageCache.get(photoId);
					
				intent.putExtra("com.lannera.recipientsphoto" + i, cachedPhoto);
					
			}
				
			//Contacts
			if (recipientAccount.key != null) {
					
				// A key counts as known only if it appears in keyList. The entry at the same
				// position in contactIdList is parsed as the numeric contact id for the URI, so a
				// non-numeric entry throws NumberFormatException.
				int pos = ServiceNetworkMessaging.keyList.indexOf(recipientAccount.key);
					
				if (pos >= 0) {

					intent.putExtra("com.lannera.recipientkey" + i, recipientAccount.key);
				
					contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf((String) ServiceNetworkMessaging.contactIdList.get(pos))).toString();
					intent.putExtra("com.lannera.contacturi" + i, contactUri);
						
					names[i] = recipientAccount.contactName;
								
				} else {
						
					// Recipients with no known key get a null key extra.
					intent.putExtra ("com.lannera.recipientkey" + i, (String) null);
						
					names[i] = recipientAccount.displayName;
						
				}
					          
			} else {
					
				// key is null on this branch, so the extra is null as in the unknown-key case, and
				// the name falls back to displayName.
				intent.putExtra ("com.lannera.recipientkey" + i, recipientAccount.key);
					
				names[i] = recipientAccount.displayName;
					
			}
						
		}
				
		// The keys extra receives the same names array as recipientsname.
		intent.putExtra("com.lannera.recipientsname", names);
		intent.putExtra("com.lannera.keys", names);
			
		
	return intent;	
		
	}
	
	
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
    	
        super.onActivityResult(requestCode, resultCode, data);
        
        // Passes result code 1 from request 1 on to this activity's caller; other results are not
        // passed on.
        if ((requestCode == 1) && (resultCode == 1))
        	
        	setResult (1);
        
        
    	return;
    	
    }

    
    @Override
    public void onBackPressed () {
    	
    	int currentItem;
    	
    	
    	//The current page consumes the back key while it is in selection mode
    	//(with no pages, there is no current page)
    	if (this.pageFragments.length > 0 && this.pageFragments[this.pagerHolder.pager.getCurrentItem()] != null) {
    		
    		currentItem = this.pagerHolder.pager.getCurrentItem();
    		
    		if (this.pageFragments[currentItem].views.selectionToggle.isChecked()) {
    			
    			this.pageFragments[currentItem].exitSelectionMode();
    			return;
    			
    		}
    		
    	}
    	
    	super.onBackPressed();
    	
    }
    
    
	@Override
	public void onCreate (Bundle state) {
		
		super.onCreate(state);
		
		//Standard Initialization of the service
		this.setContentView(R.layout.contacts_grid_account_layout);
		
		// Starting the service before binding keeps it running after this activity unbinds, until
		// it is stopped.
		Intent serviceIntent = new Intent(this, ServiceNetworkMessaging.class);
        this.startService(serviceIntent);
        this.pendingInitPage = true;
		
		//Broadcast set
        this.pendingIntents = new ArrayList();
        
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.accountReceiver = new AccountActionReceiver(this, (byte) 0);
        // Broadcasts with the ACTIVITY_CONTACT_IM action reach accountReceiver until onDestroy
        // unregisters it.
        this.localBroadcastManager.registerReceiver(this.accountReceiver, new IntentFilter ("ACTIVITY_CONTACT_IM"));
        
        Intent bindIntent = new Intent(this, ServiceNetworkMessaging.class);
        // Binding completes asynchronously. Until it does, serviceBound stays false and bindPage
        // and refreshPagePresence do nothing.
        this.bindService(bindIntent, this.serviceConnection, BIND_AUTO_CREATE | BIND_DEBUG_UNBIND);
        
        
		//Init component initialization
		Intent intent = this.getIntent();
		
		this.accountsToShow = intent.getIntExtra("ACCOUNTS_TO_SHOW", 0);
		
		this.accountNames = new String[this.accountsToShow];
		this.accountNicks = new String[this.accountsToShow];
		this.accountTypes = new byte[this.accountsToShow];
		this.pageFragments = new ContactsAccountFragment[this.accountsToShow];
		
		// Extras are numbered from 0: page i reads ACCOUNT_NAME_i, ACCOUNT_NICK_i and
		// ACCOUNT_TYPE_i, and the type defaults to -1.
		for (int i = 0; i < this.accountsToShow; i++) {
			
			this.accountNames[i] = intent.getStringExtra("ACCOUNT_NAME_" + i);
			this.accountNicks[i] = intent.getStringExtra("ACCOUNT_NICK_" + i);
			this.accountTypes[i] = intent.getByteExtra("ACCOUNT_TYPE_" + i, (byte) -1);
			
		}
		
		//Pager initialization
		this.pagerHolder = new PagerHolder(this, (byte) 0);
		this.pagerHolder.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pagerHolder.indicator = (TitlePageIndicator) this.findViewById(R.id.indicator);
        
        this.accountAdapter = new AccountPagerAdapter(this, getSupportFragmentManager());
        this.pagerHolder.pager.setAdapter(this.accountAdapter);
		this.pagerHolder.indicator.setViewPager(this.pagerHolder.pager);
		this.pagerHolder.indicator.setOnPageChangeListener(this.pageChangeListener);
		
		//Restores the last selected page
		if (state != null)
			this.initPage = state.getInt("INIT_PAGE");
		else
			this.initPage = -1;
			
	}

	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		
        // Returning false means no options menu is shown.
        return false;
        
	}
	
	
	@Override
	public void onDestroy () {
		
		
		int i;

		
		//Service disconnect
		if (this.serviceBound) {
    		
    		this.serviceBound = false;
    		
    		// friendsShown is cleared under ServiceNetworkMessaging.sharedLock, and before
    		// unbinding while networkService is still set.
    		synchronized (ServiceNetworkMessaging.sharedLock) {
        		
    			this.networkService.friendsShown = false;
    			
    		}
    		
    		this.unbindService(this.serviceConnection);
    		this.networkService = null;
    		
    	}
		
		this.serviceConnection = null;
		
		// Unregisters the receiver registered in onCreate, then discards any queued intents.
		this.localBroadcastManager.unregisterReceiver(this.accountReceiver);
		this.accountReceiver = null;
		this.pendingIntents.clear();

		//Pager
        for (i = 0; i < this.pageFragments.length; i++)
        	this.pageFragments[i] = null;
        
        this.pageFragments = null;

        this.pagerHolder.indicator.setOnPageChangeListener(null);
        this.pageChangeListener = null;
        
        this.pagerHolder.pager.setAdapter(null);
        this.accountAdapter = null;
        
        this.pagerHolder.pager = null;
        this.pagerHolder.indicator = null;
        this.pagerHolder = null;
		
		//Other componentes
		this.accountNames = null;
		this.accountNicks = null;
		this.accountTypes = null;
		
	    super.onDestroy();
	    
	}
	
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	public void onPause () {
		
		
	    super.onPause();
	    
	    return;
	    
	}
	
	
	@Override
    public void onResume () {
    	
		super.onResume();
		
		// Example: a state saved on page 2 gives initPage 2, so the pager opens there even if the
		// extra says 0. Without a saved state, the extra decides, with 0 as its default.
		if (this.pendingInitPage) {
    		
			if (this.initPage >= 0)
				this.pagerHolder.pager.setCurrentItem(this.initPage);
			else
				this.pagerHolder.pager.setCurrentItem(this.getIntent().getIntExtra("ACCOUNT_SELECTED", 0));
			
			this.pendingInitPage = false;
			
    	}
		
	    return;
	    
	}

	
	@Override
    public void onSaveInstanceState (Bundle state) {
    	
    	// onCreate reads this value back as initPage.
    	state.putInt ("INIT_PAGE", this.pagerHolder.pager.getCurrentItem());

        super.onSaveInstanceState(state);
        
        return;
        
    }
	
	
	@Override
	public void onStart () {
		
		super.onStart();
		
 		return;
 		
	}


	@Override
    public void onStop () {
    	
		super.onStop();
		
		return;

    }

	
}
