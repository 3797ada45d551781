/*
 * DrainTimer fixed at max 10000, drain 30 and refill 2 per tick; its startRefilling also schedules
 * a tick, which starts the once-per-second loop.
 */
package app.pager;

public class AutoDrainTimer extends DrainTimer {

    public AutoDrainTimer() {
        super(10000,30,2);
    }
    @Override
    protected void startRefilling() {
        super.startRefilling();
        //start the Runnable
        scheduleTick();
    }
}
