package com.lannera.droidenger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lannera.droidengerlite.R;

import java.util.ArrayList;
import java.util.List;

public final class MessageLoader extends android.support.v4.a.a_2
{
  private final static String[] keyColumns={"key", "contact_uri"};
  private final static String[] messageColumns={"id", "key", "nickname", "account", "type", "user_account", "message_object", "message_text", "message_media", "message_media_number", "message_status", "message_date", "message_direction", "recipients_number", "user_nickname"};
  private List messages;
  private SparseIntArray positions;
  private int count;
  private boolean enabled=true;
  private String[] keys;
  private boolean skipQuery;
  private String[] contactUris;
  private String account;
  private byte type;
  private String[] fallbackKeys;
  private String[] monthNames;

  public MessageLoader(Context context, String[] keys)
  {
    super(context);
    this.keys=keys;
    skipQuery=true;

    synchronized(ServiceNetworkMessaging.stateLock)
    {
      // Read under stateLock so the startup flag is seen consistently with other threads.
      enabled=ServiceNetworkMessaging.startupPending?false:true;
    }
  }

  public MessageLoader(Context context, String[] contactUris, String[] keys, String contactAccount, String[] fallbackKeys)
  {
    super(context);
    this.contactUris=contactUris;
    this.keys=keys;

    if(contactAccount!=null)
    {
      // The account must look like "<type>_<account>", for example "3_name" giving type 3 and
      // account "name"; with no underscore the type parse below throws.
      account=contactAccount.substring(contactAccount.indexOf("_")+1);
      type=Byte.valueOf(contactAccount.substring(0, contactAccount.indexOf("_")));
    }

    this.fallbackKeys=fallbackKeys;
    skipQuery=false;
    // Copied so later changes to the shared month names do not alter dates this loader formats.
    monthNames=ServiceNetworkMessaging.monthNames.clone();

    synchronized(ServiceNetworkMessaging.stateLock)
    {
      enabled=ServiceNetworkMessaging.startupPending?false:true;
    }
  }

  private void deliverList(List list)
  {
    boolean reset=k;
    List oldMessages=messages;
    messages=list;

    if(i)
      super.a(list);
  }

  private List queryMessages()
  {
    // The keys-only constructor never queries and always yields an empty list with a zero count.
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

    MessagesDatabaseHelper messagesHelper=new MessagesDatabaseHelper(h.getApplicationContext());
    SQLiteDatabase messagesDatabase=messagesHelper.getReadableDatabase();

    try
    {
      // Keys stored for the contact replace the given ones; with no stored rows, fallbackKeys must
      // hold at least one entry.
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

      // One placeholder per key, so three keys give "key=? OR key=? OR key=?".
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
        // Without keys, only keyless messages of this account and type match; the type is a byte,
        // so it is inlined as a number.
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
          messageData.messageObject=messagesCursor.getString(6);

          // Empty strings are stored as null so later checks need only test for null.
          if(messageData.messageObject!=null&&messageData.messageObject.length()<=0)
            messageData.messageObject=null;

          // Only type 18 keeps its own text and media; every other type shows a fixed string and
          // has no media.
          if(messageData.type!=18)
            messageData.messageText=h.getResources().getString(R.string.APP_LITE_TEXT);
          else
            messageData.messageText=messagesCursor.getString(7);

          if(messageData.messageText!=null&&messageData.messageText.length()<=0)
            messageData.messageText=null;

          if(messageData.type!=18)
            messageData.mediaNumber=0;
          else
            messageData.mediaNumber=(byte)messagesCursor.getInt(9);

          messageData.statusText=messagesCursor.getString(10);

          if(messageData.mediaNumber==0)
          {
            messageData.media=null;
            messageData.status=Byte.valueOf(messageData.statusText);
            messageData.mediaStates=null;
          }
          else
          {
            messageData.media=messagesCursor.getString(8);
            messageData.mediaStates=new int[messageData.mediaNumber];
            messageData.status=-1;
            messageData.mediaItems=new ArrayList();

            // Media entries are separated by '"'; each starts with a one-digit state, then one
            // skipped character, then the item, so "1:pic" gives state 1 and item "pic".
            TextUtils.SimpleStringSplitter recipientSplitter=new TextUtils.SimpleStringSplitter('"');
            recipientSplitter.setString(messageData.media);
            // With media, only the first character of the status text is the status digit.
            messageData.status=Byte.valueOf(messageData.statusText.substring(0, 1));

            for(byte r=0; r<messageData.mediaNumber; ++r)
            {
              String recipient=recipientSplitter.next();
              messageData.mediaItems.add(recipient.substring(2));
              messageData.mediaStates[r]=Integer.valueOf(recipient.substring(0, 1));
            }
          }

          // count tallies messages whose status is 4; setCount can overwrite it until the next
          // query.
          if(messageData.status==4)
            ++count;

          messageData.date=messagesCursor.getString(11);
          // The date is read as "yyyy-MM-dd;HH:mm:ss": month 03 picks monthNames[2] and the time
          // becomes "HH:mm".
          int month=Integer.valueOf(messageData.date.substring(5, 7));
          messageData.dayAndMonth=messageData.date.substring(8, 10)+" "+monthNames[month-1];
          messageData.time=messageData.date.substring(messageData.date.indexOf(";")+1, messageData.date.lastIndexOf(":"));
          messageData.direction=(byte)messagesCursor.getInt(12);
          messageData.recipientsNumber=(byte)messagesCursor.getInt(13);

          messages.add(messageData);
          // Maps each id, cut to an int, to its index in the list.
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

  public final void setCount(int count)
  {
    this.count=count;
  }

  @Override
  public final void a(Object list)
  {
    deliverList((List)list);
  }

  @Override
  public final Object d()
  {
    return queryMessages();
  }

  @Override
  protected final void f()
  {
    if(messages!=null)
      deliverList(messages);

    boolean loadPending=l;
    l=false;

    if(loadPending||messages==null)
      g();
  }

  @Override
  protected final void i()
  {
    b();
  }

  @Override
  protected final void j()
  {
    super.j();
    b();

    if(messages!=null)
    {
      List list=messages;
      messages=null;
    }
  }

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
