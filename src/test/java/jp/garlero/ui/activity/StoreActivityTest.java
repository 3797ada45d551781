package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import apiserver.ApiServer;
import apiserver.ApiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.garlero.R;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class StoreActivityTest {

    private ApiServer server;
    private ApiState.User me;
    private final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("さぶろう", 1, "1992-03-03", 13, "idfa-store");
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token)
                .putBoolean("IS_FINISHED_FIRST_FLOW", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theStoreTabOpensTheServersWebPurchasePage() {
        TopTabActivity top = (TopTabActivity) driver.launch();
        top.onClickStoreTab(null);
        Activity page = driver.follow();

        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals("https://" + server.host() + "/web/web_view_purchase_url", page.getIntent().getStringExtra("EXTRA_URL"));
    }

    @Test
    public void theInAppStoreWaitsBehindPlayBillingAndNothingIsPaid() {
        Activity top = driver.launch();
        Activity store = driver.start(new Intent(top, StoreActivity.class));
        AppDriver.settle(2000);

        assertEquals(View.INVISIBLE, store.findViewById(R.id.listView).getVisibility());
        assertFalse(server.state.log.contains("product/send_android_payment"));
        assertFalse(me.purchased);
        assertEquals(me.points + "スター", AppDriver.texts(store).get(1));
    }
}
