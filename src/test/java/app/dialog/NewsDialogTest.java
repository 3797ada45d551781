/*
 * Checks that the TRANSIT_TO_AGE_VERIFICATION command opens the age-verification screen together
 * with a news dialog whose first button leads to the store. SignedInTest signs the user in, and
 * driver launches the top activity and follows each activity started after it.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.garlero.R;
import jp.garlero.ui.activity.AgeVerificationActivity;
import jp.garlero.ui.activity.StoreActivity;
import jp.garlero.util.app.CommandRouter;
import jp.garlero.SignedInTest;

public class NewsDialogTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("しろう", 1, "1991-07-07", "idfa-news");
    }

    @Test
    public void aNewsButtonsCommandRoutesToItsScreen() {
        Activity top = driver.launch();
        CommandRouter.handleCommand("TRANSIT_TO_AGE_VERIFICATION", top, false);
        assertEquals(AgeVerificationActivity.class, driver.follow().getClass());

        // The news dialog is expected to be the latest dialog shown once the age-verification
        // screen is open.
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news instanceof NewsDialog);
        // The buttons are built into newsBtnContainer; the first one is the store button labelled
        // "ストアへ".
        Button button = (Button) ((ViewGroup) news.findViewById(R.id.newsBtnContainer)).getChildAt(0);
        assertEquals("ストアへ", button.getText().toString());
        button.performClick();

        // Clicking the button must start StoreActivity, which driver.follow returns.
        Activity page = driver.follow();
        assertEquals(StoreActivity.class, page.getClass());
    }
}
