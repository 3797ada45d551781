/*
 * Walks the age verification flow as a signed-in user. It opens the flow from the settings tab and
 * answers the gallery pick with a PNG written to the cache directory. It passes the crop screen's
 * result back by hand, sends the image from the edit screen, and checks that the server records
 * status 1. A second AppDriver launch then checks that the settings entry shows the in-review
 * message.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.MediaIntentProvider;
import jp.garlero.R;
import jp.garlero.SignedInTest;
import start.AppDriver;

public class AgeVerificationActivityTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("ななこ", 2, "1997-08-08", "idfa-age");
    }

    @Test
    public void anIdPhotoPickedCroppedAndSentIsHeldInReview() throws Exception {
        Activity top = driver.launch();
        TopTabJobsTest.click(top, "設定");
        TopTabJobsTest.click(top, top.getString(R.string.option_age_verification));
        Activity verify = driver.follow();
        assertEquals(AgeVerificationActivity.class, verify.getClass());

        // the device's gallery answers the pick with a photo of the ID
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        Intent pick = new MediaIntentProvider(verify).createPickImageIntent();
        // Registers an activity for this exact pick intent so the package manager can resolve the
        // app's gallery request.
        shadowOf(verify.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        File photo = new File(verify.getCacheDir(), "id.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 640 × 480 bitmap saved as PNG gives the cropper a real image file to load.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TopTabJobsTest.click(verify, verify.getString(R.string.dialog_age_verification_image_select_title));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // ギャラリー
        AppDriver.settle(100);
        // No gallery runs here, so its OK result is delivered to the verification screen by hand,
        // carrying the photo's file URI.
        shadowOf(verify).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Activity crop = driver.follow();
        TopTabJobsTest.click(crop, "DONE");
        // Settles in steps of 100 for up to 50 rounds until the crop screen finishes, then
        // forwards its result code and data to the verification screen.
        for (int i = 0; i < 50 && !crop.isFinishing(); i++) AppDriver.settle(100);
        shadowOf(verify).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Activity edit = driver.follow();
        assertEquals(AgeImageEditAndSendActivity.class, edit.getClass());
        driver.screens.get(driver.screens.size() - 1).windowFocusChanged(true); // its window shows
        AppDriver.settle(300);

        TopTabJobsTest.click(edit, edit.getString(R.string.dialog_call_phone_bug_report_positive_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = edit.getString(R.string.dialog_age_verification_complete_title);
        // Polls up to 50 times for the send-complete dialog, because the upload's reply arrives
        // asynchronously.
        for (int i = 0; i < 50 && !done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())); i++) AppDriver.settle(100);
        assertEquals(done, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The server must now hold status 1 for the signed-in user.
        assertEquals(1, me.ageVerificationStatus);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 送信完了
        AppDriver.settle(100);
        assertTrue(edit.isFinishing());

        // A new driver relaunches the app, so the settings entry is opened again from a fresh
        // start.
        AppDriver next = new AppDriver();
        Activity main = next.launch();
        TopTabJobsTest.click(main, "設定");
        TopTabJobsTest.click(main, main.getString(R.string.option_age_verification));
        next.follow();
        assertEquals(verify.getString(R.string.activity_age_verification_now_check),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
