/*
 * Base for the cache worker services, each an IntentService that handles one request at a time on
 * its worker thread. Subclasses read extras under EXTRA_PREFIX, load or store maps with readMap()
 * and writeMap(), and answer with reply(). A not-found mark in shared preferences makes readMap()
 * fail as if the file were missing, until writeMap() writes that file.
 */
package com.cylemex.haztnialdhikraa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the services working for AudioCacheService share: answering by local broadcasts that carry
 * the request's extras back, the foreground notification, and reading and writing cache map files
 * in the app's files.
 */
abstract class CacheIntentService extends IntentService {

    /**
     * Request extras are read, and echoed back, under this prefix, so senders must use the same
     * one.
     */
    static final String EXTRA_PREFIX = "com.example.haztnialdhikraa.extra.";

    // Preferences in which AudioCacheService marks a cache file as not found.
    private static final String PREFERENCES_NAME = "AudioCacheService";

    // Distinct from AudioCacheService's download notification.
    private static final int FOREGROUND_ID = 1;

    CacheIntentService(String name) {
        super(name);
    }

    // Sends action as a local broadcast carrying the request's extras.
    void reply(String action, Intent request) {
        // Every request extra is copied into the answer, so a receiver can tell which request an
        // answer belongs to.
        reply(new Intent(action).putExtras(request));
    }

    void reply(Intent answer) {
        // A receiver's filter must list the default category to match these answers, because every
        // category an intent carries must be in the filter.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    // A service started with startForegroundService must enter the foreground.
    void showForeground() {
        // Every service posts the same notification id, so they share one notification. The
        // audio_cache channel is not created here.
        startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Throws FileNotFoundException when the file is absent or marked as not found.
    AudioCacheMap readMap(String filename) throws IOException {
        // The mark's key is NOT_FOUND_PREFIX plus the file name, so each file has its own mark.
        if (preferences().getBoolean(AudioCacheService.NOT_FOUND_PREFIX + filename, false)) {
            throw new FileNotFoundException(filename);
        }
        // openFileInput() throws FileNotFoundException for a missing file, and callers handle that
        // case apart from other read errors.
        try (InputStream in = openFileInput(filename)) {
            // Every map read from a file gets the default size, whatever size it had when written.
            // Lines beyond that size are evicted as they are read.
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }

    // Writing the file clears its not-found mark.
    void writeMap(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the old file. If the write fails, the clearing step below is
        // skipped and the mark stays.
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        preferences().edit().remove(AudioCacheService.NOT_FOUND_PREFIX + filename).apply();
    }
}
