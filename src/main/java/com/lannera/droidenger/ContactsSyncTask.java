/*
 * Links instant-messaging contacts that have no key yet to phonebook entries, working on a
 * background thread. matchContacts() loads the unkeyed account rows, every email row and every
 * visible named contact into the parallel lists held in the fields. For each account it tries an
 * email match first, then a nickname-to-name word match. Each match is written to both databases
 * inside transactions that open on the first match. It is also sent through publishProgress so
 * onProgressUpdate can register the key on the UI thread. onPostExecute then reloads the service
 * data or sets a result code, and closes the static progress dialog.
 */
package com.lannera.droidenger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.widget.Toast;

import com.lannera.droidengerlite.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class ContactsSyncTask extends AsyncTask
{

 /**
  * Used only on the UI-thread callbacks, for the application context, the service and the result
  * code.
  */
 final UserProfileManagerActivity activity;

 ArrayList<String> accounts;

 ArrayList<Integer> accountTypes;

 ArrayList<String> nicknames;

 ArrayList<String> contactNames;

 ArrayList<String> contactLookupKeys;

 ArrayList<Long> contactIds;

 ArrayList<Long> emailContactIds;

 ArrayList<String> emailAddresses;

 /**
  * Set on the first match and never reset, so onPostExecute also reads it as "at least one contact
  * was linked".
  */
 boolean transactionOpen=false;

 public ContactsSyncTask(final UserProfileManagerActivity caller)
 {
  super();
  activity=caller;
  return;
 }//public ContactsSyncTask

 private Void matchContacts()
 {
 // Column order matters: the loop below reads account, type and nickname by positions 0, 1 and 2.
 final String NICKNAMES_ACCOUNTS_PROJECTION[]={"account","type","nickname"};
 SQLiteDatabase accountDb=ServiceNetworkMessaging.accountDatabase.getWritableDatabase();
 SQLiteDatabase messageDatabase=ServiceNetworkMessaging.messageDatabase.getWritableDatabase();
 Pattern pattern=Pattern.compile("[ .,;:_@+-]",Pattern.CASE_INSENSITIVE);
 Cursor cursor;
 int numberOfContacts;
 int i;
 try
 {
  accounts=new ArrayList<String>();
  nicknames=new ArrayList<String>();
  accountTypes=new ArrayList<Integer>();
  // Only accounts whose key is null or empty are candidates, ordered by type.
  cursor=accountDb.query("im_contacts_accounts",NICKNAMES_ACCOUNTS_PROJECTION,"key ISNULL OR (length(key)<1) ",null,null,null,"type ASC");
  try
  {
   numberOfContacts=cursor.getCount();
   cursor.moveToFirst();
   for(i=0;i<numberOfContacts;i++)
   {
    accounts.add(cursor.getString(0));
    accountTypes.add(cursor.getInt(1));
    nicknames.add(cursor.getString(2));
    cursor.moveToNext();
   }
  }//try
  finally
  {
   cursor.close();
  }
  // Query the email addresses:
  emailContactIds=new ArrayList<Long>();
  emailAddresses=new ArrayList<String>();
  ContentResolver contentResolver=activity.getApplicationContext().getContentResolver();
  // When numEmails is 0 the column indices are never looked up and the list stays empty.
  cursor=contentResolver.query(Email.CONTENT_URI,null,null,null,null);
  int numEmails=cursor.getCount();
  int contactIdIndex;
  int emailAddressIndex;
  if(numEmails>0)
  {
   cursor.moveToFirst();
   // Store the columns index
   contactIdIndex=cursor.getColumnIndexOrThrow(CommonDataKinds.Email.CONTACT_ID);
   emailAddressIndex=cursor.getColumnIndexOrThrow(CommonDataKinds.Email.DATA);
   for(i=0;i<numEmails;i++)
   {
    emailContactIds.add(cursor.getLong(contactIdIndex));
    emailAddresses.add(cursor.getString(emailAddressIndex));
    cursor.moveToNext();
   }//for
  }//if
  cursor.close();
  // Progress runs from 0 to 20 plus the account count. For example, 60 accounts give a maximum of
  // 80, updates of 20, 45 and 70 at i=0, 25 and 50, and a final 80.
  UserProfileManagerActivity.importContactsDialog.setProgressMax(20+numberOfContacts);
  publishProgress(new String[]{"10"});
  contactNames=new ArrayList<String>();
  contactLookupKeys=new ArrayList<String>();
  contactIds=new ArrayList<Long>();
  final String CONTACTS_PROJECTION[]={Contacts._ID,Contacts.DISPLAY_NAME,Contacts.LOOKUP_KEY};
  // Keeps only contacts that have a display name and sit in a visible group, so the name matching
  // below never sees a null name.
  String CONTACTS_SELECTION="display_name NOTNULL AND in_visible_group>0";
  cursor=contentResolver.query(Contacts.CONTENT_URI,CONTACTS_PROJECTION,CONTACTS_SELECTION,null,null);
  int numberOfPhoneContacts=cursor.getCount();
  cursor.moveToFirst();
  for(i=0;i<numberOfPhoneContacts;i++)
  {
   contactIds.add(cursor.getLong(0));
   contactNames.add(cursor.getString(1));
   contactLookupKeys.add(cursor.getString(2));
   cursor.moveToNext();
  }
  cursor.close();
  ContentValues cv=new ContentValues();
  String[] split;
  String completeName;
  boolean allWordsInCompleteName;
  boolean allWordsInNickname;
  String nameFromPhonebookEntry="";
  String currentKeyString="";
  long currentContactIdLong=0L;
  boolean firstFullNameFound;
  String reverseNickname;
  for(i=0;i<numberOfContacts;i++)
  {
   firstFullNameFound=false;
   for(int j=0;j<numEmails;j++)
   {
    // Exact email equality. If the email's contact is not among the visible contacts, the scan
    // goes on to later email rows.
    if(emailAddresses.get(j).equals(accounts.get(i)))
    {
     int index=contactIds.indexOf(emailContactIds.get(j));
     if(index>=0)
     {
      nameFromPhonebookEntry=contactNames.get(index);
      currentKeyString=contactLookupKeys.get(index);
      currentContactIdLong=contactIds.get(index);
      firstFullNameFound=true;
      break;
     }
    }
   }
   if(!firstFullNameFound)
   {
    split=pattern.split(nicknames.get(i));
    // A nickname with no separators, such as "john", gives one piece and skips name matching
    // entirely. "john.smith" gives two.
    if(split.length>1)
    {
     // Each word becomes a case-insensitive whole-word regex with its text quoted, so "john"
     // matches "John Smith" but not "Johnny".
     for(int j=0;j<split.length;j++)
      split[j]=".*\\b(?i)"+Pattern.quote(split[j])+"\\b.*";
     firstFullNameFound=false;
     for(int j=0;j<numberOfPhoneContacts;j++)
     {
      completeName=contactNames.get(j);
      allWordsInCompleteName=false;
      for(int k=0;k<split.length;k++)
      {
       allWordsInCompleteName=completeName.matches(split[k]);
       if(!allWordsInCompleteName)
        break;
      }//for k
      allWordsInNickname=false;
      // Reverse test: every word of the contact name must occur as a whole word in the nickname.
      // For example, the name "Smith" matches the nickname "john.smith".
      if(!allWordsInCompleteName)
      {
       String words[]=pattern.split(contactNames.get(j));
       for(int k=0;k<words.length;k++)
        words[k]=".*\\b(?i)"+Pattern.quote(words[k])+"\\b.*";
       reverseNickname=nicknames.get(i);
       for(int k=0;k<words.length;k++)
       {
        allWordsInNickname=reverseNickname.matches(words[k]);
        if(!allWordsInNickname)
         break;
       }//for k
      }//if !allWordsInCompleteName
      // The first matching contact is remembered. A second match clears the flag and stops the
      // scan, so an ambiguous nickname links to nothing.
      if(allWordsInCompleteName || allWordsInNickname)
      {
       if(!firstFullNameFound)
       {
        firstFullNameFound=true;
        nameFromPhonebookEntry=contactNames.get(j);
        currentKeyString=contactLookupKeys.get(j);
        currentContactIdLong=contactIds.get(j);
       }
       else
       {
        // More than one phonebook entry matches: ambiguous, skip it
        firstFullNameFound=false;
        break;
       }
      }
     }//for j
    }
   }//if !firstFullnameFound
   if(i%25==0)
    publishProgress(new String[]{String.valueOf(i+20)});
   if(firstFullNameFound)
   {
    // Both transactions are opened lazily, so a run with no matches writes nothing and shows no
    // success toast.
    if(!transactionOpen)
    {
     accountDb.beginTransaction();
     messageDatabase.beginTransaction();
     transactionOpen=true;
    }
    cv.clear();
    cv.put("key",currentKeyString);
    cv.put("contact_name",nameFromPhonebookEntry);
    // The account is bound as an argument, while the integer type is concatenated into the where
    // clause.
    accountDb.update("im_contacts_accounts",cv,"account=? AND type="+accountTypes.get(i),new String[]{accounts.get(i)});
    cv.clear();
    cv.put("current_key",currentKeyString);
    cv.put("key",currentKeyString);
    cv.put("contact_name",nameFromPhonebookEntry);
    cv.put("contact_uri",ContentUris.withAppendedId(Contacts.CONTENT_URI,currentContactIdLong).toString());
    messageDatabase.insert("keys_validity",null,cv);
    // A three-element array tells onProgressUpdate this is a key registration rather than a
    // progress value.
    publishProgress(new String[]{currentKeyString,String.valueOf(currentContactIdLong),nameFromPhonebookEntry}); 
   }//if
  }//for i
  publishProgress(new String[]{String.valueOf(20+numberOfContacts)});
  // The transactions are marked successful only after the loop completes. An exception reaches
  // endTransaction in the finally block without this mark, so both databases roll back.
  if(transactionOpen)
  {
   accountDb.setTransactionSuccessful();
   messageDatabase.setTransactionSuccessful();
  }
 }//try
 finally
 {
  if(transactionOpen)
  {
   accountDb.endTransaction();
   messageDatabase.endTransaction();
  }
  accountDb.close();
  messageDatabase.close();
  ServiceNetworkMessaging.accountDatabase.close();
  ServiceNetworkMessaging.messageDatabase.close();
 }
 // Reached only on normal return. The lists are dropped so the task holds no contact data
 // afterwards.
 if(accounts!=null)
 {
  accounts.clear();
  accounts=null;
 }
 if(accountTypes!=null)
 {
  accountTypes.clear();
  accountTypes=null;
 }
 if(nicknames!=null)
 {
  nicknames.clear();
  nicknames=null;
 }
 if(contactNames!=null)
 {
  contactNames.clear();
  contactNames=null;
 }
 if(contactLookupKeys!=null)
 {
  contactLookupKeys.clear();
  contactLookupKeys=null;
 }
 if(contactIds!=null)
 {
  contactIds.clear();
  contactIds=null;
 }
 if(emailContactIds!=null)
 {
  emailContactIds.clear();
  emailContactIds=null;
 }
 if(emailAddresses!=null)
 {
  emailAddresses.clear();
  emailAddresses=null;
 }
 System.gc();
 return null;
}//private Void matchContacts

@Override
protected final Object doInBackground(final Object... arg)
{
 return matchContacts();
}

@Override
protected final void onProgressUpdate(final Object... values)
{
 // publishProgress received a String[] as its varargs array, so the same array arrives here and
 // the cast holds.
 final String[] progress=(String[])values;
 if(progress.length==1)
 {
  // Progress bar value
  UserProfileManagerActivity.importContactsDialog.setProgressValue(Integer.valueOf(progress[0]).intValue());
 }
 else
  ServiceNetworkMessaging.addKeyIfAbsent(progress[0],progress[1],progress[2]);
}

@Override
protected final void onPostExecute(final Object result)
{
 // When the service is bound its data is reloaded directly. Otherwise flags 1 and 2 are added to
 // the result code for the activity result.
 if(activity.serviceBound)
 {
  activity.resultCode=0;
  activity.service.reloadAccountData();
  activity.service.reloadConversations();
 }
 else
 {
  activity.resultCode|=1;
  activity.resultCode|=2;
  activity.setResult(activity.resultCode);
 }
 if(transactionOpen)
 {
  Toast.makeText(activity.getApplicationContext(),R.string.TOAST_FRIENDS_IMPORTED_SUCCESFULLY,Toast.LENGTH_SHORT).show();
 }
 // The static dialog reference is cleared after dismissal, so no later use may assume it still
 // exists.
 UserProfileManagerActivity.importContactsDialog.dismiss();
 UserProfileManagerActivity.importContactsDialog = null;
 System.gc();
 return;
}

}
