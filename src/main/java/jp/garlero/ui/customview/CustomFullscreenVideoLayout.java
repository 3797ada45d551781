/*
 * Extends the library's FullscreenVideoLayout with an overlay that holds a centered play button, a
 * themed back button, an optional mute icon, fading controls and a guard on starting playback. The
 * constructors read styled attributes into fields and call applyInitialState(). init() builds the
 * play button, overlay and back button and inserts them into the parent of videoControlsView.
 * showControls() and hideControls() fade all of these in or out over 250 ms and share the
 * animating flag, so a call that arrives mid-fade is ignored. Auto-hide posts hideRunnable on
 * videoControlsView after hideDelay; updateControls(), scheduleHide(), seek tracking and the end
 * of a fade cancel or re-post it.
 */
package jp.garlero.ui.customview;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewGroupKt;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.github.rtoshiro.view.video.FullscreenVideoView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Iterator;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.util2.Logger;

import kotlin.Pair;

import resources.RowViewStyleable;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function2;

public class CustomFullscreenVideoLayout extends FullscreenVideoLayout {
    static {
        new Companion(null);
    }

    private ImageButton backButton;
    private View.OnClickListener backBtnListener;
    /**
     * True from the start of a show or hide fade until the fade of videoControlsView ends. While
     * it is set, showControls(), hideControls(), hideControlsNow() and scheduleHide() return at
     * once.
     */
    private boolean animating;
    /**
     * When false, videoControlsView is kept GONE instead of INVISIBLE, and showControls() fades
     * its alpha without making it VISIBLE. The overlay, back button and play button are still
     * shown.
     */
    private boolean showControls = true;
    /**
     * Read from attributes; when true, applyInitialState() adds the mute container to
     * overlayLayout.
     */
    private boolean showMuteIcon;
    /**
     * Pixel width and height of the mute icon image, 0 when the attribute is absent.
     */
    private float muteIconSize;
    /**
     * Same pixel margin on all four sides of the mute container.
     */
    private float muteIconMargin;
    private View.OnClickListener playIconListener;
    /**
     * Consulted by start(); while it is null, start() never reaches the base start().
     */
    private PlaybackGuard playbackGuard;
    /**
     * When set, onTouch() returns this function's result and the base touch handling is skipped.
     */
    private Function2<? super View, ? super MotionEvent, Boolean> overwriteTouchListener;

    /**
     * Milliseconds from scheduling to auto-hide. An attribute value of 0 or less, or a missing
     * one, falls back to 2500.
     */
    private long hideDelay = 2500L;
    /**
     * A single instance is kept so that removeCallbacks() on videoControlsView can cancel the
     * exact Runnable that was posted earlier.
     */
    private final Runnable hideRunnable = new HideControlsRunnable(this);
    private ImageButton playButton;
    private float cornerRadius;
    private View overlayLayout;
    /**
     * Background color of the overlay; the attribute can replace the black_alpha default.
     */
    private int overlayColor = ContextCompat.getColor(this.context, R.color.black_alpha);
    private ImageView muteIcon;
    private RelativeLayout muteContainer;
    /**
     * RelativeLayout rule verb added to the mute container's layout params, which places it inside
     * the overlay; the attribute can replace the default.
     */
    private int muteIconRule = 13;

    public CustomFullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public CustomFullscreenVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    /**
     * With null attrs, every field keeps its initializer value and applyInitialState() is not
     * called from here. Example: a delay attribute of 4000 gives hideDelay 4000, while 0 or the
     * absent default -1 gives 2500.
     */
    private final void loadAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        Context context = this.context;
        TypedArray ta = context.obtainStyledAttributes(attrs, RowViewStyleable.CustomFullscreenVideoLayout, 0, 0);
        if (ta == null) {
            return;
        }
        Intrinsics.checkNotNullExpressionValue(ta, "context.obtainStyledAttr\u2026 0, 0\n        ) ?: return");
        try {
            // The index passed to each getter picks the styleable entry that feeds the field
            // assigned on that line.
            showControls = ta.getBoolean(6, true);
            showMuteIcon = ta.getBoolean(7, false);
            overlayColor = ta.getColor(1, ContextCompat.getColor(this.context, R.color.black_alpha));
            cornerRadius = ta.getDimension(2, 0f);
            muteIconSize = ta.getDimension(3, 0f);
            muteIconMargin = ta.getDimension(5, 0f);
            muteIconRule = ta.getInt(4, 13);
            long delay = ta.getInt(0, -1);
            hideDelay = (delay > 0) ? delay : 2500L;
            // Runs inside the try so that recycle() in finally still happens if applying the state
            // throws.
            applyInitialState();
        } finally {
            ta.recycle();
        }
    }

    /**
     * Shared by loadAttributes() and resetIfStopped(). It keeps the hidden-controls setting, adds
     * the mute icon at most once and repaints the overlay with the current overlayColor. Fields
     * whose views do not exist yet are skipped through null checks.
     */
    private final void applyInitialState() {
        if (!showControls) {
            View view = this.videoControlsView;
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        if (showMuteIcon) {
            setupMuteIcon(overlayLayout);
        }

        View view = overlayLayout;
        if (view != null) {
            view.setBackground(new ColorDrawable(overlayColor));
        }
    }

    /**
     * Adds the mute container only to a RelativeLayout that has no child tagged "tag_mute_icon".
     * Because of that, repeated calls add at most one container. The container receives
     * muteIconRule and muteIconMargin, and holds a rounded background and the speaker icon, both
     * centered by the same rule verb.
     */
    private final void setupMuteIcon(final View resource) {
        if (resource == null) return;

        if (!(resource instanceof RelativeLayout)) {
            return;
        }

        Iterator<View> iterator = ViewGroupKt.getChildren((ViewGroup) resource).iterator();
        while (true) {
            if (!iterator.hasNext()) break;
            View view = iterator.next();
            // The tag is the only marker used to detect an existing container; it is set further
            // down in this method.
            boolean isMuteIcon = Intrinsics.areEqual(view.getTag(), "tag_mute_icon");
            if (!isMuteIcon) {
                continue;
            }

            return;
        }

        Resources resources = this.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // Scales cornerRadius for the RoundedImageView radii; e.g. a radius of 8 at density 3
        // gives corners of 24.
        float density = resources.getDisplayMetrics().density;

        // 1. add mute layout to RelativeLayout
        RelativeLayout muteLayout = new RelativeLayout(this.context);
        ((RelativeLayout) resource).addView(muteLayout, -2, -2);
        ViewGroup.LayoutParams layoutParams = muteLayout.getLayoutParams();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (!(layoutParams instanceof RelativeLayout.LayoutParams) ? null : layoutParams);
        if (lp != null) {
            lp.addRule(muteIconRule);
        }

        ViewGroup.LayoutParams layoutParams2 = muteLayout.getLayoutParams();
        // RelativeLayout.LayoutParams extends MarginLayoutParams, so this cast succeeds whenever
        // the one above did.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) (!(layoutParams2 instanceof ViewGroup.MarginLayoutParams) ? null : layoutParams2);
        if (mlp != null) {
            mlp.setMargins((int) muteIconMargin, (int) muteIconMargin, (int) muteIconMargin, (int) muteIconMargin);
        }

        // Setting the tag here is what stops later calls from adding a second container.
        muteLayout.setTag("tag_mute_icon");
        // Keeps a handle so the background and icon below can be added to this container.
        muteContainer = muteLayout;

        // background rounded corner
        RoundedImageView bg = new RoundedImageView(this.context);
        bg.setCornerRadius(cornerRadius * density, cornerRadius * density, cornerRadius * density, cornerRadius * density);
        bg.setImageDrawable(new ColorDrawable(ContextCompat.getColor(bg.getContext(), R.color.black_alpha)));
        RelativeLayout relativeLayout = muteContainer;
        if (relativeLayout != null) {
            relativeLayout.addView(bg);
        }
        // The background square uses cornerRadius pixels without density scaling, while its corner
        // radii above are scaled.
        bg.getLayoutParams().width = (int) cornerRadius;
        bg.getLayoutParams().height = (int) cornerRadius;

        ViewGroup.LayoutParams layoutParams3 = bg.getLayoutParams();
        RelativeLayout.LayoutParams bgLayoutParams =
                (RelativeLayout.LayoutParams) (!(layoutParams3 instanceof RelativeLayout.LayoutParams) ? null : layoutParams3);
        if (bgLayoutParams != null) {
            bgLayoutParams.addRule(13);
        }

        // icon
        ImageView imageView = new ImageView(this.context);
        // Starts with the speaker-high drawable; mute() and unmute() later swap this image through
        // muteIcon.
        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_speaker_high));
        imageView.setImageTintList(ContextCompat.getColorStateList(imageView.getContext(), R.color.white));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout relativeLayout2 = muteContainer;
        if (relativeLayout2 != null) {
            relativeLayout2.addView(imageView);
        }
        // Sized to muteIconSize pixels; the default of 0 gives the icon no visible area.
        imageView.getLayoutParams().width = (int) muteIconSize;
        imageView.getLayoutParams().height = (int) muteIconSize;

        ViewGroup.LayoutParams layoutParams4 = imageView.getLayoutParams();
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) (!(layoutParams4 instanceof RelativeLayout.LayoutParams) ? null : layoutParams4);
        if (lp2 != null) {
            lp2.addRule(13);
        }


        // Stored only after the icon is attached, so mute() and unmute() affect nothing until this
        // runs.
        muteIcon = imageView;
    }

    /**
     * updateControls(), scheduleHide() and the end of the show fade call this to decide whether to
     * post the auto-hide. A failure therefore just leaves the controls up.
     */
    @Override
    public boolean isPlaying() {
        boolean result = false;
        // Any exception from the base check counts as false
        try {
            result = super.isPlaying();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Function2<? super View, ? super MotionEvent, Boolean> function2 = this.overwriteTouchListener;
        if (function2 != null) {
            return function2.invoke(v, event).booleanValue();
        }
        return super.onTouch(v, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        try {
            SurfaceHolder h = this.surfaceHolder;
            if (!Intrinsics.areEqual(h, holder)) {
                this.surfaceHolder = holder;
                holder.setType(3);
                this.surfaceHolder.addCallback(this);
            }
            super.surfaceCreated(holder);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.surfaceDestroyed(holder);
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void init() {
        super.init();

        ImageButton imgFullscreen = imgfullscreen;
        Intrinsics.checkNotNullExpressionValue(imgFullscreen, "imgfullscreen");
        // The base fullscreen button stays hidden and does nothing, so this layout offers no
        // fullscreen toggle.
        imgFullscreen.setVisibility(View.INVISIBLE);
        imgfullscreen.setOnClickListener(null);

        Context context = this.context;
        Intrinsics.checkNotNullExpressionValue(context, "context");
        Resources resources = context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        float density = resources.getDisplayMetrics().density;

        // create play button
        ImageButton imageButton = new ImageButton(this.context);
        ColorDrawable d1 = new ColorDrawable(ContextCompat.getColor(imageButton.getContext(), R.color.clear));
        imageButton.setBackground(d1);
        imageButton.setOnClickListener(new View.OnClickListener() {
            // Forwards clicks to playIconListener as read at click time, so a later
            // setPlayIconBtnListener() takes effect without rebuilding.
            @Override
            public final void onClick(View v) {
                View.OnClickListener onClickListener = CustomFullscreenVideoLayout.this.playIconListener;
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        imageButton.setImageDrawable(ContextCompat.getDrawable(imageButton.getContext(), R.drawable.ic_play));
        imageButton.setImageTintList(ContextCompat.getColorStateList(imageButton.getContext(), R.color.white));
        // Stays GONE until showControls() shows it, and it does so only when a play icon listener is set.
        imageButton.setVisibility(View.GONE);
        // 16 dp of padding on every side; at density 2 that is 32 px.
        int px = (int) (16 * density);
        imageButton.setPadding(px, px, px, px);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playButton = imageButton;

        // create overlay layout
        RelativeLayout overlayLayout = new RelativeLayout(this.context);
        // Uses overlayColor as it stands during init(); applyInitialState() later repaints the
        // overlay with the attribute color.
        ColorDrawable bgOverlay = new ColorDrawable(overlayColor);
        overlayLayout.setBackground(bgOverlay);
        overlayLayout.setVisibility(View.GONE);
        // The play button must be added before its size is set, because addView() creates the
        // params changed below.
        overlayLayout.addView(playButton);
        this.overlayLayout = overlayLayout;

        if (playButton != null) {
            // 72 dp square; at density 3 that is 216 px.
            playButton.getLayoutParams().width = (int) (72 * density);
            playButton.getLayoutParams().height = (int) (72 * density);

            ViewGroup.LayoutParams layoutParams = playButton.getLayoutParams();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (!(layoutParams instanceof RelativeLayout.LayoutParams) ? null : layoutParams);
            if (lp != null) {
                lp.addRule(13);
            }
        }

        // create button back
        ImageButton imageButton2 = new ImageButton(new ContextThemeWrapper(this.context, R.style.common_header_back_button), null, 0);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            // Reads backBtnListener at click time; showControls() shows the button only while that
            // field is non-null.
            @Override
            public final void onClick(View v) {
                View.OnClickListener onClickListener = CustomFullscreenVideoLayout.this.backBtnListener;
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        imageButton2.setImageTintList(ContextCompat.getColorStateList(imageButton2.getContext(), R.color.white));
        // Hidden until showControls() finds a back listener set.
        imageButton2.setVisibility(View.GONE);
        backButton = imageButton2;

        // get controller video layout
        View resource = this.videoControlsView;
        Intrinsics.checkNotNullExpressionValue(resource, "videoControlsView");
        ViewParent parent = resource.getParent();
        // If videoControlsView has no ViewGroup parent, n stays 0, the loop is skipped and neither
        // the overlay nor the back button is attached.
        if (!(parent instanceof ViewGroup)) {
            parent = null;
        }
        ViewGroup viewGroup = (ViewGroup) parent;
        int n = 0;
        if (viewGroup != null) {
            n = viewGroup.getChildCount();
        }
        int i = 0;
        while (i < n) {
            // Looks for the index of videoControlsView among its siblings. Inserting at that index
            // pushes the controls one slot later, so the overlay draws beneath them.
            if (!Intrinsics.areEqual(this.videoControlsView, viewGroup != null ? viewGroup.getChildAt(i) : null)) {
                ++i;
            } else {
                if (viewGroup != null) {
                    // The overlay covers the whole parent.
                    viewGroup.addView(overlayLayout, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                break;
            }
        }


        // Back button size and margin come from the application-wide resources held by
        // CustomApplication.appContext.
        int backButtonSize = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.common_header_back_button_size);

        int backButtonMargin = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.common_header_back_button_margin);

        if (viewGroup != null) {
            // Appended after all existing children with the square size passed as width and
            // height.
            viewGroup.addView(backButton, backButtonSize, backButtonSize);
        }

        ImageButton imageButton1 = backButton;
        ViewGroup.LayoutParams layoutParams5 = imageButton1 != null ? imageButton1.getLayoutParams() : null;
        ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) (!(layoutParams5 instanceof ViewGroup.MarginLayoutParams) ? null : layoutParams5);
        if (lp2 != null) {
            lp2.setMargins(
                    backButtonMargin,
                    backButtonMargin,
                    backButtonMargin,
                    backButtonMargin);
        }

        // Sets the base play button to a fixed resource size so its icon fits inside.
        int playIconSize = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.fullscreen_video_layout_img_play_icon_size);

        ImageButton imageButton3 = this.imgplay;
        if (imageButton3 != null) {
            ViewGroup.LayoutParams layoutParams6 = imageButton3.getLayoutParams();
            if (layoutParams6 != null) {
                layoutParams6.width = playIconSize;
                layoutParams6.height = playIconSize;
            }
        }
        ImageButton imgPlay = this.imgplay;
        if (imgPlay != null) {
            imgPlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Playback starts only when a guard is set and the first value it returns is true. With no
     * guard, the result stays null and the method returns without starting. Example: (false,
     * "text") shows a short toast of the text, while (false, "") or a null message returns
     * silently.
     */
    @Override
    public void start() {
        Pair<Boolean, String> playbackGuardResult = null;
        PlaybackGuard playbackGuard = this.playbackGuard;
        if (playbackGuard != null) {
            playbackGuardResult = playbackGuard.checkPlayback();
        }

        if (playbackGuardResult != null && playbackGuardResult.getFirst().booleanValue()) {
            super.start();
            return;
        }
        String message = playbackGuardResult != null ? playbackGuardResult.getSecond() : null;
        boolean b = message == null || message.length() == 0 ? true : false;
        if (b) {
            return; // do nothing
        } else {
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();

            return;
        }
    }

    @Override
    protected void tryToPrepare() {
        super.tryToPrepare();

        if (showControls) {
            if (this.videoControlsView == null) return;
            this.videoControlsView.setVisibility(View.INVISIBLE);
        } else {
            if (this.videoControlsView == null) return;
            this.videoControlsView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateControls() {
        // Each update cancels any pending auto-hide and re-posts it only while playing. It then
        // sets the pause drawable when the state is STARTED and the play drawable otherwise.
        // imgplay and the overlay playButton always get the same drawable.
        super.updateControls();

        // Reset auto-hide timer
        View view = this.videoControlsView;
        if (view != null) {
            view.removeCallbacks(hideRunnable);
        }

        if (isPlaying()) {
            View view2 = this.videoControlsView;
            if (view2 != null) {
                // The hide is scheduled only when isPlaying() is true. Otherwise any pending hide has just
                // been cancelled and the controls stay up.
                view2.postDelayed(hideRunnable, hideDelay);
            }
        }

        int image = getCurrentState() == FullscreenVideoView.State.STARTED ? R.drawable.ic_pause : R.drawable.ic_play;
        ImageButton imageButton = this.imgplay;
        if (imageButton != null) {
            imageButton.setImageResource(image);
        }

        ImageButton imageButton2 = this.imgplay;
        if (imageButton2 != null) {
            // Clears the base button's background so only the icon is drawn.
            imageButton2.setBackgroundDrawable(null);
        }

        if (playButton != null) {
            playButton.setImageDrawable(ContextCompat.getDrawable(this.context, image));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        View view = this.videoControlsView;
        if (view != null) {
            view.removeCallbacks(hideRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Calls hideControls() only when detachedByFullscreen is false, before the view is detached.
        if (!detachedByFullscreen) {
            // hideControls() also removes any pending hideRunnable from videoControlsView, unless
            // a fade is already in progress.
            hideControls();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Switches only the base surfaceView between VISIBLE and GONE; the controls and overlay are
     * unaffected.
     */
    public final void setSurfaceVisibility(boolean visible) {
        SurfaceView surfaceView = this.surfaceView;
        if (surfaceView != null) {
            surfaceView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    public final boolean isOverlayVisible() {
        // True from the start of showControls() until the hide fade ends, including while the
        // overlay is still fading out.
        View view = overlayLayout;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public final boolean isPlaybackCompleted() {
        FullscreenVideoView.State currentState = this.currentState;
        return currentState == FullscreenVideoView.State.PLAYBACKCOMPLETED;
    }

    /**
     * True for PREPARED, STARTED, PLAYBACKCOMPLETED and PAUSED; every other state gives false.
     */
    public final boolean isPlaybackActive() {
        FullscreenVideoView.State currentState = this.currentState;
        FullscreenVideoView.State elements[] = new FullscreenVideoView.State[]{
                FullscreenVideoView.State.PREPARED,
                FullscreenVideoView.State.STARTED,
                FullscreenVideoView.State.PLAYBACKCOMPLETED,
                FullscreenVideoView.State.PAUSED
        };
        return CollectionsKt.listOf(elements).contains(currentState);
    }

    /**
     * The states from which resetIfStopped re-runs reset() and reapplies the attribute state.
     */
    public final boolean isIdleOrStopped() {
        FullscreenVideoView.State currentState = this.currentState;
        FullscreenVideoView.State elements[] = new FullscreenVideoView.State[]{
                FullscreenVideoView.State.IDLE,
                FullscreenVideoView.State.INITIALIZED,
                FullscreenVideoView.State.STOPPED,
                FullscreenVideoView.State.END,
                FullscreenVideoView.State.ERROR
        };
        return CollectionsKt.listOf(elements).contains(currentState);
    }

    /**
     * Sets both channel volumes to 0 and shows the speaker-off icon. With no player, only the icon
     * changes, and with no mute icon, only the volume changes.
     */
    public final void mute() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
        }
        ImageView imageView = muteIcon;
        if (imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_speaker_off));
        }
    }

    /**
     * Does nothing while a fade is running. Otherwise it restarts the timer under the same isPlaying()
     * condition as updateControls().
     */
    public final void scheduleHide() {
        // Skipped during a fade. The end of a show fade posts the timer itself when playing.
        if (animating) {
            return;
        }

        View view = this.videoControlsView;
        if (view != null) {
            view.removeCallbacks(hideRunnable);
        }

        if (isPlaying()) {
            View view2 = this.videoControlsView;
            if (view2 != null) {
                view2.postDelayed(hideRunnable, hideDelay);
            }
        }
    }

    public final void resetIfStopped() {
        // Acts only in the states listed by isIdleOrStopped(). After reset(), applyInitialState()
        // restores the attribute-driven visibility and colors, and the tag check in
        // setupMuteIcon() keeps the mute container from being duplicated.
        if (!isIdleOrStopped()) {
            return;
        } else {
            reset();
            applyInitialState();
        }
    }

    /**
     * Public entry to hideControls(), with the same early return while a fade is running.
     */
    public final void hideControlsNow() {
        hideControls();
    }

    /**
     * Restores full volume on both channels and shows the speaker-high icon; each part is skipped
     * when its object is null.
     */
    public final void unmute() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1f, 1f);
        }

        ImageView imageView = muteIcon;
        if (imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_speaker_high));
        }
    }

    /**
     * Stores the guard that start() consults; passing null blocks every later start().
     */
    public final void setCustomFullscreenVideoListener(PlaybackGuard listener) {
        playbackGuard = listener;
    }

    public final void setBackBtnListener(View.OnClickListener backBtnListener) {
        // A null listener fails this check and throws, so the back button cannot be disabled
        // through this setter.
        Intrinsics.checkNotNullParameter(backBtnListener, "listener");
        this.backBtnListener = backBtnListener;
    }

    public final void setPlayIconBtnListener(View.OnClickListener listener) {
        // A null listener is accepted; showControls() then keeps the overlay play button hidden,
        // while imgplay is still made invisible below.
        playIconListener = listener;
        ImageButton imageButton = this.imgplay;
        Intrinsics.checkNotNullExpressionValue(imageButton, "imgplay");
        // Intrinsics.checkNotNullExpressionValue asserts imgplay is non-null, so this must run after the base view setup.
        imageButton.setVisibility(View.INVISIBLE);
    }

    public final void setOnOverwriteTouchListener(
            Function2<? super View, ? super MotionEvent, Boolean> onOverwriteTouchListener) {
        overwriteTouchListener = onOverwriteTouchListener;
    }

    @Override
    public void showControls() {
        if (this.animating) {
            return;
        } else {
            animating = true;
        }

        if (this.videoControlsView != null) {
            this.videoControlsView.setAlpha(0f);
        }
        // With showControls false, the controls keep their GONE or INVISIBLE state and only their
        // alpha is animated.
        if (showControls) {
            if (this.videoControlsView != null) {
                this.videoControlsView.setVisibility(View.VISIBLE);
            }
        }

        View view = this.videoControlsView;
        if (view != null) {
            ViewPropertyAnimator animate = view.animate();
            if (animate != null) {
                ViewPropertyAnimator alpha = animate.alpha(1.0f);
                if (alpha != null) {
                    ViewPropertyAnimator duration1 = alpha.setDuration(250L);
                    if (duration1 != null) {
                        duration1.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A cancelled fade does not reach this point, so animating stays
                                // true and later show or hide calls keep returning early.
                                CustomFullscreenVideoLayout.this.animating = false;
                                if (CustomFullscreenVideoLayout.this.isPlaying()) {
                                    View view = CustomFullscreenVideoLayout.this.videoControlsView;
                                    if (view != null) {
                                        view.postDelayed(CustomFullscreenVideoLayout.this.hideRunnable, CustomFullscreenVideoLayout.this.hideDelay);
                                    }
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            }
        }

        if (overlayLayout != null) {
            overlayLayout.setAlpha(0f);
        }
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.VISIBLE);
        }

        View view2 = overlayLayout;
        if (view2 != null) {
            ViewPropertyAnimator animate2 = view2.animate();
            if (animate2 != null) {
                ViewPropertyAnimator alpha2 = animate2.alpha(1.0f);
                if (alpha2 != null) {
                    alpha2.setDuration(250L);
                }
            }
        }

        if (this.backBtnListener != null) {
            if (backButton != null) {
                backButton.setAlpha(0f);
            }
            if (this.backButton != null) {
                this.backButton.setVisibility(View.VISIBLE);
            }
            ImageButton imageButton = this.backButton;
            if (imageButton != null) {
                ViewPropertyAnimator animate3 = imageButton.animate();
                if (animate3 != null) {
                    ViewPropertyAnimator alpha3 = animate3.alpha(1.0f);
                    if (alpha3 != null) {
                        ViewPropertyAnimator duration3 = alpha3.setDuration(250L);
                    }
                }
            }
        }

        if (this.playIconListener != null) {
            if (playButton != null) {
                playButton.setAlpha(0f);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            ImageButton imageButton2 = playButton;
            if (imageButton2 != null) {
                ViewPropertyAnimator animate4 = imageButton2.animate();
                if (animate4 != null) {
                    ViewPropertyAnimator alpha4 = animate4.alpha(1.0f);
                    if (alpha4 != null) {
                        ViewPropertyAnimator duration4 = alpha4.setDuration(250L);
                    }
                }
            }
        }
    }

    @Override
    public void hideControls() {
        if (animating) {
            return;
        }

        View view = this.videoControlsView;
        animating = true;

        if (view != null) {
            view.removeCallbacks(hideRunnable);
        }

        View view2 = this.videoControlsView;
        if (view2 != null) {
            ViewPropertyAnimator animate = view2.animate();
            if (animate != null) {
                ViewPropertyAnimator alpha = animate.alpha(0f);
                if (alpha != null) {
                    ViewPropertyAnimator duration1 = alpha.setDuration(250L);
                    if (duration1 != null) {
                        duration1.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                CustomFullscreenVideoLayout.this.animating = false;
                                // The controls become INVISIBLE only when showControls is true;
                                // otherwise they keep their GONE state.
                                if (CustomFullscreenVideoLayout.this.showControls) {
                                    View view = CustomFullscreenVideoLayout.this.videoControlsView;
                                    if (view != null) {
                                        view.setVisibility(View.INVISIBLE);
                                    }
                                }

                                // The overlay, back button and play button are all set GONE here,
                                // whichever of them showControls() made visible.
                                if (overlayLayout != null) {
                                    overlayLayout.setVisibility(View.GONE);
                                }
                                if (backButton != null) {
                                    backButton.setVisibility(View.GONE);
                                }
                                if (playButton != null) {
                                    playButton.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            }
        }

        View view3 = overlayLayout;
        if (view3 != null) {
            ViewPropertyAnimator animate2 = view3.animate();
            if (animate2 != null) {
                ViewPropertyAnimator alpha2 = animate2.alpha(0f);
                if (alpha2 != null) {
                    ViewPropertyAnimator duration2 = alpha2.setDuration(250L);
                }
            }
        }

        ImageButton imageButton = backButton;
        if (imageButton != null) {
            ViewPropertyAnimator animate3 = imageButton.animate();
            if (animate3 != null) {
                ViewPropertyAnimator alpha3 = animate3.alpha(0f);
                if (alpha3 != null) {
                    ViewPropertyAnimator duration3 = alpha3.setDuration(250L);
                }
            }
        }

        ImageButton imageButton2 = playButton;
        if (imageButton2 != null) {
            ViewPropertyAnimator animate4 = imageButton2.animate();
            if (animate4 != null) {
                ViewPropertyAnimator alpha4 = animate4.alpha(0f);
                if (alpha4 != null) {
                    ViewPropertyAnimator duration4 = alpha4.setDuration(250L);
                }
            }
        }
    }

    /**
     * The first value allows start() to proceed; the second is a message shown as a short toast
     * when playback is refused and the message is non-empty.
     */
    public interface PlaybackGuard {
        Pair<Boolean, String> checkPlayback();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
