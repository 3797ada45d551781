/*
 * Runs end-to-end Robolectric tests of the tabbed main screen against a local ApiServer. Each test
 * signs in a fresh user, drives the app through AppDriver, taps views by their shown text, and
 * then checks the server's recorded state or what the screen shows. Helpers walk the view tree
 * depth-first to find texts, rows by id and EditTexts. laidOut forces a full-height layout,
 * because otherwise the lists have no rows to read. After each tap, AppDriver.settle gives the app
 * time to finish its work before the test reads the results.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import apiserver.ApiServer;
import apiserver.ApiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class TopTabJobsTest {

    /**
     * A new server is started for each test and stopped afterwards, so users and messages never
     * carry over between tests.
     */
    private ApiServer server;
    /**
     * The signed-in user, kept as the live server record so tests can change it before launch and
     * read it after actions.
     */
    private ApiState.User me;
    private final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("たろう", 1, "1995-04-01", 13, "idfa-me");
        // The domain and token must be written before driver.launch(), so the app calls this
        // server as me from its first request.
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchWithNewUsersOnlyFilterListsOnlyTheNewUser() {
        // Adds a second user for the new-users-only filter to keep. The list should then hold only
        // her, though it held さくら before filtering.
        server.state.newUser("あかり", 2, "2000-05-05", 13, null);
        Activity top = driver.launch();
        click(top, "ユーザー");
        assertTrue(userRows(top).toString(), userRows(top).contains("さくら"));

        // Looked up through searchTab, because other tabs hold views with the same ids.
        clickView(searchTab(top).findViewById(jp.garlero.R.id.searchDetailFilterView));
        Activity filter = driver.follow();
        click(filter, "新規ユーザーのみ");
        click(filter, filter.getString(jp.garlero.R.string.button_common_ok));
        org.robolectric.shadows.ShadowActivity result = org.robolectric.Shadows.shadowOf(filter);
        // The filter's result code and intent are passed back to the top activity by hand through
        // its shadow, so the search reruns with the filter.
        org.robolectric.Shadows.shadowOf(top).receiveResult(filter.getIntent(), result.getResultCode(), result.getResultIntent());
        top = driver.follow();
        assertEquals(java.util.Collections.singletonList("あかり"), userRows(top));
    }

    @Test
    public void boardPostAppearsInTheList() {
        Activity top = driver.launch();
        click(top, "掲示板");
        AppDriver.settle(300);
        // The 300 ms settle before this gives the board tab time to show its button.
        clickView(top.findViewById(jp.garlero.R.id.board_post_button));
        AppDriver.settle(100);
        // The compose dialog is the most recent one shown, so ShadowDialog finds it without an id.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(jp.garlero.R.id.edit_board_message)).setText("今夜話せる人いますか");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        top = driver.follow();
        assertEquals(1, server.state.boardMessages.size());
        assertTrue(laidOut(top.findViewById(jp.garlero.R.id.listView)).contains("今夜話せる人いますか"));
    }

    @Test
    public void likeOnASearchRowReachesThatUser() throws Exception {
        Activity top = driver.launch();
        click(top, "ユーザー");
        // The wink buttons come from the same depth-first walk as the names, so the name's index
        // picks the button on the same row.
        int row = userRows(top).indexOf("ゆい");
        clickView(rows(searchList(top), jp.garlero.R.id.activity_search_row_wink_button).get(row));
        driver.follow();

        // The newest stored message is taken as the one this tap sent.
        org.json.JSONObject like = server.state.messages.get(server.state.messages.size() - 1);
        assertEquals(me.id, like.getLong("from_id"));
        assertEquals(byName("ゆい").id, like.getLong("to_id"));
        assertEquals(messaging.MessageType.WINK.getValue(), like.getInt("type"));
    }

    @Test
    public void greetingTemplateSetInTheOptionTabIsSentFromASearchRow() throws Exception {
        // today's login bonus already taken: the main screen adds none when it comes back to the front
        me.lastBonusDate = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Tokyo")).toString();
        // Saved so the cost can be checked: for example, 100 points would have to drop to 40 and
        // give the toast text （100→40スター）.
        int points = me.points;
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "挨拶メール");
        Activity greeting = driver.follow();
        ((EditText) greeting.findViewById(jp.garlero.R.id.greetingEditId)).setText("はじめまして！");
        ((GreetingMailActivity) greeting).onClickSaveBtn(null);
        driver.follow();
        // Closes the greeting screen so the top activity is in front again for the taps that
        // follow.
        greeting.finish();
        AppDriver.settle(100);
        assertEquals("はじめまして！", me.greetingTemplate);

        click(top, "さがす");
        click(top, "ユーザー");
        driver.follow();
        // Polls for up to 20 × 100 ms until ゆい shows in the list, because the list may still be
        // loading after the tab switch.
        for (int i = 0; i < 20 && !userRows(top).contains("ゆい"); i++) AppDriver.settle(100);
        int row = userRows(top).indexOf("ゆい");
        clickView(rows(searchList(top), jp.garlero.R.id.activity_search_row_greeting_button).get(row));
        driver.follow();

        org.json.JSONObject mail = server.state.messages.get(server.state.messages.size() - 1);
        assertEquals(byName("ゆい").id, mail.getLong("to_id"));
        assertEquals(messaging.MessageType.GREETING_MAIL.getValue(), mail.getInt("type"));
        assertEquals("はじめまして！", mail.getString("message"));
        assertEquals(points - 60, me.points);
        assertEquals("挨拶メールを送信しました。（" + points + "→" + me.points + "スター）", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionBlockListRowListsTheBlockedUserAndUndoesTheBlock() {
        // The block is added to the server record before launch, so the first load of the block
        // list already holds みお.
        me.blocked.add(byName("みお").id);
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "ブロックリスト");
        Activity list = driver.follow();
        assertEquals(BlockListActivity.class, list.getClass());
        List<String> shown = laidOut(list.findViewById(jp.garlero.R.id.listView));
        // The failure message includes the server log to show which requests were made.
        assertTrue(shown + " " + server.state.log, shown.toString().contains("みお"));

        // Taps the cancel button of the first and only row, which should clear the block on the
        // server.
        clickView(rows(list.findViewById(jp.garlero.R.id.listView), jp.garlero.R.id.cancelBtn).get(0));
        driver.follow();
        assertTrue(me.blocked.isEmpty());
    }

    @Test
    public void loadingRowAtTheBlockListsEndOpensNoProfileAndTheNextPageArrives() {
        // 25 blocked users, so the list needs more than one page.
        for (int i = 0; i < 25; i++) me.blocked.add(server.state.newUser("ゆき" + i, 2, "2000-05-05", 13, null).id);
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "ブロックリスト");
        Activity list = driver.follow();
        android.widget.ListView rows = list.findViewById(jp.garlero.R.id.listView);
        laidOut(rows); // its end in sight, the list loads the next page under a loading row
        // The last position is the loading row. The next line expects follow() to return the same
        // list activity, which means no profile opened.
        rows.performItemClick(null, rows.getCount() - 1, 0);
        assertEquals(list, driver.follow());
        // The trailing space requires the name to end at ゆき24, so a name that only starts with it
        // does not match.
        assertTrue(laidOut(rows).toString(), laidOut(rows).toString().contains("ゆき24 "));
    }

    @Test
    public void reportFromTheProfileMenuIsStored() throws Exception {
        ApiState.User yui = byName("ゆい");
        // Seeds one post by ゆい, so the board's first row opens her profile.
        server.state.boardMessages.add(new org.json.JSONObject().put("id", server.state.nextId()).put("user_id", yui.id)
                .put("message", "よろしく").put("created", "2026-12-14 10:00:00"));
        Activity top = driver.launch();
        click(top, "掲示板");
        android.widget.ListView posts = top.findViewById(jp.garlero.R.id.listView);
        // Passes a view built by the adapter for row 0, because the click handler may read the
        // tapped view.
        posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
        UserActivity profile = (UserActivity) driver.follow();

        profile.onClickMenuBtn(null);
        // Picks the second item of the profile menu, which this test expects to open the report
        // form.
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AppDriver.settle(100);
        Dialog report = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) ((ViewGroup) report.findViewById(jp.garlero.R.id.type_spinner_container)).getChildAt(0)).setSelection(1);
        AppDriver.settle(100);
        report.findViewById(jp.garlero.R.id.positive_button).performClick();
        driver.follow();

        assertEquals(1, server.state.reports.size());
        // The stored report records the API path it came in on, so this also checks that it
        // reached the user-report path.
        assertEquals("report/user", server.state.reports.get(0).getString("path"));
        assertEquals(me.id, server.state.reports.get(0).getLong("from_id"));
    }

    @Test
    public void nicknameEditedOnMyPageIsShownAfterReload() {
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "マイページ");
        Activity myPage = driver.follow();
        clickView(myPage.findViewById(jp.garlero.R.id.profile_view_name));
        android.app.AlertDialog input = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog's input has no id, so the first EditText under its decor view is used.
        editText(input.getWindow().getDecorView()).setText("はなちゃん");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.follow();
        assertEquals("はなちゃん", me.name);

        // Closing and reopening My Page makes it load the profile again, so the name must come
        // back from the server.
        myPage.finish();
        click(top, "マイページ");
        Activity reloaded = driver.follow();
        assertTrue(AppDriver.texts(reloaded).toString(), has(reloaded, "はなちゃん"));
    }

    @Test
    public void areaPickedOnMyPageByAUserWithoutOneIsShown() {
        // A prefectureId of 0 makes me a user who has no area set.
        me.prefectureId = 0;
        Activity top = driver.launch();
        click(top, "設定");
        click(top, "マイページ");
        Activity myPage = driver.follow();
        clickView(myPage.findViewById(jp.garlero.R.id.profile_view_area));
        Dialog area = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) area.findViewById(jp.garlero.R.id.prefecturesSpinner)).setSelection(1);
        AppDriver.settle(100);
        clickView(area.findViewById(jp.garlero.R.id.updateBtn));
        driver.follow();
        assertTrue(AppDriver.texts(myPage).toString(), has(myPage, "青森県"));
    }

    /**
     * Does a depth-first search that returns the view itself or its first EditText descendant, and
     * returns null if there is none.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Scans all server users and returns the first one with this exact name, or null if none has
     * it.
     */
    private ApiState.User byName(String name) {
        for (ApiState.User u : server.state.users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    /** The names on the rows of the search tab's user list, laid out at a full screen's height. */
    static List<String> userRows(Activity top) {
        View list = searchList(top);
        laidOut(list);
        List<String> names = new java.util.ArrayList<>();
        // Keeps the text before the first space, full-width space, ( or （. For example, a row
        // reading ゆい (20) gives ゆい.
        for (View row : rows(list, jp.garlero.R.id.fragment_search_row_name)) names.add(String.valueOf(((TextView) row).getText()).split("[ 　(（]")[0]);
        return names;
    }

    static View searchList(Activity top) {
        return searchTab(top).findViewById(jp.garlero.R.id.recyclerView);
    }

    /** The user search page of the search tab (the other tabs hold views with the same ids). */
    static View searchTab(Activity top) {
        // Goes from the fragment tagged TAB_SEARCH to its child SearchFragment. If either is
        // missing, a null reaches the caller, and tab itself being null throws here.
        androidx.fragment.app.Fragment tab = ((TopTabActivity) top).getSupportFragmentManager().findFragmentByTag("TAB_SEARCH");
        for (androidx.fragment.app.Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof app.board.SearchFragment) return f.getView();
        }
        return null;
    }

    /** The texts of a list once laid out at a full screen's height (the tab pages measure it 0 high here). */
    static List<String> laidOut(View list) {
        for (int pass = 0; pass < 2; pass++) { // a second pass binds the rows of changes the first one picked up
            // Uses a fixed 480 × 4000 exact size, tall enough that every row of these test lists
            // is bound.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
        }
        List<String> out = new java.util.ArrayList<>();
        collect(list, out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // Every TextView subclass, Buttons and EditTexts included, adds its text in depth-first
        // order.
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static List<View> rows(View v, int id) {
        List<View> out = new java.util.ArrayList<>();
        // Includes v itself when it matches, then its descendants in tree order. This order is the
        // one userRows relies on to line names up with buttons.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(rows(((ViewGroup) v).getChildAt(i), id));
        return out;
    }

    static boolean has(Activity a, String text) {
        // Matches substrings, so any shown text that contains the given text counts.
        for (String t : AppDriver.texts(a)) if (t.contains(text)) return true;
        return false;
    }

    /** Taps the visible view showing the text (or its nearest clickable parent), then lets the app work. */
    public static void click(Activity a, String text) {
        // Needs an exact, full match with a visible TextView's text. The error lists every shown
        // text to help find a typo or a hidden view.
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " in " + AppDriver.texts(a));
        clickView(v);
    }

    static void clickView(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Waits 200 ms so that the requests and screen changes started by the click can finish
        // before the test checks them.
        AppDriver.settle(200);
    }

    static View find(View v, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text on hidden tabs is never
        // matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
