/*
 * Turns an incoming instant message into a stored message record, then decides which open screens
 * to refresh and whether to notify. doInBackground expects the message in params[0] and the sender
 * contact in params[1], and calls storeMessage with a new conversation intent. The returned
 * strings go through publishProgress to onProgressUpdate, which on the UI thread appends them to
 * the service's shared static lists. Back on the worker thread, the shown-screen flags are read
 * under sharedLock to choose broadcasts, and then a notification is shown unless the open
 * conversation is visible. setAccount must run before execute so the account fields are set.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.os.AsyncTask;

import com.lannera.droidengerlite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.jml.MsnContact;
import net.sf.jml.message.MsnInstantMessage;

final class MessageNotificationTask extends AsyncTask<Object, String, Void> {
   private Intent intent;
   private ConversationState notificationSettings;
   private String accountId;
   private byte accountType;
   final ServiceNetworkMessaging service;
   
   MessageNotificationTask(ServiceNetworkMessaging service) {
      this.service = service;
   }
   
   @Override
   protected final void onProgressUpdate(String... values) {
      // The intent is queued on every update, including the null one sent when storeMessage
      // returns too few strings. values holds result[0], the key, then result[1]; contactIdList
      // gets only the text after the last '/' of values[0].
      this.service.intentQueue.add(this.intent);
      if(values != null) {
         ServiceNetworkMessaging.keyList.add(values[1]);
         ServiceNetworkMessaging.currentKeyList.add(values[1]);
         ServiceNetworkMessaging.contactIdList.add(values[0].substring(values[0].lastIndexOf(47) + 1));
         ServiceNetworkMessaging.contactNameList.add(values[2]);
      }

   }
   
   private Void sendNotification(Object[] params) {
      boolean showNotification = true;
      MsnInstantMessage message = (MsnInstantMessage)params[0];
      MsnContact contact = (MsnContact)params[1];
      MessageDataType messageData = new MessageDataType();
      messageData.key = null;
      messageData.text = message.getContent();
      Date date = new Date();
      // Locale.US keeps the digits and separators the same whatever the device locale is. date
      // copies this value because only the arrival time is known here.
      messageData.receivedAt = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss", Locale.US).format(date);
      messageData.date = messageData.receivedAt;
      messageData.account = contact.getEmail().getEmailAddress();
      messageData.userAccount = this.accountId;
      messageData.type = this.accountType;
      messageData.type = 1;
      messageData.status = 4;
      messageData.statusText = Integer.toString(messageData.status);
      messageData.media = null;
      messageData.mediaTypes = null;
      messageData.object = null;
      messageData.direction = 1;
      messageData.category = 1;
      messageData.key = null;
      this.intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
      this.intent.putExtra("what", 5);
      // key is read again after this call: a non-null key chooses the key-based matching below and
      // the key-based notification.
      String[] result = this.service.storeMessage(messageData, this.intent, false);
      messageData.text = this.service.getResources().getString(R.string.APP_LITE_TEXT);
      // Both result[0] and result[1] must exist to publish the entry; a null or one-element result
      // publishes null, so only the intent is queued.
      if(result != null && result.length > 1) {
         this.publishProgress(new String[]{result[0], messageData.key, result[1]});
      } else {
         this.publishProgress((String[]) null);
      }

      synchronized(ServiceNetworkMessaging.sharedLock) {
         if(this.service.conversationShown || this.service.messageListShown) {
            if(this.service.conversationShown) {
               if(messageData.key != null) {
                  // A keyed message reaches the open conversation only when an address is open and
                  // result[0] equals openContactUri.
                  if(this.service.openAddress != null && result[0].equals(this.service.openContactUri)) {
                     // While it is visible, a message for the open conversation is broadcast but gets no
                     // notification.
                     if(this.service.conversationVisible) {
                        showNotification = false;
                     }

                     this.service.localBroadcastManager.sendBroadcast(this.intent);
                  }
               } else if(this.service.openAccountType != null) {
                  // key of the conversation currently shown: "<network type>_<contact address>"
                  StringBuilder conversationKey = (new StringBuilder(String.valueOf(messageData.type))).append("_").append(messageData.account);
                  // With type 1 set above and a contact address A, the key is "1_A", so only the
                  // conversation opened under that key gets the broadcast.
                  if(this.service.openAccountType.equals(conversationKey.toString())) {
                     if(this.service.conversationVisible) {
                        showNotification = false;
                     }

                     this.service.localBroadcastManager.sendBroadcast(this.intent);
                  }
               }
            }

            // The list refresh is sent only when the message list is shown and no conversation, profile
            // or friends screen is.
            if(this.service.messageListShown && !this.service.conversationShown && !this.service.profilesShown && !this.service.friendsShown) {
               Intent listIntent = new Intent("ACTIVITY_MESSAGE_LIST");
               listIntent.putExtra("what", 15);
               this.service.localBroadcastManager.sendBroadcast(listIntent);
            }
         }
      }

      // Keyed messages use the contact_name extra of the intent as the title; the other branch
      // uses the nickname and the sender's address.
      if(showNotification) {
         if(messageData.key != null) {
            this.service.showMessageNotification(this.intent.getStringExtra("contact_name"), messageData.key, messageData.type, this.notificationSettings);
         } else {
            this.service.showMessageNotification(messageData.nickname, messageData.account, messageData.type, this.notificationSettings);
         }
      }

      return null;
   }
   
   /**
    * Runs before execute; otherwise accountId stays null and notificationSettings stays null.
    * accounts and accountSettings are read at the same index, so the two lists must stay in step
    * for the first userCount entries.
    */
   public final void setAccount(final AccountTypeUser account) {
      this.accountId = account.name;
      this.accountType = account.type;

      // If no account matches, notificationSettings keeps its earlier value, which is null on a new task.
      for(byte count = 0; count < service.userCount; ++count) {
         if (service.accounts.get(count).equals(account)) {
            notificationSettings = (ConversationState) service.accountSettings.get(count);
            break;
         }
      }
   }

   /**
    * publishProgress from here makes onProgressUpdate run on the UI thread, so the shared lists
    * are not changed from this thread.
    */
   @Override
   protected final Void doInBackground(Object... params) {
      return this.sendNotification(params);
   }
}
