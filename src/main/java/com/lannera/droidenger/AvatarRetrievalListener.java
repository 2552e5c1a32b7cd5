/*
 * Hands a retrieved display picture to a waiting AvatarUpdateTask, storing the bytes and waking
 * the task under its monitor.
 */
package com.lannera.droidenger;

import net.sf.jml.DisplayPictureListener;
import net.sf.jml.DisplayPictureListener.ResultStatus;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnObject;
import net.sf.jml.message.p2p.DisplayPictureRetrieveWorker;

final class AvatarRetrievalListener implements DisplayPictureListener {
	private String email;
	final AvatarUpdateTask task;

	public AvatarRetrievalListener(AvatarUpdateTask au, String email) {
		super();
		task = au;
		this.email = email;
	}
	
	public final void notifyMsnObjectRetrieval(MsnMessenger messenger, DisplayPictureRetrieveWorker sBLPMessage, MsnObject rdpObject, ResultStatus status, byte[] data, Object arg) {
		synchronized (task) {
			// After its wait the task sets email to " ", so a picture that arrives late for an
			// earlier contact is dropped.
			if (email.equals(task.email)) {
				task.avatarBytes = data;
				task.notify();
			}
		}
	}
}
