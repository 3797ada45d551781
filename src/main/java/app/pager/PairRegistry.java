/*
 * Static, process-wide list of (player, cpu) Gesture pairs in insertion order, with appends and
 * windowed reads.
 */
package app.pager;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.garleroService.Gesture;

public class PairRegistry {

    private static ArrayList<Pair<Gesture, Gesture>> pairs = new ArrayList<>();

    /**
     * End is clamped to size: from=8, count=5 over 10 pairs returns items 8 and 9; from beyond
     * size throws.
     */
    public static List<Pair<Gesture, Gesture>> subList(int from, int count) {

        return pairs.subList(
                from,
                Math.min(count + from, pairs.size())
        );

    }

    public static void addPair(Gesture player, Gesture cpu) {

        pairs.add(
                new Pair<>(player, cpu)
        );

    }

}
