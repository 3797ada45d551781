/*
 * A PeriodicCounter built with 1000, 10 and 8 whose drain can be held off: while paused, drain
 * schedules the next tick instead.
 */
package app.pager;

import android.os.Handler;
import android.os.Looper;

public class DelayedCounter extends PeriodicCounter {

    private boolean paused = false;

    public DelayedCounter() {

        super(1000, 10, 8);

    }

    private void resumeAutoStep() {

        paused = false;

    }

    @Override
    protected void drain() {

        if (paused) {

            scheduleTick();

        } else {

            super.drain();

        }

    }

    public void pauseTemporarily() {

        paused = true;

        // Posted to the main looper, so the pause is cleared on the main thread 10 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(this::resumeAutoStep, 10);

    }

}
