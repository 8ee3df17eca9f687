package com.mivorio.dev137436.app239381;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, which records startService calls instead of running
 * them: each started intent goes to the real service class (an IntentService handles it on its
 * own worker thread, through onHandleIntent), and AsyncTasks run when the host idles. One instance
 * of each service lives until an IntentService stops itself.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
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
     * Runs everything that is due until nothing is left: the main looper, started services, their
     * worker threads and AsyncTasks.
     */
    void idle() {
        while (step(true)) {
        }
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
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    drain((IntentService) service);
                }
            }
        }
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * A bound intent that was also started is one start, not two.
     */
    private boolean deliver(Intent intent) {
        if (intent.getComponent() == null || !delivered.add(intent)) {
            return false;
        }
        try {
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /**
     * Waits until the worker has handled every queued intent; a service that stopped itself then
     * ends, as the system would end it.
     */
    private void drain(IntentService service) {
        try {
            Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
            looperField.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            new Handler((Looper) looperField.get(service)).post(done::countDown);
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError(service.getClass().getSimpleName() + " did not finish");
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        if (shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            services.values().remove(service);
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
