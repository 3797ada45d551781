package jp.garlero.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import apiserver.ApiState;

import com.google.firebase.messaging.RemoteMessage;

import jp.garlero.SignedInTest;
import jp.garlero.ui.activity.mail.MailDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import playservices.ShadowFirebaseMessaging;
import start.AppDriver;

public class PushTest extends SignedInTest {

    private ApiState.User partner;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        signIn("たろう", 1, "1990-04-01", "idfa-me");
        partner = server.state.newUser("はなこ", 2, "1995-06-01", 13, "idfa-partner");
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

    /** The main screen registers the device's push token with the server. */
    @Test
    public void theDevicesPushTokenIsRegisteredWithTheServer() {
        driver.launch();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(RegistrationIntentService.class.getName()));

        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        AppDriver.settle(1000);

        assertEquals(ShadowFirebaseMessaging.DEVICE_TOKEN, me.pushToken);
    }
}
