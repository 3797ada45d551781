/*
 * Runs the store through a web purchase page and checks that incoming calls wait while that page
 * shows. The seed is rewritten with a page path and handed over through a system property only for
 * the sign-in. Call permission is then stored and call polling restarted. The test opens the store
 * tab, seeds a waiting call and advances the main looper clock. It checks which screen is on top
 * before and after the page's back button.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import apiserver.ApiState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import jp.garlero.R;
import jp.garlero.SignedInTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A server whose seed names a web purchase page: the store is that page, and incoming calls wait while it shows. */
public class WebPurchasePageTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        Path withPage = Files.createTempFile("seed", ".json");
        Files.write(withPage, seed().put("web_view_purchase_url", "/web/store").toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("garlero.stub.seed", withPage.toString());
        try {
            signIn("しろう", 1, "1991-05-05", "idfa-web-store");
        } finally {
            // Cleared in finally so the changed seed does not reach other tests, even when sign-in
            // throws.
            System.clearProperty("garlero.stub.seed");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit().putBoolean("is_call_phone_permit", true).commit();
        restartCallPolling();
    }

    @After
    public void endTheProcess() {
        endCalls();
    }

    @Test
    public void theStoreTabOpensThePurchasePageAndCallsRingInOnlyOnceItsBackButtonClosesIt() throws Exception {
        TopTabActivity top = (TopTabActivity) driver.launch();
        TopTabJobsTest.click(top, top.getString(R.string.store_title));
        Activity page = driver.follow();

        assertEquals(WebViewActivity.class, page.getClass());
        // The page address is https, the server host and the seed's path.
        assertEquals("https://" + server.host() + "/web/store", page.getIntent().getStringExtra("EXTRA_URL"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.purchaseWebViewHeader).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.commonHeader).getVisibility());

        // Another user calls while the page shows: the poll's ticks pass it by.
        ApiState.User partner = server.state.newUser("はなこ", 2, "1995-06-01", 13, "idfa-partner");
        long call = server.state.nextId();
        server.state.calls.put(call, new JSONObject().put("id", call).put("from_id", partner.id).put("to_id", me.id)
                .put("type", 1).put("status", ApiState.CALL_WAITING).put("seconds", 0));
        // Advances the looper's clock by ten seconds, so the polling timers fire while the page is
        // in front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(page, driver.follow());

        TopTabJobsTest.click(page, page.getString(R.string.common_back));
        assertEquals(top, driver.follow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once the page is closed, five more seconds of polling bring up the call screen.
        assertEquals(CallPhoneActivity.class, driver.follow().getClass());
    }
}
