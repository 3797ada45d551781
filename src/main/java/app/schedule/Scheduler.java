/*
 * Schedules tasks after a delay in milliseconds, once or repeatedly with a fixed delay.
 */
package app.schedule;

import java.util.concurrent.ScheduledFuture;

public interface Scheduler {
    public ScheduledFuture<?> schedule(Runnable task, long delayMillis);
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelayMillis, long periodMillis);
}
