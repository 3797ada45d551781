/*
 * Drives the GarleroService083 activity under Robolectric. It checks the three tab titles and the
 * first tab's zero total, then selects the third tab and starts its timer. It advances the main
 * looper clock by eleven seconds and reads the drained count after a pause and resume.
 */
package jp.garlero.garleroService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.garlero.R;
import start.HostRunner;

@RunWith(HostRunner.class)
public class GarleroService083Test {

    @Test
    public void tabsShowTheTimersTotalsAndTheAutoRefillPageCountsTheDrainOnResume() throws Exception {
        ActivityController<GarleroService083> controller = Robolectric.buildActivity(GarleroService083.class).setup();
        Activity screen = controller.get();
        TabLayout tabs = screen.findViewById(R.id.aaa_garlero_service_083_2);
        assertEquals("078 079 080", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        assertEquals("0", ((TextView) screen.findViewById(R.id.aaa_garlero_service_078_2)).getText().toString());

        tabs.getTabAt(2).select();
        // Idles the main looper so the work posted by the tab selection runs before the third
        // page's views are looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.aaa_garlero_service_080_3).performClick();
        // first tick refills the full gauge, the next ten drain 30 each
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The count is read only after pause and resume. With eleven ticks, the first refills and
        // the other ten drain 30 each, so 10 × 30 = 300.
        controller.pause().resume();

        assertEquals("300", ((TextView) screen.findViewById(R.id.aaa_garlero_service_080_2)).getText().toString());
        controller.pause().stop().destroy();
    }
}
