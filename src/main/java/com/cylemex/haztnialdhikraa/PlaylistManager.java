/*
 * Runs playlist jobs one at a time on an IntentService worker thread. A load reads a JSON file
 * through Playlist.Storage and checks its age, an expansion rebuilds the current playlist from
 * four string-array resources through Playlist.Expander and may save it, and a save writes a
 * playlist back. Each step stores a PlaylistStatus in a field and in shared preferences, and each
 * outcome is broadcast after its status is set. The static currentPlaylist changes only after a
 * successful load or expansion. CANCEL bypasses the queue in onStartCommand() and marks the
 * running task.
 */
package com.cylemex.haztnialdhikraa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to load, expand and save playlists in the background.
 * Start it with an intent carrying one of the LOAD, EXPAND, SAVE or CANCEL actions
 * and the extras required by that action. Results are reported with local broadcasts,
 * and the current status is also stored in shared preferences.
 */


public class PlaylistManager extends IntentService {


    /**
     * Common prefix of actions, broadcasts and the shared preferences name.
     */
    private static final String PACKAGE =
            "com.example.haztnialdhikraa.Audioplayer_1602152856_52fb70218b.PlaylistManager";

    /**
     * Common prefix of intent extras.
     */
    private static final String EXTRA_PACKAGE = "com.example.haztnialdhikraa.PlaylistManager";



    /**
     * Intent actions.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.example.haztnialdhikraa." +
                    "Audioplayer_1602152856_52fb70218b.PlaylistManager.action.LOAD";  // loads a playlist from disk
    /**
     * onHandleIntent() compares actions exactly. These two are spelled out in full, but they equal
     * PACKAGE plus .action.LOAD and .action.SAVE, just like the CANCEL and EXPAND actions built
     * from PACKAGE.
     */
    private static final String ACTION_SAVE_PLAYLIST =
            "com.example.haztnialdhikraa." +
                    "Audioplayer_1602152856_52fb70218b.PlaylistManager.action.SAVE";  // saves the current playlist to disk

    /**
     * Default maximum age (24 hours) of a loaded playlist before it is considered stale.
     */
    private static final long KEEP_OLD_PLAYLIST_MAX_AGE_MILLISECS =
            3600L * 1000L * 24L;

    /**
     * Broadcast actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE + ".broadcast.PLAYLIST_LOADED";
    /**
     * Sent for every load that returns no playlist without a cancel: STALE, NOT_FOUND, and
     * ERROR_LOADING from a malformed file. EXTRA_STATUS tells these apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent after EXPANDED is set and the current playlist is replaced. It carries only the
     * playlist id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent only after a successful save, with the filename.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE + ".broadcast.PLAYLIST_SAVED";
    /**
     * Used for cancellations, missing filenames and failed expansions and saves. EXTRA_STATUS
     * carries the status that tells these apart.
     */
    private static final String BROADCAST_ERROR =
            PACKAGE + ".broadcast.ERROR";

    /**
     * Used to send local broadcasts.
     */
    private LocalBroadcastManager broadcastManager = null;


    /**
     * Current status of this service; also stored in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Tasks that load/save and expand playlists; kept so that they can be cancelled.
     */
    private volatile Playlist.Storage loader;
    /**
     * Volatile because the worker thread assigns loader and expander, while onStartCommand() and
     * onDestroy() read them on the main thread to cancel.
     */
    private volatile Playlist.Expander expander;

    /**
     * Set when a cancel request was received.
     */
    private volatile boolean cancelled;

    /**
     * Constructor.
     */
    public PlaylistManager() {
        // The name given to the superclass is the name of the worker thread that runs
        // onHandleIntent().
        super("PlaylistManager");
    }

    /**
     * Return a new intent for PlaylistManager intent service which will perform the load action.
     * @param context Context.
     * @param filename name of the playlist file to load.
     * @return intent that you can startService() on.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        // The explicit component ensures that only this service gets the intent, and the action
        // selects the LOAD branch in onHandleIntent().
        intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, PlaylistManager.class);
        // This extra is read back under the same key in onHandleIntent(), so both sides must keep
        // using EXTRA_FILENAME.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 means the playlist is never considered stale
        return intent;
    }

    /**
     * Loads the playlist and updates the status accordingly.
     *
     * @param playlistFilename Filename of the playlist.
     *
     * @param keepPlaylistMaxAgeMilliSecs If greater than 0 and the loaded playlist is older than
     *                                    this number of milliseconds, the playlist is considered
     *                                    stale and is not used.
     * @return playlist loaded, or null if playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String playlistFilename,
                                  long keepPlaylistMaxAgeMilliSecs) {
        Playlist pl = null;
        // The new Storage replaces any earlier one in the field, so a CANCEL arriving from now on
        // marks this load.
        loader = new Playlist.Storage();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long tNow = System.currentTimeMillis();
            // load() also returns normally when cancelled. Only a missing file or malformed
            // content throws.
            loader.load(this, playlistFilename);
            // A cancelled load sets no status here and null is returned; onHandleIntent() reports
            // it as CANCELLED_LOADING. A FAILED load ends ERROR_LOADING.
            if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
                // Example: with the 24 h default of 86,400,000 ms, a timestamp 25 h old gives an
                // age of 90,000,000 ms, which is STALE. A timestamp in the future gives a negative
                // age, which is also STALE.
                long ageMilliSecs = tNow - loader.timestamp;
                if ((keepPlaylistMaxAgeMilliSecs > 0) &&
                        ((ageMilliSecs < 0) ||
                        (ageMilliSecs > keepPlaylistMaxAgeMilliSecs))) {
                    // playlist is too old
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // A Playlist is built only when the file is fresh, so a stale file never
                    // reaches AudioService or currentPlaylist.
                    pl = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here on the worker thread, before onHandleIntent()
                    // installs currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(pl);
                }
            } else if (loader.state == Playlist.Storage.State.FAILED) {
                // A FAILED load gives no playlist, so onHandleIntent() reports it with the
                // NOT_LOADED broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the IOException one.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            // The stack trace goes only to the log; the caller learns just the ERROR_LOADING
            // status.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // The result is null for every outcome except FRESH.
        return pl;
    }

    /**
     * Return this service class's status.
     * @param context context.
     * @return status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the same preferences that putStatus() writes, so it works from any component,
        // whether or not this service is running.
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The status is stored by enum name, so renaming a PlaylistStatus constant makes
            // valueOf throw IllegalArgumentException on a previously stored value.
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // UNKNOWN when no status has been stored yet.
        return status;
    }



    /**
     * PACKAGE plus a dot begins every action and broadcast name here, so callers can build or
     * match them with it.
     */
    public static String getPrefix() {
        return PACKAGE + ".";
    }
    /**
     * Shared prefs name.
     */
    private static final String SHARED_PREFERENCES_NAME =
            PACKAGE;

    /**
     * Cancel playlist load or expand action.
     */
    private static final String ACTION_CANCEL_PLAYLIST =
            PACKAGE + ".action.CANCEL";

    /**
     * Expands the current playlist from string array resources.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            PACKAGE + ".action.EXPAND";


    /**
     * Filename of the playlist.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PACKAGE + ".extra.FILENAME";

    /**
     * Unlike the other extras, this one is visible to the package. A load intent without it gets
     * the 24 h default in onHandleIntent().
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    /**
     * Only the EXPAND action reads this, and it is false when absent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Status name sent along with error and "not loaded" broadcasts.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PACKAGE + ".extra.STATUS";

    /**
     * ID of the playlist a broadcast refers to.
     */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PACKAGE + ".extra.PLAYLIST_ID";

    /**
     * Resource ID of the string array in strings.xml that contains the file names
     * of the songs in this playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PACKAGE + ".extra.FILES_RES_ID";

    /**
     * Resource ID of the string array in strings.xml that contains the titles
     * of the songs in this playlist.
     */
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PACKAGE + ".extra.TITLES_RES_ID";

    /**
     * Resource ID of the string array in strings.xml that contains the descriptions
     * of the songs in this playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the string array in strings.xml that contains the type
     * of each song in this playlist.
     */
    private static final String EXTRA_TYPES_RES_ID =
            EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Shared by every instance and component in the process. It is null until a load or expansion
     * succeeds or setCurrentPlaylist() is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Return true if we are expanding, false otherwise.
     * @param context context.
     * @return true if we are expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, so it reflects the last status this service wrote, even
        // after the service has stopped.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if we are loading, false otherwise.
     * @param context context.
     * @return true if we are loading, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving(), because an expansion
        // may be followed by a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if we are saving the playlist, false otherwise.
     * @param context context.
     * @return true if we are saving the playlist, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        // SAVING is set both by the SAVE action and by a save that follows an expansion.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // onCreate() runs before any intent is handled, so broadcastManager is ready before
        // onHandleIntent() uses it.
        super.onCreate();

        // used to send local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * IntentService stops itself once its queue is empty, so this also runs after normal
     * completion. By then the tasks are FINISHED or FAILED, and the checks below change nothing.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled. Saving reuses the loader field, so without this check
        // the save's Storage would be marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // cancel a pending or running load
            if (loader != null && (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING)) {
                // Only a PENDING or RUNNING task is marked, so a finished or failed task keeps its
                // result.
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            // cancel a pending or running expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD, an EXPAND and a
     * SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistFilename;
        Intent newIntent;
        Playlist receivedPlaylist;
        // A null intent is ignored and no status is changed.
        if (intent != null) {
            // The action selects the branch. An intent without an action matches none and is
            // ignored.
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // load a playlist from a file in the app's data directory
                setStatus(PlaylistStatus.LOADING);
                // LOADING is already set at this point, so even a request with no filename shows
                // LOADING until the check below ends it.
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A negative value also turns the age check off, because loadPlaylist() tests only
                // values above 0.
                long keepPlaylistMaxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                KEEP_OLD_PLAYLIST_MAX_AGE_MILLISECS);
                // A missing or empty filename fails with ERROR_LOADING without touching storage.
                if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
                    // loadPlaylist() sets the status and tells AudioService; the broadcasts are
                    // sent here.
                    receivedPlaylist = loadPlaylist(playlistFilename,
                            keepPlaylistMaxAgeMilliSecs);
                    // The cancelled flag is never reset, so once set it also marks later requests
                    // handled by this service instance as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // This replaces whatever status loadPlaylist() set, even FRESH or STALE.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries the filename but no playlist id.
                        broadcastError(playlistFilename, null);
                    } else if (receivedPlaylist != null) {
                        // let the app know that we received a new playlist
                        newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        // A receiver's filter must list the default category to get this
                        // broadcast.
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist() see the new playlist.
                        setCurrentPlaylist(receivedPlaylist);
                        newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        // Only the filename and id are sent; receivers get the playlist itself
                        // from getCurrentPlaylist().
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, receivedPlaylist.id);
                        // sendBroadcast() queues the intent and returns, and receivers run later
                        // on the main thread.
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename, null or empty, is passed on, and broadcastError() leaves out
                    // only a null one.
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // While this branch runs, isLoading() and isSaving() both return true, because
                // both count EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a concurrent setCurrentPlaylist()
                // cannot swap the playlist partway through the expansion.
                Playlist localCurrentPlaylist = currentPlaylist;
                // The expansion copies id, title and settings from the current playlist, so one
                // must already be installed.
                if (localCurrentPlaylist != null) {
                    // All four resource IDs must be supplied. 0 is not a valid resource ID, so
                    // getStringArray() would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    // The filename is used only for the save after expanding.
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    expandPlaylist(localCurrentPlaylist, playlistFilename, saveAfterExpanding,
                            filesResId, titlesResId, descriptionsResId, typesResId);
                } else {
                    // With no current playlist, a LOAD must succeed, or setCurrentPlaylist() be
                    // called, before EXPAND can work.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is known here, so the broadcast carries only
                    // the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist() sets SAVING again, but only after both of its arguments pass its
                // checks.
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * This runs on the main thread for every start request, CANCEL included, before the intent is
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand() runs on the main thread. Queued through
        // onHandleIntent(), it would wait behind the job it is meant to stop.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            // The flag is set before the tasks are marked, so a job that has not yet created its
            // task still sees the cancel.
            cancelled = true;
            // CANCELLED is set whatever the task's state, unlike onDestroy(), which marks only
            // PENDING or RUNNING tasks.
            if (loader != null) loader.state = Playlist.Storage.State.CANCELLED;
            if (expander != null) expander.cancel();
            // Intents queued behind the running job are dropped when the service is destroyed. The
            // running job continues until it next checks its task's state.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent() ignores it because no branch matches
        // its action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Expands the current playlist and sends a broadcast that the playlist has been expanded.
     * @param localCurrentPlaylist Current playlist that we are going to expand into
     *                             a full playlist using a Playlist.Expander.
     * @param filename Filename to save the expanded playlist to.
     * @param saveAfterExpanding Whether the expanded playlist should be saved.
     * @param filesResId Resource ID of the string array with the file names of the tracks.
     * @param titlesResId Resource ID of the string array with the titles of the tracks.
     * @param descriptionsResId Resource ID of the string array with the descriptions of the tracks.
     * @param typesResId Resource ID of the string array with the types of the tracks.
     */
    private void expandPlaylist(Playlist localCurrentPlaylist, String filename, boolean saveAfterExpanding,
                                int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        Playlist expandedPlaylist = null;
        // The ID is captured up front for the error broadcasts sent after the expansion.
        String playlistId = localCurrentPlaylist.id;
        Intent newIntent;
        // Note: we do not expand the current playlist -- instead we create a new playlist object and replace
        // currentPlaylist with it
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrentPlaylist.id);
            return;
        } else if (localCurrentPlaylist != null) {
            // The string arrays are read from this app's own resources.
            Resources resources = this.getResources();  // need Resources object to read string arrays
            // Without a Resources object no playlist is built, and the branch below reports
            // ERROR_EXPANDING.
            if (resources != null) {
                // Stored in the field so that onStartCommand() and onDestroy() can cancel the
                // expansion while it runs.
                expander = new Playlist.Expander(localCurrentPlaylist.id,
                        localCurrentPlaylist.title);
                if (expander != null) {
                    // The four arrays are read in full before expanding and are parallel: entry i
                    // of each describes track i.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] types = resources.getStringArray(typesResId);
                    // copy settings over to new expander
                    expander.metadata = localCurrentPlaylist.metadata;
                    expander.options = localCurrentPlaylist.options;
                    expander.attributes = localCurrentPlaylist.attributes;
                    expander.properties = localCurrentPlaylist.properties;

                    // now expand the newly created expander
                    expandedPlaylist =
                            expander.expand(files, titles, descriptions, types).build();
                }
            }
        }
        // This is checked after expand() returns, so a cancel that arrives mid-expansion wins even
        // if a playlist was built.
        if (expander != null && expander.isCancelled()) {
            // expander was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // playlistId is used because expandedPlaylist may be null or discarded at this point.
            broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before currentPlaylist is replaced and before the broadcast is
            // sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist is published before the broadcast, as on load.
            setCurrentPlaylist(expandedPlaylist);
            // The expanded playlist keeps the id and title of the one it replaces.
            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(newIntent);
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
                // handle the SAVE_AFTER_EXPANDING flag
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else {
            // Reached only when no playlist was built and no cancel was seen.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Saves the playlist to the given file and broadcasts whether this succeeded.
     * @param playlist The playlist that we want to save.
     * @param filename Filename of the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // This stays false for a null playlist, a null or empty filename, or an IOException, and
        // all of these end in ERROR_SAVING.
        boolean success = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                // SAVING is set here as well, so a save after an expansion moves the status from
                // EXPANDED to SAVING.
                setStatus(PlaylistStatus.SAVING);
                // This replaces the loader field, so a CANCEL received during the save marks this
                // Storage as cancelled.
                loader = new Playlist.Storage(playlist);
                if (loader != null) {
                    try {
                        // save() writes the file synchronously on this worker thread.
                        loader.save(this, filename);
                        // This is reached only if save() returns without an IOException.
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        // The exception is only logged; the failure path below sets the status and
                        // broadcasts.
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null filename is left out of the broadcast.
            broadcastError(filename, null);
        }
    }

    /**
     * Sends a local broadcast that the playlist was saved.
     * @param filename Filename of playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent newIntent;
        newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        // The broadcast carries the filename only, with no playlist id.
        broadcastManager.sendBroadcast(newIntent);
    }


    /**
     * Broadcasts error status (STATUS) using EXTRA_FILENAME and EXTRA_PLAYLIST_ID extras.
     * @param filename The filename to send along; skipped if null.
     * @param playlistID The playlist ID to send along; skipped if null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent newIntent;
        newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus() before this method, because the broadcast carries the
        // current status name.
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) newIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        // Only receivers registered through LocalBroadcastManager in this process get the
        // broadcast.
        broadcastManager.sendBroadcast(newIntent);
    }


    /**
     * Saves a key-value pair to SharedPreferences using editor.putString(), and also commits the changes.
     * Does nothing if the preferences or the editor could not be obtained.
     * @param settingName Name of preference.
     * @param status status to save.
     */
    private void putStatus(String settingName, PlaylistStatus status) {
        // These are the same preferences and the same stored form that getStatus() reads back.
        SharedPreferences preferences =
                this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(settingName, status.name());
                // commit() writes synchronously, which is acceptable on the worker thread. The
                // stored status is updated before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * setStatus() is called only on the worker thread, so status changes follow job order.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are always updated together, so getStatus() from
        // other components matches this instance.
        this.status = status;
        // STATUS is the key that getStatus() looks for.
        putStatus("STATUS", status);
    }

    /**
     * This is static and package-visible, so other components can install a playlist; the next
     * EXPAND then expands that one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
