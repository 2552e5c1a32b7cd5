/*
 * Handles the JML MSN callbacks for one account and turns them into database writes, background
 * tasks and local broadcasts. When the contact list sync completes, it diffs the server contacts
 * against the stored names and starts AccountSyncTask for additions and removals and
 * NicknameUpdateTask2 for name changes. Presence and typing events update statusMap and broadcast
 * to an open conversation. Finished file transfers update message rows for sent files or build a
 * MessageDataType with a preview for received ones. Incoming messages are handed to
 * MessageNotificationTask. setAccount must run before events arrive, since nearly every handler
 * reads account and the transfer handlers use pendingTransfers.
 */
package com.lannera.droidenger;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnContactPending;
import net.sf.jml.MsnFileTransfer;
import net.sf.jml.MsnFileTransferState;
import net.sf.jml.MsnGroup;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.event.MsnContactListListener;
import net.sf.jml.event.MsnFileTransferListener;
import net.sf.jml.event.MsnMessageListener;
import net.sf.jml.event.MsnSwitchboardListener;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnDatacastMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.message.MsnUnknownMessage;
import net.sf.jml.message.p2p.MsnP2PMessage;

public final class MsnEventListener implements MsnContactListListener, MsnFileTransferListener, MsnMessageListener, MsnSwitchboardListener
{
        /**
         * Scratch values kept as fields; each handler assigns them before reading them.
         */
        private String contactEmail, accountIndexes, conversationIndex;
        /**
         * Maps the contact email string followed by the file path to the Long id of the message
         * row; finished transfers remove their entry.
         */
        private HashMap pendingTransfers;
         final ServiceNetworkMessaging service;
           AccountTypeUser account;

             public MsnEventListener(ServiceNetworkMessaging service)
             {
                 this.service = service;
             }

             /**
              * Reuses the map and clears it, so keys left from a previous account cannot match.
              */
             public final void setAccount(AccountTypeUser account)
             {
                 this.account=account;

                if(pendingTransfers==null) pendingTransfers=new HashMap();
                else pendingTransfers.clear();
             }

             @Override
             public final void contactAddCompleted(MsnMessenger pubInst, MsnContact contact, MsnList list) {}

             @Override
             public final void contactAddInGroupCompleted(MsnMessenger pubInst, MsnContact contact, MsnGroup group) {}

             @Override
             public final void contactAddedMe(MsnMessenger pubInst, MsnContact contact) {}

             @Override
             public final void contactAddedMe(MsnMessenger pubInst, MsnContactPending[] contacts) {}

             @Override
             public final void contactJoinSwitchboard(MsnSwitchboard pubInst, MsnContact contact) {}

             @Override
             public final void contactLeaveSwitchboard(MsnSwitchboard intstance, MsnContact contact) {}

             @Override
             public final void contactListInitCompleted(MsnMessenger pubInst) {}

             @TargetApi(Build.VERSION_CODES.HONEYCOMB)
             @Override
             public final void contactListSyncCompleted(MsnMessenger pubInst)
             {
                 // The connected flag lets the diff run once per connection; later sync callbacks
                 // skip it while the flag stays true.
                 if(!account.connected)
                 {
                     account.connected=true;

                     ArrayList<String> events; HashMap<String, String> names;

                     synchronized(service.accountLock)
                   {
                        // Waits on accountLock, which releases it for the loader, until friendLists
                        // exists. If interrupted it returns with connected already true, so no
                        // diff runs for this connection.
                        try{while(service.friendLists==null) service.accountLock.wait();}catch(InterruptedException e) {return;}

                      // Works on a copy because matched entries are removed from events below.
                      // friendNames itself is only read under account.lock.
                      synchronized(account.lock) {events=(ArrayList<String>)account.friendNames.clone();}
                     // displayNames is snapshotted while accountLock is still held, alongside the
                     // friendNames copy.
                     names=(HashMap<String, String>)account.displayNames.clone();
                 }

                 final MsnContact [] contacts=pubInst.getContactList().getContacts();

                  // toAdd and addedNames stay null unless a new contact appears; transferNames
                  // collects the cleaned names of contacts already stored.
                  ArrayList<String> toAdd=null, addedNames=null, toRemove; int add, open, close;  HashMap<String, String> transferNames=new HashMap<String, String>(); String acc;

                for(int a=0; a<contacts.length; ++a)
                {
                    acc=contacts[a].getEmail().getEmailAddress();

                    // events starts as every stored name and shrinks as server contacts match it.
                    add=events.indexOf(acc);

                    // A match means the contact is already stored, so only its cleaned name is
                    // kept for the nickname task.
                    if(add>=0)
                    {
                        // Strip bracketed tags from the display name
                        StringBuffer edit=new StringBuffer(contacts[a].getDisplayName()); do
                        {
                            // Removes each "[...]" span. For example, "Ann [c=4]Smith[/c]" loses
                            // "[c=4]", then "[/c]", and becomes "Ann Smith". A "[" with no later
                            // "]" stops the loop and leaves the rest unchanged.
                            open=edit.indexOf("["); if(open<0) break;
                            close=edit.indexOf("]", open); if(close>=0) edit.delete(open, close+1);
                        }while(close>=0);

                        transferNames.put(acc, edit.toString().trim()); events.remove(add); continue;
                    }

                    // toAdd and addedNames are filled together, so addedNames.get(i) is the cleaned
                    // display name of toAdd.get(i).
                    if(toAdd==null)
                { toAdd=new ArrayList<String>(); addedNames=new ArrayList<String>(); } toAdd.add(acc);  StringBuffer edit=new StringBuffer(contacts[a].getDisplayName());  do
                { open=edit.indexOf("["); if(open<0) break; close=edit.indexOf("]", open); if(close>=0) edit.delete(open, close+1); }while(close>=0); addedNames.add(edit.toString().trim());
                }

                  // Whatever is left in events was stored locally but is absent on the server, so
                  // it becomes the removal list.
                  add=events.size(); if(add>0)
                {
                    toRemove=new ArrayList<String>(); for(int a=0; a<add; ++a) toRemove.add(events.get(a));
                }else toRemove=null;

                // The sync task starts only when there is something to insert or delete.
                if(toAdd!=null || toRemove!=null)
            {
                AccountSyncTask syncAccount=new AccountSyncTask(this);  syncAccount.setAccount(account);

                // Above API 10 it runs on the thread pool so it does not queue behind other
                // AsyncTasks. The array order matches the indices syncAccounts reads, and
                // addedNames is null exactly when toAdd is.
                if(Build.VERSION.SDK_INT>10) syncAccount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{toAdd, addedNames, toRemove}); else syncAccount.execute(new ArrayList[]{toAdd, addedNames, toRemove});
            }

                  // Nickname updates cover only contacts that matched stored names.
                  if(transferNames.size()>0)
              {
                  // Passes the cleaned server names, the snapshot of displayNames taken above, and the
                  // account type as an int.
                  if(Build.VERSION.SDK_INT>10) new NicknameUpdateTask2(service).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, transferNames, names, (int)account.type); else new NicknameUpdateTask2(service).execute(transferNames, names, (int)account.type);
              }
          }
             }

             @Override
             public final void contactPersonalMessageChanged(MsnMessenger pubInst, MsnContact contact)
             {
                 // The bundle pairs the presence string with the personal message, the same shape
                 // contactStatusChanged stores.
                 Bundle presenceData= new Bundle(); presenceData.putString("presence", contact.getStatus().getStatus()); presenceData.putString("status", contact.getPersonalMessage());

                 // statusMap is written only while holding the account.statusLock monitor. Each entry
                 // carries "presence" and "status".
                 synchronized(account.statusLock) {account.statusMap.put(contact.getEmail().getEmailAddress(), presenceData);}
             }

             @Override
             public final void contactRemoveCompleted(MsnMessenger pubInst, MsnContact contact, MsnList list) {}

             @Override
             public final void contactRemoveFromGroupCompleted(MsnMessenger pubInst, MsnContact contact, MsnGroup group) {}

             @Override
             public final void contactRemovedMe(MsnMessenger pubInst, MsnContact contact) {}

             @Override
             public final void contactStatusChanged(MsnMessenger pubInst, MsnContact contact)
             {
                 contactEmail=contact.getEmail().getEmailAddress();

                   Bundle presenceData=new Bundle(); presenceData.putString("presence", contact.getStatus().getStatus()); presenceData.putString("status", contact.getPersonalMessage());

                    synchronized(account.statusLock) {account.statusMap.put(contactEmail, presenceData);}

                     // The conversation lookup and broadcast happen under sharedLock, so
                     // conversationShown and conversationAccountIndex are read together.
                     synchronized(ServiceNetworkMessaging.sharedLock)
                 {
                     if(service.conversationShown)
                     {
                         // Index 0 of conversationAccountIndex maps "type_name" to an index string. That index
                         // selects a map from contact email to accountIndexes. A size above 1
                         // guarantees at least one entry after index 0.
                         if(service.conversationAccountIndex.size()>1)
                     {
                         // The key joins type and name, so type 1 with name "me" gives "1_me"; a
                         // miss means this account has no open conversation.
                         conversationIndex=(String)((HashMap)service.conversationAccountIndex.get(0)).get(account.type+"_"+account.name);
                         if(conversationIndex!=null)
                     {
                         // A null result means this contact is not in the open conversation, so
                         // nothing is sent.
                         accountIndexes=(String)((HashMap)service.conversationAccountIndex.get(Integer.valueOf(conversationIndex))).get(contactEmail);
                         if(accountIndexes!=null)
                     {
                         // Carries the new personal message and presence with the contact's
                         // accountIndexes so the conversation can find its entry.
                         final Intent intent=new Intent("ACTIVITY_CONTACT_CONVERSATION"); intent.putExtra("what", 26);
                         intent.putExtra("status", contact.getPersonalMessage()); intent.putExtra("presence_msn", contact.getStatus().getStatus());
                         intent.putExtra("accountsIndexes", accountIndexes);
                              service.localBroadcastManager.sendBroadcast(intent);
                     }
                     }
                     }
                     }
                 }
             }

             @Override
             public final void controlMessageReceived(MsnSwitchboard pubInst, MsnControlMessage message, MsnContact contact)
             {
                 synchronized(ServiceNetworkMessaging.sharedLock)
                 {
                     if(service.conversationShown)
                            {
                                // Returns early unless there is an entry past index 0, the same
                                // guard contactStatusChanged uses.
                                if(service.conversationAccountIndex.size()<=1) return;
                     conversationIndex=(String)((HashMap)service.conversationAccountIndex.get(0)).get(account.type+"_"+account.name); if(conversationIndex==null) return;

                    // The contact to look up is taken from the typing header rather than the
                    // contact parameter.
                    contactEmail=message.getTypingUser();
                    accountIndexes=(String)((HashMap)service.conversationAccountIndex.get(Integer.valueOf(conversationIndex))).get(contactEmail);

                    if(accountIndexes!=null)
                {
                    final Intent intent=new Intent("ACTIVITY_CONTACT_CONVERSATION"); intent.putExtra("what", 26);
                     // Sends a composing state under the XEP-0085 chat-state key, with the
                     // contact's accountIndexes.
                     intent.putExtra("xep-0085", "composing"); intent.putExtra("accountsIndexes", accountIndexes);
                 service.localBroadcastManager.sendBroadcast(intent);
                }
                            }
                 }
             }

             @Override
             public final void datacastMessageReceived(MsnSwitchboard pubInst, MsnDatacastMessage message, MsnContact contact) {}

             @Override
             public final void fileTransferFinished(MsnFileTransfer pubInst)
             {
                 if(pubInst.getState()==MsnFileTransferState.COMPLETED)
                 {
                     if(pubInst.isSender())
                 {
                     // Removing the entry means a second finish callback for the same file finds
                     // no id and does nothing; untracked transfers are skipped as well.
                     final Long id=(Long)pendingTransfers.remove(pubInst.getContact().getEmail().toString()+pubInst.getFile().getPath());
                     if(id!=null)
                 {
                     // One transaction updates the message row and any conversation whose last
                     // message is that row, both to status "5" stored as a string.
                     final SQLiteDatabase database=ServiceNetworkMessaging.messageDatabase.getWritableDatabase(); database.beginTransaction(); try{final ContentValues values=new ContentValues();
                     values.put("message_status", Byte.toString((byte)5)); database.update("messages_data", values, "id="+id, null);
                     values.clear(); values.put("last_message_status", Byte.toString((byte)5)); database.update("conversations_data", values, "last_message_id="+id, null); database.setTransactionSuccessful();} finally {database.endTransaction(); database.close(); ServiceNetworkMessaging.messageDatabase.close();}

                     Intent intent=new Intent("ACTIVITY_CONTACT_CONVERSATION"); intent.putExtra("what", 2);
                     // The intent is both queued in intentQueue and broadcast right away, with the
                     // message id in arg1.
                     intent.putExtra("arg1", id.longValue()); service.intentQueue.add(intent); service.localBroadcastManager.sendBroadcast(intent);
                 }
                 } else
             {
                  // Receive path: the transferred file's path becomes the single media entry of a
                  // new message.
                  String destination=pubInst.getFile().getPath();

                MessageDataType message=new MessageDataType();

      message.object=null; message.text=null;
           // receivedAt receives the receive time in the form "yyyy-MM-dd;HH:mm:ss", using a fixed
           // Locale.US.
           final Date date= new Date(); message.receivedAt=new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss", Locale.US).format(date);

                message.account=pubInst.getContact().getEmail().getEmailAddress();
               message.userAccount=account.name; message.userNickname=account.displayName;
              message.type=account.type; message.status=4;
          // statusText mirrors status as a decimal string.
          message.statusText=Integer.toString(message.status); message.mediaNumber=1;
       message.mediaPaths=new ArrayList<String>(); message.mediaPaths.add(destination);
      // mediaNumber is 1, so mediaTypes has a single slot. It starts at 9 and is overwritten with
      // 1, 2 or 3 below for image, video or audio.
      message.mediaTypes=new int[message.mediaNumber]; message.mediaTypes[0]=9; message.mediaUris=null; message.media=null; message.category=1; message.direction=1; message.key=null;

                 // matches("NO_EXTENSION") has no regex metacharacters, so it acts as an exact
                 // comparison with that marker value.
                 MimeTypeMap type= MimeTypeMap.getSingleton(); String extension = FileResolver.getFileExtension(destination);  if(extension!=null && !extension.matches("NO_EXTENSION"))
         {
             // extension is reused to hold the MIME type, and a null result leaves the media type
             // at 9.
             extension=type.getMimeTypeFromExtension(extension); Log.d("Total Messager XMPP", "File received MIME type: "+extension);  if(extension!=null)
     {
         if(extension.contains("image"))
     {
         message.mediaTypes[0]=1;

         try {
             BitmapFactory.Options options = new BitmapFactory.Options();
              options.inJustDecodeBounds = true;

               // Halve the sample size until the preview fits
               options.inSampleSize=1; do
              {
                  // The first pass already uses a sample size of 2, and the size doubles until
                  // either reported side is 100 or less.
                  options.inSampleSize*=2; BitmapFactory.decodeFile(destination, options);
              }while(options.outHeight>100 && options.outWidth>100);

              options.inJustDecodeBounds = false; final Bitmap preview=BitmapFactory.decodeFile(destination, options);
              if(preview!=null)
          {
              // The preview is named after the transferred file inside previewsDirName, so a later
              // file with the same name overwrites it.
              final File previewFile = new File(Environment.getExternalStorageDirectory().getPath()+ ServiceNetworkMessaging.previewsDirName + pubInst.getFile().getName());
      if (!previewFile.exists()) previewFile.createNewFile(); final BufferedOutputStream output=new BufferedOutputStream(new FileOutputStream(previewFile));
      preview.compress(Bitmap.CompressFormat.PNG, 100, output); output.close();
          }
         }catch(Exception e) {}
     }else if(extension.contains("video"))
        {
            // Video previews come from the platform's micro thumbnail and are written as PNG to
            // the same preview location.
            message.mediaTypes[0] = 2;
            try {
                Bitmap preview;
                preview = ThumbnailUtils.createVideoThumbnail(destination,
                        MediaStore.Video.Thumbnails.MICRO_KIND);
                if(preview!=null)
                {
                    final File previewFile = new File(Environment.getExternalStorageDirectory().getPath()+ ServiceNetworkMessaging.previewsDirName + pubInst.getFile().getName());
                    if (!previewFile.exists()) previewFile.createNewFile(); final BufferedOutputStream output=new BufferedOutputStream(new FileOutputStream(previewFile));
                    preview.compress(Bitmap.CompressFormat.PNG, 100, output); output.close();
                }
            }catch(Exception e) {}
        }else if(extension.contains("audio"))  message.mediaTypes[0]=3;
     }
         }

           // Encodes the media as type, "_", path and a trailing double quote; an image at path p
           // gives 1_p followed by a quote.
           message.media=message.mediaTypes[0]+"_"+message.mediaPaths.get(0)+"\"";

             }
                 }else if(pubInst.getState()==MsnFileTransferState.REFUSED || pubInst.getState()==MsnFileTransferState.CANCELED || pubInst.getState()==MsnFileTransferState.FAILED)
                 {
                     // Same lookup as the completed case, but the message and conversation rows
                     // get status "7" and the intent uses what 3.
                     if(pubInst.isSender())
                 {
                     final Long id=(Long)pendingTransfers.remove(pubInst.getContact().getEmail().toString()+pubInst.getFile().getPath());
                     if(id!=null)
                 {
                     final ContentValues values= new ContentValues(); final SQLiteDatabase database=ServiceNetworkMessaging.messageDatabase.getWritableDatabase(); database.beginTransaction(); try {values.put("message_status", Byte.toString((byte)7)); database.update("messages_data", values, "id="+id, null);
                     values.clear(); values.put("last_message_status", Byte.toString((byte)7)); database.update("conversations_data", values, "last_message_id="+id, null); database.setTransactionSuccessful();}finally{database.endTransaction(); database.close(); ServiceNetworkMessaging.messageDatabase.close();}

                     Intent intent=new Intent("ACTIVITY_CONTACT_CONVERSATION"); intent.putExtra("what", 3);
                     intent.putExtra("arg1", id.longValue()); service.intentQueue.add(intent); service.localBroadcastManager.sendBroadcast(intent);
                 }
                 }else
             {
                 // A refused, cancelled or failed incoming transfer is only logged.
                 Log.e("Total Messager XMPP", "File transfer failed receiving file: "+pubInst.getFile().getName());
             }
                 }
             }

             @Override
             public final void fileTransferProcess(MsnFileTransfer pubInst) {}

             /**
              * Every incoming transfer request is cancelled on arrival.
              */
             @Override
             public final void fileTransferRequestReceived(MsnFileTransfer pubInst) {pubInst.cancel();}

             @Override
             public final void fileTransferStarted(MsnFileTransfer pubInst) {}

             @Override
             public final void groupAddCompleted(MsnMessenger pubInst, MsnGroup group) {}

             @Override
             public final void groupRemoveCompleted(MsnMessenger pubInst, MsnGroup group) {}

             @TargetApi(Build.VERSION_CODES.HONEYCOMB)
             @Override
             public final void instantMessageReceived(MsnSwitchboard pubInst, MsnInstantMessage message, MsnContact contact)
             {
                 // Display of the message is delegated to a task that carries this account; the
                 // message and contact are passed as its parameters.
                 MessageNotificationTask showMessage=new MessageNotificationTask(service); showMessage.setAccount(account);
                 if(Build.VERSION.SDK_INT>10) showMessage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message, contact); else showMessage.execute(message, contact);
             }

             /**
              * Only logged; no message is stored.
              */
             @Override
             public final void offlineMessageReceived(String infoURL, String email_, String passport, Date date, MsnContact contactEmail) {  Log.d("Total MEssager XMPP", "OFFLINE MESSAGE RECEIVED FROM: "+contactEmail.getDisplayName()); }

             @Override
             public final void ownerDisplayNameChanged(MsnMessenger pubInst) {}

             @Override
             public final void ownerStatusChanged(MsnMessenger pubInst) {}

             @Override
             public final void p2pMessageReceived(MsnSwitchboard pubInst, MsnP2PMessage message, MsnContact contact) {}

             @Override
             public final void switchboardClosed(MsnSwitchboard pubInst) {}

             @Override
             public final void switchboardStarted(MsnSwitchboard pubInst)
             {
                 MsnContact [] contacts=pubInst.getAllContacts();
                 if(contacts!=null)
                 {
                     // Only the first contact keys the entry, and a weak reference lets the
                     // switchboard be collected when nothing else holds it.
                     if(contacts.length!=0) account.switchboards.put(contacts[0].getEmail().toString(), new WeakReference(pubInst));
                 }
             }

             @Override
             public final void systemMessageReceived(MsnMessenger pubInst, MsnSystemMessage message) {}

             @Override
             public final void unknownMessageReceived(MsnSwitchboard pubInst, MsnUnknownMessage message, MsnContact contact) {}
}
