/*
 * Keeps one cache's items as a least-recently-used map bounded by its capacity. Every put, whether
 * it comes from setStatus, mergeFrom or read, may evict the eldest item, delete its file and
 * report it to the removal listener. Status changes go out through the one optional
 * statusListener. toJson and read form a round trip through a single-line JSON array.
 */
package net.mivorio.dev626263.app615903;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

/**
 * The items of one cache file by key, holding at most its capacity. It is changed on the main
 * thread, and tells its listeners of every change.
 */
public class AudioCacheMap {

    // placeholder for "no cache"; never used as the live cache
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called once for each evicted item, after it has left the map.
     */
    interface RemovalListener {
        // deleted: whether the item's file is gone
        void onRemoved(String key, String path, boolean deleted);
    }

    /**
     * The constructor leaves this null, so a map built by read reports nothing until a listener is
     * set.
     */
    CacheStatusListener.StatusListener statusListener;
    RemovalListener removalListener;

    /**
     * With a capacity of 0, as EMPTY has, each put item is evicted at once.
     */
    private final int capacity;

    // in access order, so that the first item is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    CacheItem getItem(String key) {
        // get counts as an access, so any lookup through getItem, including the setters and
        // isCached, moves the item to the most recently used end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // adds the item when the key is new
    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            item.status = status;
            // A new item is reported through put, not through statusChanged here, so the listener
            // hears about it exactly once.
            put(item);
        }
        else if (item.status != status) {
            item.status = status;
            statusChanged(key, status);
        }
    }

    // the setters below change only items that are there: an absent key changes a throwaway empty item

    void setPath(String key, String path) {
        getItem(key).path = path;
    }

    void setRetained(String key, boolean retained) {
        getItem(key).retained = retained;
    }

    void setProgress(String key, int progress) {
        getItem(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // setStatus comes first so that a new key exists before its progress is set; in the other
        // order the progress would go into a throwaway item.
        setStatus(key, status);
        setProgress(key, progress);
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    // the key of the item with this path, "" when none
    String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    // whether the item's file was downloaded and kept
    boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.retained && item.path.length() > 0;
    }

    // on Android, java.io.tmpdir is the app's cache directory
    String getDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    // a new path in getDirectory(), named after the key's file name and taken by no file or item
    String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // The plain name is tried first, then 1-name, 2-name and so on; with a.mp3 on disk and
        // 1-a.mp3 held by an item, the result is 2-a.mp3.
        for (int i = 1; file.exists() || getKey(file.getPath()).length() > 0; i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getPath();
    }

    // puts each of the other map's items into this one; the other's win on a key that both hold
    void mergeFrom(AudioCacheMap other) {
        // The other map's CacheItem objects themselves are put, so both maps then hold the same
        // objects. Walking them in the other map's order leaves its most recent item most recent
        // here, and the merge may evict items from either side.
        for (CacheItem item : other.items.values()) {
            put(item);
        }
    }

    private void put(CacheItem item) {
        // Putting an existing key replaces its item and, in access order, moves it to the most
        // recently used end.
        items.put(item.key, item);
        statusChanged(item.key, item.status);

        // past capacity, the least recently used item is removed along with its file
        while (items.size() > capacity) {
            CacheItem eldest = items.values().iterator().next();
            items.remove(eldest.key);

            File file = new File(eldest.path);
            // An empty path counts as deleted without touching the disk, and a failed delete of a
            // file that is already gone still counts; only a path that survives is reported false.
            boolean deleted = eldest.path.length() == 0 || file.delete() || ! file.exists();
            if (removalListener != null) {
                removalListener.onRemoved(eldest.key, eldest.path, deleted);
            }
            statusChanged(eldest.key, CacheItem.Status.READY);
        }
    }

    private void statusChanged(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    // The cache file format: one line of JSON, an array of the items. A writer on another thread
    // takes this on the main thread first.
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("key", item.key)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("retained", item.retained));
        }
        return array.toString();
    }

    // reads a cache file written from toJson into a new map
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        // Only the first line is read; an empty stream yields null, which is turned into a
        // JSONException.
        String json = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
        if (json == null) {
            throw new JSONException("empty cache file");
        }

        // This map has no removal listener, yet put still deletes evicted files: a file holding
        // more items than getDefaultCapacity() loses its earliest ones, and their files, during
        // the read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.key = object.getString("key");
            item.path = object.getString("path");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.retained = object.getBoolean("retained");
            map.put(item);
        }
        return map;
    }
}
