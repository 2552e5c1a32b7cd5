/*
 * Stand-in for the callback interface of the obfuscated licence-check library com.a.a.a.a (the
 * licence server can't be had here). Only the members the app implements: a() allows, a(int)
 * refuses with a reason, b() reports an application error.
 */
package com.a.a.a.a;

public interface m {

	void a();

	void a(int reason);

	void b();
}
