/*
 * Stands in for the Android host in Robolectric tests, on the main looper and the test thread.
 * runStartedServices drains Robolectric's queue of started services, running each one's
 * onHandleIntent directly and then destroying it. Recorder catches the app's local broadcasts so
 * tests can ask for the latest one of an action. idle and await both pump the main looper, and
 * local broadcasts are delivered through that looper, so one of them must run before a test reads
 * a Recorder.
 */
package com.cylemex.haztnialdhikraa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, which only records a started service: runs each
 * IntentService the app starts, in turn, as Android would, and records the app's local broadcasts.
 */
final class Host {

    /**
     * Prefix of the cache broadcast actions, to which tests append a name such as LOADED.
     */
    static final String CACHE = "com.example.haztnialdhikraa.AudioCache.broadcast.";
    /**
     * Prefix of the extras keys that go with those broadcasts.
     */
    static final String EXTRA = "com.example.haztnialdhikraa.extra.";

    private Host() {
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Creates each started service, hands it its intent on this thread, then destroys it.
    static void runStartedServices() throws Exception {
        Intent intent;
        // The loop ends only when the queue is empty, so a service started by a running service is
        // also run, in turn.
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            // asSubclass throws if the started component is not a Service.
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod looks only at the service class itself, so onHandleIntent must be
            // declared there, not inherited. setAccessible is needed because the method is
            // protected.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // Runs on the test thread rather than an IntentService worker thread, so the call
            // returns only after the work is done.
            onHandleIntent.invoke(controller.get(), intent);
            // Delivers the local broadcasts the service posted before it is destroyed.
            idle();
            controller.destroy();
        }
    }

    // Idles the main looper until the condition holds, for work done on other threads.
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 5000 ms, sleeping 10 ms after each failed check, which is roughly 500
        // checks before giving up.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * Records, and prints when asked, every local broadcast of the app's services.
     */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();
        private final boolean print;

        Recorder(boolean print) {
            this.print = print;
            // Only the actions decide a match, because an intent with no categories passes a
            // filter's category test.
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // 5 senders times 11 names gives 55 actions, and the playlist loop below adds 5 more,
            // for 60 in all.
            for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
                for (String name : new String[] {"LOADED", "SAVED", "CANCELLED", "ERROR", "DOWNLOADING", "DOWNLOADED",
                        "DELETED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "PROGRESS", "FILE_NOT_FOUND"}) {
                    filter.addAction("com.example.haztnialdhikraa." + sender + ".broadcast." + name);
                }
            }
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PlaylistManager.getPrefix() + "broadcast." + name);
            }
            // Registering in the constructor means a Recorder starts recording as soon as it is
            // built. It is never unregistered here.
            LocalBroadcastManager.getInstance(application()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every intent is kept, whether or not it is printed.
            received.add(intent);
            if (print) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    // Keys are cut to the text after their last dot, so a key built from EXTRA
                    // plus "STATUS" prints as STATUS=value.
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }

        // The last broadcast of the action, or null.
        Intent last(String action) {
            // Scans from the newest entry, so when an action was sent several times the latest one
            // is returned.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().equals(action)) {
                    return received.get(i);
                }
            }
            return null;
        }
    }
}
