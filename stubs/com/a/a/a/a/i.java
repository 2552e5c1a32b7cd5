/*
 * Stand-in for the checker of the obfuscated licence-check library com.a.a.a.a. The licence server
 * can't be had here, so every check is refused: a(m) answers the callback's refusal and nothing
 * passes. a() releases the checker; the stand-in holds no connection to release.
 */
package com.a.a.a.a;

public class i {

	// The refusal reason for an unlicensed application; 291 would ask for a retry instead.
	static final int NOT_LICENSED = 0x0231;

	public synchronized void a(m callback) {
		callback.a(NOT_LICENSED);
	}

	public synchronized void a() {
	}
}
