/*
 * Calls the two login-bonus loaders directly through loadInBackground, so each request runs
 * synchronously, as the signed-in test user. The test runs an eligibility check and then two
 * claims on the same day. The first claim returns the bonus table, the login count and the new
 * point total. The second claim is refused, and a later eligibility check no longer answers yes.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.loader.CallLoginBonusLoader;
import app.loader.CanCallLoginBonusLoader;
import jp.garlero.SignedInTest;

public class LoginBonusLoadersTest extends SignedInTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        signIn("くろう", 1, "1988-11-11", "idfa-bonus-rules");
    }

    @Test
    public void theDayTableIsReadInDayOrderAndASecondClaimOfTheDayAnswers409() {
        CanCallLoginBonusLoader.CanCallLoginBonusResult can = new CanCallLoginBonusLoader(context).loadInBackground();
        CallLoginBonusLoader.CallLoginBonusResult first = new CallLoginBonusLoader(context).loadInBackground();
        CallLoginBonusLoader.CallLoginBonusResult second = new CallLoginBonusLoader(context).loadInBackground();

        assertTrue(can.canCallLoginBonus);
        // The table lists the amount for each day in day order, so day one, worth 10, comes first
        // and day five, worth 30, comes last.
        assertArrayEquals(new int[]{10, 10, 20, 20, 30}, first.loginBonusNums);
        assertEquals(1, first.loginBonusCount.intValue());
        // The total the loader reports equals the server's record for the user, so the app and the
        // server agree after the grant.
        assertEquals(me.points, first.updatedPointNum.intValue());
        assertEquals(409, second.resultCode);
        // Once the day's bonus is claimed, the eligibility check answers with result code 2002
        // instead of allowing a claim.
        assertEquals(2002, new CanCallLoginBonusLoader(context).loadInBackground().resultCode);
    }
}
