/*
 * A video view that overrides the texture sizing for CENTER_CROP: it scales the content uniformly
 * until it covers the whole view, centred, and lets the overflow crop. Other scale types fall back
 * to the parent's sizing. The scale type is mirrored locally because setScaleType records each
 * change.
 */
package jp.garlero.ui.customview.subContent;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;

public class ExtendingCustomVideoPlayerView extends CustomVideoPlayerView {

    /**
     * This starts as CENTER_CROP, so the custom crop applies until setScaleType picks another
     * type.
     */
    private ScalableTextureView.ScaleType scaleType = ScalableTextureView.ScaleType.CENTER_CROP;
    private final Matrix matrix = new Matrix();

    public ExtendingCustomVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void updateTextureViewSize() {
        if(scaleType != ScalableTextureView.ScaleType.CENTER_CROP) {
            super.updateTextureViewSize();
            return;
        }

        Integer contentWidthMaybe = getContentWidth();
        Integer contentHeightMaybe = getContentHeight();
        // Must only run once the content size is known; otherwise it throws.
        if(contentWidthMaybe == null || contentHeightMaybe == null) {
            throw new RuntimeException("null content size");
        }

        int surfaceWidth = getMeasuredWidth();
        int surfaceHeight = getMeasuredHeight();
        float contentWidth = contentWidthMaybe;
        float contentHeight = contentHeightMaybe;
        // Example: a 1080x1920 view with 1920x1080 content gives sx 0.5625, sy 1.778 and s 1.778,
        // which yields factors 3.16 and 1. The stretched frame becomes 3413x1920, the content's
        // aspect at full height, and the width is cropped.
        float sx = surfaceWidth / contentWidth;
        float sy = surfaceHeight / contentHeight;
        float s = Math.max(sx, sy);
        sx = s / sx;
        sy = s / sy;

        float px = surfaceWidth / 2f;
        float py = surfaceHeight / 2f;

        setPivotX(px);
        setPivotY(py);

        matrix.reset();
        // The pivot is the view centre, so the crop is symmetric; the content scale multiplies
        // both axes, and the rotation is applied after scaling about the same centre.
        matrix.setScale(sx * getContentScale(), sy * getContentScale(), getPivotX(), getPivotY());
        matrix.postRotate(getRotation(), getPivotX(), getPivotY());

        setTransform(matrix);
    };

    @Override
    public void setScaleType(ScalableTextureView.ScaleType scaleType) {
        super.setScaleType(scaleType);
        this.scaleType = scaleType;
    }
}
