/*
 * Handles one load request on the IntentService worker thread. It reads the named cache file with
 * readMap(), registers the map with AudioCacheService, and then answers by a local broadcast that
 * carries the request's extras back.
 */
package com.cylemex.haztnialdhikraa;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME into a map registered under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends CacheIntentService {

    private static final String BROADCAST = "com.example.haztnialdhikraa.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        try {
            // The map is registered only when the whole read succeeds, so a failed read leaves the
            // registry unchanged.
            AudioCacheService.putCache(filename, readMap(filename));
            reply(BROADCAST + "LOADED", intent);
        } catch (FileNotFoundException e) {
            reply(BROADCAST + "FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            reply(BROADCAST + "ERROR", intent);
        }
    }
}
