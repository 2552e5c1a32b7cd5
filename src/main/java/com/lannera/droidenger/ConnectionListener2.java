package com.lannera.droidenger;

final class ConnectionListener2 implements com.a.a.a.a.m {
	final ServiceNetworkMessaging service;

	private ConnectionListener2(ServiceNetworkMessaging service) {
		this.service = service;
	}

	/**
	 * The byte argument is ignored; it only gives a second constructor signature.
	 */
	ConnectionListener2(ServiceNetworkMessaging service, byte unused) {
		this(service);
	}

	@Override
	public final void a() {
		// Every callback sets startupPending under sharedLock. This one skips it once a stop was
		// requested, and a(int) skips it for code 291.
		synchronized (ServiceNetworkMessaging.sharedLock) {
			if (!ServiceNetworkMessaging.stopRequested) {
				ServiceNetworkMessaging.prepareStartup();
				ServiceNetworkMessaging.startupPending = true;
			}
		}
	}

	@Override
	public final void a(int code) {
		if (code != 291) {
			synchronized (ServiceNetworkMessaging.sharedLock) {
				ServiceNetworkMessaging.prepareStartup();
				ServiceNetworkMessaging.startupPending = true;
			}
		}
	}

	@Override
	public final void b() {
		synchronized (ServiceNetworkMessaging.sharedLock) {
			ServiceNetworkMessaging.prepareStartup();
			ServiceNetworkMessaging.startupPending = true;
		}
	}
}
