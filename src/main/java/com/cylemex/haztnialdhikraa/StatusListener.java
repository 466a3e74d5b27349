/*
 * One callback per status change, keyed by the entry's source URI.
 */
package com.cylemex.haztnialdhikraa;

/**
 * Told of each status change of an entry in an audio cache map.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
