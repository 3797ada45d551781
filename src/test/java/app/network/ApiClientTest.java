/*
 * Runs ApiClient.post against the test server for answers that carry error codes. A penalty answer
 * starts the penalty screen once, and post returns an empty string each time. An emergency answer
 * starts its screen once and returns an empty string, and its repeat comes back as the raw JSON.
 * During a call, an error answer comes back as raw JSON without starting any screen. An unknown
 * host makes post return null and removes the stored server domain.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.model.CallPermitManager;
import jp.garlero.ui.activity.EmergencyMaintenanceActivity;
import jp.garlero.ui.activity.PenaltyActivity;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.SignedInTest;

public class ApiClientTest extends SignedInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        signIn("たろう", 1, "1990-01-01", null);
    }

    /**
     * The call id and the application's call and star-update flags are process-wide, so they are
     * reset after each test to keep a call started here from reaching the next test.
     */
    @After
    public void stop() {
        CustomApplication.setStarUpdateEnabled(false);
        CustomApplication.setCallEnabled(false);
        CallPermitManager.getInstance().resetCallId();
    }

    @Test
    public void penaltyAnswerOpensThePenaltyScreenOnceWithItsCode() {
        // The user's penalty code is set on the server, which returns it in its answer; the app
        // must pass the same code on to the penalty screen.
        me.penalty = 41003;

        assertEquals("", ApiClient.post("user/show", null, app));
        // Both calls return the empty string, but only one penalty screen is started, which the
        // null second intent confirms.
        assertEquals("", ApiClient.post("user/show", null, app));

        Intent penalty = shadowOf(app).getNextStartedActivity();
        assertEquals(PenaltyActivity.class.getName(), penalty.getComponent().getClassName());
        assertEquals(41003, penalty.getIntExtra("INTENT_PARAM_ERROR_ID", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emergencyAnswerOpensItsScreenOnceThenPassesTheAnswerThrough() throws Exception {
        server.state.emergencyMaintenance = true;

        assertEquals("", ApiClient.post("user/show", null, app));
        String again = ApiClient.post("user/show", null, app);

        Intent emergency = shadowOf(app).getNextStartedActivity();
        assertEquals(EmergencyMaintenanceActivity.class.getName(), emergency.getComponent().getClassName());
        // The store link handed to the emergency screen is built from the test server's host.
        assertEquals("https://" + server.host() + "/store", emergency.getStringExtra("store_url"));
        // The repeated emergency answer is returned as its JSON, with error code 41021, instead of
        // the empty string.
        assertEquals(41021, new JSONObject(again).getInt("error_code"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void duringACallErrorAnswersPassThroughWithoutOpeningAScreen() throws Exception {
        me.penalty = 41001;
        // Setting a call id marks a call as in progress, and error answers then go back to the
        // caller unchanged.
        CallPermitManager.getInstance().setCallId(7);

        String answer = ApiClient.post("user/show", null, app);

        assertEquals(41001, new JSONObject(answer).getInt("error_code"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownHostForgetsTheServersDomain() {
        // A host under the reserved .invalid domain never resolves, so the request fails with an
        // unknown host.
        app.getSharedPreferences("postme_pref", 0).edit().putString("api_domain", "no-such-host.invalid").commit();

        assertNull(ApiClient.post("user/show", null, app));

        // After the failed lookup, the stored domain is removed instead of being kept.
        assertTrue(!app.getSharedPreferences("postme_pref", 0).contains("api_domain"));
    }
}
