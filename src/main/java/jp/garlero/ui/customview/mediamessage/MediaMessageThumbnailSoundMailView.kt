package jp.garlero.ui.customview.mediamessage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import jp.garlero.R
import app.model.MediaMessageController

/**
 * Shows a sound-mail message as a play button, progress spinner, duration label and speaker icon,
 * and onPlayMediaListener's callbacks switch between these states once bindSoundMessage has wired
 * the views.
 */
class MediaMessageThumbnailSoundMailView : MediaMessageThumbnailView {

    /**
     * Set only by bindSoundMessage and stays null until then.
     */
    var messageId: Long? = null
        private set
    /**
     * These four views stay null until bindSoundMessage runs, and every access uses a safe call,
     * so listener callbacks made earlier change nothing.
     */
    private var playBtn: ImageView? = null
    private var soundMessageProgressBar: ProgressBar? = null
    private var soundMessageSeconds: TextView? = null
    private var soundMessageSpeaker: ImageView? = null
    /**
     * Inner-class instance, so its callbacks update this view's own widgets rather than any other
     * view's.
     */
    val onPlayMediaListener: MediaMessageController.PlaybackListener = SoundMailPlayListener()
    /**
     * Created lazily on the first getCachedView call.
     */
    private var viewCache2: HashMap<Int, View?>? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Splits a count of seconds into whole minutes and leftover seconds for the string resource;
     * for 125 it passes 2 and 5.
     */
    private fun formatElapsedTime(elapsed: Int): String {
        val seconds = elapsed % 60
        return context.getString(
            R.string.media_message_preview_view_elapsed_time,
            (elapsed - seconds) / 60,
            seconds,
        )
    }

    /**
     * A null lookup result is stored but not trusted, so a missing id is looked up again on every
     * call.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache2 == null)
            viewCache2 = HashMap()
        var cached = viewCache2!![id]
        if (cached == null) {
            cached = findViewById(id)
            viewCache2!![id] = cached
        }
        return cached
    }

    override fun setRootLayoutParams(width: Int, height: Int) {
        (getCachedView(R.id.myRootView) as ConstraintLayout).layoutParams = ConstraintLayout.LayoutParams(width, height)
    }

    /**
     * Replaces the root's layout params, caps their match-constraint size, and when all four sizes
     * are given fits the thumbnail's aspect ratio into the max box.
     */
    override fun setThumbnailLayoutParams(
        rootWidth: Int,
        rootHeight: Int,
        maxW: Int?,
        maxH: Int?,
        thumbW: Int?,
        thumbH: Int?,
    ) {
        val root = getCachedView(R.id.myRootView) as ConstraintLayout
        root.layoutParams = ConstraintLayout.LayoutParams(rootWidth, rootHeight)
        // Same cached root view as above, so these are the params just assigned.
        val constraint = getCachedView(R.id.myRootView) as ConstraintLayout
        val constraintLayout = constraint.layoutParams as ConstraintLayout.LayoutParams
        if (maxW != null) {
            constraintLayout.matchConstraintMaxWidth = maxW
        }
        if (maxH != null) {
            constraintLayout.matchConstraintMaxHeight = maxH
        }
        if (maxW != null && maxH != null && thumbW != null && thumbH != null) {
            // Keep the thumbnail's aspect ratio inside the max bounds
            var renderW = maxW
            // Integer math: with max 300x200 and a 400x300 thumbnail, height comes to 225, which
            // is over 200, so height becomes 200 and width 200*400/300 = 266.
            var renderH = (renderW * thumbH) / thumbW
            if (renderH > maxH) {
                renderH = maxH
                renderW = (renderH * thumbW) / thumbH
            }
            // These fitted sizes override the rootWidth and rootHeight assigned above.
            constraintLayout.width = renderW
            constraintLayout.height = renderH
        }
    }

    fun bindSoundMessage(isMine: Boolean, seconds: Int?, messageId: Long?) {
        // Inflates the layout into this view on each call, so binding twice attaches a second
        // copy.
        val root = inflate(context, R.layout.view_media_message_thumbnail_sound_mail, this)
        // One layout holds both sides; isMine picks the right-hand views, otherwise the left-hand
        // ones, and only the chosen section is set visible here.
        val section = root.findViewById<View>(if (isMine) R.id.soundMessageRight else R.id.soundMessageLeft)
        section.visibility = View.VISIBLE
        this.messageId = messageId
        playBtn = root.findViewById(if (isMine) R.id.soundMessageRightPlayBtn else R.id.soundMessageLeftPlayBtn)
        soundMessageProgressBar = root.findViewById(if (isMine) R.id.soundMessageRightProgress else R.id.soundMessageLeftProgress)
        soundMessageSeconds = root.findViewById(if (isMine) R.id.soundMessageRightSeconds else R.id.soundMessageLeftSeconds)
        soundMessageSpeaker = root.findViewById(if (isMine) R.id.soundMessageRightSpeaker else R.id.soundMessageLeftSpeaker)
        // A null duration is treated as not yet known, so the listener's error state is shown,
        // which sets the label to "0:00"-style zero time instead of a length.
        if (seconds == null) {
            onPlayMediaListener.onError()
        } else {
            soundMessageSeconds?.text = formatElapsedTime(seconds)
        }
    }

    inner class SoundMailPlayListener : MediaMessageController.PlaybackListener {

        /**
         * Alert icon on the play button, spinner hidden, time reset to zero and speaker hidden.
         */
        override fun onError() {
            playBtn?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_alert_mark))
            playBtn?.visibility = View.VISIBLE
            soundMessageProgressBar?.visibility = View.GONE
            soundMessageSeconds?.text = formatElapsedTime(0)
            soundMessageSpeaker?.visibility = View.INVISIBLE
        }

        /**
         * Not part of PlaybackListener; hides the play button and shows the spinner in its place.
         */
        fun onStop() {
            playBtn?.visibility = View.GONE
            soundMessageProgressBar?.visibility = View.VISIBLE
        }

        /**
         * While playing, the time label is left alone; the time is written only when playback
         * pauses or ends here, or through onProgress(seconds).
         */
        override fun onPlay(playing: Boolean, seconds: Int) {
            // Both branches show the play button and hide the spinner, undoing what onStop set.
            playBtn?.visibility = View.VISIBLE
            soundMessageProgressBar?.visibility = View.GONE
            if (playing) {
                playBtn?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_circle))
                soundMessageSpeaker?.visibility = View.VISIBLE
            } else {
                playBtn?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_media_movie))
                soundMessageSeconds?.text = formatElapsedTime(seconds)
                soundMessageSpeaker?.visibility = View.INVISIBLE
            }
        }

        /**
         * Changes only the time label, leaving the button, spinner and speaker as they are.
         */
        override fun onProgress(seconds: Int) {
            soundMessageSeconds?.text = formatElapsedTime(seconds)
        }
    }
}
