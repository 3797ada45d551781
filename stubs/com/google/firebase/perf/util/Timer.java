// Stand-in for Firebase Performance (firebase-perf, not served): a timer started when it is made,
// reporting the microseconds elapsed since.
package com.google.firebase.perf.util;

import java.util.concurrent.TimeUnit;

public class Timer {
    private final long startNanos;

    public Timer() {
        this.startNanos = System.nanoTime();
    }

    public long getDurationMicros() {
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startNanos);
    }
}
