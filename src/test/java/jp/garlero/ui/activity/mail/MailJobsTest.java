package jp.garlero.ui.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.model.UserSession;
import app.model2.UserProfile;
import jp.garlero.R;
import messaging.MessageType;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class MailJobsTest {

    private ApiServer server;
    private ApiState.User me, partner;
    private final AppDriver driver = new AppDriver();
    private Activity top;

    /** A returning user (token and profile stored) who wrote to a seed user and got a reply. */
    @Before
    public void signIn() throws Exception {
        // a fresh process: the host keeps the app's statics (message store, poller) between tests
        for (String[] f : new String[][]{{"helper.AppDatabaseHelper", "instance"}, {"app.model.PeriodicRefresher", "loading"},
                {"app.model.PeriodicRefresher", "lastPolledAt"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : field.getType() == long.class ? (Object) 0L : null);
        }
        jp.garlero.service.FavoriteManager.reset();
        server = ApiServer.start();
        me = server.state.newUser("たろう", 1, "1995-04-01", 13, "idfa-me");
        partner = server.state.users.values().iterator().next();
        message(me, partner, "はじめまして");
        message(partner, me, "週末は映画でも");
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token).commit();
        UserProfile cached = new UserProfile();
        cached.id = me.id;
        cached.username = me.name;
        UserSession.saveUser(cached);
        top = driver.launch();
        app.model.PeriodicRefresher.refreshIfDue(); // the app in the foreground (the host keeps one process lifecycle)
        ((TabHost) top.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_MAIL");
        AppDriver.settle(2000);
    }

    private void message(ApiState.User from, ApiState.User to, String text) throws Exception {
        server.state.messages.add(new JSONObject().put("id", server.state.nextId()).put("from_id", from.id).put("to_id", to.id)
                .put("type", MessageType.MESSAGE.getValue()).put("message", text).put("created", "2026-12-01 10:00:00")
                .put("un_read", true).put("is_deleted", false));
    }

    private int unreadOf(ApiState.User user) {
        int n = 0;
        for (JSONObject m : server.state.messages) if (m.optLong("to_id") == user.id && m.optBoolean("un_read")) n++;
        return n;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchFromTheMailTabFindsThePartnerByAWord() {
        top.findViewById(R.id.mailFolderSearchBtn).performClick();
        Activity search = driver.follow();

        ((EditText) search.findViewById(R.id.searchEditText)).setText("映画");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        AppDriver.settle(2000);

        assertEquals(MessageSearchActivity.class, search.getClass());
        // the pager's rows are not laid out by the host: the result list's first row is drawn here
        ListView results = firstList(search.getWindow().getDecorView());
        List<String> row = new ArrayList<>();
        collect(results.getAdapter().getView(0, null, results), row); // header: the number of partners found
        collect(results.getAdapter().getView(1, null, results), row);
        assertEquals("1", row.get(0));
        assertTrue(row.toString(), row.containsAll(java.util.Arrays.asList(partner.name, "週末は映画でも")));
    }

    private static ListView firstList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
