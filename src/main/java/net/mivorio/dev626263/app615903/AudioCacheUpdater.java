/*
 * Reuses AudioCacheSaver's main-thread copy and worker-thread write, but points them at
 * AUDIO_CACHE_FILENAME and marks one item downloaded before the copy is taken. Its broadcasts
 * carry this class's name. The map comes from the registry, else from the file, else a new empty
 * one, in that order.
 */
package net.mivorio.dev626263.app615903;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Foreground service that marks the item KEY of cache file AUDIO_CACHE_FILENAME as downloaded at
 * PATH, then writes that file as AudioCacheSaver does, answering with its own SAVED, ERROR or
 * CANCELLED.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    String getFileName(Intent intent) {
        return intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
    }

    // the map registered under that name, else the one in that file, else a new one
    @Override
    AudioCacheMap getCacheMap(Intent intent, String filename) throws IOException, JSONException {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            try (InputStream in = openFileInput(filename)) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
        }

        String key = intent.getStringExtra(AudioCacheService.KEY);
        // setStatus runs first because it adds a missing key; setPath and setRetained on an absent
        // key would change only a throwaway item.
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.setPath(key, intent.getStringExtra(AudioCacheService.PATH));
        map.setRetained(key, true);
        return map;
    }
}
