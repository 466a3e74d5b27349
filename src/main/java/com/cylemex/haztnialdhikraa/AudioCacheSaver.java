/*
 * Handles one save request on the IntentService worker thread. It enters the foreground, looks up
 * the map that AudioCacheService registered under the requested name, and writes it with
 * writeMap(). It then answers by a local broadcast that carries the request's extras.
 */
package com.cylemex.haztnialdhikraa;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and answers SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends CacheIntentService {

    private static final String BROADCAST = "com.example.haztnialdhikraa.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is called before any work, so the service is in the foreground even when the save
        // fails.
        showForeground();
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // An unregistered name becomes an IOException, so it shares the ERROR answer with a
            // failed write.
            if (map == null) {
                throw new IOException("No cache registered under " + filename);
            }
            writeMap(filename, map);
            reply(BROADCAST + "SAVED", intent);
        } catch (IOException e) {
            reply(BROADCAST + "ERROR", intent);
        }
    }
}
