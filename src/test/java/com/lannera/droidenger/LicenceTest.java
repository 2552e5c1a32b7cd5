/*
 * Starts the service and broadcasts that the network is up, then checks that exactly one more
 * licence check ran and that startup is still pending. Destroying the service last shows that it
 * shuts down with startup still pending.
 */
package com.lannera.droidenger;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence check (its stand-in always refuses) runs when the network comes, and the service still stops cleanly. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test
    public void refusedCheckKeepsStartupPendingAndServiceStops() {
        ServiceNetworkMessaging service = Host.startService();
        // startCounter is static and may carry counts from before this test, so the check compares
        // against its value now.
        int checks = ServiceNetworkMessaging.startCounter;
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        Host.settle();
        assertEquals(checks + 1, ServiceNetworkMessaging.startCounter);
        assertTrue(ServiceNetworkMessaging.startupPending);
        Host.service.destroy();
    }
}
