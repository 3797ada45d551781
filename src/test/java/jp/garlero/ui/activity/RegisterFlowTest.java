/*
 * Drives the welcome, registration and account-takeover screens against a stub API server, then
 * checks what the server recorded and what the app stored in its preferences. Each test starts a
 * fresh server and points the app at it through the api_domain preference. It then launches the
 * app with an AppDriver that follows each activity the app opens. Assertions read the server's
 * user table and its request log, whose order shows which calls the app made first. The click and
 * submit helpers act on views the way a tap would, so the app's own listeners do the work.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.gender.Gender;
import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.garlero.R;
import jp.garlero.ui.activity.register.RegisterActivity;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class RegisterFlowTest {

    private ApiServer server;
    /**
     * JUnit makes a new instance for each test method, so each test starts with no screens on
     * record.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // This is written before any activity starts, so the app's first request already goes to
        // this test's server. Using commit rather than apply makes the write synchronous.
        prefs().edit().putString("api_domain", server.host()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUserRegistersWithTheNameGivenAndReachesTheMainScreen() {
        // launch returns the welcome screen. The button label is looked up from resources, so the
        // test matches whatever text the app shows.
        click(driver.launch(), string(R.string.app_ability_start_button));
        Activity register = driver.follow();
        assertEquals(RegisterActivity.class, register.getClass());

        ((EditText) register.findViewById(R.id.nameEditText)).setText("はなこ");
        register.findViewById(R.id.nextButton).performClick();
        Activity top = driver.follow();

        assertEquals(TopTabActivity.class, top.getClass());
        ApiState.User created = lastUser();
        assertEquals("はなこ", created.name);
        assertEquals(created.token, prefs().getString("user_token", null));
        List<String> log = server.state.log;
        // The first index must exist and come before the create call, which shows the app checks
        // for an existing device user before creating one. A missing exist_idfa call gives -1 and
        // fails the first half.
        assertTrue(log.indexOf("user/exist_idfa") >= 0 && log.indexOf("user/exist_idfa") < log.indexOf("user/create"));
    }

    @Test
    public void registrationSendsTheGenderBirthMonthAndPrefecturePicked() {
        click(driver.launch(), string(R.string.app_ability_start_button));
        Activity register = driver.follow();

        TabLayout genders = register.findViewById(R.id.genderTabLayout);
        // The tab index is taken from the enum's ordinal, so this relies on the tabs being in the
        // same order as Gender.
        genders.selectTab(genders.getTabAt(Gender.FEMALE.ordinal()));
        register.findViewById(R.id.ageTextView).performClick();
        AlertDialog age = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) age.findViewById(R.id.picker_year)).setValue(1990);
        ((NumberPicker) age.findViewById(R.id.picker_month)).setValue(6);
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        register.findViewById(R.id.areaTextView).performClick();
        Dialog area = ShadowDialog.getLatestDialog();
        ((Spinner) area.findViewById(R.id.prefecturesSpinner)).setSelection(2);
        // Lets the looper deliver the spinner's selection callback before the dialog's update
        // button reads it.
        AppDriver.settle(100);
        area.findViewById(R.id.updateBtn).performClick();
        register.findViewById(R.id.nextButton).performClick();
        driver.follow();

        ApiState.User created = lastUser();
        assertEquals(Gender.FEMALE.getValue(), created.gender);
        // The birthday is built from the picked year and month, with the day always 01.
        assertEquals("1990-06-01", created.birthday);
        // Spinner position 2 is expected to become prefecture id 3, one above the position.
        assertEquals(3, created.prefectureId);
    }

    @Test
    public void takeoverWithAWrongKeyShowsTheErrorAndWithTheRightKeyReachesTheMainScreen() {
        ApiState.User me = server.state.newUser("たろう", 1, "1990-05-05", 13, null);
        char last = me.token.charAt(9);
        // Makes a key that differs only in its tenth character by adding one to that digit modulo
        // 10, so a token ending in 9 gets 0. This needs the token's tenth character to be a digit.
        String wrongKey = me.token.substring(0, 9) + (char) ('0' + (last - '0' + 1) % 10);
        click(driver.launch(), string(R.string.app_ability_login_button));
        Dialog form = ShadowDialog.getLatestDialog();

        submit(form, "たろう", wrongKey);
        assertEquals(string(R.string.register_takeover_acoount_alert_message_not_found), message());

        submit(form, "たろう", me.token);
        // After the right key a confirmation dialog comes up, and its positive button carries the
        // app on to the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        Activity top = driver.follow();

        assertEquals(TopTabActivity.class, top.getClass());
        assertEquals(me.token, prefs().getString("user_token", null));
    }

    @Test
    public void takeoverKeyMustBeTenDigitsAndNicknameGivenBeforeAnythingIsPosted() {
        click(driver.launch(), string(R.string.app_ability_login_button));
        Dialog form = ShadowDialog.getLatestDialog();
        // This is the request count before any submit. Comparing it at the end shows that every
        // rejected form was refused before a request was sent.
        int posted = server.state.log.size();

        // Nine digits is too short, and the next key has ten characters with one a letter, so both
        // fail the key format check. The third call has a valid key but an empty nickname.
        submit(form, "たろう", "123456789");
        assertEquals(string(R.string.register_takeover_account_alert_message_err_key_format), message());
        submit(form, "たろう", "12345678a0");
        assertEquals(string(R.string.register_takeover_account_alert_message_err_key_format), message());
        submit(form, "", "1234567890");
        assertEquals(string(R.string.register_takeover_account_alert_message_err_nickname_empty), message());
        assertEquals(posted, server.state.log.size());
    }

    @Test
    public void storedTokenGoesFromWelcomeStraightToTheMainScreen() {
        ApiState.User me = server.state.newUser("じろう", 1, "1992-02-02", 13, null);
        // A stored token makes the welcome screen fetch the user and go straight on, with no
        // registration.
        prefs().edit().putString("user_token", me.token).commit();

        Activity top = driver.launch();

        assertEquals(TopTabActivity.class, top.getClass());
        assertTrue(server.state.log.contains("user/show"));
        assertTrue(!server.state.log.contains("user/create"));
    }

    private void submit(Dialog form, String nickname, String key) {
        ((EditText) form.findViewById(R.id.register_takeover_nickname)).setText(nickname);
        ((EditText) form.findViewById(R.id.register_takeover_key)).setText(key);
        form.findViewById(R.id.register_takeover_positive_button).performClick();
        // Lets the request finish and any resulting dialog or screen come up before the caller
        // reads it.
        driver.follow();
    }

    private static String message() {
        // Reads the message of the most recent alert dialog, which is where the takeover form's
        // errors are checked.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private ApiState.User lastUser() {
        List<ApiState.User> users = new ArrayList<>(server.state.users.values());
        // Takes the last value the map yields as the newest user.
        return users.get(users.size() - 1);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is the private mode. The file name matches the one every test here reads and
        // writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks the first visible view of the activity showing the text. */
    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth-first, and a hidden view hides its whole subtree. A matching text view whose
     * performClick returns false, as it does with no click listener, lets the search go on to
     * later views. The text must match exactly.
     */
    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
