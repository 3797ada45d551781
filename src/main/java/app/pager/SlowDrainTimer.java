package app.pager;

import android.os.Handler;
import android.os.Looper;

/**
 * Max 1000, drains 10 and refills 8; a boost skips drains briefly.
 */
public class SlowDrainTimer extends DrainTimer {
    private boolean boosting = false;

    public SlowDrainTimer() {
        super(1000, 10, 8);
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
        // The boost clears after 10 ms while the ticks are 1000 ms apart.
        h.postDelayed(() -> clearBoost(), 10);
    }
}
