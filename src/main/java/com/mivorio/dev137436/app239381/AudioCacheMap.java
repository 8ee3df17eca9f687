/*
 * Holds per-episode records of state, completion flag, file path and position, keyed by URI, and
 * turns them to and from one JSON document. That same JSON is the Parcel form, so the map passes
 * through intents between the loader and saver services in the format of the saved file. Writers
 * create a record on first use, while readers answer defaults for an unknown URI.
 */
package com.mivorio.dev137436.app239381;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The episode cache as a map from item URI to CacheItem. Items are created as they are first
 * written. The saver reads the map on its worker thread, so access is synchronized.
 */
public class AudioCacheMap implements AudioTrackInfo, Parcelable {

    /**
     * Stands for no cache; the service replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Relative to external storage; getCacheDirectory joins it to the storage root on each call.
     */
    private static final String CACHE_DIRECTORY = "Android/data/com.mivorio.dev137436.app239381/cache";

    /**
     * Insertion order is kept, so toJson writes records in the order they were first created and
     * fromJson rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not part of the JSON or Parcel form; a map built by fromJson starts without one.
     */
    private CacheListener listener;

    /**
     * Unsynchronized itself; called only from synchronized methods or from fromJson on a map no
     * other thread holds yet.
     */
    private CacheItem item(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    public synchronized CacheItem getCacheItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        // Reading never adds a record, so hasItem stays false for URIs that were only looked up.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    public synchronized boolean hasItem(String fileUri) {
        return items.containsKey(fileUri);
    }

    public synchronized void setItemProgress(String fileUri, int position) {
        item(fileUri).position = position;
    }

    public synchronized int getItemProgress(String fileUri) {
        CacheItem item = items.get(fileUri);
        // -1 marks an unknown URI, apart from a stored position of 0.
        return (item != null) ? item.position : -1;
    }

    public synchronized void setItemProgressStatus(String fileUri, int position, CacheState status) {
        // The lock is reentrant, so both updates happen under the one lock held here.
        setItemProgress(fileUri, position);
        setItemStatus(fileUri, status);
    }

    /**
     * The listener hears of the change only when the state differs from the one held.
     */
    public synchronized void setItemStatus(String fileUri, CacheState status) {
        CacheItem item = item(fileUri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                // Called on the writer's thread while the map's lock is held.
                listener.onItemStateChanged(fileUri, status);
            }
        }
    }

    public synchronized CacheState getItemStatus(String fileUri) {
        return getCacheItem(fileUri).state;
    }

    public synchronized void setItemPath(String fileUri, String path) {
        item(fileUri).path = path;
    }

    public synchronized String getItemPath(String fileUri) {
        return getCacheItem(fileUri).path;
    }

    public synchronized String getItemLocation(String fileUri) {
        // Falls back to the URI itself, so a caller can stream whatever is not fully on disk.
        return isItemDownloaded(fileUri) ? getItemPath(fileUri) : fileUri;
    }

    public synchronized void setItemCompleted(String fileUri, boolean completed) {
        item(fileUri).completed = completed;
    }

    /**
     * On the shared storage, where the downloads may take room.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getAbsolutePath();
    }

    public synchronized boolean isItemDownloaded(String fileUri) {
        CacheItem item = items.get(fileUri);
        // Counts as downloaded only when marked completed and given a non-empty path.
        return item != null && item.completed && !TextUtils.isEmpty(item.path);
    }

    /**
     * A file in the cache directory named by the URI's hash and its last path segment, so that two
     * episodes with one file name keep apart: ".../episode1.wav" becomes "1a2b3c4d-episode1.wav".
     */
    public String createItemPath(String fileUri) {
        String name = Uri.parse(fileUri).getLastPathSegment();
        // Integer.toHexString prints a negative hash in two's complement, so the prefix has up to
        // eight hex digits and no sign; a URI with no path segment gets the name "audio".
        return new File(getCacheDirectory(), Integer.toHexString(fileUri.hashCode()) + "-" + (name != null ? name : "audio"))
                .getAbsolutePath();
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by enum name and read back with CacheState.valueOf, so renaming
            // a constant makes earlier files fail to parse.
            array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                    .put("completed", item.completed).put("path", item.path).put("position", item.position));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing items array or a field of the wrong type throws JSONException, which
        // AudioCacheLoader reports as ERROR.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.item(entry.getString("uri"));
            item.state = CacheState.valueOf(entry.getString("state"));
            item.completed = entry.getBoolean("completed");
            item.path = entry.getString("path");
            item.position = entry.getInt("position");
        }
        return map;
    }

    public int describeContents() {
        return 0;
    }

    public synchronized void writeToParcel(Parcel out, int flags) {
        try {
            out.writeString(toJson());
        } catch (JSONException e) {
            // Rethrown unchecked because writeToParcel cannot declare JSONException.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
