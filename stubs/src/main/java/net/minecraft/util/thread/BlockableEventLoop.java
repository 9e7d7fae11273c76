// Stand-in of the host API (Minecraft): a side's main-thread work queue, drained on that side's tick.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockableEventLoop implements Executor {

    private static final Logger LOG = LoggerFactory.getLogger("BlockableEventLoop");

    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    /** Queues the task; it runs at the next {@link #m_18699_()}. */
    @Override
    public void execute(Runnable task) {
        pending.add(task);
    }

    /** runAllTasks: runs the queued tasks in order, a failing task is logged and the rest still run. */
    public void m_18699_() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("Error executing task", e);
            }
        }
    }
}
