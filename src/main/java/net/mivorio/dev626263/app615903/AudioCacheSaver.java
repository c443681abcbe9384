package net.mivorio.dev626263.app615903;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that writes the cache map registered under FILENAME to the app's file of that
 * name, away from the main thread, and answers SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheSaver extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // set when the service is stopped: the saves still to be written are cancelled
    private volatile boolean stopped;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // started with startForegroundService, so this must come at once
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        final String filename = getFileName(intent);

        // the map is changed on the main thread, so what is written is taken here
        String data = null;
        try {
            AudioCacheMap map = getCacheMap(intent, filename);
            if (map != null) {
                data = map.toJson();
            }
        } catch (IOException | JSONException e) {
            // answered with ERROR
        }
        final String json = data;

        worker.execute(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                if (stopped) {
                    result = "CANCELLED";
                }
                else if (json != null) {
                    try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                        out.write(json.getBytes("UTF-8"));
                        result = "SAVED";
                    } catch (IOException e) {
                        // answered with ERROR
                    }
                }

                Intent answer = new Intent(AudioCacheSaver.this.getClass().getName() + ".broadcast." + result);
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                answer.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(answer);

                stopForeground(true);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // the cache file to write
    protected String getFileName(Intent intent) {
        return intent.getStringExtra(AudioCacheService.FILENAME);
    }

    // the map to write to it, null when there is none
    protected AudioCacheMap getCacheMap(Intent intent, String filename) throws IOException, JSONException {
        return AudioCacheService.getMap(filename);
    }
}
