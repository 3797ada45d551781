/*
 * Drives the refill timers by advancing the main looper's clock and reading how much of each gauge
 * has been consumed. The auto timer consumes nothing at first, then drains 30 a second until 10000
 * is used. The slow and fast timers do not tick on their own, even when started and boosted. A
 * slow timer told to drain during a boost consumes nothing at once and reaches its 1000 limit
 * later. A fast timer's refill rate rises tenfold only briefly.
 */
package app.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import start.HostRunner;

/** The gauge arithmetic of the timers behind the pages of GarleroService083. */
@RunWith(HostRunner.class)
public class RefillTimerTest {

    /**
     * Advances the main looper's clock by s seconds and runs every timer callback that falls due,
     * so no real time passes.
     */
    private static void seconds(long s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void autoTimerRefillsAFullGaugeWithoutLossThenDrainsThirtyASecondUntilEmpty() {
        AutoRefillTimer timer = new AutoRefillTimer();
        timer.startRefilling();

        seconds(1);
        assertEquals(0, timer.getConsumed());
        seconds(10);
        // At 11 s in total, 300 is consumed, which is 30 a second over the 10 seconds after the
        // first second, when nothing was consumed.
        assertEquals(300, timer.getConsumed());
        seconds(400);
        // Another 400 s at 30 a second would drain 12000, but consumption stops at the full 10000,
        // and the timer then reports empty.
        assertEquals(10000, timer.getConsumed());
        assertTrue(timer.isEmpty());
    }

    @Test
    public void timersWithoutAutoStartNeverTick() {
        SlowRefillTimer slow = new SlowRefillTimer();
        FastRefillTimer fast = new FastRefillTimer();
        slow.startRefilling();
        slow.startBoost();
        fast.startRefilling();
        fast.startBoost();

        seconds(60);

        // Sixty seconds pass with both timers started and boosted, yet neither one consumes
        // anything or becomes empty.
        assertEquals(0, slow.getConsumed() + fast.getConsumed());
        assertFalse(slow.isEmpty() || fast.isEmpty());
    }

    @Test
    public void slowTimerSkipsTheDrainWhileBoostingAndCountsOnlyWhatIsLeftAtTheEnd() {
        SlowRefillTimer timer = new SlowRefillTimer();
        timer.startBoost();
        timer.drain();
        assertEquals(0, timer.getConsumed());

        seconds(1);
        // One second after the boost, 10 is consumed, and 120 more seconds bring the total to the
        // 1000 limit.
        assertEquals(10, timer.getConsumed());
        seconds(120);
        assertEquals(1000, timer.getConsumed());
        assertTrue(timer.isEmpty());
    }

    @Test
    public void fastTimerRefillsTenTimesFasterForTheMomentOfABoost() {
        FastRefillTimer timer = new FastRefillTimer();
        assertEquals(2, timer.getRefillRate());
        timer.startBoost();
        assertEquals(20, timer.getRefillRate());
        // Three milliseconds are enough for the boost to end and for the rate to fall back from 20
        // to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3));
        assertEquals(2, timer.getRefillRate());
    }
}
