/*
 * A single shared instance holds two pools of daemon threads, which never keep the process alive
 * on their own.
 */
package com.ixberen.hud.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Background threads (daemon): execute() runs work in order on one thread, schedule() for delayed work.
 */
public class AppExecutors {
    /**
     * Both pools use this factory.
     */
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };
    private static final AppExecutors INSTANCE = new AppExecutors();
    /**
     * With one thread, a task queued by execute() never overlaps another, so a slow task delays
     * every later one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(DAEMON);
    private final ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(2, DAEMON);

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        io.execute(runnable);
    }

    /**
     * Every caller gets this same pool, so at most two scheduled tasks run at once across the app.
     */
    public ScheduledExecutorService schedule() {
        return scheduled;
    }
}
