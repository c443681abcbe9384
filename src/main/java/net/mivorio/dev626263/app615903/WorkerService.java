/*
 * Each onStartCommand queues its intent on a single-thread executor, so handle calls never overlap
 * and run in arrival order. After each one, stopSelf(startId) ends the service only if no later
 * start has come in. onDestroy raises stopped for handle implementations to check, and send names
 * every broadcast after the concrete subclass.
 */
package net.mivorio.dev626263.app615903;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A started service that handles its requests on a worker thread, one after another, and answers
 * them through LocalBroadcastManager. It stops itself once the last request is handled.
 */
abstract class WorkerService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // set when the service is stopped: the running request and those still queued are cancelled
    volatile boolean stopped;

    // called on the worker thread
    abstract void handle(Intent request);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                handle(intent);
                stopSelf(startId);
            }
        });
        // The service is not restarted with its requests if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // shutdown still lets queued tasks run; each one sees stopped and can answer CANCELLED.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // sends the broadcast "(this class's name).broadcast.(result)" with the given extras
    void send(String result, Intent extras) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        // Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
