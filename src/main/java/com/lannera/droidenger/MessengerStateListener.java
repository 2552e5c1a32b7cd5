package com.lannera.droidenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnMessengerListener;

/**
 * Watches an MSN account after a successful login; ConnectTask attaches it in onPostExecute.
 */
final class MessengerStateListener implements MsnMessengerListener
{
    final ConnectTask task;

    MessengerStateListener(ConnectTask task)
    {
        this.task = task;
    }

    /**
     * This is an unexpected drop. Any avatar update is cancelled, status goes to 0, resetPresences
     * is set and the status map cleared under the account.statusLock lock, and then the showing screens
     * get "what" 18.
     */
    @Override
    public final void exceptionCaught(MsnMessenger messenger, Throwable throwable)
    {
        // Account just went offline
        Log.e("Total Messager XMPP", "Aborted from " + task.account.messenger.getConnection().getRemoteIP() + " due to error: " + throwable);

        if (task.account.avatarTask != null) task.account.avatarTask.cancel(true);

        task.account.status = 0;
        synchronized (task.account.statusLock)
        {
            task.account.resetPresences = true;
            task.account.statusMap.clear();
        }
        task.account.disconnect();

        synchronized (ServiceNetworkMessaging.sharedLock)
        {
            if (task.service.profilesShown || task.service.conversationShown)
            {
                Intent intent;
                // The conversation screen is told only while it is shown, and only when the first
                // conversationAccountIndex map holds this account's key, type + "_" + name (for example "1_n").
                if (task.service.conversationShown && ((HashMap) task.service.conversationAccountIndex.get(0)).containsKey(task.account.type + "_" + task.account.name))
                {
                    intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
                    intent.putExtra("what", 18);
                    intent.putExtra("account", task.account.name);
                    intent.putExtra("type", task.account.type);
                    task.service.localBroadcastManager.sendBroadcast(intent);
                }
                if (task.service.profilesShown)
                {
                    intent = new Intent("ACTIVITY_USER_PROFILE");
                    intent.putExtra("what", 18);
                    intent.putExtra("account", task.account.name);
                    intent.putExtra("type", task.account.type);
                    task.service.localBroadcastManager.sendBroadcast(intent);
                }
            } else if (task.service.messageListShown)
            {
                Intent intent = new Intent("ACTIVITY_MESSAGE_LIST");
                intent.putExtra("what", 18);
                intent.putExtra("account", task.account.name);
                intent.putExtra("type", task.account.type);
                task.service.localBroadcastManager.sendBroadcast(intent);
            }
            // The reconnect message, carrying account and type, is posted after 40 s. The same bundle is kept
            // in account.reconnectData.
            Message msg = Message.obtain();
            msg.what = ServiceNetworkMessaging.RECONNECT_MESSAGE;
            Bundle messageData = new Bundle();
            messageData.putString("account", task.account.name);
            messageData.putByte("type", task.account.type);
            msg.obj = messageData;
            task.account.reconnectData = messageData;
            task.service.serviceHandler.sendMessageDelayed(msg, 40000L);
        }
    }

    /**
     * Login has already finished by the time this listener is attached, so a second completion is
     * only logged.
     */
    @Override
    public final void loginCompleted(MsnMessenger messenger)
    {
        // Logged in earlier - ERROR!
        Log.e("Total Messager XMPP", new StringBuilder("MSN Login already done: ERROR").toString());
    }

    @Override
    public final void logout(MsnMessenger messenger)
    {
        // A non-null loginPassword means the logout was not expected, so it takes the error path with
        // a null throwable. An orderly logout clears loginPassword, zeroes savedStatus and posts no
        // reconnect message.
        if (task.account.loginPassword != null)
        {
            exceptionCaught(messenger, null);
        } else
        {
            // Account just went offline
            Log.i("Total XMPPclient", "Disconnected from " + task.account.messenger.getConnection().getRemoteIP());

            if (task.account.avatarTask != null) task.account.avatarTask.cancel(true);

            task.account.status = 0;
            task.account.savedStatus = 0;
            synchronized (task.account.statusLock)
            {
                task.account.resetPresences = true;
                task.account.statusMap.clear();
            }
            task.account.loginPassword = null;
            task.account.disconnect();

            synchronized (ServiceNetworkMessaging.sharedLock)
            {
                if (task.service.profilesShown || task.service.conversationShown)
                {
                    Intent intent;
                    if (task.service.conversationShown && ((HashMap) task.service.conversationAccountIndex.get(0)).containsKey(task.account.type + "_" + task.account.name))
                    {
                        intent = new Intent("ACTIVITY_CONTACT_CONVERSATION");
                        intent.putExtra("what", 18);
                        intent.putExtra("account", task.account.name);
                        intent.putExtra("type", task.account.type);
                        task.service.localBroadcastManager.sendBroadcast(intent);
                    }
                    if (task.service.profilesShown)
                    {
                        intent = new Intent("ACTIVITY_USER_PROFILE");
                        intent.putExtra("what", 18);
                        intent.putExtra("account", task.account.name);
                        intent.putExtra("type", task.account.type);
                        task.service.localBroadcastManager.sendBroadcast(intent);
                    }
                } else if (task.service.messageListShown)
                {
                    Intent intent = new Intent("ACTIVITY_MESSAGE_LIST");
                    intent.putExtra("what", 18);
                    intent.putExtra("account", task.account.name);
                    intent.putExtra("type", task.account.type);
                    task.service.localBroadcastManager.sendBroadcast(intent);
                }
            }
        }
    }
}
