/*
 * Models a value that starts full at capacity and changes once per tick on the main-thread
 * Handler. While not refilling, each tick drains by the drain amount and adds whatever was removed
 * to a consumed total. Once startRefilling sets the flag, each tick refills until capacity is
 * reached, after which draining resumes. Every drain or refill posts the next tick one second
 * later, and subclasses can override the two step sizes.
 */
package app.pager;

import android.os.Handler;
import android.os.Looper;

public abstract class PeriodicCounter {
    private final int capacity;
    private final int drainAmount;
    private final int refillAmount;

    private int currentValue;
    private int consumed = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean refilling = false;

    public PeriodicCounter(int capacity, int drainAmount, int refillAmount) {
        this.capacity = capacity;
        this.currentValue = capacity;

        this.drainAmount = drainAmount;
        this.refillAmount = refillAmount;
    }

    private void tick() {
        if (refilling) {
            refill();
        } else {
            drain();
        }
    }

    protected void refill() {
        currentValue = Math.min(capacity, currentValue + getRefillAmount());

        // Reaching capacity clears the flag, so the next tick drains again.
        if (currentValue >= capacity) {
            refilling = false;
        }

        scheduleTick();
    }

    protected void drain() {
        int prev = currentValue;
        // Clamping at zero means consumed grows only by what was actually removed. With 3 left and
        // a drain amount of 5, the value becomes 0 and consumed rises by 3.
        currentValue = Math.max(0, currentValue - getDrainAmount());
        consumed += prev - currentValue;
        scheduleTick();
    }

    protected int getRefillAmount() {
        return refillAmount;
    }

    protected int getDrainAmount() {
        return drainAmount;
    }

    public boolean isEmpty() {
        return currentValue <= 0;
    }

    public int getConsumed() {
        return consumed;
    }

    protected void scheduleTick() {
        handler.postDelayed(tickRunnable, 1000);
    }

    protected void startRefilling() {
        this.refilling = true;
    }

    private final Runnable tickRunnable = this::tick;
}
