/*
 * Inflates view_stamp_tab_layout into this RelativeLayout and keeps its image, progress bar and
 * error view, which callers reach through the getters to fill or toggle; the class itself sets no
 * content or visibility on them.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.garlero.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StampTabLayout extends RelativeLayout {
    private final View errorView;
    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final View rootView;

    public StampTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With this as the parent, inflate attaches the layout and returns this view, so the
        // lookups below search this layout's children.
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_stamp_tab_layout, this);
        this.rootView = inflate;
        View foundImage = this.rootView.findViewById(R.id.imageView);
        this.imageView = (ImageView) foundImage;
        View foundProgress = this.rootView.findViewById(R.id.progressBar);
        this.progressBar = (ProgressBar) foundProgress;
        View foundError = this.rootView.findViewById(R.id.errorView);
        this.errorView = foundError;
    }

    public StampTabLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker constructorMarker) {
        // Bit 2 of mask drops attributeSet and bit 4 forces defStyleAttr to 0.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public final ImageView getImageView() {
        return this.imageView;
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public final View getErrorView() {
        return this.errorView;
    }
}
