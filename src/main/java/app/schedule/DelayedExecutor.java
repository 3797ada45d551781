package app.schedule;

/**
 * Submits {@link Runnable} tasks with a delay
 */
public interface DelayedExecutor extends TaskExecutor {
    /**
     * Submit task for later execution.
     * Actual execution will be started after specified {@code delay}.
     */
    void executeAfter(Runnable task, long delay);
}
