/*
 * Checks the star store and the coin purchase sheet against the products in the stub server's seed
 * and the billing shadow's answers. Each test signs in a new user and reaches a purchase screen
 * from the main screen, the beginner bonus offer, an unfinished-purchase notice or a chat's
 * present sheet. It then waits with until for the lists to show. A tap on a product with no paid
 * flow armed is treated as cancelled. payNextFlow arms the next flow as paid, after which the test
 * checks the payment request, the user's points or coins, the purchased flag and the totals the
 * app shows.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiState;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.garlero.R;
import jp.garlero.SignedInTest;
import jp.garlero.ui.activity.mail.MailDetailActivity;
import jp.garlero.util.app.CustomApplication;
import playbilling.ShadowBillingClientImpl;
import start.AppDriver;

public class StoreActivityTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        // Signs in a user who has never purchased, which the beginner bonus tests rely on.
        signIn("さぶろう", 1, "1992-03-03", "idfa-store");
    }

    @Test
    public void theSearchTabsBuyStarsOpensTheStoreWithTheServersProductsAndATapThereAnswersUnpaid() throws Exception {
        JSONArray products = seed().getJSONArray("products");
        Activity top = driver.launch();
        TopTabJobsTest.click(top, "スターを購入する");
        Activity store = driver.follow();
        ListView list = store.findViewById(R.id.listView);
        // The list is filled after the store's products load, so the test waits for it to show
        // before reading rows.
        until(() -> list.getVisibility() == View.VISIBLE);

        assertEquals(StoreActivity.class, store.getClass());
        List<String> rows = TopTabJobsTest.laidOut(list);
        for (int i = 0; i < products.length(); i++) { // a new user is offered the beginner bonus too
            JSONObject product = products.getJSONObject(i);
            // A product with point_num 100 is looked for as the row reading 100 plus the star
            // suffix, and the row after it must hold its price.
            int at = rows.indexOf(product.getInt("point_num") + "スター"); // each row: its stars, then its price
            assertEquals(rows.toString(), String.valueOf(product.getInt("price")), rows.get(at + 1));
        }
        int points = me.points;
        // Saves the header text before the tap, so it can be compared after to show the cancelled
        // purchase changed nothing on screen.
        String shownPoints = header(store);
        TopTabJobsTest.clickView(TopTabJobsTest.find(list, "100スター"));

        // Play answers that the user cancelled: the app shows nothing, the list stays, nothing is sent or granted
        Dialog shown = ShadowDialog.getLatestDialog();
        // Passes if no dialog was ever shown, or if the latest one is no longer showing.
        assertTrue(shown == null || !shown.isShowing());
        assertFalse(store.isFinishing());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(shownPoints, header(store));
        assertEquals(points, me.points);
        assertFalse(server.state.log.contains("product/send_android_payment"));
        assertFalse(me.purchased);
    }

    @Test
    public void aPurchasePaidInPlayIsSentConsumedAndItsStarsShowInTheHeader() {
        Activity top = driver.launch();
        TopTabJobsTest.click(top, "スターを購入する");
        Activity store = driver.follow();
        ListView list = store.findViewById(R.id.listView);
        until(() -> list.getVisibility() == View.VISIBLE);
        TopTabJobsTest.laidOut(list);
        int before = me.points;

        // Armed before the tap, so the flow the tap starts is the one answered as paid.
        ShadowBillingClientImpl.payNextFlow();
        TopTabJobsTest.clickView(TopTabJobsTest.find(list, "500スター"));
        // the app tells of the stars only once Play has consumed the purchase
        until(() -> "500スターを付与しました。".equals(shownMessage()));

        assertEquals("500スターを付与しました。", shownMessage());
        assertTrue(server.state.log.contains("product/send_android_payment"));
        // Points rise by exactly the 500 stars of the product tapped, and the header shows the
        // same sum with the star suffix.
        assertEquals(before + 500, me.points);
        assertTrue(me.purchased);
        assertEquals((before + 500) + "スター", header(store));
    }

    @Test
    public void anInterruptedPurchaseWithNothingLeftInPlayIsSentFromTheMainScreenToTheStoresNoticeAndItsFlagCleared() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0);
        // Marks a purchase as left unfinished before the main screen launches.
        prefs.edit().putBoolean("is_purchase_uncompleted", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Activity top = driver.launch();
        until(() -> top.getString(R.string.top_have_untreated_data).equals(shownMessage()));
        // Accepting the notice leads to the store, whose own notice is then awaited.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity store = driver.follow();
        until(() -> store.getString(R.string.store_untreated_end).equals(shownMessage()));

        assertEquals(StoreActivity.class, store.getClass());
        // The notice must have its format arguments filled in, so no percent sign may remain.
        assertFalse(shownMessage(), shownMessage().contains("%"));
        // With a default of true, a removed key would also fail here, so the flag must be stored
        // as false.
        assertFalse(prefs.getBoolean("is_purchase_uncompleted", true));
    }

    @Test
    public void aUserWhoHasNotPurchasedIsOfferedTheBeginnerBonusWhoseButtonLeadsToTheUnpaidStore() {
        driver.launch();
        // The banner is read from the application's static currentCall after launch.
        View banner = CustomApplication.currentCall.getBeginnerBonusView();
        assertTrue(banner.isShown());
        TopTabJobsTest.clickView(banner);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        TextView buy = offer.findViewById(R.id.dialog_beginner_bonus_button);
        assertEquals("600スターを480円で購入", buy.getText().toString()); // the campaign's product (seed.json)
        TopTabJobsTest.clickView(buy);
        Activity store = driver.follow();
        // Gives the store time to load its products before the list is read.
        AppDriver.settle(2000);

        assertEquals(StoreActivity.class, store.getClass());
        ListView list = store.findViewById(R.id.listView);
        until(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(TopTabJobsTest.laidOut(list).contains("600スター"));
        assertFalse(server.state.log.contains("product/send_android_payment"));
        assertFalse(me.purchased);
    }

    @Test
    public void aCoinPurchasePaidInPlayFromThePresentSheetGrantsTheCoinsShownInTheSheet() throws Exception {
        JSONArray coins = seed().getJSONArray("coin_products");
        // Uses the first user the map yields as the chat partner.
        ApiState.User partner = server.state.users.values().iterator().next();
        int coinsBefore = me.coins;
        Activity top = driver.launch();
        // Opens the chat screen by user id directly, through the driver, so it goes on top of the
        // main screen.
        Activity chat = driver.start(MailDetailActivity.createIntentByUserId(top, partner.id, false));
        TopTabJobsTest.click(chat, "プレゼント");
        AppDriver.settle(1000);
        chat.findViewById(R.id.purchaseButton).performClick();
        // The grid may not exist until the purchase button's sheet comes up, so the wait first
        // checks for the view. It then waits until the grid shows and holds one cell per coin
        // product.
        until(() -> chat.findViewById(R.id.recycler_view) != null && chat.findViewById(R.id.recycler_view).isShown()
                && ((RecyclerView) chat.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == coins.length());
        RecyclerView grid = chat.findViewById(R.id.recycler_view);

        List<String> cells = TopTabJobsTest.laidOut(grid);
        for (int i = 0; i < coins.length(); i++) { // each cell: its price, then its coins
            int at = cells.indexOf(String.valueOf(coins.getJSONObject(i).getInt("price")));
            assertEquals(cells.toString(), String.valueOf(coins.getJSONObject(i).getInt("coin_num")), cells.get(at + 1));
        }
        JSONObject bought = coins.getJSONObject(0);
        ShadowBillingClientImpl.payNextFlow();
        // Taps the cell showing the price of the first coin product.
        TopTabJobsTest.clickView(TopTabJobsTest.find(grid, String.valueOf(bought.getInt("price"))));
        // The coin count is looked up in the grid's parent, not through the activity.
        TextView shown = ((View) grid.getParent()).findViewById(R.id.coinNumTv);
        // The expected coin total is the coins held before plus the product's coin_num.
        String total = String.valueOf(coinsBefore + bought.getInt("coin_num"));
        until(() -> total.equals(shown.getText().toString()));

        assertEquals(total, shown.getText().toString());
        assertEquals(coinsBefore + bought.getInt("coin_num"), me.coins);
        assertTrue(me.purchased);
    }

    /** The star count in the store's own-info header. */
    private static String header(Activity store) {
        return ((TextView) store.findViewById(R.id.view_header_own_info_point)).getText().toString();
    }
}
