/*
 * Supplies what the Android system would: one service per test application, the contacts provider
 * registration, activity launches and looper pumping. startService rebuilds the service only when
 * the application has changed. Before creating it, it resets the statics that outlive a test, then
 * registers the service's binder so that bindService calls from activities reach it. launch and
 * friends build activities once the service exists, then call settle, which every test helper
 * relies on to let background tasks finish.
 */
package com.lannera.droidenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.ContactsContract;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Does the host's part for the tests and the start: creates the service, hands its binder to bindService, runs the main looper. */
final class Host {
    /**
     * Kept across tests, and compared with the current application to tell that a new test has
     * begun.
     */
    static ServiceController<ServiceNetworkMessaging> service;

    static ServiceNetworkMessaging startService() {
        // Robolectric gives each test a new application, so a service built for an earlier one is
        // replaced.
        if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
            // Registers the contacts provider before the service is created, so that the service's
            // first queries have a provider.
            contacts();
            // Each test is a new process: the app's static database helpers start again with its files.
            ServiceNetworkMessaging.accountDatabase = null;
            ServiceNetworkMessaging.messageDatabase = null;
            // and the last test's image loader, which runs until its service stops, stops with its process.
            if (ServiceNetworkMessaging.imageCache != null) ServiceNetworkMessaging.imageCache.loaderTask.cancel(true);
            // So does the support library's broadcast manager, with the last test's receivers; sounds play with no media file.
            try {
                // Clearing the singleton's private mInstance field makes the next getInstance
                // build a new manager for this application, without the last test's receivers.
                java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // If the field cannot be reached, the old receivers would stay, so the run fails
                // at once.
                throw new AssertionError(e);
            }
            // Every data source is answered with a default MediaInfo.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            service = Robolectric.buildService(ServiceNetworkMessaging.class).create();
            // Without this registration bindService would find no binder; with it, binding
            // connects to this service's onBind result.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), ServiceNetworkMessaging.class),
                    service.get().onBind(null));
        }
        return service.get();
    }

    /** The contacts provider stand-in, registered once a test (a test may put contacts in before the service starts). */
    static ContentResolver contacts() {
        // getProvider returns null until setupContentProvider has run for this test's application,
        // so the provider is registered at most once.
        if (ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) == null)
            Robolectric.setupContentProvider(host.ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The friends screen, as the accounts screen's first row's friends button opens it. */
    static ContactsAccountActivity friends(UserProfileManagerActivity accounts) {
        // The click only queues an intent, and the activity is then built from that intent as
        // Android would start it.
        accounts.accountViews.friendlistButtons[0].performClick();
        ContactsAccountActivity friends = Robolectric.buildActivity(ContactsAccountActivity.class,
                shadowOf(accounts).getNextStartedActivity()).setup().get();
        settle();
        return friends;
    }

    static <T extends Activity> T launch(Class<T> type) {
        startService();
        // setup runs create, start, resume and visible, so the activity has begun binding before
        // settle runs.
        T activity = Robolectric.buildActivity(type).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background tasks that post to it have been quiet for half a second (10 s at most). */
    static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline uses wall-clock time because background threads run in real time while the
        // main looper is paused.
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            // Ten idle checks in a row, 50 ms apart, count as quiet, and any pending main-looper
            // task resets the count; a task found on the seventh check starts it again from 0.
            quiet = main.isIdle() ? quiet + 1 : 0;
            main.idle();
            // An interrupt ends the wait early without failing.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }
}
