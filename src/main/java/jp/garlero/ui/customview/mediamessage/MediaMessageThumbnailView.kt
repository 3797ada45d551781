/*
 * Builds message-attachment thumbnail views for sound, movie and image media. The two companion
 * factories create a view, inflate its layout through bindThumbnail, and switch on the overlay
 * icons, duration labels and play icons that match the media type and ThumbnailType. Only after
 * that does a callback put the image in place, either a ready bitmap or a Glide load from a URL.
 * Both paths share a 500 ms tap guard. Size setters adjust the inflated image view afterwards and
 * work only once a factory has inflated the layout.
 */
package jp.garlero.ui.customview.mediamessage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.qhutch.elevationimageview.ElevationImageView
import jp.garlero.R
import jp.garlero.util.app.CustomApplication
import media.MediaType
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Open so a subclass can be returned from createThumbnail; the constructors do not inflate
 * anything, so a view built directly stays empty until bindThumbnail runs.
 */
open class MediaMessageThumbnailView : ConstraintLayout {

    /**
     * Picks which overlay set bindThumbnail shows: SMALL_ICON uses the ForSmall views, PERMANENT
     * the speaker icon, MAIL shrinks the movie play icon, and PREVIEW falls into the default
     * branches.
     */
    enum class ThumbnailType {
        MAIL, SMALL_ICON, PREVIEW, PERMANENT
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Tap guard shared by both click listeners: a tap clears it and a delayed task sets it back,
     * so a second tap within 500 ms is ignored.
     */
    protected var isButtonEnabled = true

    companion object {

        /**
         * The bitmap is applied only when bindThumbnail reaches its success callback, which
         * happens only for movie and image types; a null bitmap leaves the image view untouched.
         */
        fun createBitmapThumbnail(
            context: Context,
            bitmap: Bitmap?,
            mediaType: MediaType,
            duration: Int?,
            type: ThumbnailType,
            isEnabled: Boolean,
            onClickListener: View.OnClickListener?
        ): MediaMessageThumbnailView {
            val view = MediaMessageThumbnailView(context)
            view.bindThumbnail(
                mediaType, duration, type, isEnabled, onClickListener
            ) {
                bitmap?.let {
                    view.findViewById<ImageView>(R.id.mediaThumbnailIv).apply {
                        visibility = View.VISIBLE
                        setImageBitmap(it)
                    }
                }
            }
            return view
        }

        fun createThumbnail(
            context: Context,
            url: String?,
            mediaType: MediaType,
            duration: Int?,
            rounded: Boolean,
            type: ThumbnailType,
            isEnabled: Boolean,
            isMail: Boolean,
            soundDuration: Long? = null,
            onClickListener: View.OnClickListener?
        ): MediaMessageThumbnailView {

            // A MAIL thumbnail of a sound message skips bindThumbnail and the image load entirely
            // and gets the sound-mail view with its own debounced click handler.
            if (type === ThumbnailType.MAIL && mediaType === MediaType.SOUND_MESSAGE) {
                val view = MediaMessageThumbnailSoundMailView(context)
                view.bindSoundMessage(isMail, duration, soundDuration)
                view.setOnClickListener {
                    if (view.isButtonEnabled) {
                        view.isButtonEnabled = false
                        onClickListener?.onClick(it)
                        // Handler() binds to the looper of the thread running the click, which is
                        // the main thread, so the flag is reset there after 500 ms.
                        Handler().postDelayed({ view.isButtonEnabled = true }, 500)
                    }
                }
                return view
            } else {
                val view = MediaMessageThumbnailView(context)
                view.bindThumbnail(
                    mediaType,
                    duration,
                    type,
                    isEnabled,
                    onClickListener
                ) {
                    // Made visible before loading so the gray placeholder or background shows
                    // while Glide works or after a failure.
                    view.findViewById<ImageView>(R.id.mediaThumbnailIv).apply {
                        visibility = View.VISIBLE
                    }
                    // isEnabled is passed as the cancel flag, so when it is true no request is
                    // made and the failure lambda runs at once.
                    view.loadThumbnail(
                        url,
                        view.findViewById(R.id.mediaThumbnailIv),
                        rounded,
                        isEnabled,
                        failure = {
                            if (type != ThumbnailType.SMALL_ICON) {
                                // Inside this lambda, it is the root view handed to the
                                // bindThumbnail callback; SMALL_ICON shows the small error view,
                                // other types the full one, and all play icons and second labels
                                // are hidden either way.
                                it.findViewById<View>(R.id.errorView).visibility = View.VISIBLE
                                it.findViewById<View>(R.id.errorViewForSmall).visibility = View.GONE
                            } else {
                                it.findViewById<View>(R.id.errorView).visibility = View.GONE
                                it.findViewById<View>(R.id.errorViewForSmall).visibility =
                                    View.VISIBLE
                            }
                            it.findViewById<View>(R.id.moviePlayIcon).visibility = View.GONE
                            it.findViewById<View>(R.id.moviePlayIconForSmall).visibility = View.GONE
                            it.findViewById<View>(R.id.movieSecondsTv).visibility = View.GONE
                            it.findViewById<View>(R.id.movieSecondsForSmall).visibility = View.GONE
                        }
                    )
                }
                return view
            }
        }
    }

    // When cancel is set, nothing is loaded and the failure callback runs instead.
    private fun loadThumbnail(
        attachmentUrl: String?,
        imageView: ImageView?,
        rounded: Boolean = true,
        cancel: Boolean,
        success: (() -> Unit)? = null,
        failure: (() -> Unit)? = null
    ) {
        // An empty or null URL, a missing image view or a set cancel flag all take the else
        // branch.
        if (!attachmentUrl.isNullOrEmpty()
            && imageView != null
            && cancel.not()
        ) {
            // Both callbacks return false so Glide still applies the loaded drawable or error
            // result to the target after notifying.
            val listener: RequestListener<Drawable> =
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        failure?.invoke()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        success?.invoke()
                        return false
                    }
                }
            // Gray placeholder shown until the request finishes.
            val colorDrawable = ColorDrawable(Color.GRAY)
            if (rounded) {
                // RoundedCorners(60) rounds the decoded bitmap with a 60 pixel radius before
                // display.
                Glide.with(context).load(attachmentUrl)
                    .transform(RoundedCorners(60))
                    .listener(listener).placeholder(colorDrawable).into(imageView!!)
            } else {
                Glide.with(context).load(attachmentUrl)
                    .listener(listener).placeholder(colorDrawable).into(imageView!!)
            }
        } else {
            // Gray background stands in for the image when nothing is loaded.
            imageView?.setBackgroundColor(Color.GRAY)
            failure?.invoke()
        }
    }

    /**
     * Splits a count into remainder and whole sixties: 125 gives s = 5 and m = 2, which the string
     * resource formats.
     */
    private fun formatElapsedTime(duration: Int): String {
        val s = duration % 60
        val m = (duration - s) / 60
        return context.getString(R.string.media_message_preview_view_elapsed_time, m, s)
    }

    private fun bindThumbnail(
        mediaType: MediaType,
        duration: Int?,
        type: ThumbnailType,
        isEnabled: Boolean,
        onClickListener: View.OnClickListener?,
        success: ((View) -> Unit)?
    ) {
        // Attaches the layout to this view; calling bindThumbnail twice would inflate a second
        // copy, and every later findViewById returns the first match.
        inflate(context, R.layout.view_media_message_thumbnail, this)
        findViewById<ConstraintLayout>(R.id.myRootView).setOnClickListener {
            if (isButtonEnabled) {
                isButtonEnabled = false
                onClickListener?.onClick(it)
                Handler().postDelayed({ isButtonEnabled = true }, 500)
            }
        }
        // Cleared so that only the branches below decide the image view's background.
        findViewById<ImageView>(R.id.mediaThumbnailIv)?.background = null
        when (mediaType) {
            MediaType.SOUND_MESSAGE -> {

                // Small sound icons get a rounded background, the small play icon sized to a 0.3
                // height percent of the root, and the small seconds label.
                if (type === ThumbnailType.SMALL_ICON) {
                    findViewById<ImageView>(R.id.mediaThumbnailIv).background = ContextCompat.getDrawable(context,
                        R.drawable.shape_rounded_corners_disable)
                    findViewById<ImageView>(R.id.mediaThumbnailIv).visibility = View.VISIBLE
                    findViewById<ElevationImageView>(R.id.moviePlayIconForSmall)?.visibility =
                        View.VISIBLE
                    val constraintSet2 = ConstraintSet()
                    constraintSet2.clone(findViewById<ConstraintLayout>(R.id.myRootView))
                    constraintSet2.constrainPercentHeight(R.id.moviePlayIconForSmall, 0.3f)
                    constraintSet2.applyTo(findViewById<ConstraintLayout>(R.id.myRootView))

                    findViewById<TextView>(R.id.movieSecondsForSmall)?.visibility = View.VISIBLE

                    // The label is made visible even when duration is null, in which case its text
                    // stays as inflated.
                    duration?.let {
                        findViewById<TextView>(R.id.movieSecondsForSmall)?.text =
                            formatElapsedTime(it)
                    }
                } else if (type === ThumbnailType.PERMANENT) {
                    findViewById<ImageView>(R.id.speakerIcon)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.permanentSeconds)?.visibility = View.VISIBLE
                    duration?.let {
                        findViewById<TextView>(R.id.permanentSeconds)?.text =
                            formatElapsedTime(it)
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.previewLayout)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.previewSeconds)?.visibility = View.VISIBLE

                    duration?.let {
                        findViewById<TextView>(R.id.previewSeconds)?.text =
                            formatElapsedTime(it)
                    }
                }

                // The duration view for the matching size is shown only when enabled.
                if (isEnabled) {
                    // This local shadows the duration parameter and holds the TextView instead.
                    val duration =
                        if (type === ThumbnailType.SMALL_ICON) findViewById<TextView>(R.id.durationForSmall) else findViewById<TextView>(
                            R.id.duration)
                    duration?.let {
                        it.visibility = View.VISIBLE
                    }
                }
                // Sound messages return here, so the success callback and any image load never run
                // for them.
                return
            }
            MediaType.MOVIE_MESSAGE -> {
                // Non-small movies use the full play icon and seconds label; MAIL additionally
                // sets the play icon's height percent to 0.15.
                if (type !== ThumbnailType.SMALL_ICON) {
                    findViewById<ElevationImageView>(R.id.moviePlayIcon)?.visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.movieSecondsTv)?.visibility = View.VISIBLE

                    duration?.let {
                        findViewById<TextView>(R.id.movieSecondsTv)?.text = formatElapsedTime(it)
                    }

                    if (type === ThumbnailType.MAIL) {
                        val constraintSet1 = ConstraintSet()
                        constraintSet1.clone(findViewById<ConstraintLayout>(R.id.myRootView))
                        constraintSet1.constrainPercentHeight(R.id.moviePlayIcon, 0.15f)
                        constraintSet1.applyTo(findViewById<ConstraintLayout>(R.id.myRootView))
                    }
                } else {
                    // Small movies use the small play icon at a 0.15 height percent and a black
                    // background behind the image.
                    findViewById<ElevationImageView>(R.id.moviePlayIconForSmall)?.visibility =
                        View.VISIBLE
                    val constraintSet2 = ConstraintSet()
                    constraintSet2.clone(findViewById<ConstraintLayout>(R.id.myRootView))
                    constraintSet2.constrainPercentHeight(R.id.moviePlayIconForSmall, 0.15f)
                    constraintSet2.applyTo(findViewById<ConstraintLayout>(R.id.myRootView))

                    // The color is resolved through the application context rather than the view's
                    // context.
                    findViewById<ImageView>(R.id.mediaThumbnailIv)?.setBackgroundColor(
                        ContextCompat.getColor(CustomApplication.appContext, R.color.black))

                    findViewById<TextView>(R.id.movieSecondsForSmall)?.visibility = View.VISIBLE

                    duration?.let {
                        findViewById<TextView>(R.id.movieSecondsForSmall)?.text =
                            formatElapsedTime(it)
                    }
                }
            }
            // Images need no overlay and fall through to the success callback.
            MediaType.IMAGE_MESSAGE -> {

            }
            else -> return
        }

        // The callback gets the inflated root, which createThumbnail's failure lambda uses to find
        // the error views.
        val rootView: ConstraintLayout? = findViewById(R.id.myRootView)
        rootView?.let { success?.invoke(it) }
    }

    /**
     * Replaces the root's params outright, so any margins or constraints it had from the layout
     * are lost.
     */
    open fun setRootLayoutParams(width: Int, height: Int) {
        findViewById<ConstraintLayout>(R.id.myRootView).layoutParams =
            ConstraintLayout.LayoutParams(width, height)
    }

    /**
     * 画像サイズ調整
     */
    fun setThumbnailSize(width: Int, height: Int) {
        // Passes no maxima or original size, so no aspect-ratio resizing happens.
        setThumbnailLayoutParams(width, height)
    }


    /**
     * Passes no original size, so only the match-constraint caps are set, and those take effect
     * only for a 0 (match constraint) width or height.
     */
    fun setThumbnailMaxSize(width: Int, height: Int, maxWidth: Int?, maxHeight: Int?) {
        setThumbnailLayoutParams(width, height, maxWidth, maxHeight)
    }

    open fun setThumbnailLayoutParams(
        width: Int,
        height: Int,
        maxWidth: Int? = null,
        maxHeight: Int? = null,
        originalWidth: Int? = null,
        originalHeight: Int? = null
    ) {
        val imageView = findViewById<ImageView>(R.id.mediaThumbnailIv)
        // Fresh LayoutParams carry no constraints, so the image view loses its layout anchors each
        // time this runs.
        imageView.layoutParams = ConstraintLayout.LayoutParams(width, height)
        val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        maxWidth?.let { layoutParams.matchConstraintMaxWidth = it }
        maxHeight?.let { layoutParams.matchConstraintMaxHeight = it }
        // Fits the original aspect ratio inside the maxima with integer division: max 600x400 and
        // original 1200x1000 give height 500, which exceeds 400, so height becomes 400 and width
        // 480.
        if (maxWidth != null && maxHeight != null && originalWidth != null && originalHeight != null) {
            var resizeWidth = maxWidth
            // An originalWidth of zero throws ArithmeticException here, and an originalHeight of
            // zero does the same on the fallback line.
            var resizeHeight = ((resizeWidth * originalHeight) / originalWidth)
            if (resizeHeight > maxHeight) {
                resizeHeight = maxHeight
                resizeWidth = ((resizeHeight * originalWidth) / originalHeight)
            }
            layoutParams.width = resizeWidth
            layoutParams.height = resizeHeight
        }
    }

}
