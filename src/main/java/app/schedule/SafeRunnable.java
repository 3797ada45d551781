package app.schedule;

import com.adjust.sdk.AdjustFactory;

/**
 * Wrapper for {@link Runnable} interface that handles all exceptions and errors
 * in the {@link Runnable#run()} method.
 */
public class SafeRunnable implements Runnable {


    private Runnable task ;

    SafeRunnable(Runnable task ) {
        this.task = task ;
    }
    @Override
    public void run() {
        // Catching Throwable stops one failure from cancelling later runs of a fixed-delay task.
        // Only the message and class name are logged, not the stack trace.
        try {
            task.run();
        } catch (Throwable ex) {
            AdjustFactory.getLogger().error("Runnable error [%s] of type [%s]", ex.getMessage(), ex.getClass().getCanonicalName());
        }
    }
}
