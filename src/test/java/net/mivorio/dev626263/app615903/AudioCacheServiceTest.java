/*
 * Runs AudioCacheService end to end through AudioCacheHost against a local HttpServer. The server
 * answers every path with 40000 bytes of audio/mpeg, except HTML for .html names, 404 for
 * /missing, and a pause after the first half for /stall. Each test starts from a fresh host
 * switched to the cache file cache and settled. It then drives the service with start intents or
 * direct calls and waits for broadcasts by action.
 */
package net.mivorio.dev626263.app615903;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of AudioCacheService, run as the start runs them, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only its length matters: each served body is two copies of it, 40000 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];

    // the server holds /stall.mp3 halfway until this is released
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // The .html answer carries a charset parameter, which FileDownloader drops
                    // before its type check.
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                    // The declared length lets FileDownloader report TOTAL_BYTES as 40000.
                    exchange.sendResponseHeaders(200, 2 * AUDIO.length);
                    OutputStream body = exchange.getResponseBody();
                    body.write(AUDIO);
                    // Flushing sends the first half before a /stall request waits on release, so
                    // the client is mid-body when a test stops it.
                    body.flush();
                    if (path.startsWith("/stall")) {
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    body.write(AUDIO);
                }
                exchange.close();
            }
        });
        server.start();

        host = new AudioCacheHost();
        // Every test starts with cache as the current cache file and nothing still running.
        host.service.switchCache("cache", false);
        host.run(null);
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting on /stall, so stopping the server does not leave it
        // blocked.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String url, boolean overwrite, PendingIntent autoplayIntent) {
        host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.FROM_URI, url)
                .putExtra(AudioCacheService.OVERWRITE, overwrite)
                .putExtra(AudioCacheService.AUTOPLAY, autoplayIntent != null)
                .putExtra(AudioCacheService.AUTOPLAY_INTENT, autoplayIntent));
    }

    private void command(String action, String extra, String value) {
        host.start(new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value));
    }

    private PendingIntent autoplay() {
        // Its action, play, is what the tests look for among started activities.
        return PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    // saves a cache file holding this item, and unregisters its map so that it must be loaded
    private void saveUnregistered(String filename, String key) {
        host.service.setItemStatus(key, CacheItem.Status.READY);
        host.service.saveFile(filename);
        // Waits for the save to end before the map is unregistered.
        host.run(null);
        AudioCacheService.registerMap(filename, null);
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        // Reads the file straight from app storage, independent of any registered map.
        try (InputStream in = host.app.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    // the broadcasts so far but STATUS_CHANGE, by their last word
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (! intent.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE)) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    @Test
    public void boundServiceSendsStatusChangesToBroadcastAndListener() {
        final List<String> heard = new ArrayList<>();
        host.service.setStatusListener(new CacheStatusListener.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status newStatus) {
                heard.add(key + " " + newStatus);
            }
        });

        // song is a new key, so setStatus adds the item, which gives one status report, and the
        // progress then lands on that item.
        host.service.setProgressAndStatus("song", 40, CacheItem.Status.DOWNLOADING);

        Intent change = host.run(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("DOWNLOADING", change.getStringExtra(AudioCacheService.STATUS));
        assertEquals("song", change.getStringExtra(AudioCacheService.FILE));
        // Exactly one report: the progress change itself reports nothing.
        assertEquals(Arrays.asList("song DOWNLOADING"), heard);
        assertTrue(host.service.isItemPresent("song"));
        assertEquals(40, host.service.getItem("song").progress);
        // No path and not retained, so the item is present but not cached.
        assertFalse(host.service.isCached("song"));
    }

    @Test
    public void downloadsFetchItemsSendAutoplayAndSaveAfterTheLast() throws Exception {
        // The loop below expects a.mp3's broadcasts to arrive before b.mp3's, in request order.
        download(url("a.mp3"), false, autoplay());
        download(url("b.mp3"), false, autoplay());

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertEquals(url(name), host.run(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.FROM_URI));
            Intent downloaded = host.run(AudioCacheService.BROADCAST_DOWNLOADED);
            assertEquals(url(name), downloaded.getStringExtra(AudioCacheService.FROM_URI));
            String path = downloaded.getStringExtra(AudioCacheService.TO_PATH);
            // The whole body, both halves of AUDIO, landed in the file.
            assertEquals(2 * AUDIO.length, new File(path).length());
            assertEquals(path, host.service.getItemPath(url(name)));
            assertEquals(url(name), host.service.getItemKey(path));
            assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url(name)).status);
            assertTrue(host.service.isCached(url(name)));
            // The autoplay PendingIntent was sent, so its activity intent was started.
            assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        }

        // The save comes after the last download, and the file read back shows b.mp3 cached.
        assertEquals("cache", host.run(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.FILENAME));
        assertTrue(readCacheFile("cache").isCached(url("b.mp3")));
        // AudioCacheService has left the foreground once its jobs are done.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void cachedItemIsAnsweredFromTheCacheUnlessOverwritten() {
        download(url("a.mp3"), false, null);
        String path = host.run(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.TO_PATH);
        // Lets the save that follows the download finish before the same URL is asked for again.
        host.run(null);

        download(url("a.mp3"), false, null);
        // Without OVERWRITE, a cached item is answered at once with its existing path and left
        // READY.
        assertEquals(path, host.run(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.TO_PATH));
        assertEquals(CacheItem.Status.READY, host.service.getItem(url("a.mp3")).status);
        assertTrue(host.service.isCached(url("a.mp3")));

        download(url("a.mp3"), true, null);
        String newPath = host.run(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.TO_PATH);
        // createPath avoids the file still on disk, so the new download goes to another name while
        // the old file stays.
        assertNotEquals(path, newPath);
        assertTrue(new File(path).exists());
        assertEquals(newPath, host.service.getItemPath(url("a.mp3")));
        host.run(null);
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void failedAndStoppedDownloadsReportAndReleaseForeground() {
        download(url("missing.mp3"), false, null);
        // The error text carries the HTTP 404 message raised in fetch.
        assertTrue(host.run(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.FILE).contains("HTTP 404"));
        assertEquals(CacheItem.Status.ERROR, host.service.getItem(url("missing.mp3")).status);

        download(url("page.html"), false, null);
        // The HTML answer is refused by its content type before any file is opened.
        assertTrue(host.run(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.FILE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, host.service.getItem(url("page.html")).status);
        assertFalse(new File(host.service.getItemPath(url("page.html"))).exists());

        download(url("stall.mp3"), false, null);
        // Once DOWNLOADING has arrived, the server is holding back the second half of the body.
        host.run(AudioCacheService.BROADCAST_DOWNLOADING);
        // Destroying FileDownloader raises stopped; releasing the server then lets the next read
        // return, fetch sees the flag, and the partial file is deleted.
        host.stop(FileDownloader.class);
        release.countDown();
        host.run(null);
        assertEquals(CacheItem.Status.CANCELLED, host.service.getItem(url("stall.mp3")).status);
        assertFalse(new File(host.service.getItemPath(url("stall.mp3"))).exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        download(url("a.mp3"), false, null);
        download(url("b.mp3"), false, null);
        // Both files are downloaded and the save that follows has ended.
        host.run(null);
        String path = host.service.getItemPath(url("a.mp3"));

        command(AudioCacheService.ACTION_DELETE, AudioCacheService.FROM_URI, url("a.mp3"));
        Intent deleted = host.run(AudioCacheService.BROADCAST_DELETED);
        assertEquals(url("a.mp3"), deleted.getStringExtra(AudioCacheService.FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.TO_PATH));
        assertFalse(new File(path).exists());
        // The item stays in the map, READY and no longer cached.
        assertEquals(CacheItem.Status.READY, host.service.getItem(url("a.mp3")).status);
        assertFalse(host.service.isCached(url("a.mp3")));

        // a non-empty folder in place of the file can't be deleted
        File undeletable = new File(host.service.getItemPath(url("b.mp3")));
        assertTrue(undeletable.delete() && undeletable.mkdir() && new File(undeletable, "x").createNewFile());
        // deleteItem is expected to accept the request; the failure arrives later as an ERROR
        // carrying the formatted unable_to_delete_file text.
        assertTrue(host.service.deleteItem(url("b.mp3")));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                host.run(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.ERROR_MESSAGE));
        // The file survived, so the item is still cached.
        assertTrue(host.service.isCached(url("b.mp3")));
    }

    @Test
    public void saveWritesTheCacheFileThatLoadsBack() throws Exception {
        host.service.setItemStatus("song", CacheItem.Status.QUEUED);

        // ACTION_SAVE_CACHE with a FILENAME writes the current map under that name.
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.FILENAME, "saved");

        assertEquals("saved", host.run(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.FILENAME));
        assertEquals(CacheItem.Status.QUEUED, readCacheFile("saved").getItem("song").status);

        // a change made after the saver took its copy is still unsaved when that save ends
        host.service.saveFile("saved");
        // Delivering the saver's start makes it copy the map now, on the main thread, before the
        // change below.
        host.start(shadowOf(host.app).getNextStartedService());
        Thread.sleep(2);
        // Made after the copy, so the write in progress does not contain it.
        host.service.setItemStatus("late song", CacheItem.Status.READY);
        host.run(AudioCacheService.BROADCAST_SAVED);
        // With no FILENAME, this only-if-changed save goes to the current file, cache, and is
        // expected to find the late change still unsaved.
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.ONLY_IF_CHANGED, true));
        host.run(null);
        assertTrue(readCacheFile("cache").hasItem("late song"));
    }

    @Test
    public void switchLoadsTheFileAndMergesTheInterimItems() throws Exception {
        saveUnregistered("other", "saved song");

        // The item added before LOADED arrives must survive the load, merged with the file's
        // items.
        host.service.switchCache("other", false);
        host.service.setItemStatus("interim song", CacheItem.Status.QUEUED);

        assertEquals("other", host.run(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.FILENAME));
        assertTrue(host.service.isItemPresent("saved song"));
        assertTrue(host.service.isItemPresent("interim song"));
        // The loaded map becomes both the current cache and the one registered as other.
        assertSame(host.service.currentCache, AudioCacheService.getMap("other"));
    }

    @Test
    public void loadOfMissingFileIsAnErrorAndLoadDuringSaveWaits() {
        command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, "nothing");
        // A missing file is reported as ERROR with an empty FILE extra.
        assertEquals("", host.run(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.FILE));

        host.service.setItemStatus("song", CacheItem.Status.READY);
        host.service.saveFile("cache");
        command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, "cache");
        // only the saver is started; the load waits for its end
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        // Clearing the list makes actions() show only what follows.
        host.broadcasts.clear();
        host.run(null);
        // The load runs only after the save has written the file it reads.
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions());
        assertTrue(host.service.isItemPresent("song"));
    }

    @Test
    public void mergeAndDeleteLoadAdoptsTheFileAndDeletesIt() throws Exception {
        saveUnregistered("old", "old song");
        host.service.switchCache("new", false);
        host.run(null);
        host.service.setItemStatus("new song", CacheItem.Status.READY);

        // AudioCacheLoader is started directly, with MERGE_AND_DELETE, while new is the current
        // cache.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.FILENAME, "old")
                .putExtra(AudioCacheService.MERGE_AND_DELETE, true));

        assertEquals("old", host.run(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.FILENAME));
        host.run(null);
        // The old file's items join the current cache, new; old ends up unregistered, its file
        // deleted and marked not found.
        assertTrue(host.service.isItemPresent("old song"));
        assertTrue(host.service.isItemPresent("new song"));
        assertSame(host.service.currentCache, AudioCacheService.getMap("new"));
        assertNull(AudioCacheService.getMap("old"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "old"));
    }

    @Test
    public void downloadForAnotherCacheFileLandsInThatFile() throws Exception {
        download(url("a.mp3"), false, autoplay());
        // Switching away while a.mp3 is still downloading: the result must go to the file it was
        // requested for.
        host.service.switchCache("other", false);

        Intent downloaded = host.run(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(url("a.mp3"), downloaded.getStringExtra(AudioCacheService.FROM_URI));
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        // The cache file, not the now current map, records a.mp3 as cached at the downloaded path.
        AudioCacheMap cacheFile = readCacheFile("cache");
        assertTrue(cacheFile.isCached(url("a.mp3")));
        assertEquals(downloaded.getStringExtra(AudioCacheService.TO_PATH), cacheFile.getPath(url("a.mp3")));
        assertFalse(host.service.isItemPresent(url("a.mp3")));
        host.run(null);
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void itemPastCapacityIsRemovedWithItsFile() {
        download(url("a.mp3"), false, null);
        host.run(null);
        String path = host.service.getItemPath(url("a.mp3"));

        // Adding getDefaultCapacity() new keys puts capacity + 1 items in the map, so a.mp3, the
        // least recently used, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            host.service.setItemStatus("song " + i, CacheItem.Status.READY);
        }

        // The eviction deletes a.mp3's file and is broadcast as DELETED with its key and path.
        Intent deleted = host.run(AudioCacheService.BROADCAST_DELETED);
        assertEquals(url("a.mp3"), deleted.getStringExtra(AudioCacheService.FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isItemPresent(url("a.mp3")));
    }

    @Test
    public void registeredMapIsReachedByNameAndSwitchedTo() {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.setStatus("song", CacheItem.Status.READY);

        AudioCacheService.registerMap("registered", map);
        assertSame(map, AudioCacheService.getMap("registered"));
        // A registered map is switched to directly, so its items are present at once without a
        // load.
        host.service.switchCache("registered", false);
        assertTrue(host.service.isItemPresent("song"));

        // Registering null removes the entry.
        AudioCacheService.registerMap("registered", null);
        assertNull(AudioCacheService.getMap("registered"));
    }
}
