/*
 * Plays 13 rounds that cycle through the three hands, then opens the history screen to check its
 * paging. The list starts with 10 rows, and one press of its button adds the remaining 3. A
 * further press adds nothing. The rows added last show the hands of rounds 10 to 12 in order.
 */
package jp.garlero.garleroService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
public class GarleroService060Test {

    @Test
    public void historyListsTenRoundsAndEachPlayAppendsTheNextOnesUntilAllAreShown() throws Exception {
        PairHistory.getPairRange(0, Integer.MAX_VALUE).clear();
        RecyclerView hands = Robolectric.buildActivity(GarleroService055.class).setup().get().findViewById(R.id.aaa_garlero_service_055_1);
        // Round i plays hand i % 3, so the 13 taps cycle through the three hands four times and
        // then play hand 0 once more.
        for (int i = 0; i < 13; i++) hands.getChildAt(i % 3).performClick();

        Activity history = Robolectric.buildActivity(GarleroService060.class).setup().get();
        ListView list = history.findViewById(R.id.aaa_garlero_service_060_1);
        assertEquals(10, list.getCount());

        // Pressing the button loads the next page, which here holds the 3 rows beyond the first
        // 10.
        history.findViewById(R.id.aaa_garlero_service_060_2).performClick();
        assertEquals(13, list.getCount());
        history.findViewById(R.id.aaa_garlero_service_060_2).performClick();
        assertEquals(13, list.getCount());
        for (int i = 10; i < 13; i++) {
            String row = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
            // Rows 10 to 12 come from the second page and each starts with the title of the hand
            // for i % 3; for example, row 10 starts with hand 1 and row 12 with hand 0.
            assertTrue(row, row.startsWith(Hand.valueOf(i % 3).getTitle() + " V.S. "));
        }
    }
}
