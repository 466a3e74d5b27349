/*
 * Declares what a bound client may ask of the audio cache service, with every entry addressed by
 * its source URI string. The calls start or delete downloads, write an entry's progress, status
 * and retained flag, and query entries and the paths of their files.
 */
package com.cylemex.haztnialdhikraa;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache service.
 */
public interface AudioCacheManager {
    boolean requestDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemRetained(String fromUri, boolean retained);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    String getCacheFileName(String fromUri);
}
