// Stand-in for VideoPlayerManager's ScalableTextureView (com.volokh.danylo, not served): a
// TextureView that fits the video content into the view by a transform matrix. FILL stretches
// the content over the view; CENTER_CROP keeps the aspect ratio and crops the overflow.
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public abstract class ScalableTextureView extends TextureView {
    public enum ScaleType {
        CENTER_CROP,
        FILL
    }

    private final Matrix transformMatrix = new Matrix();
    private Integer contentWidth;
    private Integer contentHeight;
    private float contentScale = 1f;
    private ScaleType scaleType = ScaleType.CENTER_CROP;

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public final Integer getContentWidth() {
        return contentWidth;
    }

    public final Integer getContentHeight() {
        return contentHeight;
    }

    /** Set by the player view once the video's size is known. */
    protected final void setContentWidth(int width) {
        this.contentWidth = width;
    }

    protected final void setContentHeight(int height) {
        this.contentHeight = height;
    }

    public final float getContentScale() {
        return contentScale;
    }

    /** Applies the transform for the current scale type, content size and view size. */
    public void updateTextureViewSize() {
        if (contentWidth == null || contentHeight == null) {
            return;
        }
        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();
        float sx = 1f;
        float sy = 1f;
        if (scaleType == ScaleType.CENTER_CROP && viewWidth > 0 && viewHeight > 0) {
            // The view stretches the content to fill it, so each axis is rescaled to the larger
            // of the two fit ratios, keeping the aspect ratio.
            float fitX = viewWidth / contentWidth;
            float fitY = viewHeight / contentHeight;
            float scale = Math.max(fitX, fitY);
            sx = scale / fitX;
            sy = scale / fitY;
        }
        transformMatrix.reset();
        transformMatrix.setScale(sx * contentScale, sy * contentScale, viewWidth / 2f, viewHeight / 2f);
        setTransform(transformMatrix);
    }
}
