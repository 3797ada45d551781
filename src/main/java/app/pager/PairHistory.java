/*
 * Keeps a process-wide, append-only list of Hand pairs in a static field and hands out pages of
 * it.
 */
package app.pager;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.garleroService.Hand;

public class PairHistory {
    private static ArrayList<Pair<Hand, Hand>> pairs = new ArrayList<>();

    public static List<Pair<Hand, Hand>> getPairRange(int from, int limit) {
        // Returns a live view, not a copy. With 5 pairs, getPairRange(3, 10) covers indexes 3 and
        // 4, while a from above the size throws.
        return pairs.subList(from, Math.min(from + limit, pairs.size()));
    }

    public static void addPair(Hand hand1, Hand hand2) {
        pairs.add(new Pair<>(hand1, hand2));
    }
}
