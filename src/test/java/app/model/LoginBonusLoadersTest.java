package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import apiserver.ApiServer;
import apiserver.ApiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.loader.CallLoginBonusLoader;
import app.loader.CanCallLoginBonusLoader;
import start.HostRunner;

@RunWith(HostRunner.class)
public class LoginBonusLoadersTest {

    private ApiServer server;
    private ApiState.User me;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("くろう", 1, "1988-11-11", 13, "idfa-bonus-rules");
        context.getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theDayTableIsReadInDayOrderAndASecondClaimOfTheDayAnswers409() {
        CanCallLoginBonusLoader.CanCallLoginBonusResult can = new CanCallLoginBonusLoader(context).loadInBackground();
        CallLoginBonusLoader.CallLoginBonusResult first = new CallLoginBonusLoader(context).loadInBackground();
        CallLoginBonusLoader.CallLoginBonusResult second = new CallLoginBonusLoader(context).loadInBackground();

        assertTrue(can.canCallLoginBonus);
        assertArrayEquals(new int[]{10, 10, 20, 20, 30}, first.loginBonusNums);
        assertEquals(1, first.loginBonusCount.intValue());
        assertEquals(me.points, first.updatedPointNum.intValue());
        assertEquals(409, second.resultCode);
        assertEquals(2002, new CanCallLoginBonusLoader(context).loadInBackground().resultCode);
    }
}
