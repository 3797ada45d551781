package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import jp.garlero.R;
import jp.garlero.SignedInTest;
import start.AppDriver;

public class StoreActivityTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("さぶろう", 1, "1992-03-03", "idfa-store");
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
