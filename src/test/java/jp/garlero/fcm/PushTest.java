package jp.garlero.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import apiserver.ApiState;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jp.garlero.R;
import jp.garlero.SignedInTest;
import jp.garlero.ui.activity.TopTabJobsTest;
import jp.garlero.ui.activity.mail.MailDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import playservices.ShadowFirebaseMessaging;
import start.AppDriver;

/**
 * Pushes go straight into MyFirebaseMessagingService. Notifications are read back from the
 * shadowed NotificationManager.
 */
public class PushTest extends SignedInTest {

    private ApiState.User partner;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        signIn("たろう", 1, "1990-04-01", "idfa-me");
        // The partner is the user every mail push links to; its id travels as the push's user_id.
        partner = server.state.newUser("はなこ", 2, "1995-06-01", 13, "idfa-partner");
    }

    /** An important-info push that links to a mail (link_type 1) is shown; its tap opens that partner's mail. */
    @Test
    public void pushMessageShowsItsNotificationAndItsTapOpensTheScreenItNames() {
        // The app is launched first so it is running when the push arrives.
        driver.launch();
        String text = partner.name + "さんからのお知らせ";
        push(NotificationPrefs.NotificationType.IMPORTANT_INFO, text, partner.id);

        // shown() keys notifications by their text, so every push in a test needs its own text or
        // one hides another.
        Activity top = driver.start(shadowOf(shown().get(text).contentIntent).getSavedIntent());

        assertEquals(MailDetailActivity.class, top.getClass());
        // 0 is the default, so a missing "id" extra fails here instead of passing.
        assertEquals(partner.id, top.getIntent().getLongExtra("id", 0));
    }

    /** From the start, two mail pushes and an important-info push leave three notifications, each opening its own target. */
    @Test
    public void eachPushKeepsItsOwnNotificationThatOpensItsOwnTarget() {
        Activity main = driver.launch();
        ApiState.User other = server.state.newUser("ゆうこ", 2, "1996-07-01", 13, "idfa-other");
        push(NotificationPrefs.NotificationType.MAIL, partner.name + "さんからメール", partner.id);
        push(NotificationPrefs.NotificationType.MAIL, other.name + "さんからメール", other.id);
        // With no user id the push gets no link_type, and its tap is expected to open the main
        // screen.
        push(NotificationPrefs.NotificationType.IMPORTANT_INFO, "メンテナンスのお知らせ", null);

        Map<String, Notification> shown = shown();
        // Three notifications mean the second mail push did not replace the first.
        assertEquals(3, shown.size());
        for (ApiState.User user : new ApiState.User[] {partner, other}) {
            Activity mail = driver.start(shadowOf(shown.get(user.name + "さんからメール").contentIntent).getSavedIntent());
            assertEquals(MailDetailActivity.class, mail.getClass());
            assertEquals(user.id, mail.getIntent().getLongExtra("id", 0));
        }
        // Only the class is compared: the tap starts a new activity through the driver.
        assertEquals(main.getClass(), driver.start(shadowOf(shown.get("メンテナンスのお知らせ").contentIntent).getSavedIntent()).getClass());
    }

    /** A push as Firebase Messaging hands it to the app; a user id makes it link to that user's mail (link_type 1). */
    private void push(NotificationPrefs.NotificationType type, String text, Long userId) {
        // RemoteMessage data holds only strings, so the type goes in as its int written out.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.example")
                .addData("type", String.valueOf(type.getInt())).addData("message", text);
        if (userId != null) message.addData("link_type", "1").addData("user_id", String.valueOf(userId));
        // setupService creates the service the way the system would. onMessageReceived is then
        // called directly on the test thread.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /** The notifications shown, group summaries left out, by their text. */
    private Map<String, Notification> shown() {
        Map<String, Notification> shown = new HashMap<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Grouped notifications come with a summary notification that would be counted as a
            // fourth one.
            boolean summary = (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
            // String.valueOf turns a missing text into the key "null" rather than a null key.
            if (!summary) shown.put(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)), n);
        }
        return shown;
    }

    /** The main screen registers the device's push token; プッシュ通知 turned off in the option tab removes it, on again registers it. */
    @Test
    public void optionTabsPushSwitchRemovesAndRegistersTheDevicesPushToken() {
        Activity top = driver.launch();
        assertEquals(ShadowFirebaseMessaging.DEVICE_TOKEN, savedToken(ShadowFirebaseMessaging.DEVICE_TOKEN));
        assertEquals(ShadowFirebaseMessaging.DEVICE_TOKEN, me.pushToken);

        TopTabJobsTest.click(top, "設定");
        TopTabJobsTest.click(top, app.getString(R.string.option_push));
        // Off means null both in the preference and on the server's user.
        assertNull(savedToken(null));
        assertNull(me.pushToken);

        TopTabJobsTest.click(top, app.getString(R.string.option_push));
        assertEquals(ShadowFirebaseMessaging.DEVICE_TOKEN, savedToken(ShadowFirebaseMessaging.DEVICE_TOKEN));
        assertEquals(ShadowFirebaseMessaging.DEVICE_TOKEN, me.pushToken);
    }

    /** The push token the app keeps once the server took its change, waited for until it is the one expected. */
    private String savedToken(String expected) {
        SharedPreferences prefs = app.getSharedPreferences("postme_pref", 0);
        // Waits up to 50 rounds of 100 ms (5 s) for the expected value. It returns whatever is
        // there either way, so the assertion shows what was found.
        for (int i = 0; i < 50 && !Objects.equals(expected, prefs.getString("last_send_gcm_reg_token", null)); i++) AppDriver.settle(100);
        return prefs.getString("last_send_gcm_reg_token", null);
    }
}
