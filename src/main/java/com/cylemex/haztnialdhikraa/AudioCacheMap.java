/*
 * Keeps an access-ordered LinkedHashMap from URI to CacheItem, so both reads and writes count as
 * use when the least recently used entry is evicted. Evicting an entry deletes its file and tells
 * the deletion listener. Setters create an entry on first use, and getItem() hands out the live
 * item. write() and read() save and restore a map as tab-separated UTF-8 lines in eviction order,
 * and mergeFrom() folds one map into another while holding both locks.
 */
package com.cylemex.haztnialdhikraa;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps each audio URI to its CacheItem. It holds at most a given number of entries: past that the
 * least recently used one is dropped and its file deleted. Methods are synchronized, as the
 * services that save and update a map run on their own threads.
 */
public class AudioCacheMap {

    public interface DeletionListener {
        /**
         * success is true when the file was deleted or was already absent.
         */
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    // Shared map that keeps no entry.
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * This is called from inside put(), which most callers make while holding this map's lock.
     */
    public DeletionListener deletionListener;
    /**
     * It is told of every setStatus() and setProgressStatus(), after the lock is released.
     */
    public StatusListener statusListener;

    private final Map<String, CacheItem> items;

    /**
     * maxSize is captured by the anonymous map. With 0 or less, every inserted entry is evicted at
     * once, which is why EMPTY_CACHE keeps nothing.
     */
    public AudioCacheMap(final int maxSize, DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with maxSize 2, putting a third URI makes size() 3, so the least
                // recently used of the three entries is removed and its file is deleted. At size 2
                // nothing happens.
                if (size() <= maxSize) {
                    return false;
                }
                // This runs inside put(). An entry that never got a path still has the empty
                // default, so evicting it deletes nothing and tells no listener.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(String fromUri, String path) {
        if (path != null && path.length() > 0) {
            File file = new File(path);
            // delete() is false for a missing file, so the exists() check counts an already absent
            // file as success.
            boolean success = file.delete() || !file.exists();
            if (deletionListener != null) {
                deletionListener.onDeleteResult(fromUri, path, success);
            }
        }
    }

    // The entry for fromUri, made on first use.
    private CacheItem item(String fromUri) {
        // get() also moves the entry to the most recently used end of the access-ordered map.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // Inserting may evict the eldest entry. With maxSize 0 it evicts this very item, which
            // is still returned and changed but is no longer in the map.
            items.put(fromUri, item);
        }
        return item;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        // Only the write is locked. The listener runs after the lock is released, so a slow
        // listener does not hold up other threads using the map.
        synchronized (this) {
            item(fromUri).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        synchronized (this) {
            item(fromUri).progress = progress;
        }
        // Progress and status are set in two separate lock holds, so another thread may see the
        // new progress alongside the old status in between.
        setStatus(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public synchronized void setRetained(String fromUri, boolean retained) {
        item(fromUri).retained = retained;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    /**
     * This returns the stored item itself, so changing its fields changes the map without locking.
     * A missing URI gets a fresh empty item that is not added to the map.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public String getFileName(String fromUri) {
        // For a URI with no entry, the path is the empty default, so the name is empty too.
        return new File(getPath(fromUri)).getName();
    }

    public synchronized boolean containsEntry(String fromUri) {
        // containsKey() does not count as an access, so unlike getItem() it leaves the eviction
        // order unchanged.
        return items.containsKey(fromUri);
    }

    // Cached means downloaded and retained.
    public boolean isCached(String fromUri) {
        return getItem(fromUri).retained;
    }

    // The public Music folder of external storage.
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    // Names a new file in the directory with the URI's extension; creates nothing.
    public String createTempPath(String fromUri) {
        // Example: for a URI whose last segment is track.mp3, dot is 5 and the extension is .mp3,
        // giving a random UUID name ending in .mp3 in the Music folder. A segment without a dot,
        // or a URI without a path, gives no extension.
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    // Takes in the other map's entries; where both have a URI, the other's entry wins.
    public void mergeFrom(AudioCacheMap other) {
        synchronized (this) {
            synchronized (other) {
                // putAll() goes through put(), so entries beyond this map's maxSize are evicted as
                // they arrive, and their files are deleted. Both maps then hold the same CacheItem
                // objects.
                items.putAll(other.items);
            }
        }
    }

    // Writes one line an entry, least recently used first: URI, path, status, progress, retained,
    // separated by tabs.
    public synchronized void write(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open and the caller
        // closes it.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Iterating an access-ordered map does not reorder it. read() puts the lines back in file
        // order, so a reloaded map evicts in the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Fields are written without escaping, so each URI and path must be free of tabs and
            // line breaks to read back as five fields.
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t"
                    + item.progress + "\t" + item.retained + "\n");
        }
        writer.flush();
    }

    // Reads what write() wrote into a new map of the given size.
    public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
        // The map starts with no deletion listener, and a caller sets one afterwards if deletions
        // should be reported.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields. Example: a line ending in an extra tab
            // splits into six parts and is rejected, while an empty path in the middle still
            // counts as one of five.
            String[] fields = line.split("\t", -1);
            // One bad line fails the whole read, and no partial map is returned.
            if (fields.length != 5) {
                throw new IOException("Malformed cache entry: " + line);
            }
            CacheItem item = new CacheItem();
            item.path = fields[1];
            try {
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed cache entry: " + line, e);
            }
            // parseBoolean() never throws. Anything other than true, in any case, reads as false.
            item.retained = Boolean.parseBoolean(fields[4]);
            // Putting past maxSize evicts while reading, and the evicted entry's file is deleted
            // even though no listener is set yet.
            map.items.put(fields[0], item);
        }
        return map;
    }
}
