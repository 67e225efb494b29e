package com.xiaomi.push.mimc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Android system's part for the tests and the example: runs the services that were
 * started, until MimcService's worker has nothing left to do.
 */
final class AndroidSystem {
    /** MimcService's worker thread, as the last barrier found it; a task that throws replaces it. */
    static Thread worker;

    /** A fresh client over this test's application: context, manager and saved state. */
    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        MimcClient.initialize(app);
        ManagerHolder.instance = new MimcManager();
        return app;
    }

    /** Waits until the worker's queue is done, then gives the next service started, if any. */
    static Intent next() throws Exception {
        Field executor = MimcService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executor.get(null)).getQueue();
        // the tasks that a task queues come after the barrier: barriers follow until one finds none left
        AtomicBoolean drained = new AtomicBoolean();
        do {
            CountDownLatch done = new CountDownLatch(1);
            MimcTask barrier = new MimcTask(0, null);
            barrier.task = () -> {
                worker = Thread.currentThread();
                drained.set(queue.isEmpty());
                done.countDown();
            };
            barrier.enqueue();
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("worker busy");
            }
        } while (!drained.get());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs each service started, and each that those start, until none is. */
    static void settle() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            run(intent);
        }
    }

    /** Starts the service that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) {
        try {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
