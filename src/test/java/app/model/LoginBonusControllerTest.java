package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.DailyBonusDialog;
import jp.garlero.R;
import jp.garlero.ui.activity.TopTabActivity;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class LoginBonusControllerTest {

    private ApiServer server;
    private ApiState.User me;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("じろう", 1, "1990-01-10", 13, "idfa-bonus");
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token)
                .putBoolean("IS_FINISHED_FIRST_FLOW", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theDailyBonusIsGrantedOnceADay() {
        int before = me.points;
        TopTabActivity top = (TopTabActivity) new AppDriver().launch();
        View banner = top.getLoginBonusView().findViewById(R.id.top_daily_bonus_banner);
        banner.performClick();
        AppDriver.settle(1500);

        assertTrue(ShadowDialog.getLatestDialog() instanceof DailyBonusDialog);
        assertEquals(before + 10, me.points);

        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .remove("last_daily_bonus_receive_date").commit();
        banner.performClick();
        AppDriver.settle(1500);

        assertEquals(before + 10, me.points);
        assertEquals(2, Collections.frequency(server.state.log, "user/can_call_login_bonus"));
        assertEquals(1, Collections.frequency(server.state.log, "user/call_login_bonus"));
    }
}
