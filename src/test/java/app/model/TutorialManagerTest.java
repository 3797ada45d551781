/*
 * Opens the tutorial list from the top screen's banner and taps the first row twice. It checks
 * that the reward for an achieved step is paid exactly once, which means 30 more points and a
 * single reward request in the server log.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.TutorialListDialog;
import jp.garlero.R;
import jp.garlero.SignedInTest;
import start.AppDriver;

public class TutorialManagerTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("ろくろう", 1, "1994-06-06", "idfa-tutorial");
    }

    @Test
    public void anAchievedTutorialStepIsRewardedOnce() {
        server.state.inReview = false;
        // The user is given a profile text before launch, and the first row's reward below depends
        // on the state set up here.
        me.pr = "よろしくお願いします";
        // Because the day's bonus is marked as taken, no login bonus is added at launch, so the
        // only change to the total is the tutorial reward.
        me.lastBonusDate = LocalDate.now(ZoneId.of("Asia/Tokyo")).toString(); // today's login bonus already taken
        int before = me.points;
        Activity top = new AppDriver().launch();
        top.findViewById(R.id.top_tutorial_banner).performClick();
        AppDriver.settle(1500);

        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof TutorialListDialog);
        ListView rows = list.findViewById(R.id.tutorial_dialog_list_view);
        // The same row is tapped twice, and the second tap must not pay again; rebuilding the row
        // through the adapter each time gets the row as it is currently bound.
        for (int tap = 0; tap < 2; tap++) {
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.tutorial_list_row_main).performClick();
            AppDriver.settle(1500);
        }

        // Even after two taps the total rises by 30 once, and the server saw one reward request.
        assertEquals(before + 30, me.points);
        assertEquals(1, Collections.frequency(server.state.log, "tutorial/get_tutorial_reward"));
    }
}
