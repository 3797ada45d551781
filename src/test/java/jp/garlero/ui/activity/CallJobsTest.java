/*
 * Covers voice and video calls for a signed-in buyer with 500 points. Outgoing calls are connected
 * by a Peer acting for the partner. Incoming calls are found by the five-second poll and then
 * answered, declined, or stopped for a refused microphone. Other tests cover status changes that
 * end a ringing call and actions from the user detail swipe list. The partner's side either writes
 * call records straight into ApiState.calls or posts to the API under the partner's token. Tests
 * advance the main looper and AppDriver.settle so the poll and network callbacks run, then read
 * the same call JSONObjects the server updates.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import apiserver.ApiState;

import app.model2.UserProfile;
import app.model3.CallPhoneType;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;
import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerOption;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import jp.garlero.R;
import jp.garlero.SignedInTest;
import jp.garlero.service.CallPhoneLauncher;
import jp.garlero.ui.activity.mail.MailDetailActivity;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import start.AppDriver;

public class CallJobsTest extends SignedInTest {

    /**
     * Created in signIn as the other party of every call, and the user the swipe list test looks
     * for.
     */
    private ApiState.User partner;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        signIn("たろう", 1, "1990-04-01", "idfa-me");
        // The buyer starts with 500 points, the base from which hangUpAndCheckTheCharge subtracts
        // the call's charge.
        me.purchased = true;
        me.points = 500;
        me.lastBonusDate = LocalDate.now(ZoneId.of("Asia/Tokyo")).toString(); // today's login bonus already taken
        partner = server.state.newUser("はなこ", 2, "1995-06-01", 13, "idfa-partner");
        // Preset call permits and granted microphone and camera permissions keep the call screens
        // from asking first. Single tests remove these where they check those paths.
        app.getSharedPreferences("postme_pref", 0).edit().putBoolean("is_purchased", true)
                .putBoolean("is_call_phone_permit", true).putBoolean("is_video_call_permit", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        restartCallPolling();
    }

    @After
    public void endTheProcess() {
        // Runs after every test, including a failed one, so no call outlives its test.
        endCalls();
    }

    @Test
    public void voiceCallToOnlineUserConnectsLogsPointsAndHangsUp() throws Exception {
        AppCompatActivity top = (AppCompatActivity) driver.launch();
        new CallPhoneLauncher().placeCallWithPurchaseCheck(top, UserProfile.fromJson(server.state.userJson(partner)),
                CallPhoneType.CALL_PHONE_TYPE_VOICE);
        CallPhoneActivity screen = (CallPhoneActivity) driver.follow();
        JSONObject call = lastCall();
        // The stated price is read now, while the ringing info is shown, and checked only after
        // hang-up.
        String said = ((TextView) screen.findViewById(R.id.activity_call_phone_call_info)).getText().toString();

        // The callee's app, once answered, finds the caller's peer and calls it.
        Peer callee = openPeer(call, partner);
        // The target id is callId_userId for the caller, the same form openPeer gives every peer.
        callee.call(call.getLong("id") + "_" + me.id, localStream(callee));
        // Settles long enough for the media connection to complete before the screen text is read.
        AppDriver.settle(2500);
        assertTrue(AppDriver.texts(screen).contains("はなこさんと通話中"));

        // Voice costs 160 a begun minute. For a 61-second call the charge is 2 × 160 = 320,
        // leaving 180 points.
        hangUpAndCheckTheCharge(screen, call, 160);
        assertTrue(said, said.contains("160スター")); // the price the call screen stated before the call
    }

    @Test
    public void videoCallToOnlineUserConnectsChargesPointsAndHangsUp() throws Exception {
        AppCompatActivity top = (AppCompatActivity) driver.launch();
        new CallPhoneLauncher().placeCallWithPurchaseCheck(top, UserProfile.fromJson(server.state.userJson(partner)),
                CallPhoneType.CALL_PHONE_TYPE_VIDEO);
        VideoCallActivity screen = (VideoCallActivity) driver.follow();
        JSONObject call = lastCall();
        // Type 2 marks a video call, the value openPeer uses to pick the video domain.
        assertEquals(2, call.getInt("type"));

        // The callee's app, once answered, calls the caller's peer with its camera stream.
        Peer callee = openPeer(call, partner);
        callee.call(call.getLong("id") + "_" + me.id, callee.getUserMedia(new MediaConstraints()));
        AppDriver.settle(2500);
        // Connected: the ringing info gives way to the call's views.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.activity_call_phone_call_info_area).getVisibility());
        assertEquals(ApiState.CALL_SUCCESS, call.getInt("status"));

        // Video costs 280 a begun minute, so a 30-second call leaves 500 - 280 = 220 points.
        hangUpAndCheckTheCharge(screen, call, 280);
    }

    /** Hangs up through the screen's own button and dialog; a man pays perMinute a begun minute. */
    private void hangUpAndCheckTheCharge(Activity screen, JSONObject call, int perMinute) throws Exception {
        screen.findViewById(R.id.activity_call_phone_hang_up_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button confirms the hang-up. Settling lets that request set
        // seconds and ended on the stored call.
        AppDriver.settle(1000);

        // Rounds up to begun minutes: 0 s gives 0 and fails the next check, 1 to 60 s give 1, and
        // 61 s gives 2.
        int minutes = (int) ((call.getLong("seconds") + 59) / 60);
        assertTrue(call.getBoolean("ended") && minutes >= 1);
        assertEquals(500 - perMinute * minutes, me.points);
        // The end dialog's message must close with the same total the points dropped by.
        assertTrue(dialogMessage().endsWith("消費スター：" + perMinute * minutes));
    }

    @Test
    public void incomingCallFoundByThePollIsAnsweredAndConnects() throws Exception {
        driver.launch();
        JSONObject call = ring();
        Peer caller = openPeer(call, partner);
        MediaStream callerStream = localStream(caller);
        // The caller's peer answers the app's media call with its own audio stream, so the call
        // connects once the app answers.
        caller.on(Peer.PeerEventEnum.CALL, c -> ((MediaConnection) c).answer(callerStream));

        CallPhoneActivity screen = pollForCaller();
        // Tapping the receive area answers the ringing call, and the settle below lets the media
        // connection form.
        screen.findViewById(R.id.activity_call_phone_receive_call_button_area).performClick();
        AppDriver.settle(2500);

        assertTrue(AppDriver.texts(screen).contains("はなこさんと通話中"));
        assertEquals(ApiState.CALL_SUCCESS, call.getInt("status"));
    }

    @Test
    public void incomingCallDeclinedHangsUpOnTheServer() throws Exception {
        driver.launch();
        JSONObject call = ring();

        CallPhoneActivity screen = pollForCaller();
        // On an incoming call that is still ringing, the hang-up button declines it.
        screen.findViewById(R.id.activity_call_phone_hang_up_button).performClick();
        AppDriver.settle(500);

        assertEquals(ApiState.CALL_RING_OFF, call.getInt("status"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedMicrophoneStopsTheIncomingCallWithTheAppsMessage() throws Exception {
        // Only the microphone is denied; the camera stays granted from signIn.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        driver.launch();
        JSONObject call = ring();

        CallPhoneActivity screen = pollForCaller();
        assertEquals(app.getString(R.string.dialog_permission_get_message_call_phone), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The denial is handed straight to the screen, in the shape the system's permission
        // callback would use.
        screen.onRequestPermissionsResult(1002, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        AppDriver.settle(500);

        assertEquals(app.getString(R.string.dialog_permission_denied_message), dialogMessage());
        assertEquals(ApiState.CALL_RING_OFF, call.getInt("status"));
    }

    /** A user who had not allowed calls turns voice call receiving on in the option tab; another user's call then rings in. */
    @Test
    public void voiceCallReceivingTurnedOnInTheOptionTabLetsAnotherUsersCallRingIn() throws Exception {
        // Removing both permit flags turns the user back into one who has not allowed calls.
        app.getSharedPreferences("postme_pref", 0).edit().remove("is_call_phone_permit").remove("is_video_call_permit").commit();
        Activity top = driver.launch();
        TopTabJobsTest.click(top, "設定");
        // The option row is found by its label text and tapped, then settled so its effect is
        // applied before the partner calls.
        TopTabJobsTest.click(top, app.getString(R.string.option_call_phone_permit));
        AppDriver.settle(500);

        partner.points = 500;
        // Unlike ring(), this goes through the server's call endpoint under the partner's token,
        // so the server's own checks decide whether the call is accepted.
        JSONObject placed = post(partner, "call_phone/call_phone", new JSONObject().put("to_id", me.id).put("type", 1));
        assertTrue(placed.toString(), placed.getBoolean("result"));

        CallPhoneActivity screen = pollForCaller();
        assertTrue(AppDriver.texts(screen).toString(), AppDriver.texts(screen).contains("はなこさんから音声通話の着信"));
    }

    /** Status 3 (ring-off) ends the caller's ringing call with the no-answer dialog. */
    @Test
    public void ringOffStatusEndsTheRingingCallOfTheCaller() throws Exception {
        AppCompatActivity top = (AppCompatActivity) driver.launch();
        new CallPhoneLauncher().placeCall(top, UserProfile.fromJson(server.state.userJson(partner)),
                CallPhoneType.CALL_PHONE_TYPE_VOICE);
        driver.follow();
        // Writes ring-off straight into the stored call while the caller's screen is still
        // ringing.
        lastCall().put("status", ApiState.CALL_RING_OFF);

        pollStatus();

        assertEquals(app.getString(R.string.dialog_call_phone_timeout_message), dialogMessage());
        // The caller's app answers ring-off with its own hang-up request, which the server log
        // records.
        assertTrue(server.state.log.contains("call_phone/hang_up"));
    }

    /** Status 4 (time-out) closes the receiver's ringing screen at once. */
    @Test
    public void timeOutStatusClosesTheReceiversRingingScreen() throws Exception {
        driver.launch();
        JSONObject call = ring();
        CallPhoneActivity screen = pollForCaller();
        // Time-out is set only after the ringing screen is open, so the next poll reports it to
        // that screen.
        call.put("status", ApiState.CALL_TIMEOUT);

        pollStatus();

        assertTrue(screen.isFinishing());
    }

    /** The swipe list's footer and menu act on the page swiped to, not on the user tapped in the search tab. */
    @Test
    public void userSwipedToFromASearchRowIsMailedCalledAndBlockedFromTheSwipeList() throws Exception {
        Activity top = driver.launch();
        TopTabJobsTest.click(top, "ユーザー");
        // Taps the row next to the partner's: the next row if the partner is first, otherwise the
        // previous one. Reaching the partner then takes one swipe.
        int at = TopTabJobsTest.userRows(top).indexOf("はなこ"), tapped = at == 0 ? 1 : at - 1;
        TopTabJobsTest.clickView(TopTabJobsTest.rows(TopTabJobsTest.searchList(top), R.id.fragment_search_row_name).get(tapped));
        UserDetailListActivity list = (UserDetailListActivity) driver.follow();
        ViewPager2 pager = list.findViewById(R.id.userDetailPager);
        pager.beginFakeDrag();
        // A negative drag moves forward. With tapped = at - 1 the drag is -1 width and lands on
        // at; with at = 0 and tapped = 1 it is +1 width and goes back one page.
        pager.fakeDragBy((tapped - at) * pager.getWidth());
        pager.endFakeDrag();
        AppDriver.settle(500);
        assertEquals(partner.id, (long) list.getShownUser().id);

        TopTabJobsTest.click(list, "メール");
        MailDetailActivity chat = (MailDetailActivity) driver.follow();
        assertEquals(partner.id, chat.getPartnerId());
        // Finishing the chat lets the next follow return the call screen started from the list.
        chat.finish();

        TopTabJobsTest.click(list, app.getString(R.string.user_call_phone_btn_title));
        CallPhoneActivity screen = (CallPhoneActivity) driver.follow();
        assertEquals(me.id, lastCall().getLong("from_id"));
        assertEquals(partner.id, lastCall().getLong("to_id"));
        // Hangs up the outgoing call so the swipe list is on top again for the menu step.
        screen.findViewById(R.id.activity_call_phone_hang_up_button).performClick();
        AppDriver.settle(500);

        TopTabJobsTest.click(list, app.getString(R.string.user_menu_alert_title));
        // Picks the first menu item and confirms it; the partner must then be in the user's block
        // list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.follow();
        assertTrue(me.blocked.contains(partner.id));
    }

    // ---- the partner's side and the poll ----

    /** A call from the partner to me, waiting to be found, as the partner's app leaves it on the server. */
    private JSONObject ring() throws Exception {
        // The record goes straight into ApiState.calls, keyed by its own id and marked waiting, so
        // the next poll finds it addressed to the signed-in user.
        JSONObject call = new JSONObject().put("id", server.state.nextId()).put("from_id", partner.id).put("to_id", me.id)
                .put("type", 1).put("status", ApiState.CALL_WAITING).put("seconds", 0);
        server.state.calls.put(call.getLong("id"), call);
        return call;
    }

    /** A request of another user's app to the stand-in, under that user's token. */
    private JSONObject post(ApiState.User as, String path, JSONObject body) throws Exception {
        // Posts to /api/0.1/<path>/ with the token in the X-LiveAppToken header and parses the
        // reply as JSON. An error status throws from getInputStream.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + server.host() + "/api/0.1/" + path + "/").openConnection();
        c.setRequestProperty("X-LiveAppToken", as.token);
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private JSONObject lastCall() {
        JSONObject last = null;
        // Returns the last value in the map's iteration order, or null when there are no calls. It
        // is the newest call only if ApiState.calls keeps insertion order.
        for (JSONObject c : server.state.calls.values()) last = c;
        return last;
    }

    /** The partner app's peer for the call, under the key the stand-in hands out for it. */
    private Peer openPeer(JSONObject call, ApiState.User user) throws Exception {
        PeerOption option = new PeerOption();
        // Key and domain are tied to this call, and type 2 picks the video domain.
        option.key = "stub-" + call.getLong("id");
        option.domain = call.getInt("type") == 2 ? "video-call.example" : "voice-call.example";
        // The peer id is callId_userId, so call 7 for user 3 gives "7_3".
        Peer peer = new Peer(app, call.getLong("id") + "_" + user.id, option);
        // Settles so the new peer has opened before the caller uses it.
        AppDriver.settle(100);
        return peer;
    }

    private static MediaStream localStream(Peer peer) {
        MediaConstraints audio = new MediaConstraints();
        // Audio only, so voice calls send no video.
        audio.videoFlag = false;
        return peer.getUserMedia(audio);
    }


    /** One 5 s tick of CallPermitManager's poll: get_caller_info handed to the app's call listener. */
    private CallPhoneActivity pollForCaller() {
        pollStatus();
        // The poll must have started the call screen; the cast fails if another activity opened
        // instead.
        return (CallPhoneActivity) driver.follow();
    }

    /** One 5 s tick of the poll during a call: get_call_phone_status handed to the screen's callback. */
    private void pollStatus() {
        // Advances the main looper clock by the poll's 5 s interval so exactly one tick fires,
        // then settles for its network reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppDriver.settle(1000);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the message TextView of the newest AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
