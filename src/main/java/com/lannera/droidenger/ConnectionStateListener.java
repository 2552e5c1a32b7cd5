/*
 * Reacts to the close of an XMPP connection after a successful login, reaching the account and the
 * service through the ConnectTask it holds. A close takes the account offline: any avatar task is
 * cancelled, status is zeroed, presences are reset under statusLock, and the account is
 * disconnected. The screen flags are then read under sharedLock, and "what" 18 is broadcast to the
 * showing screens. connectionClosedOnError sends the orderly case, marked by a null loginPassword,
 * to connectionClosed. The reconnection callbacks all throw.
 */
package com.lannera.droidenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Watches an XMPP connection after a successful login. Both close paths send "what" 18 to the
 * showing screens, but only the error path also posts the reconnect message after 40 s.
 */
final class ConnectionStateListener implements ConnectionListener
{
    /**
     * Source of the account and service that every callback changes.
     */
    final ConnectTask task;

    ConnectionStateListener(ConnectTask task)
    {
        this.task = task;
    }

    /**
     * On an orderly close, savedStatus is zeroed and loginPassword cleared, so a later error callback
     * for this account is also routed here.
     */
    @Override
    public final void connectionClosed()
    {
        // Account just went offline
        Log.i("Total Messager XMPP", "Disconnected from " + task.account.xmppConnection.getHost());

        // The avatar task is cancelled with interruption allowed.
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
            // The conversation and profile screens take precedence. The message list is told only
            // when neither of them is showing.
            if (task.service.profilesShown || task.service.conversationShown)
            {
                Intent intent;
                // The conversation screen is told only if the first map in
                // conversationAccountIndex holds this account's key, for example "3_bob@host".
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

    @Override
    public final void connectionClosedOnError(Exception exc)
    {
        // Account just went offline as a result of an error
        if (task.account.loginPassword == null)
        {
            connectionClosed();
        } else
        {
            if (task.account.avatarTask != null) task.account.avatarTask.cancel(true);
            Log.e("Total Messager XMPP", "Aborted from " + task.account.xmppConnection.getHost() + " due to error: " + exc);
            if (exc.getMessage() != null && exc.getMessage().startsWith("Attr.value missing"))
            {
                Log.e("Total XMPPclient", Log.getStackTraceString(exc));
            }
            // Unlike connectionClosed, savedStatus and loginPassword are left as they are, so the
            // reconnect can restore the previous status.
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
                // The reconnect message, carrying account and type, is posted after 40 s, and the same bundle
                // is kept in account.reconnectData.
                Message msg = Message.obtain();
                msg.what = ServiceNetworkMessaging.RECONNECT_MESSAGE;
                Bundle messageData = new Bundle();
                messageData.putString("account", task.account.name);
                messageData.putByte("type", task.account.type);
                msg.obj = messageData;
                task.account.reconnectData = messageData;
                // The reconnect message is posted 40000 ms later to the service handler.
                task.service.serviceHandler.sendMessageDelayed(msg, 40000L);
            }
        }
    }

    @Override
    public final void reconnectingIn(int seconds)
    {
        // Reconnection is handled by the service's delayed message, so each of these three
        // callbacks throws IllegalStateException.
        throw new IllegalStateException("Reconnecting is not permitted");
    }

    @Override
    public final void reconnectionFailed(Exception exc)
    {
        throw new IllegalStateException("Reconnecting is not permitted");
    }

    @Override
    public final void reconnectionSuccessful()
    {
        throw new IllegalStateException("Reconnecting is not permitted");
    }
}
