/*
 * Stores one playlist as a JSON object in the app's private files and rebuilds it from there. An
 * instance made with a playlist serves write, which serializes every field and item along with the
 * current time. One made without a playlist serves read, which loads the bytes and parses them,
 * and then toPlaylist, which turns the parsed object back into a Playlist. The state moves through
 * READING and PARSING to DONE or FAILED, and a CANCELLED set from another thread during the read
 * is kept rather than overwritten.
 */
package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist kept as JSON in the app's files, with the time it was written. The manager may set
 * state to CANCELLED from another thread while a read runs.
 */
final class PlaylistFile {

    /**
     * Volatile so that the read loop sees a CANCELLED written by the manager's thread.
     */
    volatile TaskState state = TaskState.IDLE;
    /**
     * When the file was written, in milliseconds since the epoch.
     */
    long timestamp;
    /**
     * Null until read parses the file; toPlaylist reads from it.
     */
    private JSONObject json;
    /**
     * The source for write; null when made with the no-argument constructor for reading.
     */
    private final Playlist playlist;

    PlaylistFile() {
        this(null);
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isReading() {
        return state == TaskState.READING;
    }

    boolean isParsing() {
        return state == TaskState.PARSING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    /**
     * A missing file throws FileNotFoundException; unreadable JSON leaves the state FAILED.
     */
    void read(Context context, String filename) throws IOException {
        state = TaskState.READING;
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Cancellation is checked after each chunk, so a cancel stops the copy within one
            // 8192-byte read, and the chunk just read is dropped.
            for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A cancelled read leaves json unset and the state CANCELLED.
        if (isCancelled()) {
            return;
        }
        state = TaskState.PARSING;
        try {
            // Decoded as UTF-8, the charset write encodes with; a missing timestamp key throws and
            // ends in FAILED just as bad JSON does.
            json = new JSONObject(bytes.toString("UTF-8"));
            timestamp = json.getLong("timestamp");
            // A cancel that arrived during parsing keeps CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = TaskState.DONE;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            state = TaskState.FAILED;
        }
    }

    Playlist toPlaylist(Context context) {
        try {
            Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
            result.description = json.optString("description", null);
            result.author = json.optString("author", null);
            // Checked with has because write leaves the key out when the playlist has no image.
            result.image = json.has("image") ? Uri.parse(json.getString("image")) : null;
            JSONArray category = json.getJSONArray("category");
            for (int i = 0; i < category.length(); i++) {
                result.category.add(category.getString(i));
            }
            result.ownerClassName = json.optString("owner", null);
            result.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
            result.setPlaybackOrder(PlaybackOrder.valueOf(json.getString("playbackOrder")));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                result.items.add(new AudioItem(TrackType.valueOf(item.getString("type")), item.getString("uri"),
                        item.optString("title", null), item.optString("description", null),
                        item.optString("date", null), item.getInt("duration"), item.optString("artist", null),
                        item.optString("album", null)));
            }
            result.setCurrentIndex(json.getInt("currentIndex"));
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            state = TaskState.FAILED;
            return null;
        }
    }

    void write(Context context, String filename) throws IOException {
        try {
            JSONObject out = new JSONObject();
            out.put("timestamp", System.currentTimeMillis());
            out.put("id", playlist.getId());
            // Android's JSONObject.put with a null value removes the key, so a null title,
            // description or author is absent from the file and comes back as null through
            // optString.
            out.put("title", playlist.getTitle());
            out.put("description", playlist.getDescription());
            out.put("author", playlist.getAuthor());
            if (playlist.getImage() != null) {
                out.put("image", playlist.getImage().toString());
            }
            out.put("category", new JSONArray(playlist.getCategory()));
            out.put("owner", playlist.getOwnerClassName());
            out.put("repeatMode", playlist.getRepeatMode().name());
            out.put("playbackOrder", playlist.getPlaybackOrder().name());
            out.put("currentIndex", playlist.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                items.put(new JSONObject().put("type", item.getTrackType().name()).put("uri", item.getUri())
                        .put("title", item.getTitle()).put("description", item.getDescription())
                        .put("date", item.getDate()).put("duration", item.getDuration())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()));
            }
            out.put("items", items);
            // MODE_PRIVATE replaces any earlier file of this name.
            OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(out.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
            state = TaskState.DONE;
        } catch (JSONException e) {
            // JSON errors reach the caller as IOException, the same type a failed file write
            // throws.
            throw new IOException(e);
        }
    }
}
