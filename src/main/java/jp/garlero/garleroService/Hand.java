/*
 * Rock-paper-scissors hands, each with a title and a color, as used by GarleroService055 and
 * GarleroService060. isWin names the one hand each constant beats, and isDefeat the one that beats
 * it, so matching hands are neither a win nor a defeat.
 */
package jp.garlero.garleroService;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.ArrayList;

public enum Hand {
    ROCK("ぐー", Color.RED),    // ぐー
    PAPER("ぱー", Color.BLUE),  // ぱー
    SCISSORS("ちょき", Color.YELLOW),   // ちょき
    ;

    private final String title;

    @ColorInt
    private final int color;

    Hand(String title, @ColorInt int color) {
        this.title = title;
        this.color = color;
    }

    /**
     * Input out of range, for example 3 or -1, falls through the ordinal search and returns ROCK.
     */
    public static Hand valueOf(int i) {
        for (Hand j : values()) {
            if (j.ordinal() == i) return j;
        }
        return ROCK;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDefeat(Hand j) {
        ArrayList<Hand> list = new ArrayList<>();
        switch (this) {
            case ROCK:
                list.add(PAPER);
                break;
            case PAPER:
                list.add(SCISSORS);
                break;
            case SCISSORS:
                list.add(ROCK);
                break;
        }
        return list.contains(j);
    }

    public boolean isWin(Hand j) {
        // The cycle is ROCK over SCISSORS, PAPER over ROCK and SCISSORS over PAPER; a null
        // opponent yields false.
        ArrayList<Hand> list = new ArrayList<>();
        switch (this) {
            case ROCK:
                list.add(SCISSORS);
                break;
            case PAPER:
                list.add(ROCK);
                break;
            case SCISSORS:
                list.add(PAPER);
                break;
        }
        return list.contains(j);
    }
}
