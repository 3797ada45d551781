package app.pager;

import android.os.Handler;
import android.os.Looper;

/**
 * Max 1000, drains 10 and refills 8 per tick; a boost skips the drain for a short time.
 */
public class SlowRefillTimer extends RefillTimer {

    private boolean boosting = false;

    public SlowRefillTimer() {
        super(1000,10,8);
    }

    private void clearBoost() {
        boosting = false;
    }
    // While boosting, the drain is skipped and only the next tick is scheduled.
    @Override
    protected void drain() {
        if (boosting) {
            {scheduleTick();}
        } else {super.drain();}
    }
    public void startBoost() {
        boosting = true;
        Handler h = new Handler(Looper.getMainLooper());
        // The boost clears after 10 ms, so it usually covers no tick at all, given the 1000 ms
        // interval.
        h.postDelayed(() -> clearBoost(),10);
    }

}
