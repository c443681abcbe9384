/*
 * Lets a single optional listener follow a cache's item status changes, each reported with the
 * item's key and its new status.
 */
package net.mivorio.dev626263.app615903;

/**
 * Something that hands on the item status changes of a cache to one optional listener.
 */
public interface CacheStatusListener {

    // told whenever an item is added, changes status or is deleted
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }

    // a null listener stops the calls
    void setStatusListener(StatusListener listener);
}
