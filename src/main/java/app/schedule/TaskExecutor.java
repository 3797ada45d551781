package app.schedule;

/**
 * Submits {@link Runnable} task for later execution
 */
public interface TaskExecutor {
    /**
     * Submit the task for execution.
     */
    void submit(Runnable task);
}
