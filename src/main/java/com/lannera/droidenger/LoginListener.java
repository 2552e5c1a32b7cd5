/*
 * Passes the result of the MSN messenger's asynchronous login back to the LoginTask thread, which
 * waits on the task's monitor. Each callback first removes this listener, then records a failure
 * (result 0, plus authFailed for an IncorrectPasswordException) and notifies the task. On success
 * result keeps the value connect gave it.
 */
package com.lannera.droidenger;

import android.util.Log;

import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.exception.IncorrectPasswordException;

final class LoginListener implements MsnMessengerListener {

	final LoginTask task;
	
	LoginListener(LoginTask task) {
		this.task=task;
	}
	
	public final void exceptionCaught(MsnMessenger messenger, Throwable e) {
		Log.e("Total Messager XMPP", "Login Exception: "+e);
		this.task.account.messenger.removeMessengerListener(this);
		this.task.result=0;
		if (e instanceof IncorrectPasswordException) {
			this.task.authFailed=true;
		}
		synchronized(this.task) {
			this.task.notify();
		}
	}

	public final void loginCompleted(MsnMessenger messenger) {
		this.task.account.messenger.removeMessengerListener(this);
		synchronized(this.task) {
			this.task.notify();
		}
	}

	public final void logout(MsnMessenger messenger) {
		this.task.account.messenger.removeMessengerListener(this);
		this.task.result=0;
		synchronized(this.task) {
			this.task.notify();
		}
	}
}
