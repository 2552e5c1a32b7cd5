package com.lannera.droidenger;

import android.util.Log;

import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.exception.IncorrectPasswordException;

/**
 * Wakes the ConnectTask waiting on its login and reports the outcome in loginPassword: a single space
 * for a refused password, "" for any other failure or logout, and unchanged on success. Each
 * callback first removes this listener, so it fires only once.
 */
final class LoginWaitListener implements MsnMessengerListener
{
	final ConnectTask task;

	LoginWaitListener(ConnectTask task)
	{
		this.task = task;
	}

	@Override
	public final void exceptionCaught(MsnMessenger messenger, Throwable throwable)
	{
		Log.e("Total XMPPclient", "Login Exception: " + throwable);
		task.account.messenger.removeMessengerListener(this);
		if (throwable instanceof IncorrectPasswordException) task.account.loginPassword = " ";
		else task.account.loginPassword = "";
		synchronized (task)
		{
			task.notify();
		}
		return;
	}

	@Override
	public final void loginCompleted(MsnMessenger messenger)
	{
		task.account.messenger.removeMessengerListener(this);
		synchronized (task)
		{
			task.notify();
		}
		return;
	}

	@Override
	public final void logout(MsnMessenger messenger)
	{
	    task.account.messenger.removeMessengerListener(this);
	    task.account.loginPassword = "";
	    synchronized (task)
	    {
	        task.notify();
	    }
		return;
	}
}
