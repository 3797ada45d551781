package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.loader.AgeVerificationLoader;
import jp.garlero.R;
import jp.garlero.util.app.CommandRouter;
import jp.garlero.SignedInTest;
import start.AppDriver;

public class AgeVerificationActivityTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("ななこ", 2, "1997-08-08", "idfa-age");
    }

    @Test
    public void anIdImageIsSentAndTheScreenThenShowsItUnderReview() {
        Activity top = driver.launch();
        CommandRouter.handleCommand("TRANSIT_TO_AGE_VERIFICATION", top, false);
        Activity verify = driver.follow();
        assertEquals(AgeVerificationActivity.class, verify.getClass());
        // the edit screen draws on a SurfaceView, which gets no surface under Robolectric: its
        // 500x500 image goes out through the screen's own loader
        Bitmap edited = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        assertTrue(new AgeVerificationLoader(verify, edited).loadInBackground().success);
        assertEquals(1, me.ageVerificationStatus);

        AppDriver next = new AppDriver();
        Activity main = next.launch();
        CommandRouter.handleCommand("TRANSIT_TO_AGE_VERIFICATION", main, false);
        next.follow();
        assertEquals(verify.getString(R.string.activity_age_verification_now_check),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
