/*
 * setVideo reads the video's length and fills the frame list, then invalidate leads to onDraw.
 * onDraw paints each kept frame as a height-by-height square, left to right. The list is the state
 * the two share. It is rebuilt on every setVideo call, and nothing is drawn while it is empty.
 */
package jp.garlero.ui.customview.customVideoViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline strip of the video trimmer: frames taken evenly over the video's length, drawn side
 * by side as square tiles filling the view's width.
 */
public class TileView extends View {

    private final List<Bitmap> frames = new ArrayList<>();
    private final Rect destRect = new Rect();

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes the frames of the video at uri; called once the view has its size. */
    public void setVideo(Uri uri) {
        // Cleared first, so a call made before the view has a size leaves the strip blank instead
        // of showing the previous video.
        frames.clear();
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getContext(), uri);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration metadata is in milliseconds while getFrameAtTime takes
                // microseconds. With no duration, every frame is taken at time 0.
                long durationUs = duration != null ? Long.parseLong(duration) * 1000L : 0L;
                // Enough square tiles to cover the width, the last one possibly cut off. Width
                // 1000 and height 300 give ceil(3.33) = 4 tiles.
                int count = (int) Math.ceil((double) width / height);
                // Four tiles over a 10 s video give a step of 2,500,000 µs, so frames come from 0,
                // 2.5, 5 and 7.5 s.
                long step = count > 0 ? durationUs / count : 0L;
                for (int i = 0; i < count; i++) {
                    Bitmap frame = retriever.getFrameAtTime(i * step, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // An undecodable frame is skipped, so later tiles shift left and the strip can
                    // end short.
                    if (frame != null) {
                        frames.add(frame);
                    }
                }
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int x = 0;
        for (Bitmap frame : frames) {
            destRect.set(x, 0, x + height, height);
            canvas.drawBitmap(frame, null, destRect, null);
            x += height;
        }
    }
}
