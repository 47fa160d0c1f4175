// Stand-in for Minecraft's BlockableEventLoop: a thread (server or client) that runs queued tasks.
package net.minecraft.util.thread;

import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    /** Runs the task now on the loop's own thread, otherwise queues it for the loop. */
    @Override
    public abstract void execute(Runnable task);
}
