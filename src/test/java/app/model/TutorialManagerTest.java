package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.TutorialListDialog;
import jp.garlero.R;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class TutorialManagerTest {

    private ApiServer server;
    private ApiState.User me;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("ろくろう", 1, "1994-06-06", 13, "idfa-tutorial");
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token)
                .putBoolean("IS_FINISHED_FIRST_FLOW", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAchievedTutorialStepIsRewardedOnce() {
        server.state.inReview = false;
        me.pr = "よろしくお願いします";
        int before = me.points;
        Activity top = new AppDriver().launch();
        top.findViewById(R.id.top_tutorial_banner).performClick();
        AppDriver.settle(1500);

        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof TutorialListDialog);
        ListView rows = list.findViewById(R.id.tutorial_dialog_list_view);
        for (int tap = 0; tap < 2; tap++) {
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.tutorial_list_row_main).performClick();
            AppDriver.settle(1500);
        }

        assertEquals(before + 30, me.points);
        assertEquals(1, Collections.frequency(server.state.log, "tutorial/get_tutorial_reward"));
    }
}
