package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.garlero.R;
import jp.garlero.util.app.CommandRouter;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class MissionActivityTest {

    private ApiServer server;
    private ApiState.User me;
    private final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("はなこ", 2, "1996-05-02", 13, "idfa-mission");
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token)
                .putBoolean("IS_FINISHED_FIRST_FLOW", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAchievedMissionsRewardIsReceivedOnce() throws Exception {
        server.state.messages.add(new JSONObject().put("id", server.state.nextId()).put("from_id", me.id).put("to_id", 1));
        Activity top = driver.launch();
        CommandRouter.handleCommand("TRANSIT_TO_MISSION_LIST_TOTAL", top, false);
        Activity missions = driver.follow();
        assertEquals(MissionActivity.class, missions.getClass());
        int before = me.points;

        ListView list = missions.findViewById(R.id.listView);
        for (int tap = 0; tap < 2; tap++) {
            list.getAdapter().getView(0, null, list).findViewById(R.id.mission_list_row_main).performClick();
            AppDriver.settle(1500);
        }

        assertEquals(before + 10, me.points);
        assertEquals(1, Collections.frequency(server.state.log, "mission/receive_reward_mission"));
        assertEquals(missions.getString(R.string.mission_row_received_button),
                ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mission_button_text)).getText().toString());
    }
}
