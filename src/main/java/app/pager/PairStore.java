/*
 * Process-wide static list of Janken pairs: addPair appends to it and getPairRange reads it in
 * windows.
 */
package app.pager;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.garleroService.Janken;

//just has a list of janken pairs.
public class PairStore {
    private static ArrayList<Pair<Janken, Janken>> pairs = new ArrayList<>();
    public static List<Pair<Janken, Janken>> getPairRange(int offset, int count) {
        // Returns a live subList view with its end clamped to the size. With 5 pairs, offset 3 and
        // count 4 give indices 3 and 4, while offset 6 gives subList(6,5), which throws.
        return pairs.subList(offset, Math.min(offset + count, pairs.size()));
    }
    public static void addPair(Janken left, Janken right) {
        pairs.add(new Pair<>(left, right));
    }
}
