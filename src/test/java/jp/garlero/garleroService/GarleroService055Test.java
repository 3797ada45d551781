/*
 * Taps each of the first three hands on GarleroService055, then opens GarleroService060. It checks
 * that the history list shows one row per round, in tap order. Each row names the hand played, the
 * hand it met and the outcome, which must match the two hands.
 */
package jp.garlero.garleroService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.pager.PairHistory;
import jp.garlero.R;
import start.HostRunner;

@RunWith(HostRunner.class)
public class GarleroService055Test {

    @Test
    public void eachTappedHandPlaysARoundThatTheHistoryScreenListsWithItsOutcome() throws Exception {
        // Clears the full range of the stored history so that the list holds only this test's
        // rounds and exactly three rows.
        PairHistory.getPairRange(0, Integer.MAX_VALUE).clear();
        RecyclerView hands = Robolectric.buildActivity(GarleroService055.class).setup().get().findViewById(R.id.aaa_garlero_service_055_1);
        for (int i = 0; i < 3; i++) hands.getChildAt(i).performClick();

        ListView history = Robolectric.buildActivity(GarleroService060.class).setup().get().findViewById(R.id.aaa_garlero_service_060_1);

        // Each pattern is a regular expression whose alternatives accept whichever opponent hand
        // was drawn, but only with the outcome that hand gives. For example, ぐー against ぱー must
        // read DEFEATED.
        String[] rows = {"ぐー V.S. (ぐー : DRAW|ぱー : DEFEATED|ちょき : WIN)",
                "ぱー V.S. (ぐー : WIN|ぱー : DRAW|ちょき : DEFEATED)",
                "ちょき V.S. (ぐー : DEFEATED|ぱー : WIN|ちょき : DRAW)"};
        assertEquals(3, history.getChildCount());
        for (int i = 0; i < 3; i++) {
            String row = ((TextView) history.getChildAt(i)).getText().toString();
            assertTrue(row, row.matches(rows[i]));
        }
    }
}
