/*
 * Exercises the footprint tab, the own board history, the greeting mail and the favourite list
 * through the main screen. Board posts, footprints and favourites are seeded straight into the
 * stub server's state. The signed-in user, server and driver come from the base class, and signIn
 * is given the user's name, a number, a birthday and a device id. Assertions check both the
 * server's stored lists and the texts the app has laid out, so each action is shown to reach the
 * server and to update the screen.
 */
package jp.garlero.ui.activity;

import static jp.garlero.ui.activity.TopTabJobsTest.click;
import static jp.garlero.ui.activity.TopTabJobsTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import apiserver.ApiState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.garlero.R;
import jp.garlero.SignedInTest;
import start.AppDriver;

/** Footprints, the own board history, the greeting mail's review and favourites, through the main screen. */
public class SocialJobsTest extends SignedInTest {

    @Test
    public void aProfileVisitLeavesAFootprintThatUserSeesInTheFootprintTab() throws Exception {
        signIn("たろう", 1, "1990-04-01", "idfa-social");
        ApiState.User yui = byName("ゆい");
        post(yui, "よろしく");
        Activity top = driver.launch();
        click(top, "掲示板");
        ListView posts = top.findViewById(R.id.listView);
        // Builds the row view for position 0 from the adapter directly, so the click does not wait
        // for the list to be laid out.
        posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
        driver.follow();
        assertEquals(yui.id, server.state.footprints.get(0).getLong("to_id"));

        // Swapping the stored token and launching with a new AppDriver starts the app again as the
        // visited user, with none of the first user's screens on record.
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit().putString("user_token", yui.token).commit();
        Activity hers = new AppDriver().launch();
        click(hers, "足あと");
        ListView prints = footprints(hers);
        // The laid-out texts are also the failure message, so a failing run shows what the tab
        // held.
        assertTrue(laidOut(prints).toString(), laidOut(prints).toString().contains("たろう"));
    }

    @Test
    public void deletingTheNewestOwnPostInTheBoardHistoryRemovesItThereAndInTheStandIn() throws Exception {
        signIn("たろう", 1, "1990-04-01", "idfa-social");
        post(me, "昨日の投稿");
        post(me, "今日の投稿");
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "掲示板投稿履歴");
        Activity history = driver.follow();
        ListView list = history.findViewById(R.id.listView);
        assertTrue(laidOut(list).contains("今日の投稿"));

        // Calls the list's long-click listener directly on row 0, which holds the post added last,
        // then confirms the dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.follow();
        assertEquals(1, server.state.boardMessages.size());
        assertEquals("昨日の投稿", server.state.boardMessages.get(0).getString("message"));
        assertFalse(laidOut(list).contains("今日の投稿"));
        assertTrue(laidOut(list).contains("昨日の投稿"));
    }

    @Test
    public void aWomansGreetingIsSentFromAProfileOnlyOnceApproved() throws Exception {
        signIn("はなこ", 2, "1995-04-01", "idfa-social");
        ApiState.User haruto = byName("はると");
        // Seeds a footprint from another user, so the footprint tab has a row whose profile can be
        // greeted.
        server.state.footprints.add(new JSONObject().put("id", server.state.nextId()).put("from_id", haruto.id)
                .put("to_id", me.id).put("created", "2026-12-14 10:00:00").put("read", false));
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "挨拶メール");
        Activity greeting = driver.follow();
        ((EditText) greeting.findViewById(R.id.greetingEditId)).setText("はじめまして！");
        ((GreetingMailActivity) greeting).onClickSaveBtn(null);
        driver.follow();
        greeting.finish();
        // After saving, the greeting is held at status 1, which the next steps show is not yet
        // sent.
        assertEquals(1, me.greetingStatus);

        greetVisitor(driver, top);
        // While the status is 1, the greeting button sends no request and no message is stored.
        assertFalse(server.state.log.contains("chat/send_greeting_message"));
        assertTrue(server.state.messages.isEmpty());

        me.greetingStatus = 2; // the reviewer approves it; the app learns it from its user on the next start
        int points = me.points;
        // A new driver launches the app again, so it reads the changed status from its user.
        AppDriver next = new AppDriver();
        greetVisitor(next, next.launch());
        JSONObject mail = server.state.messages.get(0);
        assertEquals(haruto.id, mail.getLong("to_id"));
        assertEquals("はじめまして！", mail.getString("message"));
        // The one greeting sent costs 60 points.
        assertEquals(points - 60, me.points);
    }

    /** Opens the profile of the visitor on the footprint tab's first row and taps its greeting button. */
    private static void greetVisitor(AppDriver driver, Activity top) {
        click(top, "足あと");
        ListView prints = footprints(top);
        // Called before getChildAt(0), which returns null until the list has child views.
        laidOut(prints);
        prints.performItemClick(prints.getChildAt(0), 0, 0);
        UserActivity profile = (UserActivity) driver.follow();
        profile.onClickGreetingMailBtn(null);
        driver.follow();
        // Finishing the profile keeps it from staying in front for the next greeting.
        profile.finish();
    }

    @Test
    public void aFavouriteKeptByTheServerIsListedAndRemovedInTheFavouriteList() throws Exception {
        signIn("たろう", 1, "1990-04-01", "idfa-social");
        // The favourite is added on the server side only, so the list must come from the server's
        // answer.
        me.favorites.add(byName("ゆい").id);
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "お気に入り一覧");
        android.view.View list = driver.follow().findViewById(R.id.recyclerView);
        assertTrue(laidOut(list).toString(), laidOut(list).toString().contains("ゆい"));

        // Taps the remove button of the first row.
        TopTabJobsTest.clickView(TopTabJobsTest.rows(list, R.id.removeBtn).get(0));
        driver.follow();
        assertTrue(me.favorites.isEmpty());
        assertFalse(laidOut(list).toString().contains("ゆい"));
    }

    /** The footprint tab's list, once its loader has filled it. */
    private static ListView footprints(Activity top) {
        ListView prints = ((TopTabActivity) top).getSupportFragmentManager().findFragmentByTag("TAB_FOOTPRINT").getView().findViewById(R.id.listView);
        // Polls for at most 30 rounds of about 100 ms each, then returns the list even if it is
        // still empty, leaving the caller's assertion to fail.
        for (int i = 0; i < 30 && prints.getAdapter().getCount() == 0; i++) AppDriver.settle(100);
        return prints;
    }

    private void post(ApiState.User user, String text) throws Exception {
        // Each seeded post gets a fresh id from the server state.
        server.state.boardMessages.add(new JSONObject().put("id", server.state.nextId()).put("user_id", user.id)
                .put("message", text).put("created", "2026-12-14 10:00:00"));
    }

    private ApiState.User byName(String name) {
        // Returns the first user with an exactly equal name, or null when none has it.
        for (ApiState.User u : server.state.users.values()) if (u.name.equals(name)) return u;
        return null;
    }
}
