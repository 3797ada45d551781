/*
 * Tests the mission list opened through the TRANSIT_TO_MISSION_LIST_TOTAL command. One test seeds
 * a sent message, taps the first mission twice, and expects its reward once. The other points the
 * app at a closed port so loading fails, then restores the host and taps retry until the list
 * loads.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.garlero.R;
import jp.garlero.util.app.CommandRouter;
import jp.garlero.SignedInTest;
import start.AppDriver;

public class MissionActivityTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("はなこ", 2, "1996-05-02", "idfa-mission");
    }

    @Test
    public void anAchievedMissionsRewardIsReceivedOnce() throws Exception {
        // Seeds one message sent by the user, which the test expects to make the first mission
        // achieved.
        server.state.messages.add(new JSONObject().put("id", server.state.nextId()).put("from_id", me.id).put("to_id", 1));
        Activity top = driver.launch();
        CommandRouter.handleCommand("TRANSIT_TO_MISSION_LIST_TOTAL", top, false);
        Activity missions = driver.follow();
        assertEquals(MissionActivity.class, missions.getClass());
        int before = me.points;

        ListView list = missions.findViewById(R.id.listView);
        // Each tap rebuilds the row view through the adapter. The second tap must neither raise
        // the points nor send a second receive request.
        for (int tap = 0; tap < 2; tap++) {
            list.getAdapter().getView(0, null, list).findViewById(R.id.mission_list_row_main).performClick();
            AppDriver.settle(1500);
        }

        // The reward is 10 points, and the server log must hold exactly one receive request.
        assertEquals(before + 10, me.points);
        assertEquals(1, Collections.frequency(server.state.log, "mission/receive_reward_mission"));
        assertEquals(missions.getString(R.string.mission_row_received_button),
                ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mission_button_text)).getText().toString());
    }

    @Test
    public void aMissionListThatFailsToLoadOffersRetryWhichLoadsItWhenTheServerAnswers() throws Exception {
        Activity top = driver.launch();
        String host = server.host();
        // Port 1 on localhost is expected to refuse connections, which sends the list load down
        // the network error path.
        top.getSharedPreferences("postme_pref", 0).edit().putString("api_domain", "127.0.0.1:1").commit();
        CommandRouter.handleCommand("TRANSIT_TO_MISSION_LIST_TOTAL", top, false);
        Activity missions = driver.follow();
        String error = missions.getString(R.string.dialog_common_message_network_err);
        // Waits up to 50 settles for the network error dialog to appear.
        for (int i = 0; i < 50 && !error.equals(shownMessage()); i++) AppDriver.settle(100);
        String retry = missions.getString(R.string.button_common_retry);
        assertTrue(AppDriver.texts(missions).contains(retry));

        // The dialog is dismissed and the real host restored before retry, so the retry request
        // reaches the server.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        top.getSharedPreferences("postme_pref", 0).edit().putString("api_domain", host).commit();
        TopTabJobsTest.click(missions, retry);
        ListView list = null;
        // Polls until the list view exists and has an adapter, since it is filled only after the
        // reply arrives.
        for (int i = 0; i < 50 && (list == null || list.getAdapter() == null); i++) {
            AppDriver.settle(100);
            list = missions.findViewById(R.id.listView);
        }

        // Two rows must come from the server's mission data, and the retry button must be gone.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(AppDriver.texts(missions).contains(retry));
    }
}
