package jp.garlero.garleroService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.pager.PairHistory;
import jp.garlero.R;
import start.HostRunner;

@RunWith(HostRunner.class)
public class GarleroService055Test {

    @Test
    public void eachTappedHandPlaysARoundThatTheHistoryScreenListsWithItsOutcome() throws Exception {
        PersistableHost.clear(PairHistory.class);
        RecyclerView hands = PersistableHost.start(GarleroService055.class).get().findViewById(R.id.aaa_garlero_service_055_1);
        for (int i = 0; i < 3; i++) hands.getChildAt(i).performClick();

        ListView history = PersistableHost.start(GarleroService060.class).get().findViewById(R.id.aaa_garlero_service_060_1);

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
