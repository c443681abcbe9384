package net.mivorio.dev626263.app615903;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that owns the current AudioCacheMap, starts downloads, loads and
 * saves, and turns the helper services' broadcasts into its own AudioCache broadcasts. Every
 * receiver, the broadcaster and the registry are driven from the main thread through
 * LocalBroadcastManager.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    // registry of all AudioCacheMaps by file name, so that they can be reached outside of a service connection
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Optional extra listener. It gets every item status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheStatusListener.StatusListener statusListener;

    @Override
    public void setStatusListener(CacheStatusListener.StatusListener listener) {
        statusListener = listener;
    }

    // handlers for FileDownloader service lifecycle event broadcasts
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader broadcasts. Each one is tested against every action in turn, so an
     * intent with an unexpected action does nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // True when the download was started while the currently loaded cache file was
            // current. A missing AUDIO_CACHE_FILENAME extra counts as not current.
            boolean isCurrent = filename != null && filename.equals(currentFileName);

            if ("net.mivorio.dev626263.app615903.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                // Downloads for other cache files are still handled here if their key happens to
                // be in the current cache.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    String local = intent.getStringExtra(TO_PATH);

                    // the download has actually begun or resumed
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // The key may already be pending from download(). The set ignores duplicates,
                    // so a resumed download is counted only once.
                    addPendingDownload(fromUri);

                    // send a local broadcast in case anyone is listening for changes in download status
                    broadcastDownloading(fromUri, local);
                }
            }

            if ("net.mivorio.dev626263.app615903.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    // if this download was for the currently loaded cache, or is in the current cache,
                    // update status and broadcast DOWNLOADED
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String local = intent.getStringExtra(TO_PATH);

                        // mark this item retained because we have just downloaded it
                        currentCache.setRetained(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // start autoplay intent, if any
                        if (intent.getBooleanExtra(AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore error
                                }
                            }
                        }

                        boolean finishDownload = false;
                        // This must be checked before removePendingDownload below, or a
                        // non-current download would never release its active-download count.
                        if (isCurrent || isDownloadPending(fromUri)) {
                            finishDownload = true;
                        }

                        // Removing an absent key is harmless, so this runs even when the download
                        // was not pending.
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, local);

                        if (finishDownload) {
                            // decrement active download count (and possibly stop foreground in the process)
                            finishDownload();
                        }
                    }

                    // for a download that belongs to another cache file, have AudioCacheUpdater write
                    // the local path of this download into that file
                    if (!isCurrent) {
                        // A non-current download that is also in the current cache runs both
                        // branches: the current cache is updated above, and the owning file is
                        // updated here.
                        String local = intent.getStringExtra(TO_PATH);
                        if (filename != null && ! filename.isEmpty() &&
                            fromUri != null && ! fromUri.isEmpty() &&
                            local != null && ! local.isEmpty()) {

                            Intent updIntent = new Intent("net.mivorio.dev626263.app615903.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // pass along all extras from the download completed broadcast
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                            // are copied first. The three puts below then override any keys
                            // with the same name.
                            updIntent.putExtras(intent.getExtras());
                            updIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
                            updIntent.putExtra(KEY, fromUri);
                            updIntent.putExtra(PATH, local);

                            // AudioCacheUpdater is started as a foreground service. It answers
                            // with its own SAVED, CANCELLED or ERROR broadcast, handled by
                            // AudioCacheUpdaterReceiver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                        }
                    }
                }
            }

            if ("net.mivorio.dev626263.app615903.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                // filter out progress for items not in the current cache
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    // Both values default to 0 when the extra is missing.
                    long progress = intent.getLongExtra(PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(TOTAL_BYTES, 0);

                    String filepath = intent.getStringExtra(TO_PATH);
                    // Only the file name is shown, for example "/data/x/song.mp3" gives
                    // "song.mp3".
                    String baseName = (filepath != null) ? getBaseName(filepath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(baseName)
                            .setProgress(
                                    (int) total,
                                    (int) progress,
                                    false
                            )
                            .build();

                    // Uses the same id as startForeground, so each progress update replaces the
                    // foreground notification rather than adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }

            if ("net.mivorio.dev626263.app615903.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    // The status is set even when the download is no longer pending, so a late
                    // CANCELLED still updates the item.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // the download is terminated, but only finish it if we have a record of it still being active
                    if (isCurrent || isDownloadPending(fromUri)) {
                        // Removal happens only inside this check, so a second CANCELLED or ERROR
                        // for the same key does not decrement the count twice.
                        removePendingDownload(fromUri);

                        // decrement active download count (and possibly stop foreground in the process)
                        finishDownload();
                    }
                }
            }

            if ("net.mivorio.dev626263.app615903.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                // filter out errors for items not in the current cache
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String messageExtra = intent.getStringExtra(ERROR_MESSAGE);
                    if (messageExtra != null && messageExtra.length() > 0) {
                        // downloader included the error text in its message - pass it along in one of ours
                        final Intent errorIntent = new Intent();
                        // The downloader's text goes in the FILE extra, the same key the
                        // status-change broadcast uses for the item key.
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.FILE, messageExtra);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Without a message, a generic error is sent whose FILE extra is "".
                        broadcastError();
                    }

                    // the download is terminated, but only finish it if we have a record of it still being active
                    if (isCurrent || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);

                        // decrement active download count (and possibly stop foreground in the process)
                        finishDownload();
                    }
                }
            }
        }
    }

    // listen for events from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader broadcasts. LOADED is matched against currentFileName, while
     * CANCELLED, FILE_NOT_FOUND and ERROR are matched against loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);
                if (filename != null && filename.length() > 0) {
                    // check for a "merge and delete" load
                    if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                        // A merge-and-delete load is reported as LOADED only if a map was
                        // registered for the file and it was merged. Otherwise nothing is
                        // broadcast.
                        if (mergeAndDelete(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    // the loaded file is the current one - swap it in and broadcast
                    else if (filename.equals(currentFileName)) {
                        // If no map is registered under this name, switchCache starts another load
                        // and sets loadingFileName. The assignment below then clears it again.
                        switchCache(filename, true);

                        // The queued load is now satisfied, so the load that would follow a
                        // completed save is dropped.
                        if (filename.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // no longer waiting for this file to load
                        loadingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);

                // Cancellations for a load that is no longer expected are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    // no longer waiting for this file to load
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);

                // check for a "merge and delete" load
                if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    // For a merge-and-delete load, a missing file is only recorded, and no error
                    // is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    // no longer waiting for this file to load
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);

                // check for a "merge and delete" load
                if (!intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    // Errors from merge-and-delete loads are ignored completely.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        // no longer waiting for this file to load
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // listen for events from AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles AudioCacheUpdater broadcasts for downloads that belong to a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev626263.app615903.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String item = intent.getStringExtra(KEY);
                if (item != null && item.length() > 0) {
                    String local = intent.getStringExtra(PATH);

                    // start autoplay intent, if any
                    if (intent.getBooleanExtra(AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore error
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. Only a download still marked pending
                    // releases its active-download count.
                    if (isDownloadPending(item)) {
                        removePendingDownload(item);

                        broadcastDownloaded(item, local);

                        // decrement active download count (and possibly stop foreground in the process)
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(item, local);
                    }
                }
            }
            else if ("net.mivorio.dev626263.app615903.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra(KEY);
                if (item != null && item.length() > 0) {
                    // No broadcast is sent for an updater cancellation or error. Only the pending
                    // bookkeeping is undone.
                    if (isDownloadPending(item)) {
                        removePendingDownload(item);

                        // decrement active download count (and possibly stop foreground in the process)
                        finishDownload();
                    }
                }
            }
            else if ("net.mivorio.dev626263.app615903.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra(KEY);
                if (item != null && item.length() > 0) {
                    if (isDownloadPending(item)) {
                        removePendingDownload(item);

                        // decrement active download count (and possibly stop foreground in the process)
                        finishDownload();
                    }
                }
            }
        }
    }

    // listen for events from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver broadcasts. Only one save is tracked at a time, in savingFileName,
     * so results for any other file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev626263.app615903.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);
                // broadcast save only if we are expecting it
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is when the save started, so a change made while it ran still
                    // counts as unsaved. hasUnsavedChanges compares against this value.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    // no longer waiting for this file to save
                    savingFileName = "";

                    // load a file that was queued while the save was running
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // savingFileName is already cleared, so a save requested by this load's
                        // handlers is not blocked by the finished one.
                        loadFile(queuedLoadFileName);
                        // Cleared even if loadFile skipped the request because that file was
                        // already loading.
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev626263.app615903.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    // no longer waiting for this file to save
                    savingFileName = "";

                    // load a file that was queued while the save was running
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev626263.app615903.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    // no longer waiting for this file to save
                    savingFileName = "";

                    // load a file that was queued while the save was running
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Null whenever no download is pending. See removePendingDownload.
     */
    private Set<String> pendingDownloads;       // keys of downloads we are waiting on

    // support for handling concurrent loads safely
    private String loadingFileName;             // set to the name of the file we are expecting to be loaded
    /**
     * "" when no save is outstanding. A new save of a different file overwrites it, and the
     * earlier file's result is then ignored.
     */
    private String savingFileName;              // set to the name of the file we are expecting to be saved
    /**
     * Package-private. Compared with the AUDIO_CACHE_FILENAME extra of download broadcasts and
     * used as the default for save and load requests.
     */
    String currentFileName = "";               // name of the file that does (or will) correspond to currentCache
    /**
     * "" when nothing is queued.
     */
    private String queuedLoadFileName = "";     // name of a file we should load once any outstanding save has completed

    /**
     * Wall-clock milliseconds. Both timestamps start at 0, so a fresh service reports no unsaved
     * changes.
     */
    private long lastSaveTime;                  // start time of the last save operation we completed
    private long lastUpdateTime;                // last time we added, deleted, or changed an item in the cache
    private long saveStartTime;                 // time the outstanding save was started

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Never below 0. finishDownload clamps it.
     */
    private int activeDownloads;

    /**
     * Field initializers have already built currentCache before this runs. The receivers are
     * created only once per instance, guarded by their null checks.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE) ;

        // create the notification channel used for startForeground and download progress
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the download notification without sound. The lights and
            // vibration settings below keep it quiet too.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(
                            R.string.audio_manager_notification_channel
                    ),
                    importance
            );

            // Creating a channel that already exists leaves the user's settings unchanged, so this
            // is safe on every onCreate.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // create a new cache object if we don't have a real one
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // EMPTY is treated as a placeholder and never used as the live cache.
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), removalListener);
        }

        // receive status change notifications from the current cache
        currentCache.statusListener = itemStatusListener;

        // listen for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev626263.app615903.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev626263.app615903.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev626263.app615903.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev626263.app615903.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev626263.app615903.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver,
                    filter);
        }

        // listen for cache save broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev626263.app615903.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev626263.app615903.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev626263.app615903.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver,
                    filter);

            // A save recorded by an earlier registration is forgotten, so its result will not
            // be re-broadcast.
            savingFileName = "";
        }

        // listen for cache load broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver,
                    filter);

            // Same for a load that was outstanding before registration.
            loadingFileName = "";
        }

        // listen for cache item update broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev626263.app615903.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev626263.app615903.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev626263.app615903.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver,
                    filter);
        }
    }

    /**
     * Receivers are removed first, so nothing that follows is answered by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver receiver is already unregistered here, so the SAVED broadcast for this final
        // save is not handled by this instance. savingFileName was reset above, so startSave is
        // not blocked by an older save of the same file.
        saveIfChanged();

        // detach the listeners from the cache before dropping it
        if (currentCache != null) {
            // The map may still be reachable through the static registry. Clearing the listeners
            // stops it from calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to have onRebind called when a client binds to us again
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart this service with a null
        // intent. Every starter must still set an action.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do but return...
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME);

            if (filename == null || filename.length() == 0) {
                // safety
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // save if not only-changed save or if unsaved changes exist
            if (! intent.getBooleanExtra(AudioCacheService.ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                // When ONLY_IF_CHANGED is absent, the save is unconditional. A filename that is
                // still empty after the fallback makes startSave do nothing.
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME);

            if (filename == null || filename.length() == 0) {
                // safety
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // a load asked for while a save is outstanding waits for that save to complete
            if (savingFileName != null && savingFileName.length() > 0) {
                queuedLoadFileName = filename;
            }
            else {
                // An empty filename with no current file is ignored by loadFile.
                loadFile(filename);
            }
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // not handled here
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT);

            // The boolean result is discarded. Outcomes are reported by broadcast.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI);

            // The result is discarded here too. A delete that is not performed sends no broadcast.
            deleteItem(fromUri);
        }

        // The service is not recreated after being killed. State such as pendingDownloads and
        // activeDownloads is not persisted.
        return START_NOT_STICKY;
    }

    /**
     * Maximum item count passed to each new AudioCacheMap.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * For example, an update at 5000 ms after a save at 4000 ms means there are unsaved changes.
     * Equal times mean there are none.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    // decrement the active download count; when none are left, save any changes and leave foreground mode
    private void finishDownload() {
        // The clamp below keeps extra completions from driving the count negative.
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // save the updated cache if anything changed
            saveIfChanged();

            // true also removes the download notification.
            stopForeground(true);
        }
    }

    // delegate listener for status changes of the current cache
    private CacheStatusListener.StatusListener itemStatusListener = new CacheStatusListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            // called by the cache whenever an item is added, changes status or is deleted
            lastUpdateTime = System.currentTimeMillis();

            // broadcast the status change
            final Intent intent = new Intent();
            // Sent for every add, status change or delete in the current cache, after
            // lastUpdateTime has been bumped.
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum name, so receivers can parse it with Status.valueOf.
            intent.putExtra(AudioCacheService.STATUS, newStatus.name());    // enum name
            intent.putExtra(AudioCacheService.FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            // if there is another listener, let that client know as well
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Reports removals by the cache. A file that could not be deleted is reported as an error
     * carrying the item key.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(String key, String path, boolean deleted) {
            // called by the cache when an item has been removed along with its file
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                // failed or unable to delete file
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order. removalListener and itemStatusListener are declared
     * above, so they are non-null here. The status listener itself is attached in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), removalListener);

    // download service broadcasts that we re-broadcast

    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev626263.app615903.AudioCache.broadcast.DOWNLOADED";   // sent when a download completed
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev626263.app615903.AudioCache.broadcast.DOWNLOADING"; // sent when a download is started/resumed
    public static final String BROADCAST_ERROR = "net.mivorio.dev626263.app615903.AudioCache.broadcast.ERROR";

    // cache maintenance service broadcasts that we re-broadcast
    public static final String BROADCAST_SAVED = "net.mivorio.dev626263.app615903.AudioCache.broadcast.SAVED";             // sent when an async save finished (successfully)
    public static final String BROADCAST_LOADED = "net.mivorio.dev626263.app615903.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "net.mivorio.dev626263.app615903.AudioCache.broadcast.DELETED";         // sent when files removed from cache

    public static final String BROADCAST_CANCELLED = "net.mivorio.dev626263.app615903.AudioCache.broadcast.CANCELLED";

    // our own broadcasts
    public static final String BROADCAST_STATUS_CHANGE = "net.mivorio.dev626263.app615903.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev626263.app615903.AudioCache.broadcast.ALREADY_IN_CACHE";

    // actions for starting this service
    static final String ACTION_START = "net.mivorio.dev626263.app615903.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "net.mivorio.dev626263.app615903.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "net.mivorio.dev626263.app615903.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "net.mivorio.dev626263.app615903.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "net.mivorio.dev626263.app615903.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "net.mivorio.dev626263.app615903.AudioCache.action.DELETE";

    /**
     * Once created, a channel id stays on the device. Changing this string creates a separate
     * channel.
     */
    static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    // intent extra keys

    // key into which we store the item status for a status change broadcast
    static final String STATUS = "net.mivorio.dev626263.app615903.extra.STATUS";

    // key into which we store the item key (or error text) in status change and error broadcasts
    static final String FILE = "net.mivorio.dev626263.app615903.extra.FILE";

    // key into which we store the local file path for the item
    static final String PATH = "net.mivorio.dev626263.app615903.extra.PATH";

    // key into which we store the item key for cache item updates
    static final String KEY = "net.mivorio.dev626263.app615903.extra.KEY";

    // key into which we store the name for save/load operations
    public static final String FILENAME = "net.mivorio.dev626263.app615903.extra.FILENAME";

    // key into which we store the name of the cache file a download belongs to
    static final String AUDIO_CACHE_FILENAME = "net.mivorio.dev626263.app615903.extra.AUDIO_CACHE_FILENAME";

    // key into which we store ONLY IF CHANGED flag for Save Cache action
    static final String ONLY_IF_CHANGED = "net.mivorio.dev626263.app615903.extra.ONLY_IF_CHANGED";

    // key into which the loader stores the "merge and delete" flag
    static final String MERGE_AND_DELETE = "net.mivorio.dev626263.app615903.extra.MERGE_AND_DELETE";

    // key into which we store the source URL for a Download action
    static final String FROM_URI = "net.mivorio.dev626263.app615903.extra.FROM_URI";

    // key into which we store the Overwrite download flag for the download action
    static final String OVERWRITE = "net.mivorio.dev626263.app615903.extra.OVERWRITE";

    // key into which we store the Autoplay flag for the download action
    static final String AUTOPLAY = "net.mivorio.dev626263.app615903.extra.AUTOPLAY";

    // key into which we optionally store a pending intent to start playback of
    // the download when it completes
    static final String AUTOPLAY_INTENT = "net.mivorio.dev626263.app615903.extra.AUTOPLAY_INTENT";

    // key into which we store downloaded/cached file info in broadcast-only events
    static final String TO_PATH = "net.mivorio.dev626263.app615903.extra.TO_PATH"; // broadcast downloaded/cached

    // downloader request and progress keys
    static final String ACCEPT_HEADER = "net.mivorio.dev626263.app615903.extra.ACCEPT_HEADER";
    /**
     * Milliseconds when the download request was built.
     */
    private static final String TIMESTAMP = "net.mivorio.dev626263.app615903.extra.TIMESTAMP";
    static final String UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev626263.app615903.extra.UNACCEPTABLE_MIME_TYPES";
    static final String PROGRESS_BYTES = "net.mivorio.dev626263.app615903.extra.PROGRESS_BYTES";
    static final String TOTAL_BYTES = "net.mivorio.dev626263.app615903.extra.TOTAL_BYTES";

    static final String ERROR_MESSAGE = "net.mivorio.dev626263.app615903.extra.ERROR_MESSAGE";

    // save the given file from the current cache
    final void saveFile(String filename) {
        // The current cache is saved under the given name. That name is also registered to point
        // at the current cache.
        startSave(filename, currentCache);
    }

    // start AudioCacheSaver for the given file, unless that file is already being saved
    private void startSave(String filename, AudioCacheMap map) {
        // A second save of the file already being saved is dropped. A null map or empty name does
        // nothing.
        if (filename != null && filename.length() > 0 && map != null && ! filename.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);

            // Registered before the saver starts, so the saver can reach the map through getMap by
            // name.
            registerMap(filename, map);

            saver.putExtra(AudioCacheService.FILENAME, filename);

            // remember that we are waiting for this file to be saved
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();

            // On Android 8 and later, a service started this way must call startForeground within
            // the platform's time limit.
            android.support.v4.content.ContextCompat.startForegroundService(this, saver);
        }
    }

    // start AudioCacheLoader for the given file, unless that file is already being loaded
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);

            loader.putExtra(AudioCacheService.FILENAME, filename);

            // remember that we are waiting for this file to be loaded so we know to broadcast
            // when it is done
            loadingFileName = filename;

            // The loader is started as an ordinary service, unlike the saver and updater.
            startService(loader);

            // if we were queued to load this file, it isn't anymore
            if (filename.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * Makes the map registered for filename the current cache. With merging, the old current
     * cache's items are merged into it. If no map is registered, an empty cache is created,
     * registered and loaded from storage, and the old cache is dropped without a merge.
     */
    final void switchCache(String filename, boolean merging) {
        // use existing cache from registry if we have one
        AudioCacheMap newCache = getMap(filename);

        if (newCache == null) {
            // create a new cache object if we didn't already have one for this name
            currentCache = new AudioCacheMap(getDefaultCapacity(), removalListener);

            // delegate status listening to main service
            currentCache.statusListener = itemStatusListener;

            // register the new cache and kick off a load of its contents from persistent storage
            registerMap(filename, currentCache);

            loadFile(filename);
        }
        else {
            // The listeners are attached again because the registered map may have been built
            // elsewhere or detached in onDestroy.
            newCache.removalListener = removalListener;

            // delegate status listening to main service
            newCache.statusListener = itemStatusListener;

            // merge the current cache into the new one
            if (merging && currentCache != null && newCache != currentCache) {
                // Skipped when the map is already current, so a cache is never merged into itself.
                newCache.mergeFrom(currentCache);
            }

            // set this map in as the current cache
            currentCache = newCache;
        }

        // Set last, after currentCache has changed.
        currentFileName = filename;
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, key);
        intent.putExtra(AudioCacheService.TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is always "", so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error relay, this one keeps the text in ERROR_MESSAGE and the item key
     * in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, key);
        intent.putExtra(AudioCacheService.TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, key);
        intent.putExtra(AudioCacheService.TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, key);
        intent.putExtra(AudioCacheService.TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // methods to manage the set of pending download keys (not persisted)

    final boolean isDownloadPending(String key) {
        // A null set or null key counts as not pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // Created lazily and dropped again when it empties, which keeps an idle service from
            // holding a set.
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // Restores the null-when-empty state that isDownloadPending relies on.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // static map registry for other code to get the cache maps from; a null map unregisters the name
    public static void registerMap(String filename, AudioCacheMap map) {
        // Static, so entries outlive any one service instance. Empty or null names are ignored,
        // and a null map removes the name.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (map != null) {
                cacheMaps.put(filename, map);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getMap(String filename) {
        // Returns null for an empty name or an unregistered one.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    // whether the given cache file was recorded as not found
    static boolean isMarkedNotFound(Context context, String filename) {
        // Reads the flag written by markNotFound from the private "AudioCacheService" preferences.
        boolean notFound = false;
        // filename must not be null, because length() is called on it directly.
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    // record that the given cache file was not found
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background. Reads in this process see the flag
                    // immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adopts the registered map of another cache file. The current cache is merged into it, it
     * becomes the current cache under currentFileName, and then the other file is deleted, marked
     * not found and unregistered. Returns false for the current file itself, an empty name, or an
     * unregistered name.
     */
    private boolean mergeAndDelete(String sourceFile) {
        if (sourceFile != null && sourceFile.length() > 0 && ! sourceFile.equals(currentFileName)) {
            // if there is a cache map for this file, merge the current cache into it
            AudioCacheMap sourceMap = getMap(sourceFile);
            if (sourceMap != null) {
                // rig expected cache delegates
                sourceMap.removalListener = removalListener;
                sourceMap.statusListener = itemStatusListener;

                // merge existing cache - if we are somehow already merged, ignore
                if (sourceMap != currentCache && currentCache != null) {
                    sourceMap.mergeFrom(currentCache);
                }
                // From here on, the former source map is the live cache, so its listeners were
                // rewired first.
                currentCache = sourceMap;

                // register this as the current cache under the current file name
                registerMap(currentFileName, currentCache);

                // now delete the source file
                File oldFile = getFileStreamPath(sourceFile);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String oldPath = oldFile.getAbsolutePath();

                if (oldFile.exists()) {
                    // the result of deleting the old file is ignored
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                        }
                    });
                    // The delete runs in the background, and true is returned before it finishes.
                    deleter.execute(oldPath);
                }

                // then remove that map from the registry.
                markNotFound(this, sourceFile);
                if (sourceFile != null && sourceFile.length() > 0) {
                    if (cacheMaps != null) {
                        // Only the source name is removed. The same map object stays registered
                        // under currentFileName.
                        cacheMaps.remove(sourceFile);
                    }
                }

                return true;
            }
            else {
                // NO MAP FOUND FOR SOURCE - FAIL
                return false;
            }
        }
        else {
            // NO FILE - FAIL
            return false;
        }
    }

    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Every call increments activeDownloads. Each one needs a matching finishDownload before
     * foreground mode ends.
     */
    private void showForeground(Notification notification) {
        // count the started download for later detection of download completed
        activeDownloads++;

        // go into Foreground mode and display the download notification
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * One builder is shared and reused. Each progress update changes its content text, which
     * persists until it is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID
            )
                .setContentTitle(
                        getString(R.string.status_downloading)
                )
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true) // otherwise we get an alert on every progress update
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns "" when there is no current cache.
     */
    public final String getCacheDirPath() {
        String cacheDir = "";

        // get base directory from the cache if we have one
        if (currentCache != null) {
            cacheDir = currentCache.getDirectory();
        }

        return cacheDir;
    }

    /**
     * "/a/b/c.mp3" gives "c.mp3" and "C:\a\c.mp3" gives "c.mp3". A path with no slash is returned
     * unchanged, and null gives "".
     */
    private static String getBaseName(String path) {
        String name = "";
        if (path != null) {
            name = path;

            // find last occurrence of forward slash in path
            int lastSlash = path.lastIndexOf('/');
            // Backslashes are looked for only when the path has no forward slash at all.
            if (lastSlash < 0) {
                // find last occurrence of backslash instead
                lastSlash = path.lastIndexOf('\\');
            }

            // remove path from slash to front if found
            if (lastSlash >= 0) {
                // A trailing slash gives "".
                name = path.substring(lastSlash + 1);
            }
        }
        return name;
    }

    /**
     * Saves the current cache under currentFileName. Does nothing when currentFileName is empty or
     * there are no changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * Convenience call with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true if the key is already pending, already cached with its file present, or a
     * download was started. Returns false for a missing key or cache, or when offline.
     */
    public final boolean download(final String key, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean result = false;

        // already waiting for this item to download
        if (isDownloadPending(key)) {
            // No new foreground count is added, and no second request is sent.
            result = true;
        }
        else {
            // An empty key never reaches the cache.
            if (currentCache == null || key == null || key.length() == 0) {
                result = false;
            }
            else {
                // if we have a completed download already there, report it as already in the cache
                if (! overwrite && currentCache.isCached(key)) {
                    String local = currentCache.getPath(key);

                    // A cached entry whose file has been deleted falls through and is downloaded
                    // again.
                    File localFile = new File(local);

                    if (localFile.exists()) {
                        currentCache.setStatus(key, CacheItem.Status.READY);

                        broadcastAlreadyInCache(key, local);

                        result = true;
                    }
                }

                if (! result) {
                    // start a download only if we have a connection
                    if (NetworkChecker.isConnected()) {
                        // Status goes to QUEUED now. DOWNLOADING is set only when the downloader's
                        // broadcast arrives.
                        currentCache.setStatus(key, CacheItem.Status.QUEUED);

                        // create the local directory path if there isn't one already
                        File localDir = new File(currentCache.getDirectory());
                        // Its result is ignored. An existing directory is not an error.
                        localDir.mkdirs();

                        // build a full local file path to download to and store it in the cache
                        String local = currentCache.createPath(key);
                        // The new path is stored before the request is built, and the intent reads
                        // it back from the cache.
                        currentCache.setPath(key, local);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(FROM_URI, key);
                        intent.putExtra(TO_PATH, currentCache.getPath(key));
                        intent.putExtra(ACCEPT_HEADER, "audio/*");
                        intent.putExtra(AUTOPLAY, autoplay);
                        // FileDownloaderReceiver compares this extra in FileDownloader broadcasts
                        // with currentFileName to decide which cache file a download belongs to.
                        intent.putExtra(AUDIO_CACHE_FILENAME, currentFileName);

                        long timestamp = System.currentTimeMillis();
                        intent.putExtra(TIMESTAMP, timestamp);

                        if (autoplayIntent != null) {
                            intent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
                        }

                        // overwrite is handled here, so the downloader is always told not to overwrite
                        intent.putExtra(OVERWRITE, false);

                        // reject HTML responses
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

                        // Foreground mode is entered only for a download that is started, so
                        // that each one is matched by a finishDownload.
                        // Entering foreground mode clears the text left in the shared builder by earlier
                        // progress updates.
                        showForeground(getNotificationBuilder().setContentText("").build());

                        // The item is marked pending only after the request has been sent.
                        startService(intent);

                        // track the download until we see it complete or fail
                        addPendingDownload(key);

                        // true means only that the request was sent. The outcome arrives by
                        // broadcast.
                        result = true;
                    }
                    else {
                        // could not access Internet, so cannot download
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Requires a network connection, an item cached in the current cache and a non-empty key.
     * Returns true once the delete is under way, not when it completes. The result is reported as
     * DELETED or ERROR.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;

        if (currentCache != null && key != null && key.length() > 0) {
            // Offline, nothing is deleted and false is returned.
            if (NetworkChecker.isConnected()) {
                if (currentCache.isCached(key)) {
                    // delete the local file and reset the item
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            // The callback runs after the background delete and reads currentCache
                            // at that time.
                            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // The item is kept in the cache but no longer retained.
                                        // READY marks it as available to download again.
                                        currentCache.setRetained(key, false);

                                        currentCache.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        // failed or unable to delete file
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // the file is already gone - just reset the item
                            currentCache.setRetained(key, false);

                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    // the delete itself runs in the background
                    result = true;
                }
            }
        }

        return result;
    }

    public final CacheItem getItem(String key) {
        CacheItem item;

        if (currentCache != null) {
            item = currentCache.getItem(key);
        } else {
            // Callers get an empty item rather than null.
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean isItemPresent(String key) {
        // Present in the cache, whether or not its file has been downloaded.
        return currentCache != null && currentCache.hasItem(key);
    }

    public final boolean isCached(String key) {
        return currentCache != null && currentCache.isCached(key);
    }

    public final String getItemPath(String key) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(key);
        }
        return result;
    }

    public final String getItemKey(String path) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getKey(path);
        }
        return result;
    }

    public final void setItemStatus(String key, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, newStatus);
        }
    }

    public final void setDownloadProgress(String key, int progress) {
        // direct cache update from service
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status newStatus) {
        // direct cache update from service
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, newStatus);
        }
    }

    public final void setRetained(String key, boolean retainedFlag) {
        // local update from service
        if (currentCache != null) {
            currentCache.setRetained(key, retainedFlag);
        }
    }

}
