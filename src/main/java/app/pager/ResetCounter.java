/*
 * A PeriodicCounter built with 10000, 30 and 2 whose startRefilling also schedules a tick after
 * the base refill.
 */
package app.pager;

public class ResetCounter extends PeriodicCounter {

    public ResetCounter() {

        super(10000, 30, 2);

    }

    @Override
    protected void startRefilling() {

        super.startRefilling();

        scheduleTick();

    }

}
