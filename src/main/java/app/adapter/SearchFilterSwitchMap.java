/*
 * Maps each SearchFilterActivity.FilterType ordinal to a case number: 1 for DEFAULT, 2 for SWITCH,
 * 3 for RANGE_SLIDER and 4 for SINGLE_CHOICE. The array is sized from values(), so every ordinal
 * is a valid index, and any constant not listed stays 0.
 */
package app.adapter;

import jp.garlero.ui.activity.SearchFilterActivity;

public final class SearchFilterSwitchMap {
    public static final int[] $SwitchMap$jp$garlero$ui$activity$SearchFilterActivity$FilterType = new int[SearchFilterActivity.FilterType.values().length];

    static {
        $SwitchMap$jp$garlero$ui$activity$SearchFilterActivity$FilterType[SearchFilterActivity.FilterType.DEFAULT.ordinal()] = 1;
        $SwitchMap$jp$garlero$ui$activity$SearchFilterActivity$FilterType[SearchFilterActivity.FilterType.SWITCH.ordinal()] = 2;
        $SwitchMap$jp$garlero$ui$activity$SearchFilterActivity$FilterType[SearchFilterActivity.FilterType.RANGE_SLIDER.ordinal()] = 3;
        $SwitchMap$jp$garlero$ui$activity$SearchFilterActivity$FilterType[SearchFilterActivity.FilterType.SINGLE_CHOICE.ordinal()] = 4;
    }
}
