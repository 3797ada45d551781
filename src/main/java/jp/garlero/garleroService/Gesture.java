/*
 * Three rock-paper-scissors gestures, each with a display title and a color. isWin and isDefeat
 * each accept exactly one opponent per constant, so at most one is true for a pair. Equal gestures
 * give neither, which GarleroService085 and GarleroService090 treat as a draw.
 */
package jp.garlero.garleroService;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.ArrayList;

public enum Gesture {
    ROCK("ぐー", Color.RED),    // ぐー
    PAPER("ぱー", Color.BLUE),  // ぱー
    SCISSORS("ちょき", Color.YELLOW),   // ちょき
    ;

    private final String title;

    @ColorInt
    private final int color;

    Gesture(String title, @ColorInt int color) {
        this.title = title;
        this.color = color;
    }

    /**
     * Looks up by ordinal: 0, 1 and 2 give ROCK, PAPER and SCISSORS; anything else, such as 3 or
     * -1, gives ROCK.
     */
    public static Gesture valueOf(int i) {
        for (Gesture j : values()) {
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

    public boolean isDefeat(Gesture j) {
        // Holds the one gesture that beats this one; a null argument is never contained, so the
        // result is false.
        ArrayList<Gesture> list = new ArrayList<>();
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

    public boolean isWin(Gesture j) {
        ArrayList<Gesture> list = new ArrayList<>();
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
