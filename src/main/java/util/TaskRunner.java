package util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background work under a name. Each name has its own executor: work under one name runs in the
 * order it was handed in, one task at a time, off the calling thread; different names run side by
 * side. Idle threads end after a while.
 */
public class TaskRunner {

    private static final Map<String, ThreadPoolExecutor> executors = new HashMap<>();

    /** Runs the task on the background thread of the given tag. */
    public static void execute(String tag, Runnable runnable) {
        getExecutor(tag, 1).execute(runnable);
    }

    /** The executor of the given name, made with the given number of threads on first use. */
    public static synchronized Executor getExecutor(String name, int threads) {
        ThreadPoolExecutor executor = executors.get(name);
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                        Thread thread = new Thread(r, "TaskRunner-" + name);
                        thread.setDaemon(true);
                        return thread;
                    });
            executor.allowCoreThreadTimeOut(true);
            executors.put(name, executor);
        }
        return executor;
    }

    /** Drops the waiting work of the tag and interrupts the running one. */
    public static synchronized void cancelByTag(String tag) {
        ExecutorService executor = executors.remove(tag);
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
