/*
 * A PeriodicCounter built with 10000, 30 and 2 whose refill amount is 20 while paused and 2
 * otherwise; pauseTemporarily pauses, posting an unpause 3 ms later.
 */
package app.pager;

import android.os.Handler;
import android.os.Looper;

public class LongCounter extends PeriodicCounter {

    private boolean paused = false;

    public LongCounter() {

        super(10000, 30, 2);

    }

    private void resumeAutoStep() {

        paused = false;

    }

    @Override
    protected int getRefillAmount() {

        return (paused ? 10 : 1) * 2;

    }

    public void pauseTemporarily() {

        paused = true;

        new Handler(Looper.getMainLooper()).postDelayed(this::resumeAutoStep, 3);

    }

}
