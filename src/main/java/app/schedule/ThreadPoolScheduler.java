/*
 * Implements Scheduler on a single-threaded ScheduledThreadPoolExecutor whose threads come from a
 * ThreadFactoryWrapper built with the given name. Every task is wrapped in SafeRunnable before
 * scheduling, so a throwing task is logged instead of reaching the executor, which would otherwise
 * end a repeating task.
 */
package app.schedule;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.scheduler.ThreadFactoryWrapper;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolScheduler implements Scheduler {

    private ScheduledThreadPoolExecutor executor ;
    public ThreadPoolScheduler(final String name, final boolean keepCoreThreads) {
        // Rejected tasks, for example once the executor is shut down, are logged as a warning with
        // the scheduler name rather than throwing.
        executor = new ScheduledThreadPoolExecutor(1 , new ThreadFactoryWrapper(name) , new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                AdjustFactory.getLogger().warn("Runnable [%s] rejected from [%s] ", r.toString(), name);
            }
        }) ;
        // Without keepCoreThreads the single core thread ends after 10 ms idle, so an idle
        // scheduler holds no thread.
        if (!keepCoreThreads) {
            executor.setKeepAliveTime(10, TimeUnit.MILLISECONDS);
            executor.allowCoreThreadTimeOut(true);
        }
    }
    @Override
    public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return executor.schedule(new SafeRunnable(task) , delayMillis , TimeUnit.MILLISECONDS) ;
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelayMillis, long periodMillis) {
        return executor.scheduleWithFixedDelay(new SafeRunnable(task) , initialDelayMillis , periodMillis , TimeUnit.MILLISECONDS) ;
    }
}
