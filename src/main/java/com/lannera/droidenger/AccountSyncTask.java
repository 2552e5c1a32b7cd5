/*
 * Writes the result of a contact-list diff into the im_contacts_accounts table on a background
 * thread, then mirrors each inserted contact into the in-memory friend structures on the main
 * thread. It takes three lists: names to add, their display names at the same positions, and names
 * to remove. Each row inserted with an id is handed to onProgressUpdate through publishProgress.
 * When anything was added, onPostExecute re-sorts the friend lists and may broadcast a refresh.
 * setAccount must run before execute, because the background thread reads the copied fields and
 * the main-thread callbacks use the account object.
 */
package com.lannera.droidenger;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

final class AccountSyncTask extends AsyncTask
{
    /**
     * Listener that created the task; onPostExecute reaches the service and its account through
     * it.
     */
    final MsnEventListener owner;
         private AccountTypeUser account;
         /**
          * Copied in setAccount and read only from the background thread when building rows.
          */
         private byte accountType;
         private String accountName;
         private int syncValue;

            AccountSyncTask(MsnEventListener service)
            {
                super();

                owner=service;
            }

            /**
             * array[0] holds names to add, array[1] their display names by index, and array[2]
             * names to remove; array[0] or array[2] may be null. The inserts and deletes share one
             * transaction, so an exception before setTransactionSuccessful rolls all of them back.
             */
            private Boolean syncAccounts(ArrayList... array)
            {
                 // The finally block closes both the database and its helper, so the next caller
                 // must reopen it through getWritableDatabase.
                 final ContentValues values= new ContentValues(); final SQLiteDatabase database=ServiceNetworkMessaging.accountDatabase.getWritableDatabase(); database.beginTransaction(); AccountType pending;

                  try
              {
                  if(array[0]!=null)
              {
                  for(int size=array[0].size(), a=0; a<size; ++a)
            {
                pending=new AccountType(); pending.key=null; pending.type=accountType; pending.syncValue=syncValue; pending.userAccount=accountName;
              pending.name=(String)array[0].get(a); pending.lowerName=pending.name.toLowerCase(Locale.ENGLISH); pending.displayName=(String)array[1].get(a);

              // A null or empty display name falls back to the account name cut before the '@';
              // "x@y" becomes "x". If '@' is at index 0 or missing, the whole name is kept.
              if(pending.displayName==null)
            { pending.displayName=pending.name; int test=pending.name.indexOf('@'); if(test>0) pending.displayName=pending.displayName.substring(0, test); }
                else if(pending.displayName.length()<=0) { pending.displayName=pending.name; int test=pending.name.indexOf('@'); if(test>0) pending.displayName=pending.displayName.substring(0, test); } pending.lowerDisplayName=pending.displayName.toLowerCase(Locale.ENGLISH);

              pending.status=0; pending.statusMessage=null; pending.contactName="~"; pending.photo=null;
                pending.avatarTime=0; pending.avatarHash="";

            values.clear();
            values.put("key", (String)null);
            values.put("contact_name", "~");
           values.put("sync", pending.syncValue);
             values.put("nickname", pending.displayName);
              values.put("account", pending.name);
            values.put("status", (byte)0);
            values.put("type", pending.type);
            values.put("user_account", pending.userAccount);
            values.put("avatar_hash", pending.avatarHash);
            values.put("avatar_time", pending.avatarTime);

             // insert returns -1 on failure, so only rows that got an id reach the main thread.
             pending.id=database.insert("im_contacts_accounts", null, values); if(pending.id>=0) {publishProgress(new AccountType[]{pending});}
            }
              }
             if(array[2]!=null)
         {
             String selection; File avatarToDelete;

             for(int size=array[2].size(), a=0; a<size; ++a)
        {
             selection=(String)array[2].get(a);
               // Matches on the account column alone, so rows with that name are deleted whatever
               // their type.
               database.delete("im_contacts_accounts", "account=?", new String[]{selection});

             try {
                    // Avatar path is external storage + avatarsDirName + type + "_" + name; any
                    // failure to delete is swallowed so the loop continues.
                    avatarToDelete = new File(Environment.getExternalStorageDirectory().getPath()+ ServiceNetworkMessaging.avatarsDirName+accountType+"_"+selection);
                        avatarToDelete.delete();
                 }catch(Exception ex) {}
        }
        }
             database.setTransactionSuccessful();
              }finally{database.endTransaction(); database.close(); ServiceNetworkMessaging.accountDatabase.close(); }

             // The result depends only on whether the add list was non-empty, not on how many
             // inserts got an id.
             return array[0]!=null && array[0].size()>0 ? Boolean.TRUE : Boolean.FALSE;
            }

            /**
             * Type, name and syncValue are copied now, so the background thread reads the values as
             * they stood at setup.
             */
            public final void setAccount(AccountTypeUser account) {
                this.account=account;
                accountType= account.type;
                accountName=account.name;
                syncValue= account.syncValue;
            }

            @Override
            protected final Object doInBackground(Object... object)
            {
                 // Callers pass a single ArrayList[] of three lists, in the order syncAccounts
                 // indexes.
                 return syncAccounts((ArrayList[])object);
            }

            @Override
            protected final void onPostExecute(Object result)
            {
                if((Boolean)result==Boolean.TRUE)
                {
                  if(owner.service.friendLists!=null)
                {
                    // Sorting here keeps the lists ordered after the unsorted appends made in
                    // onProgressUpdate.
                    Collections.sort(account.friendList); Collections.sort(owner.service.allFriends);

                // friendsShown is read and the broadcast sent under sharedLock, so the check and
                // the send are not split by another thread.
                synchronized(ServiceNetworkMessaging.sharedLock)
                {
                    if(owner.service.friendsShown)
                  {
                      Intent intent=new Intent("ACTIVITY_CONTACT_IM"); intent.putExtra("what", 24);
                 intent.putExtra("account", owner.account.name); intent.putExtra("type", owner.account.type);
                 owner.service.localBroadcastManager.sendBroadcast(intent);
                  }
                }
                }
                }
            }

            @Override
            protected final void onProgressUpdate (Object... pending)
            {
                   // Runs on the main thread. Registering the name in friendNames makes the
                   // next sync treat this contact as already known.
                   final AccountType value=((AccountType[])pending)[0];

                    // If the friend lists were never loaded, the inserted row exists only in the
                    // database.
                    if(owner.service.friendLists!=null)
                    {
                        // The same object goes into four structures: the account's list and maps
                        // and the service-wide allFriends.
                        account.friendList.add(value); account.contactMap.put(value.name, value); account.displayNames.put(value.name, value.displayName); owner.service.allFriends.add(value);

                        synchronized(account.lock) {account.friendNames.add(value.name);}
                    }
            }
}
