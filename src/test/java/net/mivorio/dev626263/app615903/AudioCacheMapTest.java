/*
 * Checks AudioCacheMap on its own, with no service: merging, choosing free paths, the cached
 * check, and eviction with file deletion, using real files in the map's directory.
 */
package net.mivorio.dev626263.app615903;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of AudioCacheMap that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeFromPutsTheOtherItemsInAndTheirsWin() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("both", CacheItem.Status.READY);
        map.setStatus("mine", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("both", CacheItem.Status.DOWNLOADED);
        other.setStatus("theirs", CacheItem.Status.QUEUED);

        map.mergeFrom(other);

        // both is in the two maps, so the other's DOWNLOADED replaces READY; mine, absent from the
        // other map, stays.
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
        assertTrue(map.hasItem("mine"));
        assertEquals(CacheItem.Status.QUEUED, map.getItem("theirs").status);
    }

    @Test
    public void createPathTakesNoPathOfAFileOrAnItem() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // nanoTime gives a name that no earlier run left on disk, so the plain name is free.
        String name = System.nanoTime() + ".mp3";
        String path = map.createPath("http://127.0.0.1/" + name);
        assertEquals(new File(map.getDirectory(), name).getPath(), path);

        assertTrue(new File(path).createNewFile());
        String second = map.createPath("http://127.0.0.1/" + name);
        map.setStatus("second", CacheItem.Status.QUEUED);
        map.setPath("second", second);
        // name exists as a file and 1-name is second's path, so this call skips both and returns
        // 2-name.
        String third = map.createPath("http://127.0.0.1/other/" + name);

        assertNotEquals(path, second);
        assertNotEquals(second, third);
        assertTrue(third.endsWith(name));
    }

    @Test
    public void isCachedNeedsARetainedItemWithAPath() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("song", CacheItem.Status.DOWNLOADED);
        map.setRetained("song", true);
        assertFalse(map.isCached("song"));

        map.setPath("song", "/music/song.mp3");
        assertTrue(map.isCached("song"));

        map.setRetained("song", false);
        assertFalse(map.isCached("song"));
        // An absent key reads the empty item, which is never cached.
        assertFalse(map.isCached("absent"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedGoesAndAFileThatStaysIsTold() throws Exception {
        final List<String> removed = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.RemovalListener() {
            @Override
            public void onRemoved(String key, String path, boolean deleted) {
                removed.add(key + " " + deleted);
            }
        });
        // a non-empty folder in place of a file can't be deleted
        File folder = new File(map.getDirectory(), System.nanoTime() + ".mp3");
        assertTrue(folder.mkdir() && new File(folder, "x").createNewFile());

        map.setStatus("first", CacheItem.Status.READY);
        map.setPath("first", folder.getPath());
        map.setStatus("second", CacheItem.Status.READY);
        // Touching first makes second the least recently used.
        map.getItem("first");
        // Three items exceed the capacity of 2, so second goes, its empty path counting as
        // deleted.
        map.setStatus("third", CacheItem.Status.READY);
        // fourth pushes out first, whose folder survives delete, so it is reported false.
        map.setStatus("fourth", CacheItem.Status.READY);

        assertEquals(Arrays.asList("second true", "first false"), removed);
        assertFalse(map.hasItem("first"));
        assertTrue(map.hasItem("third") && map.hasItem("fourth"));
    }
}
