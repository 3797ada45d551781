// Stand-in for the Adjust SDK's thread factory (com.adjust.sdk.scheduler, not served): names each thread
// after the scheduler that asked for it.
package com.adjust.sdk.scheduler;

import java.util.concurrent.ThreadFactory;

public class ThreadFactoryWrapper implements ThreadFactory {
    private final String source;

    public ThreadFactoryWrapper(String source) {
        this.source = source;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, source);
    }
}
