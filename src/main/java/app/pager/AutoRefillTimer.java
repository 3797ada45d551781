/*
 * RefillTimer fixed at max 10000, drain 30 and refill 2 per tick; its startRefilling also
 * schedules a tick, which starts the once-per-second loop.
 */
package app.pager;

public class AutoRefillTimer extends RefillTimer {

    public AutoRefillTimer() {
        super(10000,30,2);
    }
    @Override
    protected void startRefilling() {
        super.startRefilling();
        //start the Runnable
        scheduleTick();
    }
}
