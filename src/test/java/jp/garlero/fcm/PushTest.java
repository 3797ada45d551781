package jp.garlero.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import apiserver.ApiServer;
import apiserver.ApiState;

import com.google.firebase.messaging.RemoteMessage;

import jp.garlero.ui.activity.mail.MailDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class PushTest {

    private ApiServer server;
    private ApiState.User me, partner;
    private final AppDriver driver = new AppDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("たろう", 1, "1990-04-01", 13, "idfa-me");
        partner = server.state.newUser("はなこ", 2, "1995-06-01", 13, "idfa-partner");
        app.getSharedPreferences("postme_pref", 0).edit().putString("api_domain", server.host())
                .putString("user_token", me.token).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An important-info push that links to a mail (link_type 1) is shown; its tap opens that partner's mail. */
    @Test
    public void pushMessageShowsItsNotificationAndItsTapOpensTheScreenItNames() {
        driver.launch();
        String text = partner.name + "さんからのお知らせ";
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.example")
                .addData("type", String.valueOf(NotificationPrefs.NotificationType.IMPORTANT_INFO.getInt()))
                .addData("message", text).addData("link_type", "1").addData("user_id", String.valueOf(partner.id))
                .build();

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);

        Notification shown = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            boolean summary = (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
            if (!summary && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) shown = n;
        }
        Activity top = driver.start(shadowOf(shown.contentIntent).getSavedIntent());

        assertEquals(MailDetailActivity.class, top.getClass());
        assertEquals(partner.id, top.getIntent().getLongExtra("id", 0));
    }
}
