package jp.garlero.ui.customview.subContent;

import android.content.Context;
import android.util.AttributeSet;

import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;

/**
 * Video player surface of the sub content views; its scaling is ScalableTextureView's (the one
 * subclass, ExtendingCustomVideoPlayerView, replaces the centre crop). Nothing in the tree plays
 * into it yet, so it holds only what the subclass uses.
 */
public class CustomVideoPlayerView extends ScalableTextureView {

    /**
     * With only this constructor a layout cannot create this class directly; a subclass has to
     * pass a style.
     */
    public CustomVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
