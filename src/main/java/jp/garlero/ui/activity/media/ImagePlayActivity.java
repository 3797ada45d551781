/*
 * Shows one image full screen with pinch zoom, taken either from a Bitmap parked in a static field
 * or from a URL loaded by Glide. The nested builder makes the launching Intent and, in the Bitmap
 * case, stores the Bitmap in pendingBitmap, which onCreate reads and finish() clears. A URL load
 * may show a downsampled thumbnail first, or a loading dialog when no thumbnail URL is given.
 * Success dismisses the dialog, and failure swaps the image for an error view. Single taps on the
 * image fade the header in or out, and a flag drops taps while a fade is running.
 */
package jp.garlero.ui.activity.media;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.jsibbold.zoomage.ZoomageView;

import app.base.BaseActivity;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.load.engine.GlideException;


import java.util.HashMap;

import jp.garlero.R;

import com.bumptech.glide.request.RequestListener;

import screen.ScreenType;

import com.bumptech.glide.request.target.Target;

import app.util.ProgressDialogs;

public final class ImagePlayActivity extends BaseActivity {

    /**
     * Shared builder instance; the builder's constructor is private, so code outside this class
     * goes through this field.
     */
    public static final ImageIntentBuilder intentBuilder = new ImageIntentBuilder();

    // Bitmap handed over by createImageIntent, cleared in finish()
    private static Bitmap pendingBitmap;

    public static final class ImageIntentBuilder {

        private ImageIntentBuilder() {
        }

        /**
         * An empty or null url ends in the error view. An empty or null thumbUrl only drops the
         * thumbnail step and brings up the loading dialog instead.
         */
        public final Intent createUrlIntent(Context context, String thumbUrl, String url, boolean isOwnMedia) {
            Intent intent = new Intent(context, ImagePlayActivity.class);
            intent.putExtra("image_thumb_url", thumbUrl);
            intent.putExtra("image_url", url);
            intent.putExtra("is_own_media", isOwnMedia);
            return intent;
        }

        /**
         * The Bitmap travels through the static field rather than the Intent extras, so it stays
         * set until some instance calls finish(). onCreate prefers it over any URL extras.
         */
        public final Intent createImageIntent(Context context, Bitmap bitmap, boolean isOwnMedia) {
            pendingBitmap = bitmap;
            Intent intent = new Intent(context, ImagePlayActivity.class);
            intent.putExtra("is_own_media", isOwnMedia);
            return intent;
        }

        /**
         * Treats the Bitmap as the user's own, so the secure window flag is not set.
         */
        public final Intent createImageIntent(Context context, Bitmap bitmap) {
            return createImageIntent(context, bitmap, true);
        }
    }

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    /**
     * Created lazily by showLoadingDialog and nulled by dismissLoadingDialog, so a show that
     * follows a dismiss builds a new dialog.
     */
    private Dialog loadingDialog;

    /**
     * True from the start of a header fade until its onAnimationEnd; showHeader and hideHeader
     * return early while it is set.
     */
    private boolean headerAnimating;

    private GestureDetector gestureDetector;

    private HashMap<Integer, View> viewCache;

    private final GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {

        // Uses the header's visibility as the state: anything but VISIBLE, such as the GONE set at
        // the end of a fade-out, means show, and VISIBLE means hide. This callback runs only once
        // the tap is known not to be the first half of a double tap.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            RelativeLayout headerView = (RelativeLayout) findCachedViewById(R.id.headerView);
            if (headerView.getVisibility() != View.VISIBLE) {
                showHeader();
            } else {
                hideHeader();
            }
            return true;
        }
    };

    /**
     * Clearing the field after super.finish() releases a Bitmap handed over by createImageIntent,
     * so a later URL launch does not pick it up.
     */
    @Override
    public void finish() {
        super.finish();
        pendingBitmap = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class has set redirected, no layout is inflated and nothing else here
        // runs.
        if (redirected) {
            return;
        }
        setContentView(R.layout.activity_image_play);

        // Block screenshots of media that isn't the user's own
        boolean isOwnMedia = getIntent().getBooleanExtra("is_own_media", false);
        // A missing extra reads as false, so callers that omit it get the secure flag.
        if (!isOwnMedia) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                );
            }
        }

        ZoomageView zoomableImageView = (ZoomageView) findCachedViewById(R.id.zoomableImageView);

        // A handed-over Bitmap wins, and the URL extras are read only when pendingBitmap is null.
        if (pendingBitmap != null) {
            zoomableImageView.setImageBitmap(pendingBitmap);
        } else {
            String thumbUrl = getIntent().getStringExtra("image_thumb_url");
            String url = getIntent().getStringExtra("image_url");

            // Example: a set url with a null thumbUrl gives a full load with the loading dialog
            // and no thumbnail. A null or empty url skips Glide and shows the error view at once.
            if (url != null && !url.isEmpty()) {
                RequestManager glideRequestManager = Glide.with(this);
                RequestBuilder<Drawable> glideRequest = glideRequestManager.load(url);

                if (thumbUrl != null && !thumbUrl.isEmpty()) {
                    // The thumbnail request is downsampled with CENTER_INSIDE and is displayed
                    // until the full image arrives, standing in for the dialog.
                    glideRequest = glideRequest.thumbnail(
                            glideRequestManager.load(thumbUrl).downsample(DownsampleStrategy.CENTER_INSIDE)
                    );
                } else {
                    showLoadingDialog();
                }

                glideRequest.listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(
                            GlideException e,
                            Object model,
                            Target<Drawable> target,
                            boolean isFirstResource
                    ) {
                        // Returning false lets Glide still apply its default failure handling to
                        // the target. The image view is hidden so that only the error view is
                        // shown.
                        dismissLoadingDialog();
                        showErrorView();
                        ((ZoomageView) findCachedViewById(R.id.zoomableImageView)).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource
                    ) {
                        // Returning false leaves Glide to put the drawable into the image view
                        // itself; only the dialog is closed here.
                        dismissLoadingDialog();
                        return false;
                    }

                }).placeholder(new ColorDrawable(Color.GRAY)).into(zoomableImageView);
            } else {
                showErrorView();
            }
        }

        gestureDetector = new GestureDetector(this, tapListener);

        // Events go to the tap detector first. Anything it does not consume falls through to the
        // view's own onTouchEvent, which keeps ZoomageView's zoom and pan handling working.
        zoomableImageView.setOnTouchListener((v, event) -> {
            GestureDetector detector = gestureDetector;
            if (detector != null && detector.onTouchEvent(event)) {
                return true;
            }
            return v.onTouchEvent(event);
        });

        ((RelativeLayout) findCachedViewById(R.id.headerView)).setOnTouchListener(TouchConsumer.instance);
    }

    /**
     * Looks a view up once and keeps it by id. A null result is stored too, but get() then returns
     * null again, so a missing view is searched for on every call.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Hands the button press to the same back handling as the system back key.
     */
    public final void onClickBackBtn(View view) {
        onBackPressed();
    }

    /**
     * Fades alpha to 0 over 250 ms and sets GONE only in onAnimationEnd, so the tap listener still
     * sees VISIBLE until the fade completes.
     */
    private void hideHeader() {
        if (headerAnimating) {
            return;
        }
        headerAnimating = true;
        ((RelativeLayout) findCachedViewById(R.id.headerView)).animate()
                .alpha(0f)
                .setDuration(250L)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        headerAnimating = false;
                        ((RelativeLayout) findCachedViewById(R.id.headerView)).setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Can be called with no dialog open, and may run more than once for one load.
     */
    private void dismissLoadingDialog() {
        Dialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Alpha is reset to 0 before the header is made VISIBLE, so it fades in from transparent
     * rather than appearing at full opacity first.
     */
    private void showHeader() {
        if (headerAnimating) {
            return;
        }
        headerAnimating = true;
        RelativeLayout headerView = (RelativeLayout) findCachedViewById(R.id.headerView);
        headerView.setAlpha(0f);
        headerView.setVisibility(View.VISIBLE);
        headerView.animate()
                .alpha(1f)
                .setDuration(250L)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        headerAnimating = false;
                    }
                });
    }

    /**
     * Only shows the error view; onLoadFailed hides the image itself.
     */
    private void showErrorView() {
        ((LinearLayout) findCachedViewById(R.id.errorView)).setVisibility(View.VISIBLE);
    }

    /**
     * Reuses an existing dialog; the second null check covers createDialog returning no dialog.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createDialog(this, null, false);
        }
        Dialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.show();
        }
    }

}
