/*
 * RefillTimer with max 10000, drain 30 and refill 2, whose refill rate rises while a boost flag is
 * set. startBoost sets the flag and posts its clearing on the main thread 3 milliseconds later.
 */
package app.pager;

import android.os.Handler;
import android.os.Looper;

public class FastRefillTimer extends RefillTimer {

    private boolean boosting = false;

    public FastRefillTimer() {
        super(10000,30,2);
    }

    private void clearBoost() {
        boosting = false;
    }
    // Refills ten times faster while boosting.
    @Override
    protected int getRefillRate() {
        // Ignores the constructor's refill rate: returns 2 normally and 20 while boosting.
        return 2 * (boosting ? 10 : 1);
    }

    public void startBoost() {
        boosting = true;
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> clearBoost(),3);
    }
}
