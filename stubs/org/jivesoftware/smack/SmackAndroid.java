/* Stand-in for Smack's Android port class SmackAndroid (absent from Smack 3.2.1, not served). */
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.provider.ProviderManager;

public final class SmackAndroid
{
    private SmackAndroid() {}

    /** Loads Smack's configuration (its startup classes) and the packet providers that the jars list. */
    public static void init(Context context)
    {
        // The context is ignored here, unlike in the Android port's init.
        SmackConfiguration.getVersion();
        ProviderManager.getInstance();
    }
}
