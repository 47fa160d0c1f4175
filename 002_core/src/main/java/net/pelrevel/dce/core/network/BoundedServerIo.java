package net.pelrevel.dce.core.network;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.pelrevel.dce.core.DochiGameEditorFabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs file reads that clients ask for (textures, thumbnails, model assets) off the server
 * thread, on a small pool with a bounded queue. A flood of requests must not stall the tick nor
 * pile up unbounded work, so a full queue turns the task down and the caller tells the client to
 * retry.
 */
public final class BoundedServerIo {
    private static final Logger LOGGER = LoggerFactory.getLogger(DochiGameEditorFabric.MOD_ID);
    private static final int THREADS = 2;
    private static final int QUEUE_CAPACITY = 64;
    private static final ThreadPoolExecutor EXECUTOR = createExecutor();

    private BoundedServerIo() {
    }

    /**
     * Queues the task. Returns false when it was turned down (queue full or null task); the task
     * then never runs. A task that throws is logged, never rethrown into the pool.
     */
    public static boolean execute(Runnable task) {
        if (task == null) return false;
        try {
            EXECUTOR.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException | LinkageError error) {
                    LOGGER.error("Server I/O task failed", error);
                }
            });
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        }
    }

    private static ThreadPoolExecutor createExecutor() {
        AtomicInteger counter = new AtomicInteger();
        // Daemon threads, so a pending read never keeps a stopping server alive.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "DCE Server IO #" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY), factory, new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
