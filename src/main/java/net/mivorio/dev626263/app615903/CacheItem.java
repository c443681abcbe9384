/*
 * A plain mutable record that getItem hands out by reference. Its defaults are an empty key and
 * path, READY, progress 0 and not retained.
 */
package net.mivorio.dev626263.app615903;

/**
 * One item of an AudioCacheMap: its key (the source URL), the local path of its file, its status,
 * its download progress and whether its downloaded file is kept.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key = "";
    public String path = "";             // "" when the item has no file
    public Status status = Status.READY;
    public int progress;
    public boolean retained;

    // "no item", handed out rather than null
    public static CacheItem empty() {
        // A new object on every call, so writes to it reach no map.
        return new CacheItem();
    }
}
