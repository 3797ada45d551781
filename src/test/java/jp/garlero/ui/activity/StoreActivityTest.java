package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiState;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.garlero.R;
import jp.garlero.SignedInTest;
import jp.garlero.ui.activity.mail.MailDetailActivity;
import jp.garlero.util.app.CustomApplication;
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
    public void withoutAPlayStoreTheInAppStoreEndsOnItsSetupErrorAndNothingIsPaid() {
        Activity top = driver.launch();
        Activity store = driver.start(new Intent(top, StoreActivity.class));
        AppDriver.settle(2000);

        assertEquals(View.INVISIBLE, store.findViewById(R.id.listView).getVisibility());
        assertFalse(server.state.log.contains("product/send_android_payment"));
        assertFalse(me.purchased);
        assertEquals(me.points + "スター", AppDriver.texts(store).get(1));
        // No Play Store on the host: the real client answers BILLING_UNAVAILABLE (3) to the setup.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ストアの準備に失敗しました。（コード：10103）", shadowOf(error).getMessage().toString());
        error.dismiss();
        AppDriver.settle(100);
        assertTrue(store.isFinishing());
    }

    @Test
    public void aUserWhoHasNotPurchasedIsOfferedTheBeginnerBonusWhoseButtonLeadsToTheUnpaidStore() {
        driver.launch();
        View banner = CustomApplication.currentCall.getBeginnerBonusView();
        assertTrue(banner.isShown());
        TopTabJobsTest.clickView(banner);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        TextView buy = offer.findViewById(R.id.dialog_beginner_bonus_button);
        assertEquals("600スターを480円で購入", buy.getText().toString()); // the campaign's product (seed.json)
        TopTabJobsTest.clickView(buy);
        Activity store = driver.follow();
        AppDriver.settle(2000);

        assertEquals(StoreActivity.class, store.getClass());
        assertEquals("ストアの準備に失敗しました。（コード：10103）", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server.state.log.contains("product/send_android_payment"));
        assertFalse(me.purchased);
    }

    @Test
    public void thePresentSheetsCoinGridHoldsTheServersCoinPricesAndWithoutAPlayStoreOffersRetry() throws Exception {
        JSONArray coins = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(
                "garlero.stub.seed", "stubs/apiserver/seed.json"))), "UTF-8")).getJSONArray("coin_products");
        ApiState.User partner = server.state.users.values().iterator().next();
        int coinsBefore = me.coins;
        Activity top = driver.launch();
        Activity chat = driver.start(MailDetailActivity.createIntentByUserId(top, partner.id, false));
        TopTabJobsTest.click(chat, "プレゼント");
        AppDriver.settle(1000);
        chat.findViewById(R.id.purchaseButton).performClick();
        AppDriver.settle(2000);

        RecyclerView grid = chat.findViewById(R.id.recycler_view);
        assertEquals(coins.length(), grid.getAdapter().getItemCount());
        for (int i = 0; i < coins.length(); i++) {
            RecyclerView.ViewHolder row = grid.getAdapter().createViewHolder(grid, 0);
            ((RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter()).bindViewHolder(row, i);
            assertEquals(String.valueOf(coins.getJSONObject(i).getInt("price")),
                    ((TextView) row.itemView.findViewById(R.id.positiveButton)).getText().toString());
            assertEquals(String.valueOf(coins.getJSONObject(i).getInt("coin_num")),
                    ((TextView) row.itemView.findViewById(R.id.coin_num)).getText().toString());
        }
        // Play Billing's setup answers BILLING_UNAVAILABLE on this host: the grid gives way to retry.
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, ((View) grid.getParent()).findViewById(R.id.view_error_retry_area).getVisibility());
        assertEquals(coinsBefore, me.coins);
        assertFalse(me.purchased);
    }
}
