/*
 * Checks the screens that take over at launch: an outdated app version, a penalty on the user, and
 * emergency maintenance. It also checks the terms screen's links and the license command. Each
 * test sets ApiState fields on the server before AppDriver.launch, so the first activity shown
 * reflects that state. After each test, two CustomApplication flags are also switched off so later
 * tests start with them off.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.garlero.R;
import jp.garlero.util.app.CommandRouter;
import jp.garlero.util.app.CustomApplication;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class BlockingScreensTest {

    private ApiServer server;
    private final AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Points the app at this test's server before any launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        CustomApplication.setStarUpdateEnabled(false);
        CustomApplication.setCallEnabled(false);
    }

    /**
     * Only the token is written here; startServer has already stored the host.
     */
    private void signIn(ApiState.User user) {
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("user_token", user.token).commit();
    }

    @Test
    public void outdatedVersionOpensTheNewVersionScreenWhoseButtonOpensTheStore() {
        // With the minimum version set to "999", above the app's version, launch must open
        // NewVersionActivity.
        server.state.minimumVersion = "999";

        Activity top = driver.launch();

        assertEquals(NewVersionActivity.class, top.getClass());
        assertTrue(AppDriver.texts(top).contains("新しいバージョンをインストールしてください"));
        RegisterFlowTest.click(top, top.getString(R.string.new_version_update_button));
        Intent store = shadowOf(top).getNextStartedActivity();
        // The store link is built from the server's host, which changes from run to run.
        assertEquals("https://" + server.host() + "/store", store.getDataString());
    }

    @Test
    public void bannedUserIsSentToThePenaltyScreen() {
        ApiState.User me = server.state.newUser("さぶろう", 1, "1990-01-01", 13, null);
        me.penalty = 41001;
        signIn(me);

        Activity top = driver.launch();

        assertEquals(PenaltyActivity.class, top.getClass());
        assertTrue(AppDriver.texts(top).contains(top.getString(R.string.penalty_body_ban)));
    }

    @Test
    public void emergencyMaintenanceOpensItsScreenWithTheServersTitle() {
        signIn(server.state.newUser("しろう", 1, "1990-01-01", 13, null));
        server.state.emergencyMaintenance = true;

        Activity top = driver.launch();

        assertEquals(EmergencyMaintenanceActivity.class, top.getClass());
        List<String> texts = AppDriver.texts(top);
        assertTrue(texts.contains("緊急メンテナンス"));
        assertTrue(texts.contains("ただいま緊急メンテナンス中です"));
    }

    @Test
    public void termsLinksOpenTheirPagesInTheWebViewAndTheLicenseCommandItsScreen() {
        // No token is stored in this test, and the launched screen must hold both terms links.
        Activity terms = driver.launch();

        terms.findViewById(R.id.agreementTv).performClick();
        Activity agreement = driver.follow();
        terms.findViewById(R.id.privacyPolicyTv).performClick();
        Activity privacy = driver.follow();
        // Each follow returns the next activity started after the previous one, so the three
        // results are taken in the order the screens were opened.
        CommandRouter.handleCommand("TRANSIT_TO_LICENSE", terms, false);

        assertEquals("https://terms.example/agreement", loaded(agreement));
        assertEquals("https://terms.example/privacy", loaded(privacy));
        assertEquals(LicenseActivity.class, driver.follow().getClass());
    }

    /**
     * Fails unless the activity is a WebViewActivity, then returns the URL its WebView loaded
     * last.
     */
    private static String loaded(Activity activity) {
        assertEquals(WebViewActivity.class, activity.getClass());
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
