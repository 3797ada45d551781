/*
 * Drives the signed-in app's mail screens end to end under Robolectric, against a test server
 * whose state (users, messages, coins, points) the tests read and change directly. signIn resets
 * the app's static state by reflection, seeds a conversation with one server user and a mail from
 * a favourite, launches the top activity and waits until the mail tab lists the reply. Each test
 * then works through real view clicks and simulated activity results, advancing the main looper
 * with until, settle and pollTick. It then checks what the screen draws and what the server
 * recorded, usually the newest entry in server.state.messages. Small helpers walk view trees
 * (collect, firstList, sheetItem) to turn rows into lists of text.
 */
package jp.garlero.ui.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.viewpager2.widget.ViewPager2;

import apiserver.ApiState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import app.database.MessageRepository;
import app.model.PeriodicRefresher;
import app.model.UserSession;
import app.model2.UserProfile;
import jp.garlero.R;
import jp.garlero.SignedInTest;
import jp.garlero.ui.adapter.FolderPagerAdapter;
import messaging.MessageType;
import start.AppDriver;

/**
 * Robolectric applies these qualifiers to every test here, so every lookup that depends on layout
 * (getChildCount, getFirstVisiblePosition, getLocationOnScreen) depends on this screen size.
 */
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone's screen: the host's default 320x470 leaves the mail list no height
public class MailJobsTest extends SignedInTest {

    /**
     * Whichever user the server's map yields first; the tests never name it and refer to it only
     * through partner.name and partner.id.
     */
    private ApiState.User partner;
    /**
     * The user added to me.favorites, so the FAVORITE folder lists exactly this user and the mail
     * tab shows a second row.
     */
    private ApiState.User favourite;
    /**
     * The launched activity holding the tab host; openChat, mailRows and folder all read their
     * views from it.
     */
    private Activity top;

    /** A returning user (token and profile stored) who wrote to a seed user and got a reply, and got a mail from a favourite. */
    @Before
    public void signIn() throws Exception {
        // a fresh process: the host keeps the app's statics (message store, poller, its listeners and
        // the send throttles whose 500 ms reset died with the last test's looper) between tests
        for (String[] f : new String[][]{{"helper.AppDatabaseHelper", "instance"}, {"app.model.PeriodicRefresher", "loading"},
                {"app.model.PeriodicRefresher", "lastPolledAt"}, {"app.model.PeriodicRefresher", "handler"},
                {"app.model.StampListCache", "sendPending"}, {"app.model.StampListCache", "transitionPending"},
                {"app.model.PresentSender", "sending"}, {"app.model.PresentSender", "transitioning"}}) {
            set(f[0], f[1], null);
        }
        ((List<?>) get("app.model.PeriodicRefresher", "listeners")).clear();
        // Called only after the fields and listeners above were cleared, so whatever it sets up
        // starts from the reset state.
        PeriodicRefresher.start();
        // Resets the mail list manager's state too, for the same reason as the reflection loop.
        jp.garlero.service.MailListManager.reset();
        // Must come before the lines below, which use me and the server it sets up.
        signIn("たろう", 1, "1995-04-01", "idfa-me");
        // The partner is picked before any messages exist, so it is just the map's first entry.
        partner = server.state.users.values().iterator().next();
        // Sent first and answered next, so the chat opens with exactly two rows and any further
        // message becomes the third, at position 2.
        message(me, partner, "はじめまして");
        message(partner, me, "週末は映画でも");
        favourite = byName("ゆい");
        // Putting the favourite's id in me.favorites is what the FAVORITE folder check in
        // eachFolderTabListsExactlyItsPartners relies on.
        me.favorites.add(favourite.id);
        message(favourite, me, "こんにちは");
        // The starting balance the present test subtracts from; the point tests set me.points
        // themselves.
        me.coins = 50;
        // A stored profile with the signed-in user's id and name; only these two fields are
        // filled.
        UserProfile cached = new UserProfile();
        cached.id = me.id;
        cached.username = me.name;
        UserSession.saveUser(cached);
        // The activity the launch returns; it stays the top of the stack, which
        // afterAChatTheMailRowShowsItsNewestMessageInItsPlace checks on the way back.
        top = driver.launch();
        PeriodicRefresher.refreshIfDue(); // the app in the foreground (the host keeps one process lifecycle)
        // the mail tab opens once the poll has stored the mail
        until(() -> !new MessageRepository(top).hasNoMessages(partner.id));
        ((TabHost) top.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_MAIL");
        // Every test starts from this point: the mail tab is selected and the partner's row,
        // showing the reply, is laid out.
        until(() -> AppDriver.texts(top).contains("週末は映画でも"));
    }

    /**
     * Reads a static field by reflection; get(null) works only because the field is static. A
     * missing class or field throws, which fails the setup.
     */
    private static Object get(String type, String name) throws Exception {
        java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        // A null cannot be stored in a primitive field, so null becomes false for a boolean field
        // and 0L for a long one; any other field gets the value as given, null included.
        field.set(null, value != null ? value : field.getType() == boolean.class ? false : field.getType() == long.class ? (Object) 0L : null);
    }

    /** One tick of the app's 10 s mail poll, the last poll being that long ago. */
    private static void pollTick() throws Exception {
        set("app.model.PeriodicRefresher", "lastPolledAt", null);
        // Clearing lastPolledAt first makes the poll look due; idleFor then advances the main
        // looper's clock by 10 s and runs every task that comes due, including the poll and the
        // callbacks it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Taps the mail list's row that shows the text, and follows to the chat it opens. */
    private Activity openChat(String rowText) {
        // Only rows that are laid out are searched: getChildCount counts the visible children, not
        // the adapter's items.
        ListView list = top.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(list.getChildAt(i), row);
            // The click passes the absolute adapter position, so a list scrolled by 3 with a match
            // in child 1 reports position 4. Every matching row is clicked.
            if (row.contains(rowText)) list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        }
        // Returns the activity that the row click started.
        return driver.follow();
    }

    /**
     * Adds the message only to the server's state; the app sees it on its next poll, never at
     * once.
     */
    private void message(ApiState.User from, ApiState.User to, String text) throws Exception {
        // Each message takes a fresh id from nextId, is of type MESSAGE and starts unread.
        server.state.messages.add(new JSONObject().put("id", server.state.nextId()).put("from_id", from.id).put("to_id", to.id)
                .put("type", MessageType.MESSAGE.getValue()).put("message", text).put("created", "2026-12-01 10:00:00")
                .put("un_read", true).put("is_deleted", false));
    }

    private int unreadOf(ApiState.User user) {
        int n = 0;
        // Counts the unread messages addressed to the user; optLong and optBoolean give 0 and
        // false when a key is missing, so such entries are not counted.
        for (JSONObject m : server.state.messages) if (m.optLong("to_id") == user.id && m.optBoolean("un_read")) n++;
        return n;
    }

    @Test
    public void textSentInTheChatReachesThePartnerAndTheReplyShows() throws Exception {
        // Taken before sending, so the later check proves the send added exactly one unread
        // message for the partner.
        int unreadBefore = unreadOf(partner);
        Activity chat = openChat("週末は映画でも");

        ((EditText) chat.findViewById(R.id.mailDetailInputEt)).setText("元気ですか");
        chat.findViewById(R.id.mailDetailSendBtn).performClick();
        // Waits until the sent text shows in the chat before reading the server, so the post has
        // finished.
        until(() -> rows(chat).contains("元気ですか"));

        assertEquals(MailDetailActivity.class, chat.getClass());
        assertTrue(AppDriver.texts(chat).contains(partner.name));
        assertTrue(rows(chat).containsAll(java.util.Arrays.asList("はじめまして", "週末は映画でも", "元気ですか")));
        // The app's post is appended last, so the newest server entry is the one just sent.
        JSONObject sent = server.state.messages.get(server.state.messages.size() - 1);
        assertEquals(java.util.Arrays.asList(me.id, partner.id, "元気ですか"),
                java.util.Arrays.asList(sent.getLong("from_id"), sent.getLong("to_id"), sent.getString("message")));
        assertEquals(unreadBefore + 1, unreadOf(partner));

        message(partner, me, "土曜なら空いてます");
        // The reply reaches the chat only through a poll, so the tick is needed before waiting for
        // the row.
        pollTick();
        until(() -> rows(chat).contains("土曜なら空いてます"));
        assertTrue(rows(chat).contains("土曜なら空いてます"));
    }

    @Test
    public void stampTappedInTheStampListLandsInThePartnersMail() throws Exception {
        Activity chat = openChat("週末は映画でも");
        // Read here because signIn leaves me.points as the server set it, so the cost is checked
        // as a difference.
        int pointsBefore = me.points;
        tap(chat, "スタンプ");
        // the first tab holds the stamps sent lately (none yet): the user turns to the next
        sheetItem(chat, R.id.stampIv, 1).performClick();
        // Waits until the newest server message carries stamp_data, which shows the stamp post has
        // arrived.
        until(() -> last().has("stamp_data"));

        // Sender, receiver, type and stamp id are compared as one list, so a failure shows all
        // four at once.
        assertEquals(java.util.Arrays.asList(me.id, partner.id, (long) MessageType.STAMP.getValue(), 1L), java.util.Arrays.asList(last().getLong("from_id"),
                last().getLong("to_id"), last().getLong("type"), last().getJSONObject("stamp_data").getLong("stamp_id")));
        assertEquals(pointsBefore - 60, me.points); // 60 points a stamp, the price the app shows: seed.json
    }

    @Test
    public void presentTappedInThePresentListCostsItsCoins() throws Exception {
        Activity chat = openChat("週末は映画でも");
        tap(chat, "プレゼント");
        // Clicks the laid-out row returned by sheetItem, not an inner view, so the row's own click
        // handler fires.
        sheetItem(chat, R.id.presentIcon, 0).performClick(); // the first present of the first category
        until(() -> last().has("present_data"));

        assertEquals(java.util.Arrays.asList(me.id, partner.id, (long) MessageType.PRESENT.getValue(), 1L), java.util.Arrays.asList(last().getLong("from_id"),
                last().getLong("to_id"), last().getLong("type"), last().getJSONObject("present_data").getLong("present_id")));
        // Starts from the 50 coins that signIn set.
        assertEquals(50 - 10, me.coins); // the first present costs 10 coins: seed.json
    }

    @Test
    public void photoPickedFromTheAttachBarIsSentAsAnImageMessage() throws Exception {
        Activity chat = openChat("週末は映画でも");
        // A known balance, so the charge is checked by subtraction.
        me.points = 30;
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        // Registers an activity for the very intent the app's MediaIntentProvider builds, so the
        // package manager resolves the pick.
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new app.util.MediaIntentProvider(chat).createPickImageIntent(), gallery);
        // Writes a real 8x8 PNG into the cache, so the uri returned below points to a readable
        // image.
        java.io.File png = new java.io.File(chat.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }

        chat.findViewById(R.id.imageBtn).performClick();
        // Takes the pick intent the attach button started; receiveResult hands it back with
        // RESULT_OK and the file's uri, as the system would after a pick.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        until(() -> last().has("media_data"));

        assertEquals(java.util.Arrays.asList(me.id, partner.id, (long) MessageType.MEDIA_IMAGE.getValue(), (long) media.MediaType.IMAGE_MESSAGE.getValue()),
                java.util.Arrays.asList(last().getLong("from_id"), last().getLong("to_id"), last().getLong("type"), last().getJSONObject("media_data").getLong("media_type")));
        assertEquals(30 - 10, me.points); // 10 points an image: seed.json
    }

    @Test
    public void photoFromTheCameraTrimmedMovieAndRecordedSoundAreSentAsMediaMessages() throws Exception {
        Activity chat = openChat("週末は映画でも");
        me.points = 100;
        // Granted up front, so the camera, movie and sound buttons go straight to their intents
        // and recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // the camera writes its photo to the file behind the uri the app handed it, then answers
        chat.findViewById(R.id.cameraBtn).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        // Reads the uri the app put on the capture intent; the photo is written under the app's
        // pictures directory with the uri's last path segment as its name.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(
                chat.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The capture result carries no data intent; the app has to read the file it named itself.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        until(() -> lastMediaType() == media.MediaType.IMAGE_MESSAGE.getValue());
        assertEquals(media.MediaType.IMAGE_MESSAGE.getValue(), lastMediaType());

        // a movie from the library (its frames stand in the host's media extractor), cut in the trimmer to 1-4 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the attach bar takes one tap per 500 ms
        Uri movie = Uri.fromFile(new java.io.File(chat.getCacheDir(), "picked.mp4"));
        // A track of 5,000,000 µs, that is 5 s, which is longer than the cut made below. Its 4096
        // bytes are all zero.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(chat, movie, null), format, new byte[4096]);
        chat.findViewById(R.id.movieBtn).performClick();
        // Item 1 of the dialog that the movie button opens chooses the library, which starts the
        // picker taken on the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(movie));
        // Picking the movie starts the trimmer for a result, and the next line checks that the
        // trimmer received the picked uri as a string.
        ShadowActivity.IntentForResult trimmer = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(movie.toString(), trimmer.intent.getStringExtra("INTENT_PARAM_VIDEO_URI"));
        shadowOf(chat).receiveResult(trimmer.intent, Activity.RESULT_OK, new Intent().putExtra("INTENT_PARAM_VIDEO_URI", movie.toString())
                .putExtra("INTENT_PARAM_START_SECONDS", 1000).putExtra("INTENT_PARAM_END_SECONDS", 4000));
        // The trimmed movie waits in the preview panel and goes out only when its own send button
        // is pressed.
        chat.findViewById(R.id.view_media_preview).findViewById(R.id.sendBtn).performClick();
        until(() -> lastMediaType() == media.MediaType.MOVIE_MESSAGE.getValue());
        assertEquals(media.MediaType.MOVIE_MESSAGE.getValue(), lastMediaType());

        // a sound recorded while the button is held (the host's microphone records nothing: the bytes are put where it writes)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        chat.findViewById(R.id.soundBtn).performClick();
        // Lets the record panel appear and lay out, so getLocationOnScreen gives its real
        // position.
        AppDriver.settle(100);
        View record = chat.findViewById(R.id.media_record_button);
        int[] at = new int[2];
        chat.findViewById(R.id.view_media_record).getLocationOnScreen(at);
        long t = android.os.SystemClock.uptimeMillis();
        // Presses 10 px inside the panel's top-left corner. Both events share downTime t, so they
        // form one gesture.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        // Written while the button is held, before the release reads the recording.
        java.nio.file.Files.write(new java.io.File(chat.getCacheDir(), "temp_audio.mp4").toPath(), new byte[2048]);
        // Keeps the button held for 3.6 s of looper time before releasing it.
        AppDriver.settle(3600);
        // Releasing ends the recording, and the wait below shows the sound message reached the
        // server.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        until(() -> lastMediaType() == media.MediaType.SOUND_MESSAGE.getValue());

        assertEquals(media.MediaType.SOUND_MESSAGE.getValue(), lastMediaType());
        assertEquals(java.util.Arrays.asList(me.id, partner.id), java.util.Arrays.asList(last().getLong("from_id"), last().getLong("to_id")));
        assertEquals(100 - 10 - 20 - 10, me.points); // image 10, movie 20, sound 10: seed.json
    }

    @Test
    public void partnersPhotoIsChargedOnlyWhenTheUserSaysYes() throws Exception {
        Activity chat = openChat("週末は映画でも");
        me.points = 30;
        // One id serves as the message id, the media id and media_data's message_id, so the three
        // refer to each other.
        long id = server.state.nextId();
        server.state.messages.add(new JSONObject().put("id", id).put("from_id", partner.id).put("to_id", me.id)
                .put("type", MessageType.MEDIA_IMAGE.getValue()).put("message", "").put("created", "2026-12-01 11:00:00")
                .put("un_read", true).put("is_deleted", false).put("media_data", new JSONObject().put("message_id", id).put("media_id", id)
                        .put("media_type", media.MediaType.IMAGE_MESSAGE.getValue()).put("has_view_right", false)
                        .put("view_right_expiration_date", "2026-12-31 10:00:00").put("url", "https://" + server.host() + "/media/1.jpg")
                        .put("thumb_url", "https://" + server.host() + "/media/1.jpg.png")));
        // The photo reaches the open chat only through a poll.
        pollTick();
        ListView list = chat.findViewById(R.id.mailDetailListView);
        // Three rows: the two seeded texts and the photo, which sits at position 2.
        until(() -> list.getAdapter().getCount() == 3);

        // getChildAt counts only the rows on screen, so the child index is the position minus the
        // first visible position.
        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 0); // the partner's photo: asked first, "no" leaves the stars
        app.dialog.TutorialDialog ask = (app.dialog.TutorialDialog) ShadowDialog.getLatestDialog();
        ask.getNegativeButton().performClick();
        // Gives any charge or launch time to run, so the checks below would catch one.
        AppDriver.settle(300);
        assertEquals(30, me.points);
        // getNextStartedActivity takes the started intent off the queue; null means no viewer was
        // opened.
        assertEquals(null, shadowOf(chat).getNextStartedActivity());

        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // peek leaves the intent queued, so the final assert can still take it.
        until(() -> shadowOf(chat).peekNextStartedActivity() != null);

        assertEquals(30 - 10, me.points); // 10 stars to view an image: seed.json
        assertEquals(jp.garlero.ui.activity.media.ImagePlayActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedTemplatePickedInTheTemplateDialogIsSent() throws Exception {
        // a template saved on the template screen (CreateTemplateMessageActivity keeps them so)
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("PREFERENCES_KEY_TEMPLATE_MESSAGE", "[\"また週末に話しましょう\"]").commit();
        Activity chat = openChat("週末は映画でも");

        tap(chat, chat.getString(R.string.activity_template_title));
        // The dialog appears after the tap, so the test waits for it before using its list.
        until(() -> ShadowDialog.getLatestDialog() instanceof app.dialog.MessageCategoryDialog);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0); // the saved ones
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 0); // under "create"
        assertEquals("また週末に話しましょう", ((EditText) chat.findViewById(R.id.mailDetailInputEt)).getText().toString());
        chat.findViewById(R.id.mailDetailSendBtn).performClick();
        until(() -> rows(chat).contains("また週末に話しましょう"));

        assertEquals(java.util.Arrays.asList(me.id, partner.id, "また週末に話しましょう"),
                java.util.Arrays.asList(last().getLong("from_id"), last().getLong("to_id"), last().getString("message")));
    }

    /**
     * -1 when the newest message has no media_data, so the waits keep going while a text message
     * is still last.
     */
    private int lastMediaType() {
        JSONObject media = last().optJSONObject("media_data");
        return media != null ? media.optInt("media_type") : -1;
    }

    @Test
    public void mailArrivingWhileTheMailTabIsOpenShowsWithItsUnreadCount() throws Exception {
        // A mail from a third seed user, so a new row has to appear rather than an existing row
        // changing.
        message(byName("みお"), me, "今夜お話しできますか");
        pollTick();
        until(() -> AppDriver.texts(top).contains("今夜お話しできますか"));

        List<String> row = new ArrayList<>();
        ListView list = top.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains("今夜お話しできますか")) row = texts;
        }
        // The unread count "1" and the sender's name must both be in the same row; the row's texts
        // are the failure message.
        assertTrue(row.toString(), row.contains("1") && row.toString().contains("みお"));
    }

    @Test
    public void afterAChatTheMailRowShowsItsNewestMessageInItsPlace() throws Exception {
        Activity chat = openChat("週末は映画でも");
        for (String text : new String[]{"こんにちは、たろうです", "週末に映画でもどうですか？"}) {
            ((EditText) chat.findViewById(R.id.mailDetailInputEt)).setText(text);
            chat.findViewById(R.id.mailDetailSendBtn).performClick();
            until(() -> rows(chat).contains(text));
        }
        message(partner, me, "いいですね！土曜はどうですか");
        pollTick();
        until(() -> rows(chat).contains("いいですね！土曜はどうですか"));

        // Going back must return to the same top activity, not start a new one.
        tap(chat, "戻る");
        assertEquals(top, driver.follow());
        until(() -> mailRows().contains("いいですね！土曜はどうですか"));

        // under 新着順 the partner's row (the reply, newest) comes above the favourite's
        List<String> shown = mailRows();
        int reply = shown.indexOf("いいですね！土曜はどうですか");
        // The older reply must be gone from the list, and the new reply's row must sort above the
        // favourite's mail.
        assertTrue(shown.toString(), !shown.contains("週末は映画でも") && reply >= 0 && reply < shown.indexOf("こんにちは"));
    }

    @Test
    public void stampSentLastShowsAsTheStampLineInTheMailRow() throws Exception {
        Activity chat = openChat("週末は映画でも");
        me.points = 100;
        tap(chat, "スタンプ");
        sheetItem(chat, R.id.stampIv, 1).performClick();
        // Waits until the chat has three rows, so the stamp was stored before going back.
        until(() -> ((ListView) chat.findViewById(R.id.mailDetailListView)).getCount() == 3); // the stamp, after the two texts

        tap(chat, "戻る");
        driver.follow();
        // The mail row shows this label in place of text when a stamp is the newest message.
        until(() -> mailRows().contains(chat.getString(R.string.stamp_mail_header_label)));

        List<String> shown = mailRows();
        int stamp = shown.indexOf(chat.getString(R.string.stamp_mail_header_label));
        assertTrue(shown.toString(), stamp >= 0 && stamp < shown.indexOf("こんにちは"));
    }

    /** The texts of the rows of the mail list the mail tab shows (its chosen folder). */
    private List<String> mailRows() {
        androidx.viewpager.widget.ViewPager pager = top.findViewById(R.id.mailFolderPager);
        FolderPagerAdapter pages = (FolderPagerAdapter) pager.getAdapter();
        List<String> out = new ArrayList<>();
        // The pager's item id is passed on as the folder id for getCachedFragment, and only that
        // page's list is read.
        collect(pages.getCachedFragment((int) pages.getItemId(pager.getCurrentItem())).getView().findViewById(R.id.listView), out);
        return out;
    }

    @Test
    public void eachFolderTabListsExactlyItsPartners() {
        List<String> both = new ArrayList<>(java.util.Arrays.asList(partner.name, favourite.name));
        java.util.Collections.sort(both);
        assertEquals(both, folder(FolderPagerAdapter.MailFolder.ALL));
        assertEquals(java.util.Arrays.asList(partner.name), folder(FolderPagerAdapter.MailFolder.ALREADY_WINKED_OR_MAILED_CALLED));
        assertEquals(java.util.Arrays.asList(favourite.name), folder(FolderPagerAdapter.MailFolder.FAVORITE));
        // ALL is checked again after the other tabs, so switching back must restore both partners.
        assertEquals(both, folder(FolderPagerAdapter.MailFolder.ALL));
    }

    /** Taps the folder's tab and returns the partners its list shows, sorted by name. */
    private List<String> folder(FolderPagerAdapter.MailFolder folder) {
        com.google.android.material.tabs.TabLayout tabs = top.findViewById(R.id.mailFolderTabLayout);
        // The tab index is the folder's ordinal, while the fragment is looked up by getFolderId;
        // the two are kept separate.
        tabs.getTabAt(folder.ordinal()).view.performClick();
        androidx.viewpager.widget.ViewPager pager = top.findViewById(R.id.mailFolderPager);
        app.board.MailListFragment page = ((FolderPagerAdapter) pager.getAdapter()).getCachedFragment(folder.getFolderId());
        // Waits until the page has finished loading, then settles so its rows are laid out before
        // they are read.
        until(() -> !page.isBusy());
        AppDriver.settle(300);
        List<String> names = new ArrayList<>();
        ListView list = page.getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.userNameTv);
            // Keeps only the text before the first space of the name view, and skips rows that
            // have no name view.
            if (name != null) names.add(((TextView) name).getText().toString().split(" ")[0]);
        }
        java.util.Collections.sort(names);
        return names;
    }

    private ApiState.User byName(String name) {
        // Returns null when no user has the name, so a caller would fail only when it uses the
        // result.
        for (ApiState.User u : server.state.users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    private JSONObject last() {
        // signIn always adds three messages, so the list is never empty when tests call this.
        return server.state.messages.get(server.state.messages.size() - 1);
    }

    /** The row (as laid out in the bottom sheet's pager, turned to the page) of the first view with the id. */
    private static View sheetItem(Activity chat, int id, int page) {
        ViewGroup sheet = chat.findViewById(R.id.mailDetailBottomContainer);
        // The pager and its adapter are created after the tap, so both are waited for before
        // turning the page.
        until(() -> sheet.findViewById(R.id.viewPager) != null && ((ViewPager2) sheet.findViewById(R.id.viewPager)).getAdapter() != null);
        ((ViewPager2) sheet.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        until(() -> sheet.findViewById(id) != null);
        View row = sheet.findViewById(id);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case; the
        // first match is clicked, and no match throws.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The texts of the conversation's rows on screen. */
    private static List<String> rows(Activity chat) {
        List<String> out = new ArrayList<>();
        // Collects only the views the chat list has laid out.
        collect(chat.findViewById(R.id.mailDetailListView), out);
        return out;
    }

    @Test
    public void searchFromTheMailTabFindsThePartnerByAWord() {
        top.findViewById(R.id.mailFolderSearchBtn).performClick();
        Activity search = driver.follow();

        ((EditText) search.findViewById(R.id.searchEditText)).setText("映画");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the typing pause the search waits for
        // More than one item means the header plus at least one result row.
        until(() -> firstList(search.getWindow().getDecorView()) != null && firstList(search.getWindow().getDecorView()).getCount() > 1);

        assertEquals(MessageSearchActivity.class, search.getClass());
        // the result list's header and first row, as its adapter draws them
        ListView results = firstList(search.getWindow().getDecorView());
        List<String> row = new ArrayList<>();
        // getView is called with a null convertView, so the rows are built fresh even if they are
        // off screen.
        collect(results.getAdapter().getView(0, null, results), row); // header: the number of partners found
        collect(results.getAdapter().getView(1, null, results), row);
        assertEquals("1", row.get(0));
        assertTrue(row.toString(), row.containsAll(java.util.Arrays.asList(partner.name, "週末は映画でも")));
    }

    private static ListView firstList(View view) {
        // Depth-first and in order: the first ListView found in tree order is returned, or null
        // when there is none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        // Adds the views in tree order and skips empty texts, so indexes count only the non-empty
        // texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
