/*
 * Android service whose start intents and queued MimcTask objects all run on one shared static
 * executor with a single worker thread. They are therefore handled one at a time, in the order
 * they arrive. onCreate sets up MimcClient's context if the app has not already called initialize.
 */
package com.xiaomi.push.mimc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MimcService extends Service {
    private static int corePoolSize = 1;
    private static int maximumPoolSize = 1;
    private static int keepAliveSeconds = 60;
    /**
     * The queue is unbounded, so with one core thread, extra tasks wait here instead of being
     * rejected.
     */
    private static final BlockingQueue<Runnable> workQueue =
            new LinkedBlockingQueue<Runnable>();
    private static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds,
                    TimeUnit.SECONDS, workQueue);

    static void enqueueTask(MimcTask task) {
        executor.execute(task);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (MimcClient.context == null) {
            MimcClient.initialize(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onStart(Intent intent, int startId) {
        executor.execute(new IntentTask(this, intent));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart may deliver a null intent.
        return START_STICKY;
    }
}
