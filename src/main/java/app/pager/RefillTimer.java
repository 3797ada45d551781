/*
 * Keeps a value from 0 to maxValue, starting full, and advances it with one Runnable that reposts
 * itself on a main-thread Handler; total counts only what drains actually remove. Subclasses such
 * as the Auto, Fast and Slow timers change the rates, drain or startRefilling. The constructor
 * schedules nothing, so ticks begin only after some call to scheduleTick.
 */
package app.pager;

import android.os.Handler;
import android.os.Looper;

/**
 * Once a tick has been scheduled, each tick reschedules itself every second, draining by default
 * and refilling after startRefilling.
 */
public abstract class RefillTimer {

    private final int maxValue;
    private final int drainRate;
    private final int refillRate;

    private int currentValue;

    private int total = 0;
    private boolean refilling = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public RefillTimer(int maxValue, int drainRate, int refillRate) {
        this.maxValue = maxValue;
        this.currentValue = maxValue;
        this.drainRate = drainRate;
        this.refillRate = refillRate;

    }


    /**
     * The same Runnable instance is reused for every post.
     */
    private final Runnable tickRunnable = () -> tick();

    private void tick() {
        if (refilling) refill();
        else  drain();

    }

    protected void refill() {
        // With max 10000, current 9999 and rate 2 the value caps at 10000, refilling ends, and the
        // next tick drains.
        currentValue = Math.min(maxValue, currentValue + getRefillRate());
        if (currentValue >= maxValue) {
            refilling = false;
        }
        scheduleTick();

    }

    protected void drain() {
        int prev = currentValue;
        // With current 20 and rate 30 the value becomes 0 and total grows by 20, not 30; at 0 each
        // tick adds nothing but still reschedules.
        currentValue = Math.max(0, currentValue - getDrainRate());
        total += prev - currentValue;

        scheduleTick();

    }
    
    protected int getRefillRate() {
        return refillRate;
    }

    protected int getDrainRate() {
        return drainRate;
    }

    public boolean isEmpty() {
        return currentValue <= 0;
    }

    public int getConsumed() {
        return total;
    }


    protected void scheduleTick() {
        // Runs tick one second later on the main thread; posting again while a run is pending
        // starts a second, independent chain.
        handler.postDelayed(tickRunnable, 1000);

    }

    protected void startRefilling() {
        refilling = true;

    }

}
