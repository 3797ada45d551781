/*
 * Plays twelve rounds on GarleroService085's gesture list, then opens the GarleroService090
 * history screen. The history first lists ten rounds, and its play button then extends the list to
 * all twelve.
 */
package jp.garlero.garleroService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.pager.PairRegistry;
import jp.garlero.R;
import start.HostRunner;

@RunWith(HostRunner.class)
public class GarleroService085Test {

    @Test
    public void historyScreenListsTenRoundsAndPlayAppendsTheRest() throws Exception {
        // Empties the shared PairRegistry list so rounds left behind by other tests do not change
        // the counts.
        PairRegistry.subList(0, Integer.MAX_VALUE).clear();
        RecyclerView gestures = Robolectric.buildActivity(GarleroService085.class).setup().get().findViewById(R.id.aaa_garlero_service_085_1);
        // Clicks cycle through children 0, 1 and 2. The last click, i = 11, hits child 11 % 3 = 2,
        // and the final assertion checks that hand in row 11.
        for (int i = 0; i < 12; i++) gestures.getChildAt(i % 3).performClick();

        Activity history = Robolectric.buildActivity(GarleroService090.class).setup().get();
        ListView list = history.findViewById(R.id.aaa_garlero_service_090_1);
        assertEquals(10, list.getCount());

        history.findViewById(R.id.aaa_garlero_service_090_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(12, list.getCount());
        assertTrue(((TextView) list.getAdapter().getView(11, null, list)).getText().toString().startsWith("ちょき V.S. "));
    }
}
