/*
 * Tests the audio cache service end to end under Robolectric, against a local HTTP server. Each
 * test starts the service with START, sends later commands as intents and runs the started work
 * before checking cache items, files on disk and local broadcasts captured by a Host.Recorder.
 * Some tests start the saver, loader and downloader services directly. They clear the static cache
 * registry so that a cache must be read back from its file.
 */
package com.cylemex.haztnialdhikraa;

import static com.cylemex.haztnialdhikraa.Host.CACHE;
import static com.cylemex.haztnialdhikraa.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.example.haztnialdhikraa.AudioCache.action.";
    /**
     * Body served for every successful request; only its length is checked, against the size of
     * the downloaded file.
     */
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Host.Recorder broadcasts;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path containing missing gets 404, and any path containing page is served as
            // HTML, so each kind of failed download is chosen by the URL alone.
            int code = path.contains("missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells the server no body follows, matching the 404 case that writes
            // nothing.
            exchange.sendResponseHeaders(code, code == 200 ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(AUDIO);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Made before the service starts, so it is in place for the first broadcasts.
        broadcasts = new Host.Recorder(false);
        // Start id 1 is the START command; every later command goes through send with id 2.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void send(Intent intent) throws Exception {
        // Each command reuses start id 2, and the started services are run before returning, so
        // assertions see the command's work done.
        controller.withIntent(intent).startCommand(0, 2);
        Host.runStartedServices();
    }

    private void download(String uri) throws Exception {
        send(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void bindingHandsBackTheServiceAsItsManager() {
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(Host.application(), AudioCacheService.class));
        AudioCacheManager manager = (AudioCacheManager) binder.getService();
        assertSame(service, manager);
        // The manager's cache directory is expected to be the public Music directory on external
        // storage.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                manager.getCacheDirectory());
    }

    @Test
    public void downloadFetchesRetainsAndSavesThenReportsAlreadyInCache() throws Exception {
        // Switching to a named cache file first means the save that follows the download writes
        // and reports this name, as checked below.
        service.switchCache("download_cache", false);
        Host.runStartedServices();
        String uri = base + "track.mp3";
        // The autoplay extras hand the service this PendingIntent, and its autoplay broadcast is
        // expected to be the first one the application sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.application(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        send(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertEquals(AUDIO.length, new File(item.path).length());
        assertTrue(item.path.endsWith(".mp3"));
        assertNotNull(broadcasts.last(CACHE + "DOWNLOADING"));
        assertEquals(item.path, broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("download_cache", broadcasts.last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(Host.application().getFileStreamPath("download_cache").exists());
        // Foreground mode must have ended once the download completed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("autoplay", shadowOf(Host.application()).getBroadcastIntents().get(0).getAction());

        // A second download of the same URI is not fetched again: ALREADY_IN_CACHE is broadcast
        // and the item's status becomes READY, not DOWNLOADED.
        download(uri);
        assertEquals(uri, broadcasts.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrorWithMessage() throws Exception {
        // Two failures: a 404 and a 200 response typed as HTML. Both must end in ERROR, not
        // cached, with no file left at the cache path.
        for (String uri : new String[] {base + "missing.mp3", base + "page.mp3"}) {
            download(uri);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            // The FILE extra only needs to contain the URI, not equal it.
            assertTrue(broadcasts.last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndEntryRetention() throws Exception {
        String uri = base + "delete.mp3";
        download(uri);
        File file = new File(service.getCachePath(uri));
        send(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // The DELETED broadcast is polled for instead of being read once after send.
        Host.await(() -> broadcasts.last(CACHE + "DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After deletion the URI still yields an item, with status READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);

        // A path that cannot be deleted: a folder that is not empty.
        String stuck = base + "stuck.mp3";
        download(stuck);
        File folder = new File(service.getCachePath(stuck));
        // Swaps the downloaded file for a folder holding a subfolder, so deleting that path fails.
        assertTrue(folder.delete() && new File(folder, "inside").mkdirs());
        send(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", stuck));
        Host.await(() -> broadcasts.last(CACHE + "ERROR") != null);
        // The error message names the path, and the entry stays cached when its file cannot be
        // removed.
        assertEquals("Unable to delete file " + folder.getPath(),
                broadcasts.last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(stuck));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        String uri = base + "saved.mp3";
        // Items are set up through manager calls with no download, so the test checks only the
        // status, progress and retention that the save and load preserve.
        service.setItemProgressStatus(uri, 40, CacheItem.Status.CANCELLED);
        service.setItemRetained(uri, true);
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved_cache"));
        assertEquals("saved_cache", broadcasts.last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Destroying the service and clearing the registered cache means the new service can only
        // get these items by reading the saved file.
        controller.destroy();

        // A new process: nothing registered, a new service.
        AudioCacheService.putCache("saved_cache", null);
        // The new service gets no START command; switchCache alone triggers the load.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().get();
        fresh.switchCache("saved_cache", false);
        Host.runStartedServices();
        assertEquals("saved_cache", broadcasts.last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = fresh.getCacheItem(uri);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.retained);

        // Switching to a file that was never saved ends in an ERROR broadcast.
        fresh.switchCache("never_saved", false);
        Host.runStartedServices();
        assertEquals("", broadcasts.last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mergeAndDeleteJoinsTheOtherFileAndDeletesIt() throws Exception {
        service.switchCache("merge_current", false);
        Host.runStartedServices();
        service.setItemRetained(base + "mine.mp3", true);
        // A second map is built in memory, registered as merge_other and written out by
        // AudioCacheSaver, then unregistered, so only the file holds theirs.mp3.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setRetained(base + "theirs.mp3", true);
        AudioCacheService.putCache("merge_other", other);
        Context context = Host.application();
        context.startService(new Intent(context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "merge_other"));
        Host.runStartedServices();
        AudioCacheService.putCache("merge_other", null);

        // With MERGE_AND_DELETE the loader joins the file's entries into the current cache and
        // does not register merge_other. It sets a notfound_ flag for the file in the service's
        // shared preferences and removes the file.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge_other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();
        assertTrue(service.isCached(base + "mine.mp3"));
        assertTrue(service.isCached(base + "theirs.mp3"));
        assertNull(AudioCacheService.getCache("merge_other"));
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merge_other", false));
        Host.await(() -> !context.getFileStreamPath("merge_other").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("updater_current", false);
        Host.runStartedServices();
        String uri = base + "elsewhere.mp3";
        // Parent folders are made first so the downloader can write at this path.
        String path = new File(service.getCacheDirectory(), "elsewhere.mp3").getPath();
        new File(path).getParentFile().mkdirs();
        Context context = Host.application();
        // AUDIO_CACHE_FILENAME names a cache file other than the current one, so DOWNLOADED is
        // still broadcast but the current cache gets no entry.
        context.startService(new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "updater_other"));
        Host.runStartedServices();
        assertEquals(path, broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.hasEntry(uri));

        // Loading updater_other afterwards shows the download was recorded there, with its path,
        // DOWNLOADED status and retention.
        context.startService(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "updater_other"));
        Host.runStartedServices();
        CacheItem item = AudioCacheService.getCache("updater_other").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertTrue(item.retained);
    }

    @Test
    public void managerCallsUpdateItemsAndBroadcastStatus() {
        String uri = base + "item.mp3";
        assertFalse(service.hasEntry(uri));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        // Host.idle runs pending work before the STATUS_CHANGE broadcast is read; the status
        // travels as its enum name.
        service.setItemStatus(uri, CacheItem.Status.QUEUED);
        Host.idle();
        Intent change = broadcasts.last(CACHE + "STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        service.setItemProgress(uri, 75);
        service.setItemRetained(uri, true);
        assertTrue(service.hasEntry(uri));
        // Retention alone makes the URI count as cached here, with no file downloaded.
        assertTrue(service.isCached(uri));
        assertEquals(75, service.getCacheItem(uri).progress);
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity two, with a listener that records each removal as URI and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File dir = Host.application().getFilesDir();
        for (String name : new String[] {"a", "b", "c"}) {
            File file = new File(dir, name + ".mp3");
            assertTrue(file.createNewFile());
            map.setPath(name, file.getPath());
            // Reading a after b is added makes b the least recently used, so adding c drops b
            // rather than a.
            if (name.equals("b")) {
                map.getItem("a");
            }
        }
        // Only b is dropped and its file deletion succeeded, leaving a and c.
        assertEquals(List.of("b true"), deleted);
        assertFalse(new File(dir, "b.mp3").exists());
        assertTrue(map.containsEntry("a") && map.containsEntry("c") && !map.containsEntry("b"));
    }
}
