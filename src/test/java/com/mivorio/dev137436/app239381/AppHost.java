package com.mivorio.dev137436.app239381;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, which records startService and bindService calls
 * instead of running them: each started intent goes to the real service class (an IntentService
 * handles it on its own worker thread, through onHandleIntent), binds are answered with the real
 * service's binder, and AsyncTasks run when the host idles. One instance of each service lives
 * until an IntentService stops itself. As the device's decoder, it gives Robolectric's media player
 * a media info for any data source.
 */
final class AppHost {

    /**
     * What the device's decoder reports for every data source, in milliseconds.
     */
    static final int MEDIA_DURATION = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    private final List<Thread> endedWorkers = new ArrayList<Thread>();
    private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        bindable(AudioCacheService.class, "com.mivorio.dev137436.app239381.AudioCache.action.START");
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
    }

    /**
     * Answers binds with these actions with the service's own binder.
     */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
    }

    /**
     * The running instance of the service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /**
     * Every broadcast with one of the actions from now on, in the order sent.
     */
    List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs everything that is due until nothing is left: the main looper, started services, their
     * worker threads and AsyncTasks.
     */
    void idle() {
        while (step(true)) {
        }
    }

    /**
     * Lets the time pass on the main looper's clock, running all that falls due.
     */
    void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /**
     * Runs what is due without waiting for the services' worker threads, until the condition holds.
     */
    void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            if (!step(false)) {
                sleep(10);
            }
        }
    }

    private boolean step(boolean waitForWorkers) {
        boolean busy = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            busy |= deliver(intent);
        }
        busy |= asyncTasks.runAll() > 0;
        if (waitForWorkers) {
            for (Thread worker : endedWorkers) {
                join(worker);
            }
            endedWorkers.clear();
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    drain((IntentService) service);
                }
            }
        }
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * A bound intent that was also started is one start, not two. An IntentService that stops
     * itself while taking the intent ends at once, dropping the intents queued behind the one its
     * worker is handling.
     */
    @SuppressWarnings("unchecked")
    private boolean deliver(Intent intent) {
        if (intent.getComponent() == null || !delivered.add(intent)) {
            return false;
        }
        Service service;
        try {
            service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        setStopRequest(service, false, 0);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService && stopRequest(service, "selfStopped") == Boolean.TRUE
                && stopRequest(service, "stopSelfId").equals(0)) {
            end(service);
        } else {
            lastStartIds.put(service, startId);
        }
        return true;
    }

    /**
     * The state of the service's last stopSelf call, as Robolectric records it.
     */
    private static Object stopRequest(Service service, String field) {
        try {
            Field f = ShadowService.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(shadowOf(service));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStopRequest(Service service, boolean stopped, int startId) {
        try {
            Field selfStopped = ShadowService.class.getDeclaredField("selfStopped");
            Field stopSelfId = ShadowService.class.getDeclaredField("stopSelfId");
            selfStopped.setAccessible(true);
            stopSelfId.setAccessible(true);
            selfStopped.set(shadowOf(service), stopped);
            stopSelfId.set(shadowOf(service), startId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void end(Service service) {
        if (service instanceof IntentService) {
            endedWorkers.add(workerLooper((IntentService) service).getThread());
        }
        service.onDestroy();
        services.values().remove(service);
        lastStartIds.remove(service);
    }

    /**
     * Waits until the worker has handled every queued intent; a service whose stopSelf named its
     * last start then ends, as the system would end it.
     */
    private void drain(IntentService service) {
        CountDownLatch done = new CountDownLatch(1);
        Looper worker = workerLooper(service);
        new Handler(worker).post(done::countDown);
        try {
            long deadline = System.currentTimeMillis() + 60000;
            while (!done.await(50, TimeUnit.MILLISECONDS)) {
                if (!worker.getThread().isAlive() || System.currentTimeMillis() > deadline) {
                    throw new AssertionError(service.getClass().getSimpleName() + " did not finish");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (stopRequest(service, "selfStopped") == Boolean.TRUE
                && stopRequest(service, "stopSelfId").equals(lastStartIds.get(service))) {
            end(service);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
            looperField.setAccessible(true);
            return (Looper) looperField.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An ended service's worker finishes the intent it was handling.
     */
    private static void join(Thread worker) {
        try {
            worker.join(60000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
