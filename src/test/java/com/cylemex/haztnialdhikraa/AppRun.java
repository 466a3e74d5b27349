/*
 * Drives the audio cache service from a JUnit test under Robolectric. It starts the service, binds
 * to get its manager, and queues one DOWNLOAD command per URL from the urls property. It then runs
 * the queued work, sends SAVE_CACHE for audio_cache, runs the work again, and prints each URL's
 * item status and path.
 */
package com.cylemex.haztnialdhikraa;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app's services in Robolectric as their host. Start it with
 * mvn -B -q test -Dtest=AppRun -Durls=URL[,URL...]
 * It prints each local broadcast of the app, one a line, and the cache items at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private static final String ACTION = "com.example.haztnialdhikraa.AudioCache.action.";

    @Test
    public void run() throws Exception {
        new Host.Recorder(true);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        AudioCacheManager manager = (AudioCacheManager) ((ServiceBinder<?>) controller.get()
                .onBind(new Intent(Host.application(), AudioCacheService.class))).getService();

        // With no property set, splitting the empty default yields one empty element, so one
        // DOWNLOAD with an empty URL is still sent.
        String[] urls = System.getProperty("urls", "").split(",");
        // Start id 1 went to the START command, so downloads count on from 2 and the save takes
        // the next unused id.
        int startId = 2;
        for (String url : urls) {
            controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", url)).startCommand(0, startId++);
        }
        Host.runStartedServices();
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(Host.EXTRA + "FILENAME", "audio_cache")).startCommand(0, startId);
        Host.runStartedServices();

        for (String url : urls) {
            CacheItem item = manager.getCacheItem(url);
            System.out.println("item " + url + " " + item.status + " " + item.path);
        }
    }
}
