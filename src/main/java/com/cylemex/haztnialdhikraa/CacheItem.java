/*
 * A plain mutable record with public fields. AudioCacheMap creates it, changes it under its lock
 * and hands it out by reference. A new item has an empty path, READY status and progress 0, and is
 * not retained.
 */
package com.cylemex.haztnialdhikraa;

/**
 * One entry of an audio cache map: where the downloaded file is, how far it got and whether it is
 * kept.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public int progress;
    // True once the file is downloaded and kept in the cache.
    public boolean retained;

    // The item reported for a URI that has no entry.
    public static CacheItem empty() {
        // Each call returns a new item, so a caller may change it without touching any stored
        // entry.
        return new CacheItem();
    }
}
