/*
 * Checks that the top screen's daily-bonus banner grants its points once a day. A first tap shows
 * the bonus dialog and adds 10 points. A second tap, made after the app's stored date of the last
 * claim is removed, leaves the total unchanged. The server's request log shows the eligibility
 * check ran on both taps but the claim only once.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.DailyBonusDialog;
import jp.garlero.R;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.SignedInTest;
import start.AppDriver;

public class LoginBonusControllerTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("じろう", 1, "1990-01-10", "idfa-bonus");
    }

    @Test
    public void theDailyBonusIsGrantedOnceADay() {
        int before = me.points;
        TopTabActivity top = (TopTabActivity) new AppDriver().launch();
        View banner = top.getLoginBonusView().findViewById(R.id.top_daily_bonus_banner);
        banner.performClick();
        // Runs the app's main looper for 1500 ms so the tap's requests and the dialog they open
        // can finish before the checks.
        AppDriver.settle(1500);

        assertTrue(ShadowDialog.getLatestDialog() instanceof DailyBonusDialog);
        assertEquals(before + 10, me.points);

        // With the stored claim date gone, the app cannot tell from its own record that today's
        // bonus was taken, so the second tap has to ask the server again.
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .remove("last_daily_bonus_receive_date").commit();
        banner.performClick();
        AppDriver.settle(1500);

        assertEquals(before + 10, me.points);
        // The second check's answer is what stops the second claim, so the check appears twice in
        // the server log and the claim once.
        assertEquals(2, Collections.frequency(server.state.log, "user/can_call_login_bonus"));
        assertEquals(1, Collections.frequency(server.state.log, "user/call_login_bonus"));
    }
}
