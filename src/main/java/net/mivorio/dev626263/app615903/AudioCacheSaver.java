/*
 * Splits a save into two halves. onStartCommand, on the main thread, turns the registered map into
 * JSON and attaches it to the request; handle, on the worker thread, writes that text. Because the
 * copy is taken when the request arrives, changes made afterwards are not in this write.
 * getFileName and getCacheMap are the hooks AudioCacheUpdater overrides.
 */
package net.mivorio.dev626263.app615903;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME to the app's file of that
 * name, away from the main thread, and answers SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheSaver extends WorkerService {

    // what is written, taken on the main thread, where the map is changed
    private static final String DATA = "net.mivorio.dev626263.app615903.extra.DATA";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so this must come at once
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        try {
            // When no map is registered or toJson fails, DATA stays unset and handle answers
            // ERROR.
            AudioCacheMap map = getCacheMap(intent, getFileName(intent));
            if (map != null) {
                intent.putExtra(DATA, map.toJson());
            }
        } catch (IOException | JSONException e) {
            // answered with ERROR
        }
        // The same intent object is queued, so handle sees the attached DATA.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void handle(Intent request) {
        String json = request.getStringExtra(DATA);
        // Removed before send, so the broadcast carries only the caller's extras and not the whole
        // cache text.
        request.removeExtra(DATA);

        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        }
        else if (json != null) {
            try (OutputStream out = openFileOutput(getFileName(request), MODE_PRIVATE)) {
                out.write(json.getBytes("UTF-8"));
                result = "SAVED";
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        send(result, request);
        // Runs after every request, cancelled and failed ones included, and removes the
        // notification.
        stopForeground(true);
    }

    // the cache file to write
    String getFileName(Intent intent) {
        return intent.getStringExtra(AudioCacheService.FILENAME);
    }

    // the map to write to it, null when there is none
    AudioCacheMap getCacheMap(Intent intent, String filename) throws IOException, JSONException {
        return AudioCacheService.getMap(filename);
    }
}
