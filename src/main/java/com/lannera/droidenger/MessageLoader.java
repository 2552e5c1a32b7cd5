/*
 * Loads a conversation's stored messages on a background thread and hands them to the support
 * loader framework as a date-ordered list of MessageDataType rows. The keys-only constructor sets
 * skipQuery, so its loads return an empty list without touching the database. The other
 * constructor resolves keys from keys_validity by contact URI, or selects keyless rows by account
 * and type. Each load also rebuilds positions and count, which callers read through the getters
 * after delivery.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lannera.droidengerlite.R;

import java.util.ArrayList;
import java.util.List;

public final class MessageLoader extends AsyncTaskLoader
{
  /**
   * Only column 0, the key, is read from each keys_validity row.
   */
  private final static String[] keyColumns={"key", "contact_uri"};
  /**
   * queryMessages reads these by index, so reordering this array changes which field each value
   * lands in.
   */
  private final static String[] messageColumns={"id", "key", "nickname", "account", "type", "user_account", "message_object", "message_text", "message_media", "message_media_number", "message_status", "message_date", "message_direction", "recipients_number", "user_nickname"};
  /**
   * Cached last result, redelivered on restart and cleared on reset.
   */
  private List messages;
  private SparseIntArray positions;
  private int count;
  /**
   * Captured once at construction as the inverse of ServiceNetworkMessaging.startupPending.
   */
  private boolean enabled=true;
  private String[] keys;
  private boolean skipQuery;
  private String[] contactUris;
  private String account;
  private byte type;
  private String[] fallbackKeys;
  private String[] monthNames;
  // 0 when the messages were queried; the keys-only loader, which never queries, reports 1.
  int resultCode;

  public MessageLoader(Context context, String[] keys)
  {
    super(context);
    this.keys=keys;
    skipQuery=true;
    resultCode=1;

    synchronized(ServiceNetworkMessaging.sharedLock)
    {
      // Read under sharedLock so the startup flag is seen consistently with other threads.
      enabled=!ServiceNetworkMessaging.startupPending;
    }
  }

  public MessageLoader(Context context, String[] contactUris, String[] keys, String contactAccount, String[] fallbackKeys)
  {
    super(context);
    this.contactUris=contactUris;
    this.keys=keys;

    if(contactAccount!=null)
    {
      // For "5_name" this gives account "name" and type 5, split at the first underscore.
      account=contactAccount.substring(contactAccount.indexOf("_")+1);
      type=Byte.valueOf(contactAccount.substring(0, contactAccount.indexOf("_")));
    }

    this.fallbackKeys=fallbackKeys;
    skipQuery=false;
    // Cloned so later changes to the shared array do not alter this loader's labels.
    monthNames=ServiceNetworkMessaging.monthNames.clone();

    synchronized(ServiceNetworkMessaging.sharedLock)
    {
      enabled=!ServiceNetworkMessaging.startupPending;
    }
  }

  private void deliverList(List list)
  {
    messages=list;

    // While stopped the list is only cached; onStartLoading delivers it later.
    if(isStarted())
      super.deliverResult(list);
  }

  private List queryMessages()
  {
    // Results are still reset so getPositions and getCount match the empty list.
    if(skipQuery)
    {
      messages=new ArrayList();
      positions=new SparseIntArray();
      count=0;
      return messages;
    }

    messages=new ArrayList();
    positions=new SparseIntArray();
    count=0;

    MessagesDatabaseHelper messagesHelper=new MessagesDatabaseHelper(getContext().getApplicationContext());
    SQLiteDatabase messagesDatabase=messagesHelper.getReadableDatabase();

    try
    {
      // A matching contact URI replaces any keys passed to the constructor.
      if(contactUris!=null&&contactUris[0]!=null)
      {
        Cursor keysCursor=messagesDatabase.query("keys_validity", keyColumns, "contact_uri=?", new String[]{contactUris[0]}, null, null, null);

        try
        {
          if(keysCursor.getCount()>0)
          {
            keys=new String[keysCursor.getCount()];
            keysCursor.moveToFirst();

            for(int k=0; k<keys.length; ++k)
            {
              keys[k]=keysCursor.getString(0);
              keysCursor.moveToNext();
            }
          }
          else
          {
            // With no stored keys, only the first fallback key is used.
            keys=new String[1];
            keys[0]=fallbackKeys[0];
          }
        }
        finally
        {
          keysCursor.close();
        }
      }

      String selection;
      String[] selectionArgs;

      // Two keys give "key=? OR key=?" with one argument per key.
      if(keys!=null&&keys[0]!=null)
      { 
        selection="key=?";
        selectionArgs=new String[keys.length];
        selectionArgs[0]=keys[0];

        for(int k=1; k<keys.length; ++k)
        {
          selection+=" OR key=?";
          selectionArgs[k]=String.valueOf(keys[k]);
        }
      }
      else
      {
        // Without keys, the query matches rows for this account and type that have no key.
        selection="account=? AND type="+type+" AND key IS NULL";
        selectionArgs=new String[]{String.valueOf(account)};
      }

      Cursor messagesCursor=messagesDatabase.query("messages_data", messageColumns, selection, selectionArgs, null, null, "message_date ASC");

      try
      {
        int messagesCount=messagesCursor.getCount();
        messagesCursor.moveToFirst();

        for(int i=0; i<messagesCount; ++i)
        {
          MessageDataType messageData=new MessageDataType();

          messageData.id=messagesCursor.getLong(0);
          messageData.key=messagesCursor.getString(1);
          messageData.nickname=messagesCursor.getString(2);
          messageData.account=messagesCursor.getString(3);
          messageData.userNickname=messagesCursor.getString(14);

          messageData.type=(byte)messagesCursor.getInt(4);
          messageData.userAccount=messagesCursor.getString(5);
          messageData.object=messagesCursor.getString(6);

          // Empty strings are normalized to null here and for the text below.
          if(messageData.object!=null&&messageData.object.length()<=0)
            messageData.object=null;

          // Only type 18 keeps its stored text and media count; every other type shows a fixed
          // resource string and carries no media.
          if(messageData.type!=18)
            messageData.text=getContext().getResources().getString(R.string.APP_LITE_TEXT);
          else
            messageData.text=messagesCursor.getString(7);

          if(messageData.text!=null&&messageData.text.length()<=0)
            messageData.text=null;

          if(messageData.type!=18)
            messageData.mediaNumber=0;
          else
            messageData.mediaNumber=(byte)messagesCursor.getInt(9);

          messageData.statusText=messagesCursor.getString(10);

          // Without media the whole status column is the status; with media only its first
          // character is.
          if(messageData.mediaNumber==0)
          {
            messageData.media=null;
            messageData.status=Byte.valueOf(messageData.statusText);
            messageData.mediaTypes=null;
          }
          else
          {
            messageData.media=messagesCursor.getString(8);
            messageData.mediaTypes=new int[messageData.mediaNumber];
            messageData.status=-1;
            messageData.mediaPaths=new ArrayList();

            // Media entries are separated by double quotes; for each, the first character is the
            // media type digit and everything from the third character on is the path.
            TextUtils.SimpleStringSplitter mediaSplitter=new TextUtils.SimpleStringSplitter('"');
            mediaSplitter.setString(messageData.media);
            messageData.status=Byte.valueOf(messageData.statusText.substring(0, 1));

            for(byte r=0; r<messageData.mediaNumber; ++r)
            {
              String mediaEntry=mediaSplitter.next();
              messageData.mediaPaths.add(mediaEntry.substring(2));
              messageData.mediaTypes[r]=Integer.valueOf(mediaEntry.substring(0, 1));
            }
          }

          // count tallies the messages whose status is 4.
          if(messageData.status==4)
            ++count;

          messageData.date=messagesCursor.getString(11);
          // Characters 5–6 are the month (e.g. "03" picks monthNames[2]), 8–9 the day, and the
          // time runs from after ';' up to the last ':', dropping the final field.
          int month=Integer.valueOf(messageData.date.substring(5, 7));
          messageData.displayDate=messageData.date.substring(8, 10)+" "+monthNames[month-1];
          messageData.displayTime=messageData.date.substring(messageData.date.indexOf(";")+1, messageData.date.lastIndexOf(":"));
          messageData.direction=(byte)messagesCursor.getInt(12);
          messageData.recipientsNumber=(byte)messagesCursor.getInt(13);

          messages.add(messageData);
          // Maps each id, narrowed to int, to its index in messages.
          positions.append((int)messageData.id, i);
          messagesCursor.moveToNext();
        }
      }
      finally
      {
        messagesCursor.close();
      }
    }
    finally
    {
      messagesDatabase.close();
      messagesHelper.close();
    }

    return messages;
  }

  /**
   * Overrides count until the next load recomputes it.
   */
  public final void setCount(int count)
  {
    this.count=count;
  }

  /**
   * Routes framework deliveries through deliverList so the cache stays current.
   */
  @Override
  public final void deliverResult(Object list)
  {
    deliverList((List)list);
  }

  @Override
  public final Object loadInBackground()
  {
    return queryMessages();
  }

  @Override
  protected final void onStartLoading()
  {
    // A cached list is shown at once; a new query runs only if content changed or nothing is
    // cached.
    if(messages!=null)
      deliverList(messages);

    if(takeContentChanged()||messages==null)
      forceLoad();
  }

  @Override
  protected final void onStopLoading()
  {
    cancelLoad();
  }

  @Override
  protected final void onReset()
  {
    super.onReset();
    cancelLoad();

    // Dropping the cache makes the next start force a fresh query.
    if(messages!=null)
    {
      messages=null;
    }
  }

  /**
   * After a load with a contact URI, these are the resolved keys rather than the constructor's.
   */
  public final String[] getKeys()
  {
    return keys;
  }

  public final SparseIntArray getPositions()
  {
    return positions;
  }

  public final int getCount()
  {
    return count;
  }
}
