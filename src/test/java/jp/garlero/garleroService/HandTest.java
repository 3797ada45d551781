/*
 * Checks that Hand, Gesture and Janken follow the same win rule. For each row hand it builds a
 * three-letter outcome string against every column hand and compares it with TABLE. It also checks
 * what valueOf returns for indexes outside the enums.
 */
package jp.garlero.garleroService;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The winner rule of the three rock-paper-scissors enums the demo screens play with. */
public class HandTest {

    // outcome of row against column, in the order rock, paper, scissors: W win, D defeat, - draw
    private static final String[] TABLE = {"-DW", "W-D", "DW-"};

    /**
     * isWin is tested first, so a pair that reports both win and defeat shows as W.
     */
    private static String outcome(boolean win, boolean defeat) {
        return win ? "W" : defeat ? "D" : "-";
    }

    @Test
    public void rockBeatsScissorsScissorsBeatPaperPaperBeatsRockAndEqualHandsDraw() {
        // Example: a = 0 (rock) against b = 2 (scissors) must give W, the third letter of
        // TABLE[0], "-DW".
        for (int a = 0; a < 3; a++) {
            StringBuilder hand = new StringBuilder(), gesture = new StringBuilder(), janken = new StringBuilder();
            for (int b = 0; b < 3; b++) {
                hand.append(outcome(Hand.valueOf(a).isWin(Hand.valueOf(b)), Hand.valueOf(a).isDefeat(Hand.valueOf(b))));
                gesture.append(outcome(Gesture.valueOf(a).isWin(Gesture.valueOf(b)), Gesture.valueOf(a).isDefeat(Gesture.valueOf(b))));
                janken.append(outcome(Janken.valueOf(a).isWin(Janken.valueOf(b)), Janken.valueOf(a).isDefeat(Janken.valueOf(b))));
            }
            assertEquals(TABLE[a], hand.toString());
            assertEquals(TABLE[a], gesture.toString());
            assertEquals(TABLE[a], janken.toString());
        }
    }

    @Test
    public void anIndexOutsideTheHandsGivesRockAndAnUnknownTabTheFirstTab() {
        assertEquals(Hand.ROCK, Hand.valueOf(3));
        assertEquals(Gesture.ROCK, Gesture.valueOf(-1));
        assertEquals(Janken.ROCK, Janken.valueOf(7));
        // Index 5 matches no tab, so the title must be the first tab's.
        assertEquals("078", ServiceTab.valueOf(5).getTitle());
    }
}
