/*
 * Drives PlaylistManager through load, expand, save and cancel intents. Each intent is handed
 * straight to onHandleIntent, and the test checks the status the service stores and the local
 * broadcasts it sends. Playlists are written as JSON to the app's private files. The current
 * playlist is static, so it is cleared before each test, and it is also checked against
 * AudioService.playlist.
 */
package com.cylemex.haztnialdhikraa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getPrefix();
    /**
     * Prefix of the playlist extras, to which a name such as STATUS or FILENAME is appended.
     */
    private static final String EXTRA = "com.example.haztnialdhikraa.PlaylistManager.extra.";

    private final Context context = Host.application();
    private PlaylistManager manager;
    private Host.Recorder broadcasts;

    @Before
    public void setUp() {
        // Clears the static current playlist so one test's load cannot satisfy another test's
        // expand.
        PlaylistManager.setCurrentPlaylist(null);
        // Built before any intent is handled, so it sees every broadcast.
        broadcasts = new Host.Recorder(false);
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
    }

    /**
     * Handles the intent synchronously, then idles so the broadcasts reach the recorder, and
     * returns the status the service stored.
     */
    private PlaylistStatus handle(Intent intent) {
        manager.onHandleIntent(intent);
        Host.idle();
        return PlaylistManager.getStatus(manager);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private void writePlaylist(String filename, long timestamp) throws Exception {
        // The playlist has no tracks, and its timestamp is what the load checks for freshness.
        String json = "{\"id\":\"p1\",\"title\":\"Sample\",\"timestamp\":" + timestamp + ",\"tracks\":[]}";
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent expandIntent(String filename) {
        // SAVE_AFTER_EXPANDING makes a successful expansion end in SAVED rather than in an
        // expansion status.
        return action("EXPAND").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sample_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_playlist_types);
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrent() throws Exception {
        writePlaylist("fresh.json", System.currentTimeMillis());
        assertEquals(PlaylistStatus.FRESH, handle(PlaylistManager.createLoadIntent(context, "fresh.json")));
        assertEquals("p1", broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Sample", PlaylistManager.getCurrentPlaylist().title);
        // A load also hands the same playlist object to AudioService.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, handle(PlaylistManager.createLoadIntent(context, "absent.json")));
        assertEquals("NOT_FOUND", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The file is 7200000 ms (2 hours) old and the allowed age is 3600000 ms (1 hour), so the
        // load reports STALE.
        writePlaylist("old.json", System.currentTimeMillis() - 7200000L);
        Intent stale = PlaylistManager.createLoadIntent(context, "old.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 3600000L);
        assertEquals(PlaylistStatus.STALE, handle(stale));
        assertEquals("STALE", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A lone brace cannot be parsed, so the load ends in ERROR_LOADING.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(PlaylistManager.createLoadIntent(context, "broken.json")));

        // An empty filename also ends in ERROR_LOADING, and this one is reported on the ERROR
        // broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(PlaylistManager.createLoadIntent(context, "")));
        assertEquals("ERROR_LOADING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSaves() throws Exception {
        writePlaylist("base.json", System.currentTimeMillis());
        handle(PlaylistManager.createLoadIntent(context, "base.json"));
        // Expansion needs a current playlist, which the load just before it provides.
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent("expanded.json")));
        assertEquals("p1", broadcasts.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);

        // Reloading the saved file shows that the expanded tracks were written, not just kept in
        // memory.
        handle(PlaylistManager.createLoadIntent(context, "expanded.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        String[] titles = context.getResources().getStringArray(R.array.sample_playlist_titles);
        assertEquals(titles.length, loaded.tracks.length());
        // Index 1 checks that each track takes its fields from the same position in all four
        // arrays.
        JSONObject second = loaded.tracks.getJSONObject(1);
        assertEquals(context.getResources().getStringArray(R.array.sample_playlist_files)[1], second.getString("file"));
        assertEquals(titles[1], second.getString("title"));
        assertEquals(context.getResources().getStringArray(R.array.sample_playlist_descriptions)[1], second.getString("description"));
        assertEquals(context.getResources().getStringArray(R.array.sample_playlist_types)[1], second.getString("type"));
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expandIntent("none.json")));
        assertEquals("ERROR_EXPANDING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistUnderANewName() throws Exception {
        writePlaylist("original.json", System.currentTimeMillis());
        handle(PlaylistManager.createLoadIntent(context, "original.json"));
        // Save writes the current playlist to the filename given in the intent.
        assertEquals(PlaylistStatus.SAVED, handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
        assertEquals("copy.json", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, handle(PlaylistManager.createLoadIntent(context, "copy.json")));
        assertEquals("p1", PlaylistManager.getCurrentPlaylist().id);

        // A SAVE without a filename ends in ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(action("SAVE")));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        writePlaylist("cancel.json", System.currentTimeMillis());
        // CANCEL goes through onStartCommand, ahead of the queue, so the next load sees it and
        // reports CANCELLED_LOADING.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(PlaylistManager.createLoadIntent(context, "cancel.json")));
        assertEquals("CANCELLED_LOADING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("p2", "Cancelled").expand(new String[0], null, null, null).build());
        // The same single CANCEL also stops this later expansion.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expandIntent("cancelled.json")));
        assertEquals("p2", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(manager));
        // The status lives in preferences named after PREFIX minus its last character, under the
        // key STATUS.
        manager.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING status makes the expanding, loading and saving queries all answer
        // true.
        assertTrue(PlaylistManager.isExpanding(manager));
        assertTrue(PlaylistManager.isLoading(manager));
        assertTrue(PlaylistManager.isSaving(manager));
        // This SAVE has no filename, so the stored status becomes ERROR_SAVING and isSaving turns
        // false.
        handle(action("SAVE"));
        assertFalse(PlaylistManager.isSaving(manager));
    }
}
