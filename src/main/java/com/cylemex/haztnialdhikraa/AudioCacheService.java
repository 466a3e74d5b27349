/*
 * Keeps one in-memory audio cache map, currentCache, named by currentFilename, and drives separate
 * loader, saver, updater and downloader services through intents. It learns their results from
 * local broadcasts handled by four inner receivers, and restates each change as an AudioCache
 * local broadcast for the rest of the app. download starts a FileDownloader job, raises
 * foregroundCount and records the URI in pendingDownloads. The receivers lower the count as
 * pending jobs end and, at zero, save the cache if it changed since the last save and leave the
 * foreground. savingFilename and loadingFilename name the file each job is working on, so result
 * broadcasts for any other file are ignored. A static registry shares cache maps by file name
 * across instances.
 */
package com.cylemex.haztnialdhikraa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by delegating each item query or update to currentCache, with a
 * neutral fallback for when currentCache is null, as it is after onDestroy.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class AudioCacheService extends Service implements AudioCacheManager {

    // Put in front of a cache file name to form the preference key that markNotFound sets to true.
    // For example, the key for file "a.cache" is this prefix followed by "a.cache".
    final static String NOT_FOUND_PREFIX = "notfound_";

    // Size of a newly created cache map
    private final static int DEFAULT_CACHE_SIZE = 1024;

    // Broadcast manager
    LocalBroadcastManager broadcastManager;

    // Set in onCreate and used to update the download notification in place while progress
    // broadcasts arrive.
    private NotificationManager notificationManager;

    // Built lazily once and reused, so content text and progress set for one update stay until
    // overwritten; download resets the content text to empty before posting.
    private NotificationCompat.Builder notificationBuilder;

    // Told of every status change after the local broadcast is sent; when null, only the broadcast
    // goes out.
    private StatusListener externalStatusListener;

    // Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
    // download belongs to a cache file other than the current one.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.haztnialdhikraa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Holds the source URI, which FileDownloaderReceiver put under KEY when it started
                // the updater.
                final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.example.haztnialdhikraa.extra.PATH");

                    // The autoplay PendingIntent is fired before any bookkeeping; a
                    // CanceledException is swallowed so a stale intent cannot stop the rest of the
                    // handling.
                    if (intent.getBooleanExtra("com.example.haztnialdhikraa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.haztnialdhikraa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a URI that is still in pendingDownloads lowers foregroundCount, so a
                    // result for a job this instance never counted cannot end the foreground state
                    // of another download.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            // The set is dropped once empty, so isPendingDownload returns false at
                            // once and addPendingDownload allocates a new set on the next use.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Decrement, then clamp at zero. With a count of 1 it becomes 0, so the
                        // cache is saved if changed and the notification is removed; with a count
                        // of 2 it becomes 1 and the service stays in the foreground.
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A result that is not pending is still announced to the app, but
                        // foregroundCount is left alone.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.haztnialdhikraa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.haztnialdhikraa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Static so cache maps outlive a service instance. The map is a ConcurrentHashMap, which
    // rejects null values, so putCache removes the key instead of storing a null cache.
    private static Map<String, AudioCacheMap> audioCaches;

    // Ignores a null or empty key; creates the registry on first use. A null cache removes any map
    // stored under the key.
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(key, cache);
                } else {
                    audioCaches.remove(key);
                }
            }
        }
    }

    // Returns null for an empty key, before the first putCache, or when nothing is stored under
    // the key.
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && audioCaches != null) {
            return audioCaches.get(key);
        }
        return null;
    }

    // Writes to the private "AudioCacheService" preferences; apply writes asynchronously, so a
    // read soon after in the same process sees the in-memory value. A null or empty key writes
    // nothing.
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    // Handles results from AudioCacheLoader. A plain load replaces the current cache, while a
    // MERGE_AND_DELETE load folds the loaded file into the current file and then removes the
    // loaded file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // In merge mode, the map stored under key is adopted as the current cache. It
                    // is then stored under currentFilename, and the file named key is deleted and
                    // marked not found.
                    if (intent.getBooleanExtra("com.example.haztnialdhikraa.extra.MERGE_AND_DELETE", false)) {
                        // Merge entries from audioCaches[key] into currentFilename and delete the cache file
                        boolean merged = false;
                        // Loading the current file in merge mode would merge it into itself and
                        // delete it, so that case is skipped.
                        if (key != null && key.length() > 0 && !key.equals(currentFilename)) {
                            AudioCacheMap savedCache = getCache(key);
                            if (savedCache != null) {
                                // Re-attach this service's listeners so deletions and status
                                // changes in the adopted map are broadcast like those of the old
                                // current map.
                                savedCache.deletionListener = deleteListener;
                                savedCache.statusListener = broadcastStatusListener;
                                // The identity check keeps a map from being handed to its own
                                // mergeFrom; the old current map is merged into the loaded one,
                                // which then becomes current.
                                if (savedCache != currentCache) {
                                    if (currentCache != null) {
                                        savedCache.mergeFrom(currentCache);
                                    }
                                }
                                currentCache = savedCache;
                                // Storing the merged map under currentFilename means later saves
                                // of the current file write the merged entries.
                                AudioCacheService.putCache(currentFilename, currentCache);

                                // delete the cache file
                                File cacheFile = getFileStreamPath(key);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(cachePath);
                                }

                                // After this, only currentFilename points to the merged map, and
                                // the preference records the merged file as not found.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && audioCaches != null) {
                                    audioCaches.remove(key);
                                }

                                merged = true;
                            }
                        }
                        // lastChangeTime marks the merge as unsaved, so the next saveIfChanged
                        // writes it. LOADED carries the merged file's name, not currentFilename.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        // A plain load is accepted only for the current file; a load that finishes
                        // after the app has switched files is ignored.
                        if (key.equals(currentFilename)) {
                            // forceLoad true picks up the map stored under key and merges the
                            // previous current map into it when the two differ.
                            switchCache(key, true);
                            // Cleared so the saver receiver does not start the same load again
                            // after a save.
                            if (key.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            // Cleared last, so a later loadCache of the same file is no longer
                            // skipped.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
                // Only the load this instance is waiting for is reported; a cancel for any other
                // file is ignored.
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
                // In merge mode, a missing file is just marked not found, with no error shown. key
                // may be null here, which markNotFound ignores.
                if (intent.getBooleanExtra("com.example.haztnialdhikraa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
                // Errors during a merge-and-delete load are dropped; only the awaited plain load
                // reports an error.
                if (!intent.getBooleanExtra("com.example.haztnialdhikraa.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Handles results from AudioCacheSaver. Success, cancel and error all clear savingFilename and
    // then start any queued load, so a queued load proceeds whatever the save outcome.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.haztnialdhikraa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // save completed successfully
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(key);
                    savingFilename = "";

                    // start pending load now
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.example.haztnialdhikraa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // save was cancelled
                    broadcastCancelled(key);
                    savingFilename = "";

                    // start pending load now
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.example.haztnialdhikraa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // save encountered an error
                    broadcastError();
                    savingFilename = "";

                    // start pending load now
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    // Declared before currentCache because field initializers run in textual order; placed after
    // it, the currentCache initializer would receive null. Each delete reported by a map becomes
    // either a DELETED broadcast or an ERROR broadcast whose message includes the path.
    private AudioCacheMap.DeletionListener deleteListener = new AudioCacheMap.DeletionListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Currently loaded cache
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    // Setting lastChangeTime makes isChanged true, so any status change, even one from a
    // broadcast, is saved when the foreground count next drops to zero.
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(fromUri, status);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    // URIs of downloads this instance is waiting on. It is null whenever it holds no entries,
    // which each removal site enforces.
    private Set<String> pendingDownloads;
    // Being a set, a URI added twice, once by download and again by the DOWNLOADING broadcast, is
    // stored once.
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    // Empty until switchCache names a file. download tags each job with it so results can be
    // matched to the current cache.
    String currentFilename = "";
    // Name of the file an AudioCacheLoader is loading; empty when idle, and null only before
    // onCreate.
    private String loadingFilename;
    // A load waiting for the running save to end; the saver receiver starts it and clears it.
    private String pendingLoadFilename = "";
    // Name of the file being saved; startSaving will not start a second save for the same name
    // while it is set.
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    // Handles FileDownloader broadcasts. An event counts if the job was tagged with the current
    // file or if the current cache already has an entry for the URI.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.example.haztnialdhikraa.extra.AUDIO_CACHE_FILENAME");
            // True only when the job's cache file name equals currentFilename. After a
            // switchCache, results of jobs started for the old file still count if the URI is an
            // entry of the new map.
            boolean currentFiles = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.example.haztnialdhikraa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item DOWNLOADING and tracks it as pending, even for jobs started
                    // outside download. This does not raise foregroundCount.
                    if (currentFiles || currentCache.containsEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.haztnialdhikraa.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.example.haztnialdhikraa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFiles || currentCache.containsEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.haztnialdhikraa.extra.TO_PATH");

                        // Retained is set before the status, so the status change listeners
                        // already see the item as retained.
                        currentCache.setRetained(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.haztnialdhikraa.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.haztnialdhikraa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be read before the URI is removed below, since removal would make
                        // isPendingDownload false.
                        boolean wasPendingDownload = currentFiles || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Short-circuit evaluation: the count is lowered only for a pending job,
                        // so a download this instance never counted leaves it untouched.
                        if (wasPendingDownload && --foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // A job tagged with another cache file is also sent to AudioCacheUpdater so
                    // that file records the download. This runs even when the current cache was
                    // updated above because it held the URI.
                    if (!currentFiles) {
                        final String toPath = intent.getStringExtra("com.example.haztnialdhikraa.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.haztnialdhikraa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the received broadcast, including any autoplay
                                // intent, are copied first. The three puts after this overwrite
                                // the filename, KEY and PATH values.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.haztnialdhikraa.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.example.haztnialdhikraa.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.haztnialdhikraa.extra.PATH", toPath);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later, and startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.haztnialdhikraa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFiles || currentCache.containsEntry(key)) {
                        final long downloadedBytes = intent.getLongExtra("com.example.haztnialdhikraa.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.example.haztnialdhikraa.extra.TOTAL_BYTES", 0);

                        final String toPath = intent.getStringExtra("com.example.haztnialdhikraa.extra.TO_PATH");
                        String shortPath = toPath;
                        if (shortPath != null) {
                            // Keeps the text after the last '/', or after the last '\\' when there
                            // is no '/'. For example, "/a/b/song.mp3" becomes "song.mp3",
                            // "song.mp3" is unchanged, and a null path shows as empty.
                            int pos = shortPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = shortPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                shortPath = shortPath.substring(pos + 1);
                            }
                        } else {
                            shortPath = "";
                        }

                        // setProgress takes (max, progress, indeterminate). Reusing the foreground
                        // notification id updates the ongoing notification in place rather than
                        // adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int)totalBytes, (int)downloadedBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.haztnialdhikraa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel sends no dedicated broadcast; the app learns of it only through the
                // STATUS_CHANGE broadcast from the status listener.
                final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFiles || currentCache.containsEntry(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (currentFiles || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.haztnialdhikraa.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFiles || currentCache.containsEntry(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.haztnialdhikraa.extra.ERROR_MESSAGE");
                        // A specific message goes under the FILE extra of the ERROR broadcast,
                        // unlike broadcastErrorMessage, which uses ERROR_MESSAGE. Without a
                        // message, FILE is empty.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.haztnialdhikraa.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (currentFiles || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Millisecond wall-clock times; both start at 0, so a new instance has nothing unsaved until a
    // change is recorded.
    private long lastSaveTime;
    private long lastChangeTime;

    // Number of started downloads still counted as running. Receivers lower it and clamp it at 0,
    // and stopForeground runs when it reaches 0.
    private int foregroundCount;

    // Each call raises the count and reposts under the same id; calling startForeground again
    // replaces the shown notification.
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // Requires a non-empty filename and a map. The map is stored in the registry under filename
    // before the saver starts. A second request for a file already being saved is dropped, not
    // queued.
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cacheMap);
            intent.putExtra("com.example.haztnialdhikraa.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // A request for the file already loading is skipped. Starting a load also clears a matching
    // queued load, so it will not run twice.
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.haztnialdhikraa.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    // True when a change was recorded after the last successful save; equal times count as
    // unchanged.
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    // The channel id must match the channel created in onCreate, or posting fails on Android O and
    // later. The notification is ongoing, alerts once, and shows no time.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //
    // Broadcast messages
    //
    final void broadcastLoaded(String filename) {
        // Each broadcast helper sends through LocalBroadcastManager, so only receivers registered
        // with it in this process get the intent. CATEGORY_DEFAULT is added to every one.
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A general error has an empty FILE extra and no ERROR_MESSAGE.
        intent.putExtra("com.example.haztnialdhikraa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.haztnialdhikraa.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.haztnialdhikraa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.haztnialdhikraa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.haztnialdhikraa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes as the enum constant name, so receivers turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.example.haztnialdhikraa.extra.STATUS", status.name());
        intent.putExtra("com.example.haztnialdhikraa.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.haztnialdhikraa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haztnialdhikraa.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.haztnialdhikraa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // Other utilities
    //
    void saveCache(String filename) {
        // Whatever filename is given, currentCache is saved and stored in the registry under that
        // name.
        startSaving(filename, currentCache);
    }
    void switchCache(String newFileName, boolean forceLoad) {
        // With no map in the registry, an empty map becomes current at once and a load of the file
        // starts; forceLoad has no effect on this path.
        AudioCacheMap memCache = getCache(newFileName);
        if (memCache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = broadcastStatusListener;
            putCache(newFileName, currentCache);
            loadCache(newFileName);
        } else {
            memCache.deletionListener = deleteListener;
            memCache.statusListener = broadcastStatusListener;
            // An existing map is reused. The previous current map is merged into it only when
            // forceLoad is set and the two are different objects.
            if (forceLoad && currentCache != null && memCache != currentCache) {
                memCache.mergeFrom(currentCache);
            }
            currentCache = memCache;
        }
        // Set last on both paths, including before the started load finishes, so the loader
        // receiver accepts that load's LOADED broadcast.
        currentFilename = newFileName;
    }
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFilename, currentCache);
        }
    }
    // False for a null URI or when nothing is pending.
    boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    //
    // Implementation of AudioCacheManager
    //

    @Override
    public boolean requestDownload(String fromUri) {
        // A plain request: use the cached file if present, with no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without a second job or a second foregroundCount
        // increment.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, a cached entry whose file still exists is reported as READY
            // and ALREADY_IN_CACHE. If the file is missing, control falls through to a fresh
            // download.
            if (!overwrite && currentCache.isCached(fromUri)) {
                // find path to cached file
                String toPath = currentCache.getPath(fromUri);
                File file = new File(toPath);

                // already cached
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Without a network, false is returned and the item's status is left unchanged.
            if (NetworkUtils.isNetworkAvailable()) {
                // The notification is shown only for a download that starts, as only its result
                // lowers the foreground count again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                // Setting QUEUED fires the status listener, so the app gets a STATUS_CHANGE
                // broadcast and the cache counts as changed.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // make sure directory exists
                File dir = new File(currentCache.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                dir.mkdirs();

                // download background using the FileDownloader service
                String toPath = currentCache.createTempPath(fromUri);
                // The temporary path is stored in the map first, and the path put on the intent is
                // read back from the map.
                currentCache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.haztnialdhikraa.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.haztnialdhikraa.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.example.haztnialdhikraa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.haztnialdhikraa.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.example.haztnialdhikraa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.haztnialdhikraa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.haztnialdhikraa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only bypasses the already-cached check above; the
                // downloader is always sent false.
                intent.putExtra("com.example.haztnialdhikraa.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.haztnialdhikraa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);

                // Added after the service start call; a DOWNLOADING broadcast adds the same URI
                // again without effect.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    @Override
    public boolean deleteCache(String fromUri) {
        // Returns true whenever the URI is cached, including when the path is empty and nothing is
        // deleted.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // An uncached URI, or a null or empty one, returns false.
            if (currentCache.isCached(fromUri)) {
                final String path = currentCache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs later. On success the item stops being retained,
                        // returns to READY, and a DELETED broadcast is sent; on failure an ERROR
                        // broadcast carries a message that includes the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentCache.setRetained(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // file doesn't exist. make sure state is accurate
                        currentCache.setRetained(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        // These delegates return a neutral value while currentCache is null: they do nothing, or
        // return an empty string, CacheItem.empty() or false.
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setItemRetained(String fromUri, boolean retained) {
        if (currentCache != null) {
            currentCache.setRetained(fromUri, retained);
        }
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasEntry(String fromUri) {
        if (currentCache != null) {
            return currentCache.containsEntry(fromUri);
        }
        return false;
    }

    @Override
    public boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public String getCachePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public String getCacheFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    //
    // Methods overriden from Service
    //
    @Override
    public void onCreate() {
        // Sets up broadcasting, the notification channel, the current cache's listeners and the
        // four receivers before any command or binding is handled.
        super.onCreate();

        // Create a broadcast manager for our local service
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the notification channel for download progress
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O. The "audio_cache" channel has low
        // importance, is hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY_CACHE with a fresh map, so updates never go
        // to the shared empty instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // The field initializer set only the deletion listener, so status broadcasts start here.
        currentCache.statusListener = broadcastStatusListener;

        // Initialize and register the file downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haztnialdhikraa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.haztnialdhikraa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.haztnialdhikraa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.haztnialdhikraa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.haztnialdhikraa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Initialize and register the cache saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haztnialdhikraa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.haztnialdhikraa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.haztnialdhikraa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared on registration, so startSaving is not blocked by a stale name.
                savingFilename = "";
            }
        }

        // Initialize and register the cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.haztnialdhikraa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Initialize and register the cache update receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haztnialdhikraa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.haztnialdhikraa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.haztnialdhikraa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister all receivers
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so that save's result broadcast reaches
            // no receiver of this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a saver only when a change is newer than the last successful save.
        saveIfChanged();

        // Detach the listeners from the current cache
        if (currentCache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deletionListener = null;
        }
        // With no current map, every AudioCacheManager delegate returns its neutral value.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. Unknown actions, START and SET_ITEM do nothing beyond
        // keeping the service started.
        final String action = intent.getAction();
        if (action.equals("com.example.haztnialdhikraa.AudioCache.action.START")) {
            // we started, which is enough.
        } else if (action.equals("com.example.haztnialdhikraa.AudioCache.action.SAVE_CACHE")) {
            // save the cache by executing on an AudioCacheSaver
            String filename = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
            // An empty filename falls back to currentFilename. If both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.haztnialdhikraa.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save.
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.haztnialdhikraa.AudioCache.action.LOAD_CACHE")) {
            // load the cache with an AudioCacheLoader
            String key = intent.getStringExtra("com.example.haztnialdhikraa.extra.FILENAME");
            // Uses the same fallback to currentFilename; loadCache ignores an empty key.
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                key = currentFilename;
            }
            loadCache(key);
        } else if (action.equals("com.example.haztnialdhikraa.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.haztnialdhikraa.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.haztnialdhikraa.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.haztnialdhikraa.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.haztnialdhikraa.extra.AUTOPLAY_INTENT");
            // The result is ignored; outcomes reach the app through the broadcasts that download
            // and the receivers send.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.haztnialdhikraa.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.example.haztnialdhikraa.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

}
