/*
 * Holds a playlist in final fields of JSON objects and an array, and moves it to and from a JSON
 * file in the app's private files. Storage loads the raw JSON, which the Context constructor turns
 * into a Playlist with empty defaults for missing parts. Storage also saves a Playlist stamped
 * with the current time. Expander builds a new Playlist from parallel string arrays. Both extend
 * Task, whose volatile state lets another thread cancel them; they look at it only between steps.
 */
package com.cylemex.haztnialdhikraa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A playlist: its id, title, four JSON objects of settings and its tracks, each a JSON object with
 * file, title, description and type. It is kept as one JSON file in the app's files.
 */
public class Playlist {

    public final String id;
    public final String title;
    /**
     * Only the references are final. The JSON objects can still be changed, and build() passes the
     * Expander's own objects in without copying them.
     */
    public final JSONObject metadata;
    public final JSONObject options;
    public final JSONObject attributes;
    public final JSONObject properties;
    public final JSONArray tracks;

    private Playlist(String id, String title, JSONObject metadata, JSONObject options,
                     JSONObject attributes, JSONObject properties, JSONArray tracks) {
        this.id = id;
        this.title = title;
        this.metadata = metadata;
        this.options = options;
        this.attributes = attributes;
        this.properties = properties;
        this.tracks = tracks;
    }

    // The playlist that a finished load read.
    public Playlist(Storage storage, Context context) {
        // The Storage must have loaded successfully, since only load() sets json. A missing id or
        // title gives an empty string, and a missing tracks array gives a new empty one.
        this(storage.json.optString("id"), storage.json.optString("title"),
                object(storage.json, "metadata"), object(storage.json, "options"),
                object(storage.json, "attributes"), object(storage.json, "properties"),
                storage.json.optJSONArray("tracks") != null ? storage.json.optJSONArray("tracks") : new JSONArray());
    }

    /**
     * A missing key and a value that is not an object both give a new empty object.
     */
    private static JSONObject object(JSONObject json, String name) {
        JSONObject value = json.optJSONObject(name);
        return (value != null) ? value : new JSONObject();
    }

    // The playlist as it is saved, with the time of the save.
    private JSONObject toJson(long timestamp) {
        // timestamp is the only field load() requires. The others fall back to defaults when the
        // file is read back.
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("title", title);
        fields.put("metadata", metadata);
        fields.put("options", options);
        fields.put("attributes", attributes);
        fields.put("properties", properties);
        fields.put("tracks", tracks);
        fields.put("timestamp", timestamp);
        return new JSONObject(fields);
    }

    /**
     * State of a load, save or expansion, which another thread may cancel.
     */
    abstract static class Task {
        enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile because the worker thread sets the state while the main thread may cancel.
         */
        volatile State state = State.PENDING;

        /**
         * Cancelling only writes the state. Work in progress notices it at its next isCancelled()
         * check.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files.
     */
    public static class Storage extends Task {
        // When the playlist was saved, in milliseconds since the epoch.
        long timestamp;
        /**
         * Only load() sets this, so it stays null for a Storage made to save.
         */
        private JSONObject json;
        /**
         * Only the saving constructor sets this.
         */
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when the file is absent. A cancelled load reads nothing.
        void load(Context context, String filename) throws IOException {
            // A Storage cancelled before it starts stays CANCELLED and leaves json and timestamp
            // unset.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // A missing file throws FileNotFoundException out of this method unchanged, and the
            // state stays RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // read() returns -1 at the end of the file, so the whole file is buffered in
                // memory before it is parsed.
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getLong() throws JSONException when timestamp is missing or is not a number, so
                // such a file counts as malformed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // FAILED is set before the throw, so callers that test the state see it as well as
                // the exception.
                state = State.FAILED;
                throw new IOException("Malformed playlist " + filename, e);
            }
            // A cancel that arrives during the read keeps the state CANCELLED, even though json
            // and timestamp are already set.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        /**
         * There is no cancel check, so a save always runs. A failure throws IOException and leaves
         * the state RUNNING.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The time is taken once, written into the file and kept in timestamp for the caller.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson(timestamp).toString().getBytes(StandardCharsets.UTF_8));
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a new playlist with the given id, title and settings from string arrays of track
     * files, titles, descriptions and types.
     */
    public static class Expander extends Task {
        /**
         * These are package-visible so the caller can put the source playlist's settings in before
         * build().
         */
        JSONObject metadata = new JSONObject();
        JSONObject options = new JSONObject();
        JSONObject attributes = new JSONObject();
        JSONObject properties = new JSONObject();
        private final String id;
        private final String title;
        private final JSONArray tracks = new JSONArray();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // Adds one track a file, with the title, description and type at the same index. It stops
        // early when cancelled.
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander keeps CANCELLED; otherwise it moves to RUNNING.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Only files bounds the loop, so each of the other arrays needs at least files.length
            // entries. Example: with 3 files and 2 titles, the third pass throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Map<String, Object> track = new HashMap<>();
                track.put("file", files[i]);
                track.put("title", titles[i]);
                track.put("description", descriptions[i]);
                track.put("type", types[i]);
                // tracks accumulates across calls, so a second expand() appends its tracks after
                // the first set.
                tracks.put(new JSONObject(track));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            // Returning this lets build() be chained onto the call.
            return this;
        }

        Playlist build() {
            // build() ignores the state, so a cancelled expansion still yields a playlist with the
            // tracks added so far.
            return new Playlist(id, title, metadata, options, attributes, properties, tracks);
        }
    }
}
