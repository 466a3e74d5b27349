/*
 * Marks one URI as downloaded in a cache file. It takes the map registered in memory under that
 * name, or else reads the file, or else starts an empty map of the default size. It then sets the
 * entry's path, retained flag and DOWNLOADED status and writes the whole map back.
 */
package com.cylemex.haztnialdhikraa;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download (KEY, PATH) as downloaded and retained in the cache file named
 * AUDIO_CACHE_FILENAME, which is not the current one, and answers SAVED, or ERROR.
 */
public class AudioCacheUpdater extends CacheIntentService {

    private static final String BROADCAST = "com.example.haztnialdhikraa.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground();
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        try {
            // A map registered in memory is newer than its file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The three setters lock separately. Setting the path first means the entry has its
            // file before its status says DOWNLOADED.
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When the map is the one registered in memory, it is changed in place and also
            // written, so users of the registered map see the entry at once.
            writeMap(filename, map);
            reply(BROADCAST + "SAVED", intent);
        } catch (IOException e) {
            reply(BROADCAST + "ERROR", intent);
        }
    }
}
