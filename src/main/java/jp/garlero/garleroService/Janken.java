/*
 * Three janken constants, each with a display title and a color, and the win and lose rules
 * between them. Each constant beats exactly one other and loses to exactly one other, so for two
 * equal constants both isWin and isDefeat return false.
 */
package jp.garlero.garleroService;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.ArrayList;

public enum Janken {
    ROCK("ぐー", Color.RED),    // ぐー
    PAPER("ぱー", Color.BLUE),  // ぱー
    SCISSORS("ちょき", Color.YELLOW),   // ちょき
    ;

    private final String title;

    @ColorInt
    private final int color;

    Janken(String title, @ColorInt int color) {
        this.title = title;
        this.color = color;
    }

    /**
     * A linear search by ordinal: 1 gives PAPER, while an unmatched value such as 5 returns ROCK.
     */
    public static Janken valueOf(int i) {
        for (Janken j : values()) {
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

    public boolean isDefeat(Janken j) {
        // Holds only the constant that beats this one, for example PAPER for ROCK; contains on
        // null returns false.
        ArrayList<Janken> list = new ArrayList<>();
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

    public boolean isWin(Janken j) {
        ArrayList<Janken> list = new ArrayList<>();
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
