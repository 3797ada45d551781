/*
 * Shows a source image stretched over a transparent SurfaceView and lets the user draw rounded
 * strokes on top of it. cacheBitmap holds the scaled image plus every finished stroke, while the
 * surface shows that cache with the stroke in progress drawn over it. setImage must come before
 * the surface is created, because surfaceCreated calls redraw, which reads the source. getBitmap
 * hands out the cache, which is null once the surface has been destroyed.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import jp.garlero.R;

public class AgeImageEditView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * This is the image passed to setImage. It is only read, is never drawn on, and is recycled
     * when the view detaches.
     */
    private Bitmap sourceBitmap;
    /**
     * This bitmap is view-sized and holds the scaled source plus the committed strokes. It is
     * created lazily by redraw and set back to null in surfaceDestroyed.
     */
    private Bitmap cacheBitmap;
    /**
     * This canvas draws into cacheBitmap, so it is reset together with that bitmap.
     */
    private Canvas canvas;
    private Path path;
    private Paint paint;
    private SurfaceHolder holder;

    public AgeImageEditView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgeImageEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    // 元画像をbitmapとしてcanvasに描く
    private void redraw() {
        if (cacheBitmap == null) {
            // The size is taken from the view at the first redraw. surfaceChanged does nothing, so
            // a later resize keeps this bitmap at its old size.
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (canvas == null) {
            canvas = new Canvas(cacheBitmap);
        }
        Paint bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        // Clearing first means refresh() also wipes every committed stroke and leaves only the
        // source image.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int srcWidth = sourceBitmap.getWidth();
        int srcHeight = sourceBitmap.getHeight();
        // The whole source is stretched to the view bounds with no aspect correction. For example,
        // a 1000x500 image in a 500x500 view is squeezed to half its width.
        Rect src = new Rect(0, 0, srcWidth, srcHeight);
        Rect dst = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(sourceBitmap, src, dst, bitmapPaint);

        // 本体側
        Canvas surfaceCanvas = holder.lockCanvas();
        surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        surfaceCanvas.drawBitmap(cacheBitmap, 0, 0, null);
        holder.unlockCanvasAndPost(surfaceCanvas);
    }

    /**
     * Each frame repaints the cache and then the live path, so the stroke previews without being
     * written into cacheBitmap.
     */
    private void drawPathOnSurface(Path path) {
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
        canvas.drawPath(path, this.paint);
        holder.unlockCanvasAndPost(canvas);
    }

    private void startStroke(float x, float y) {
        // Each touch-down starts a fresh Path. Earlier strokes survive only because endStroke
        // copied them into the cache.
        path = new Path();
        path.moveTo(x, y);
    }

    private void continueStroke(float x, float y) {
        path.lineTo(x, y);
        drawPathOnSurface(path);
    }

    private void endStroke(float x, float y) {
        path.lineTo(x, y);
        drawPathOnSurface(path);
        // Committing the finished path to the cache keeps it visible under later strokes and
        // includes it in getBitmap().
        canvas.drawPath(path, this.paint);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        redraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The cache is recycled here and rebuilt by redraw() when a surface is created again; the
        // source is kept until the view is detached.
        cacheBitmap.recycle();
        cacheBitmap = null;
        canvas = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
    }

    public void refresh() {
        redraw();
    }

    public void setup() {
        holder = getHolder();
        // Drawing on top with a transparent pixel format lets content behind the view show through
        // the cleared areas.
        this.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.app_primary_pair_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        // The stroke is 8dp wide, for example 16 px at a density of 2.0.
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public Bitmap getBitmap() {
        return cacheBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw action is compared unmasked, so only the single-pointer down, move and up events
        // start, extend or finish a stroke. Returning true keeps the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                endStroke(event.getX(), event.getY());
                break;
        }
        return true;
    }

    /**
     * This only stores the bitmap; it shows up at the next surfaceCreated or refresh().
     */
    public void setImage(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }
}
