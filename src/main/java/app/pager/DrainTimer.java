/*
 * Keeps a value from 0 to maxValue, starting full, and advances it with one Runnable that reposts
 * itself on a main-thread Handler; total counts only what drains actually remove. Subclasses
 * change the behaviour by overriding the rate getters, refill, drain or startRefilling. The
 * constructor schedules nothing, so ticks begin only after some call to scheduleTick.
 */
package app.pager;

import android.os.Handler;
import android.os.Looper;

/**
 * Same tick loop as RefillTimer: drain by default, refill to full after startRefilling, once per
 * second on the main thread.
 */
public abstract class DrainTimer {
    private final int maxValue;
    private int currentValue;
    private final int drainRate;
    private final int refillRate;

    private int total = 0;
    private boolean refilling = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance is reused for every post.
     */
    private final Runnable tickRunnable = () -> tick();

    public DrainTimer(int maxValue, int drainRate, int refillRate) {
        this.maxValue = maxValue;
        this.currentValue = maxValue;
        this.drainRate = drainRate;
        this.refillRate = refillRate;
    }


    private void tick() {
        if (refilling) refill();
        else drain();
    }
    protected void refill() {
        // With current 9999 and rate 2 the value caps at 10000, refilling stops, and the next tick
        // drains again.
        currentValue = Math.min(maxValue, currentValue + getRefillRate());
        //満杯でストップ
        if (currentValue >= maxValue) refilling = false;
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

    protected int getRefillRate() { return refillRate; }
    protected int getDrainRate() { return drainRate; }


    public boolean isEmpty() { return currentValue <= 0; }
    public int getConsumed() { return total; }

    /**
     * Each post runs tick one second later on the main thread; posting again while a run is
     * pending queues a second, independent chain.
     */
    protected void scheduleTick() {
        handler.postDelayed(tickRunnable, 1000);
    }
    protected void startRefilling() {
        refilling = true;
    }
}
