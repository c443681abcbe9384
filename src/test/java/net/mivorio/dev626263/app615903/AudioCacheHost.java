/*
 * Drives the services under Robolectric in place of the system. The constructor resets static
 * state, records every AudioCache broadcast, and starts and binds AudioCacheService. start and
 * stop deliver intents to one ServiceController per class. run alternates idling the main looper
 * with delivering the next service start the app made. The nextBroadcast cursor makes each
 * run(action) call see only broadcasts after the last one it consumed.
 */
package net.mivorio.dev626263.app615903;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays Android's part for AudioCacheService. It creates the service, starts it with
 * ACTION_START and binds it as an app would; then it creates and starts each service that is
 * started, and runs the main looper, until nothing more happens. Run it as
 * mvn -q test -Dtest=AudioCacheHost -Dcache=(cache file name) -Ddownload=(url),(url)
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    final Application app = RuntimeEnvironment.getApplication();

    // every AudioCache broadcast so far, in the order they arrived
    final List<Intent> broadcasts = new ArrayList<>();

    final AudioCacheService service;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private int nextBroadcast;
    private long lastEventTime;
    private boolean print;

    public AudioCacheHost() throws ReflectiveOperationException {
        // starts as a new app process does, without the static state of an earlier host in this JVM
        for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }

        IntentFilter filter = new IntentFilter();
        // send adds CATEGORY_DEFAULT to every broadcast, and an intent matches only if all its
        // categories are in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_CANCELLED,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Every broadcast counts as activity and pushes back run(null)'s quiet check by
                // another half second.
                lastEventTime = System.currentTimeMillis();
                if (print) {
                    // Only the part after the last dot is printed, for actions and extra keys
                    // alike.
                    System.out.println(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                    for (String key : intent.getExtras().keySet()) {
                        System.out.println("    " + key.substring(key.lastIndexOf('.') + 1) + " = " + intent.getExtras().get(key));
                    }
                }
            }
        }, filter);

        start(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        // AudioCacheService is expected to return a ServiceBinder from onBind; the cast fails
        // otherwise.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) services.get(AudioCacheService.class.getName()).get()
                .onBind(new Intent(app, AudioCacheService.class));
        service = binder.getService();
    }

    @Test
    public void start() {
        print = true;
        service.switchCache(System.getProperty("cache", "audio_cache"), false);
        // Splitting an empty property gives one empty string, which the length check skips.
        for (String url : System.getProperty("download", "").split(",")) {
            if (url.length() > 0) {
                start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                        .putExtra(AudioCacheService.FROM_URI, url));
            }
        }
        run(null);
    }

    // delivers a start intent to its service, creating the service first when it is not running
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // A class seen for the first time gets a new service instance, created before its
                // first start.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        // startId rises across all services, so each start has its own id and stopSelf(startId)
        // behaves as it does on a device.
        controller.withIntent(intent).startCommand(0, ++startId);
        lastEventTime = System.currentTimeMillis();
    }

    // stops a running service, as stopService does
    void stop(Class<? extends Service> serviceClass) {
        // destroy runs onDestroy, so a WorkerService raises stopped; the controller is dropped,
        // and a later start of that class creates a fresh instance.
        services.remove(serviceClass.getName()).destroy();
    }

    /**
     * Runs the main looper and starts each started service until the next broadcast with this
     * action arrives, and returns it; with a null action, until nothing more happens (no
     * notification is up and nothing has happened for half a second), passing every broadcast.
     */
    Intent run(String action) {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main looper, including pending local broadcast
            // deliveries.
            shadowOf(Looper.getMainLooper()).idle();

            // The shadow records each service start the app makes; one is taken and delivered per
            // pass.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                start(started);
            }
            else if (action == null) {
                // A notification that is still up keeps the loop going even when no broadcast has
                // arrived for half a second.
                if (shadowOf(notificationManager).getAllNotifications().isEmpty() && System.currentTimeMillis() - lastEventTime > 500) {
                    // Marks every broadcast so far as consumed.
                    nextBroadcast = broadcasts.size();
                    return null;
                }
            }
            else {
                while (nextBroadcast < broadcasts.size()) {
                    // Broadcasts of other actions are consumed and skipped, so a later run(action)
                    // will not see them.
                    Intent intent = broadcasts.get(nextBroadcast++);
                    if (action.equals(intent.getAction())) {
                        return intent;
                    }
                }
            }

            try {
                // The short sleep lets worker threads and any HTTP server make progress between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // After 60 seconds without the awaited event, the run fails.
        throw new AssertionError("still waiting for " + (action != null ? action : "the services to end"));
    }
}
