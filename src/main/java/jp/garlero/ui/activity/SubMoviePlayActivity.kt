/*
 * Plays one sub content video for the user passed in by intent and offers a report and block menu
 * for it. createIntent packs the user and content as serializable extras, and onCreate reads them
 * back, then binds the views and starts loading. startVideo attaches the prepared, completion,
 * error, playback guard and touch listeners to the video layout, while onPause and onResume hide
 * or restore the surface. The parity of toggleCounter is shared by the tap, prepare, resume and
 * replay paths, so each of them applies the same mute or unmute choice.
 */
package jp.garlero.ui.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageButton
import android.widget.ProgressBar
import app.base.BaseActivity
import app.model2.SubContent
import app.model2.UserProfile
import jp.garlero.R
import jp.garlero.ui.activity.register.RegisterActivity
import jp.garlero.ui.customview.CustomFullscreenVideoLayout
import jp.garlero.util.app.CustomApplication
import app.util2.Logger
import app.model.CallPermitManager
import app.model.ReportDialogController
import app.model.UserActionDialogs
import app.model.UserSession
import screen.ScreenType
import utils.PlaybackSettings
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.pow
import kotlin.math.sqrt

class SubMoviePlayActivity : BaseActivity() {
    /**
     * Set in onCreate from the intent extras, and read by the menu, initViews and playSubContent,
     * so those must not run before the casts succeed.
     */
    private lateinit var mSubContent: SubContent
    private lateinit var mUser: UserProfile
    /**
     * The four view fields are bound by initViews and stay null if the layout lacks those ids,
     * which is why every use goes through a safe call.
     */
    private var progressBar: ProgressBar? = null
    private var videoLayout: CustomFullscreenVideoLayout? = null
    private var errorView: View? = null
    private var replayContainer: View? = null

    /**
     * Only its parity is read: odd means muted and even means unmuted, so 0 and 2 give the same
     * sound state.
     */
    private val toggleCounter = AtomicLong(0)

    override fun getTargetType(): Int {
        // Reports no specific screen type to BaseActivity.
        return ScreenType.NOT_DEFINED.value
    }

    fun onClickBackBtn(view: View) {
        onBackPressed()
    }

    fun onClickMenuBtn(view: View) {
        if (isDestroyed) return
        // On the viewer's own content the menu does nothing; initViews also hides the button in
        // that case.
        if (mUser.id == UserSession.getCurrentUser().id) return

        // 항목과 액션 분리
        val options: List<Pair<String, () -> Unit>> = if (mSubContent.isAlreadyReport) {
            // Already reported content drops the content report entry, leaving only user report
            // and block.
            listOf(
                Pair(
                    getString(R.string.sub_content_report_alert_report_user),
                    { UserActionDialogs.showReportWithBlockDialog(this, mUser) }
                ),
                Pair(
                    getString(R.string.sub_content_report_alert_block),
                    { UserActionDialogs.showBlockConfirm(this, mUser) }
                )
            )
        } else {
            // Not yet reported content offers three entries, so index 0 here opens the content
            // report and index 2 opens the block confirmation.
            listOf(
                Pair(
                    getString(R.string.sub_content_report_alert_report_content),
                    { ReportDialogController(this).showReportDialog(SubContent.StoriesContent(mUser, mSubContent)) }
                ),
                Pair(
                    getString(R.string.sub_content_report_alert_report_user),
                    { UserActionDialogs.showReportWithBlockDialog(this, mUser) }
                ),
                Pair(
                    getString(R.string.sub_content_report_alert_block),
                    { UserActionDialogs.showBlockConfirm(this, mUser) }
                )
            )
        }

        // title과 항목으로 Dialog 생성
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.sub_content_report_alert_title))
            .setItems(options.map { it.first }.toTypedArray()) { _, idx ->
                if (!UserSession().hasUserToken()) {
                    // Without a user token, any chosen entry opens registration instead, and the
                    // stored action is skipped.
                    startActivity(Intent(this, RegisterActivity::class.java))
                    return@setItems
                }
                // 미리 정의한 동작 실행
                options.getOrNull(idx)?.second?.invoke()
            }
            .create()

        // The dialog can be dismissed with back or by touching outside, and no action runs then.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }


    fun onClickReplayBtn(view: View) {
        // The replay overlay is hidden first; if the video is missing or already playing, nothing
        // else changes.
        replayContainer?.visibility = View.GONE
        val video = videoLayout
        if (video != null && !video.isPlaying()) {
            progressBar?.visibility = View.GONE

            // Uses the stored parity without advancing it, so pressing replay never flips the
            // mute/unmute state chosen by taps.
            if (isOddToggle()) {
                video.mute()
            } else {
                video.unmute()
            }

            // In the background, playback is not started; the replay overlay is shown again and
            // the surface hidden so the user can retry later.
            if (!CustomApplication.isInForeground()) {
                replayContainer?.visibility = View.VISIBLE
                video.setSurfaceVisibility(false)
            } else {
                video.start()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_content_play)

        try {
            // A missing extra yields null, and the cast to a non-null type then throws, so both a
            // missing value and a wrong type end in finish().
            mUser = intent.getSerializableExtra("INTENT_PARAM_USER") as UserProfile
            mSubContent = intent.getSerializableExtra("INTENT_PARAM_SUB_CONTENT") as SubContent
        } catch (e: Exception) {
            finish()
            return
        }

        // Views must be bound first, because playSubContent returns early while videoLayout is
        // null.
        initViews()
        playSubContent()
    }

    override fun onPause() {
        super.onPause()
        // The surface is hidden before pausing, and resumePlayback shows it again.
        videoLayout?.setSurfaceVisibility(false)
        if (videoLayout?.isPlaying() == true) {
            videoLayout?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Failures while resuming are only logged; the screen stays as it is.
            resumePlayback()
        } catch (e: Exception) {
            Logger.logMessage(e.message)
        }
    }

    /**
     * A counter of 0, before any tap, counts as even, so the first resume or prepare calls
     * unmute() rather than mute().
     */
    fun isOddToggle(): Boolean {
        return toggleCounter.get() % 2 > 0
    }

    /**
     * Increments first and then tests parity, so the first tap gives a count of 1 and calls
     * mute(); the second gives 2 and calls unmute(). isOddToggle reads the same counter without
     * changing it, so resume and prepare follow the last tap's choice.
     */
    fun toggleAndCheck(): Boolean {
        return toggleCounter.incrementAndGet() % 2 > 0
    }

    private fun resumePlayback() {
        // Restores the surface hidden by onPause, then applies the stored mute parity without
        // advancing it.
        videoLayout?.setSurfaceVisibility(true)

        if (isOddToggle()) {
            videoLayout?.mute()
        } else {
            videoLayout?.unmute()
        }

        // An active video restarts unless it has completed and replay is disabled; for example, a
        // finished clip with replay off stays on the replay overlay.
        if (videoLayout?.isPlaybackActive() == true) {
            if (videoLayout?.isPlaybackCompleted() == false || PlaybackSettings.INSTANCE.isReplayEnabled()) {
                replayContainer?.visibility = View.GONE
                videoLayout?.start()
            }
        } else if (videoLayout?.isIdleOrStopped() == true) {
            // An idle or stopped player is reset and the content is loaded again from its URL.
            videoLayout?.resetIfStopped()
            playSubContent()
        }
    }

    private fun playSubContent() {
        val video = videoLayout ?: return
        // The streaming URL is preferred; a null or empty value falls back to getUrl().
        val url = if (mSubContent.streamingUrl.isNullOrEmpty()) mSubContent.getUrl() else mSubContent.streamingUrl!!
        startVideo(url, video)
    }

    private fun startVideo(url: String, video: CustomFullscreenVideoLayout) {
        // Spinner shown, error and replay overlays hidden, before the new URI is set.
        progressBar?.visibility = View.VISIBLE
        errorView?.visibility = View.GONE
        replayContainer?.visibility = View.GONE
        video.visibility = View.VISIBLE

        try {
            video.setVideoURI(Uri.parse(url))
            // Once prepared, the spinner goes, the mute parity is applied, and start happens only
            // while the app is in the foreground.
            video.setOnPreparedListener {
                progressBar?.visibility = View.GONE
                if (isOddToggle()) video.mute() else video.unmute()
                if (!CustomApplication.isInForeground()) {
                    video.setSurfaceVisibility(false)
                } else {
                    video.start()
                }

            }
            // At the end, the video loops when replay is enabled; otherwise the replay overlay
            // waits for onClickReplayBtn.
            video.setOnCompletionListener {
                if (PlaybackSettings.INSTANCE.isReplayEnabled()) {
                    video.start()
                } else {
                    replayContainer?.visibility = View.VISIBLE
                }
            }
            // The surface is hidden, and the error view takes the place of the spinner and replay
            // overlay; the listener returns true.
            video.setOnErrorListener { _, _, _ ->
                video.setSurfaceVisibility(false)

                if (video.isPlaying()) {
                    video.pause()
                }
                replayContainer?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                errorView?.visibility = View.VISIBLE
                true
            }
            video.setCustomFullscreenVideoListener(object :
                CustomFullscreenVideoLayout.PlaybackGuard {
                // Returns true with a null message when CallPermitManager holds no call id;
                // otherwise false with the calling error text.
                override fun checkPlayback(): Pair<Boolean, String?> {
                    val hasCall = !CallPermitManager.getInstance().hasCallId()
                    val msg = if (hasCall) null
                    else getString(R.string.activity_call_phone_now_calling_error)
                    return Pair(hasCall, msg)
                }
            })

            // Captured by the touch listener and shared across its events; each ACTION_DOWN resets
            // them.
            var hasMoved = false
            var downPoint: Point? = null

            // touch slop 이상 움직인 경우 탭으로 처리하지 않음
            video.setOnOverwriteTouchListener { _, event ->
                if (null == event) return@setOnOverwriteTouchListener false
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        hasMoved = false
                        // Raw screen coordinates are used so the distance is measured the same way
                        // as in ACTION_MOVE.
                        downPoint = Point(event.rawX.toInt(), event.rawY.toInt())
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (!hasMoved && downPoint != null) {
                            val distance = sqrt(
                                (event.rawX - downPoint!!.x).toDouble().pow(2.0)
                                        + (event.rawY - downPoint!!.y).toDouble().pow(2.0)
                            )

                            // Euclidean distance from the down point against the scaled touch
                            // slop: from (100,100) to (106,108) is 10 px, which counts as a move
                            // if the slop is below 10.
                            val moved = distance > ViewConfiguration.get(CustomApplication.appContext)
                                .scaledTouchSlop
                            if (moved) {
                                hasMoved = true
                            }
                        }
                        // Moves are never consumed, so the layout's own handling still sees them.
                        false
                    }

                    MotionEvent.ACTION_UP -> {
                        // A gesture that passed the slop ends here and is not treated as a tap.
                        if (hasMoved) return@setOnOverwriteTouchListener false
                        // Taps before playback is active are consumed but change nothing.
                        if (!video.isPlaybackActive()) {
                            // 아무것도 하지 않음
                        } else if (!video.isPlaying()) {
                            // A paused video resumes on tap, except while the replay overlay is
                            // showing, where only the replay button restarts it.
                            if (replayContainer != null && replayContainer?.visibility == View.VISIBLE) {
                                // 다시 시작 버튼이 표시 중이면 아무것도 하지 않음
                            } else {
                                video.start()
                            }
                        } else {
                            // During playback, a tap shows the controls if hidden, or schedules
                            // their hiding if already shown.
                            if (!video.isOverlayVisible()) {
                                video.showControls()
                            } else {
                                video.scheduleHide()
                            }

                            // Only a tap during playback advances the toggle, alternating mute()
                            // and unmute() each time.
                            if (toggleAndCheck()) {
                                video.mute()
                            } else {
                                video.unmute()
                            }

                        }
                        // Every UP that is not a drag is consumed, even when it changed nothing.
                        true
                    }

                    else -> false
                }
            }

        } catch (e: Exception) {
            // A failure while setting up the source or listeners shows the error view and hides
            // the controls at once.
            Logger.logException(e)
            replayContainer?.visibility = View.GONE
            progressBar?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
            video.hideControlsNow()
        }
    }

    fun initViews() {
        if (mUser.id == UserSession.getCurrentUser().id) {
            // Hides the menu button for one's own content, matching the early return in
            // onClickMenuBtn.
            findViewById<View>(R.id.menuBtn)?.visibility = View.INVISIBLE
        }
        videoLayout = findViewById(R.id.videoLayout)
        errorView = findViewById(R.id.errorView)
        progressBar = findViewById(R.id.storiesProgress)
        replayContainer = findViewById(R.id.replayButtonContainer)
        val replayButton = findViewById<ImageButton>(R.id.replayButton)
    }

    companion object {
        /**
         * Returns null unless both the content and the user are present; the extra keys match
         * those read in onCreate.
         */
        fun createIntent(context: Context, subContent: SubContent?, user: UserProfile?): Intent? {
            if (subContent == null) return null
            if (user == null) return null
            return Intent(context, SubMoviePlayActivity::class.java).apply {
                putExtra("INTENT_PARAM_USER", user)
                putExtra("INTENT_PARAM_SUB_CONTENT", subContent)
            }
        }
    }
}
