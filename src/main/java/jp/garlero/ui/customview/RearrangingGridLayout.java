/*
 * A GridLayout that keeps its own ordered list of children, so single children can be hidden or
 * shown and the grid rebuilt without gaps. collectChildren must run after the children are
 * attached; hideChild and showChild then take indexes into that list, change visibility, and
 * re-add only the children that are not GONE, in list order.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Gridレイアウト
 */
public class RearrangingGridLayout extends GridLayout {
    /**
     * Holds every collected child, including GONE ones that are currently detached, so indexes
     * stay stable across hide and show.
     */
    private final List<View> childViews;

    public RearrangingGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RearrangingGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.childViews = new ArrayList<>();
    }

    /**
     * 子viewを再配置する
     */
    private void rearrangeChildren() {
        // Detaching everything and re-adding the visible children moves them into consecutive
        // cells.
        removeAllViews();
        for (int i = 0; i < this.childViews.size(); i++) {
            if (this.childViews.get(i).getVisibility() != GONE) {
                addView(this.childViews.get(i));
            }
        }
    }

    public int indexOfView(View view) {
        return this.childViews.indexOf(view);
    }

    public void hideChild(int index) {
        // Out-of-range indexes, including -1 from indexOfView, are ignored.
        if (index < 0 || index >= this.childViews.size()) return;

        this.childViews.get(index).setVisibility(GONE);
        rearrangeChildren();
    }

    public void collectChildren() {
        // Appends without clearing: a second call would add each attached child to the list again.
        for (int i = 0; i < getChildCount(); i++) {
            this.childViews.add(getChildAt(i));
        }
    }

    public void showChild(int index) {
        // Bounds are checked against the list, not against the children currently attached.
        if (index < 0 || index >= this.childViews.size()) return;

        this.childViews.get(index).setVisibility(VISIBLE);
        rearrangeChildren();
    }
}
