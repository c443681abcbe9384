package net.mivorio.dev626263.app615903;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the app's cache file FILENAME into a new AudioCacheMap on a worker thread and registers it
 * under that name. Answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // set when the service is stopped: the loads still to be read are cancelled
    private volatile boolean stopped;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);
                String result;
                if (stopped) {
                    result = "CANCELLED";
                }
                else {
                    try (InputStream in = openFileInput(filename)) {
                        AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
                        result = "LOADED";
                    } catch (FileNotFoundException e) {
                        result = "FILE_NOT_FOUND";
                    } catch (IOException | JSONException e) {
                        result = "ERROR";
                    }
                }

                Intent answer = new Intent("net.mivorio.dev626263.app615903.AudioCacheLoader.broadcast." + result);
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                answer.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(answer);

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
}
