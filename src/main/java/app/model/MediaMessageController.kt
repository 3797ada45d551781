/*
 * Drives the media-message panel of a chat screen: kept media slots, a draft preview, sending
 * images, sounds and composed movies, and opening received media once the right to view it is
 * bought. initialize must run first, because it binds the views and the main-thread handler that
 * the property setters, compose callbacks and progress tasks all use. A send goes from the
 * preview's onSend through loadMediaFile and UploadLoaderCallbacks (upload, optional copy into the
 * kept-media folder) to loadMediaAsync and MediaSendLoaderCallback, with one shared progress
 * dialog held in alertDialog. Receiving goes from onMediaMessageClick through
 * MediaConfirmLoaderCallback or MediaUrlLoaderCallback to openMedia. Results reach the screen
 * through listener and the mediaSlots array.
 */
package app.model

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.api.MediaDownloadTask
import app.dialog.ErrorDialogBuilder
import app.dialog.ConfirmDialog
import app.dialog.TutorialDialog
import app.model.message.MediaItem
import app.model.message.MediaThumbnail
import media.MediaType
import app.util.MediaPathHelper
import app.util.ProgressDialogs.dismissDownloadDialog
import app.util2.Logger
import jp.garlero.R
import jp.garlero.ui.customview.mediamessage.MediaMessagePreviewView
import jp.garlero.ui.customview.mediamessage.MediaMessageSlotView
import jp.garlero.ui.customview.mediamessage.MediaMessageThumbnailSoundMailView
import media.RemainMediaLoader
import java.io.File
import com.daasuu.mp4compose.composer.Mp4Composer
import mail.MailMessage
import app.network.ApiClient
import app.model.gender.Gender
import jp.garlero.ui.activity.StoreActivity
import jp.garlero.util.app.AnalyticsLogger
import media.MediaMessageLoader
import media.SendMediaLoader
import media.ViewRightLoader
import app.util.FileWriter
import media.UploadMediaLoader
import app.dialog.SoundPlayDialog
import app.model.message.MediaMessage
import app.util.ProgressDialogs
import jp.garlero.ui.activity.TopTabActivity
import jp.garlero.ui.activity.media.ImagePlayActivity
import jp.garlero.ui.activity.media.VideoPlayActivity

/**
 * メディアメッセージ送受信に関わる機能群を集約したコントローラ.
 */
class MediaMessageController {
    /** Sound playback events, sent to the sound mail view that started playSound. */
    interface PlaybackListener {
        /**
         * playing tells whether sound is now running; seconds is the whole length in seconds,
         * because playSound divides the player's milliseconds by 1000.
         */
        fun onPlay(playing: Boolean, seconds: Int)
        fun onError()
        /**
         * seconds is the playback position, also cut down from milliseconds, so 2750 ms arrives as
         * 2.
         */
        fun onProgress(seconds: Int)
    }

    /**
     * Shared instance; when it is null every ?. call on it is skipped, so sessionId is null,
     * composeVideo counts as not started and sendMedia starts no upload.
     */
    private val mediaIntents: MediaIntents? = MediaIntents.instance
    /** Told when the slots need a refresh, when a media message is chosen or cleared, and when a sent message is tapped. */
    interface Listener {
        /**
         * Called after the slots or preview change: after loadPermanentData fills mediaSlots,
         * after clearPreview, and when the kept-media error dialog closes without a retry.
         */
        fun onRefresh()
        /**
         * Gets the message whose view right or URL was just fetched, or null to clear the choice
         * when an error or URL dialog closes.
         */
        fun onMediaSelected(message: MailMessage?)
        /**
         * Gets the message returned by a successful send.
         */
        fun onMessageClick(message: MailMessage?)
    }

    /**
     * Optional; every notification goes through ?. so a null listener simply misses the events.
     */
    var listener: Listener? = null

    /**
     * One entry per kept-media position 0 to 2; loadPermanentData clears and refills it, and its
     * file cleanup keeps only files named for these entries.
     */
    val mediaSlots = Array<MediaItem?>(3) { null }

    /**
     * Bound in initialize; reading it, or setting isCompact, before then throws because the
     * property is lateinit.
     */
    lateinit var mediaContainerView: ConstraintLayout
    lateinit var mediaPreviewView: MediaMessagePreviewView
    lateinit var mediaSlotView: MediaMessageSlotView
    /**
     * Main-looper handler from initialize; compose callbacks and upload progress post their dialog
     * updates through it, and a successful send posts the delayed dialog dismissal.
     */
    private lateinit var handler: Handler

    /**
     * True hides the whole media container (GONE) and false shows it; the setter writes to the
     * view, so it needs initialize first.
     */
    var isCompact = true
        set(value) {
            field = value
            mediaContainerView.visibility = if (value) View.GONE else View.VISIBLE
        }

    /**
     * Passed straight to the slot view; loadPermanentData sets it true after a good load, while
     * clearPreview and the kept-media failure path set it false.
     */
    var isExpanded = false
        set(value){
            field = value
            mediaSlotView.setIsExpanded(value)
        }

    /**
     * Cleared to null by initialize and clearPreview.
     */
    var previewPath: String? = null
    /** The last kept-media list fetched; null until one has been. */
    var permanentMaster: RemainMediaLoader.RemainMediaResult? = null
        private set

    /**
     * Must be called with a root view holding the three media views before any member that touches
     * them is used.
     */
    fun initialize(view: View){
        handler = Handler(Looper.getMainLooper())
        mediaContainerView = view.findViewById(R.id.container_media_layout)
        mediaPreviewView = view.findViewById(R.id.view_media_preview)
        mediaSlotView = view.findViewById(R.id.view_media_slot)
        // The setters run only after the views are found, because each one writes to a view.
        isCompact = true
        isExpanded = false
        previewPath = null

        mediaSlotView.setType(MediaType.UNKNOWN)

        // Routes the preview's events: sound taps play or download, draft taps open a viewer,
        // retry reloads the kept list, send starts the send path and close clears the preview.
        mediaPreviewView.setListener(object : MediaMessagePreviewView.PreviewListener {
            override fun onMediaClick(activity: AppCompatActivity, media: MediaItem) {
                // Both sound entry points force a download when the file is not stored yet;
                // playOrDownloadSound then plays it after a successful download.
                playOrDownloadSound(activity, media, true)
            }

            override fun onPermanentMediaClick(context: Context, media: MediaItem?) {
                playOrDownloadSound(context, media, true)
            }

            override fun onDraftClick(
                context: Context, media: MediaThumbnail, width: Int?, height: Int?
            ) {
                openMediaPreview(context, media, width, height)
            }

            override fun onRetry(activity: AppCompatActivity) {
                // A retry from a destroyed activity is dropped, since the loader and dialogs need
                // a live activity.
                if (activity.isDestroyed) {
                    return
                }
                loadPermanentData(activity)
            }

            override fun onSend(
                activity: AppCompatActivity,
                mediaPath: String?,
                messageId: Long?,
                mediaType: MediaType,
                keepPermanent: Boolean,
                seconds: Int,
                viewExpiration: Long,
                width: Int?,
                height: Int?
            ) {
                // Points are checked before any branch, so a kept-media send or a retry after a
                // compose error also stops here when the balance is short.
                if (!hasEnoughPoints(mediaType)) {
                    showLackingPoints(activity)
                    return
                }

                // The preview hands over the kept media's id, the 1-based slot, the partner's id and
                // the movie's range as messageId, seconds, viewExpiration, width and height. A kept
                // media is sent by its id; an image or a sound is uploaded as it is and sent to the
                // partner; only a movie is composed first.
                if (messageId != null) {
                    // uploading is false here, so the progress dialog counts only the send step
                    // and opens at 0 percent.
                    loadMediaAsync(activity, messageId, viewExpiration, false, false)
                    return
                }
                if (mediaType != MediaType.MOVIE_MESSAGE && mediaPath != null) {
                    // Example: keepPermanent with seconds 2 gives position 1, so after upload the
                    // file is copied for slot index 1; without keepPermanent the position is null
                    // and nothing is kept. viewExpiration goes on as the recipient id.
                    loadMediaFile(activity, mediaPath, mediaType, if (keepPermanent) seconds - 1 else null, viewExpiration)
                    return
                }

                val sessionId = mediaIntents?.sessionId()
                // Composing needs a source path, a session and both ends of the range; if any is missing,
                // an error dialog is shown instead, and tapping outside it does not close it.
                if (mediaPath == null || sessionId == null || width == null || height == null) {
                    val dialog = ErrorDialogBuilder(
                        activity,
                        activity.getString(R.string.trimming_movie_activity_error_file_title),
                        activity.getString(R.string.trimming_movie_activity_error_file_message),
                        null
                    ).create()
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                    return
                }

                // Shown before composing with progress 0 of 100; it cannot be cancelled, so it
                // stays until the completed or failed task dismisses it, or until composing is
                // found not to have started.
                val dialog = AlertDialog.Builder(activity)
                    .setMessage(
                        activity.getString(
                            R.string.trimming_movie_activity_composing_now,
                            0,
                            100
                        )
                    )
                    .create()
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                // composeVideo returns whether composing began; a null mediaIntents counts as
                // false through the elvis.
                val composeStarted = mediaIntents?.composeVideo(
                    mediaPath, sessionId, width, height,
                    object : Mp4Composer.Listener {
                        // Only fractional progress is shown, so written-time updates are ignored.
                        override fun onCurrentWrittenVideoTime(l: Long) {
                        }

                        // Rewrites the dialog text; the value is multiplied by 100 against a
                        // maximum of 100 and truncated, so 0.427 shows as 42 of 100.
                        inner class ComposeProgressTask(val progress: Double) : Runnable {
                            override fun run() {
                                dialog.setMessage(
                                    activity.getString(
                                        R.string.trimming_movie_activity_composing_now,
                                        (progress * 100).toInt(), 100
                                    )
                                )
                            }
                        }

                        override fun onProgress(progress: Double) {
                            // Composer callbacks are posted to the main-looper handler so the
                            // dialog is changed on the main thread.
                            handler.post(ComposeProgressTask(progress))
                        }

                        override fun onCanceled() {
                        }

                        // messageId is always null on this path, because a non-null id returned
                        // before composing; the upload is keyed by the session id rather than the
                        // file path.
                        inner class ComposeRestartTask : Runnable {
                            override fun run() {
                                dialog.dismiss()
                                sendMedia(
                                    activity, sessionId, messageId, mediaType,
                                    keepPermanent, seconds, viewExpiration
                                )
                            }
                        }

                        override fun onCompleted() {
                            handler.post(ComposeRestartTask())
                        }

                        // Retry re-enters onSend with the same arguments, so points are checked
                        // again and composing starts over from the source path.
                        inner class ComposeErrorTask(val exception: Exception?) : Runnable {
                            override fun run() {
                                dialog.dismiss()
                                Logger.logMessage(exception?.message)
                                ConfirmDialog(
                                    activity,
                                    activity.getString(R.string.trimming_movie_activity_error_compose_title),
                                    activity.getString(R.string.trimming_movie_activity_error_compose_message),
                                    activity.getString(R.string.button_common_retry),
                                    activity.getString(R.string.button_common_cancel),
                                    DialogInterface.OnClickListener { di, which ->
                                        onSend(
                                            activity, mediaPath, messageId, mediaType,
                                            keepPermanent, seconds, viewExpiration, width, height
                                        )
                                    },
                                    null
                                ).show()
                            }
                        }

                        override fun onFailed(e: Exception?) {
                            handler.post(ComposeErrorTask(e))
                        }
                    }
                ) ?: false

                // Composing never began, so the progress dialog closes at once and the same retry
                // dialog as a compose failure is shown.
                if (!composeStarted) {
                    dialog.dismiss()
                    ConfirmDialog(
                        activity,
                        activity.getString(R.string.trimming_movie_activity_error_compose_title),
                        activity.getString(R.string.trimming_movie_activity_error_compose_message),
                        activity.getString(R.string.button_common_retry),
                        activity.getString(R.string.button_common_cancel),
                        DialogInterface.OnClickListener { di, which ->
                            onSend(
                                activity, mediaPath, messageId, mediaType,
                                keepPermanent, seconds, viewExpiration, width, height
                            )
                        },
                        null
                    ).show()
                }
            }

            override fun onClose(messageId: Int) {
                // Any close empties the preview and collapses the panel, whatever id the view
                // passes.
                clearPreview(messageId)
            }
        })
    }

    private fun savePermanentMaster(result: RemainMediaLoader.RemainMediaResult?) {
        permanentMaster = result
    }

    /**
     * Fetches the kept-media list with RemainMediaLoader under loader id 0, then fills mediaSlots,
     * deletes stored files of media no longer kept and expands the slot view; a failure offers a
     * retry.
     */
    fun loadPermanentData(activity: AppCompatActivity) {
        val loaderManager = LoaderManager.getInstance(activity)
        val remainMediaLoaderCb = object : LoaderManager.LoaderCallbacks<RemainMediaLoader.RemainMediaResult> {

            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<RemainMediaLoader.RemainMediaResult> {
                return RemainMediaLoader(activity)
            }

            override fun onLoadFinished(
                loader: Loader<RemainMediaLoader.RemainMediaResult>,
                data: RemainMediaLoader.RemainMediaResult?
            ) {
                // A result that arrives after the activity is gone is ignored, and the loader is
                // not destroyed in that case.
                if (activity.isDestroyed) {
                    return
                }
                // Destroying the finished loader lets the next initLoader with id 0 build a new
                // loader from new callbacks instead of reusing this one.
                LoaderManager.getInstance(activity).destroyLoader(loader.id)
                if (data == null || !data.isSuccess) {
                    // Records whether the dialog closed through the retry button, so the dismiss
                    // listener leaves the panel alone while the new load runs.
                    var retry = false
                    // A failed access (isAccessSucceeded false) shows the network text; a null
                    // result or any other failure shows the fetch-error text.
                    ConfirmDialog(
                        activity,
                        activity.getString(R.string.dialog_common_title_err),
                        if (data?.isAccessSucceeded == false) activity.getString(R.string.dialog_common_message_network_err) else activity.getString(
                            R.string.media_message_service_fetch_permanent_media_error),
                        activity.getString(R.string.button_common_retry),
                        activity.getString(R.string.dialog_common_cancel),
                        DialogInterface.OnClickListener { di, which ->
                            retry = true
                            loadPermanentData(activity)
                        },
                        null
                    ).create().apply {
                        setOnDismissListener(object : DialogInterface.OnDismissListener {
                            override fun onDismiss(di:DialogInterface) {
                                // Closing without retry collapses the panel and tells the listener
                                // to refresh.
                                if (!retry) {
                                    isCompact = true
                                    isExpanded = false
                                    listener?.onRefresh()
                                }
                            }
                        })
                        show()
                    }
                    return
                }
                savePermanentMaster(data)
                // Slots are cleared first so that a media dropped from the list leaves its slot
                // empty.
                mediaSlots.fill(null)
                data.remainMediaList.forEach {
                    // Positions outside 0 to 2, such as 3 or -1, are skipped; if two items share a
                    // position, the later one wins.
                    if (it.position < 0 || 3 <= it.position) {
                        return@forEach
                    }
                    mediaSlots[it.position] = it
                }
                // Delete stored files that no longer belong to any media slot
                try {
                    val fileList = ArrayList<String>()
                    val storeDir = MediaPathHelper.Companion.getPermanentDirectory()
                    val dirFile = File(storeDir)
                    // An absent folder means nothing to clean; listFiles may return null, which
                    // also skips the loop.
                    if (dirFile.exists() && dirFile.isDirectory) {
                        dirFile.listFiles()?.forEach { file ->
                            if (file == null) {
                                return@forEach
                            }
                            var exist = false
                            mediaSlots.forEach { media ->
                                if (media == null) {
                                    return@forEach
                                }
                                // Names come from buildFileName(type, id), the same name
                                // UploadLoaderCallbacks writes and playOrDownloadSound reads, so a
                                // stored file survives only while some slot holds that type and
                                // id.
                                if (MediaPathHelper.Companion.buildFileName(media.type, media.id) == file.name) {
                                    exist = true
                                    return@forEach
                                }
                            }
                            if (!exist) {
                                fileList.add(file.path)
                            }
                        }
                        fileList.forEach {
                            File(it).delete()
                        }
                    }
                } catch (e: Exception) {
                }
                // Any error in the cleanup is swallowed so the slots still show. The container
                // stays hidden through isCompact while the slot view is set expanded.
                isCompact = true
                isExpanded = true
                listener?.onRefresh()
            }

            override fun onLoaderReset(loader: Loader<RemainMediaLoader.RemainMediaResult>) {
            }
        }
        // forceLoad asks the loader to fetch now, whatever result it may already hold.
        loaderManager.initLoader(0, null, remainMediaLoaderCb).forceLoad()
    }

    /**
     * Empties the preview view, collapses the panel and refreshes the listener; called when the
     * preview closes and after a successful sendMedia.
     */
    fun clearPreview(code: Int) {
        previewPath = null
        mediaPreviewView.removePreview()
        isCompact = true
        isExpanded = false
        listener?.onRefresh()
    }

    /**
     * Parses the text entered in the URL view with MediaUrlParseLoader, then asks the user to
     * confirm before loadMediaForMessage fetches the media.
     */
    fun handleUrlInput(activity: AppCompatActivity, item: MediaMessageSlotView.EnterURLView) {
        val urlLoaderCb = object : LoaderManager.LoaderCallbacks<Map<String, MediaIntents.ParseMediaUrlResult?>> {
            // Set in onCreateLoader, which runs before onLoadFinished, so it is initialized by the
            // time it is dismissed.
            private lateinit var d: ProgressDialog

            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<Map<String, MediaIntents.ParseMediaUrlResult?>> {
                d = ProgressDialog(activity).apply {
                    setMessage(activity.getString(R.string.dialog_common_fetch_url_info_message))
                    setCancelable(false)
                    show()
                }
                return MediaUrlParseLoader(activity, item.text.toString())
            }

            override fun onLoaderReset(loader: Loader<Map<String, MediaIntents.ParseMediaUrlResult?>>) {
            }

            override fun onLoadFinished(
                loader: Loader<Map<String, MediaIntents.ParseMediaUrlResult?>>,
                data: Map<String, MediaIntents.ParseMediaUrlResult?>
            ) {
                // The progress dialog is dismissed before the destroyed check, so it never
                // outlives the request.
                d.dismiss()
                if (activity.isDestroyed) {
                    return
                }
                LoaderManager.getInstance(activity).destroyLoader(loader.id)

                // Only the first value counts; an empty map or a null first value gives the
                // upload-failed dialog.
                val mediaUrlResult = data.values.firstOrNull()
                if (mediaUrlResult != null) {
                    AlertDialog.Builder(activity).apply {
                        setTitle(activity.getString(R.string.dialog_common_title_confirm))
                        setMessage(activity.getString(R.string.dialog_common_message_url_confirm))
                        setPositiveButton(
                            activity.getString(R.string.dialog_common_ok),
                            object : DialogInterface.OnClickListener {

                                override fun onClick(di: DialogInterface, which: Int) {
                                    loadMediaForMessage(activity, mediaUrlResult, item)
                                }
                            })
                        setNegativeButton(activity.getString(R.string.dialog_common_cancel),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, which: Int) {
                                    di.dismiss()
                                }
                            })
                        // Any close of the confirm dialog, including the close that follows OK,
                        // clears the selection on the listener.
                        setOnDismissListener(object : DialogInterface.OnDismissListener {
                            override fun onDismiss(di: DialogInterface) {
                                listener?.onMediaSelected(null)
                            }
                        })
                        create().show()
                    }
                } else {
                    AlertDialog.Builder(activity).apply {
                        setTitle(activity.getString(R.string.dialog_common_title_err))
                        setMessage(activity.getString(R.string.dialog_common_media_upload_fail))
                        setPositiveButton(
                            activity.getString(R.string.dialog_common_ok),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, which: Int) {
                                    di.dismiss()
                                }
                            })
                        create().show()
                    }
                }
            }
        }

        // Uses loader id 0 like every other loader here; each finished loader is destroyed so the
        // next request gets a fresh one.
        LoaderManager.getInstance(activity).initLoader(0, null, urlLoaderCb).forceLoad()
    }

    /**
     * Second step of URL input: MediaFullUrlLoader fetches the media for the parsed result behind
     * an uploading dialog, and a found item goes to handlePreviewMessage with no message id.
     */
    fun loadMediaForMessage(activity: AppCompatActivity, mediaUrlResult: MediaIntents.ParseMediaUrlResult, item: MediaMessageSlotView.EnterURLView) {
        val urlLoaderCb = object: LoaderManager.LoaderCallbacks<MediaFullUrlLoader.MediaFromFullUrlResult> {
            private lateinit var d: ProgressDialog

            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<MediaFullUrlLoader.MediaFromFullUrlResult> {
                d = ProgressDialog(activity).apply {
                    setMessage(activity.getString(R.string.media_message_upload_uploading_now))
                    setCancelable(false)
                    show()
                }
                return MediaFullUrlLoader(activity, mediaUrlResult)
            }

            override fun onLoaderReset(loader: Loader<MediaFullUrlLoader.MediaFromFullUrlResult>) {
            }

            override fun onLoadFinished(
                loader: Loader<MediaFullUrlLoader.MediaFromFullUrlResult>,
                data: MediaFullUrlLoader.MediaFromFullUrlResult
            ) {
                // Dismissed before the destroyed check, as in handleUrlInput.
                d.dismiss()
                if (activity.isDestroyed) {
                    return
                }
                LoaderManager.getInstance(activity).destroyLoader(loader.id)
                val mediaItem = data.item
                // No item means the parsed URL gave no media.
                if (mediaItem == null) {
                    AlertDialog.Builder(activity).apply {
                        setTitle(activity.getString(R.string.dialog_common_title_err))
                        setMessage(activity.getString(R.string.dialog_common_url_parse_fail))
                        setPositiveButton(
                            activity.getString(R.string.dialog_common_ok),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, which: Int) {
                                    di.dismiss()
                                }
                            })
                        create().show()
                    }
                } else {
                    handlePreviewMessage(activity, null, mediaItem)
                }
            }
        }

        LoaderManager.getInstance(activity).initLoader(0, null, urlLoaderCb).forceLoad()
    }

    /**
     * Tells the user the balance is short; OK only closes, and the buy button opens StoreActivity.
     * Only the title depends on the selected tab; the message is the same for both.
     */
    fun showLackingPoints(activity: AppCompatActivity) {

        // The selected tab is compared with the literal TAB_BOARD; any other value takes the else
        // title.
        val (title, message) = if (TopTabActivity.selectedTab == "TAB_BOARD") {
            Pair(
                activity.getString(R.string.shortage_latest_posts_title),
                activity.getString(
                    R.string.shortage_message,
                    activity.getString(R.string.shortage_post_items)
                )
            )
        } else {
            Pair(
                activity.getString(R.string.shortage_post_title),
                activity.getString(
                    R.string.shortage_message,
                    activity.getString(R.string.shortage_post_items)
                )
            )
        }

        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setNegativeButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
        dialog.setPositiveButton(
            activity.getString(R.string.shortage_buy_points),
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                val intent = Intent(activity, StoreActivity::class.java)
                activity.startActivity(intent)
            })
        dialog.create().show()
    }

    /**
     * Downloads a media item with MediaDownloadTask while a horizontal, non-cancellable progress
     * dialog tracks it, shows a toast with the outcome and forwards each event to callback.
     */
    fun downloadSound(
        activity: AppCompatActivity,
        mediaItem: MediaItem,
        callback: MediaDownloadTask.DownloadListener
    ) {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setCancelable(false)
        progressDialog.show()

        val downloadCallback = object : MediaDownloadTask.DownloadListener {
            override fun onProgress(progress: Int) {
                progressDialog.progress = progress
                callback.onProgress(progress)
            }

            override fun onFinished(successful: Boolean?) {
                progressDialog.dismiss()
                // A null result counts as a failure, just like false, and gets the longer toast.
                if (successful == true) {
                    Toast.makeText(activity, R.string.common_download_success, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, R.string.common_download_failed, Toast.LENGTH_LONG).show()
                }
                callback.onFinished(successful)
            }
        }

        // The url is passed both to the constructor and to execute.
        MediaDownloadTask(mediaItem.url, mediaItem.type, mediaItem.id, true, downloadCallback).execute(
            mediaItem.url
        )
    }

    /**
     * Plays a stored sound for item, downloading it first when forceDownload is set; a null item
     * does nothing.
     */
    fun playOrDownloadSound(context: Context, item: MediaItem?, forceDownload: Boolean) {
        if (item == null) {
            return
        }
        // The file sits in the permanent directory under buildFileName(type, id), the same name
        // loadPermanentData keeps during cleanup.
        val file = File(MediaPathHelper.Companion.getPermanentDirectory(), MediaPathHelper.Companion.buildFileName(item.type, item.id))
        if (file.exists()) {
            // The sound view is shown inside a plain dialog, and playSound drives it through its
            // listener.
            val view = MediaMessageThumbnailSoundMailView(context)
            AlertDialog.Builder(context).setView(view).create().show()
            playSound(view, file.path)
        } else if (forceDownload && context is AppCompatActivity) {
            // A download needs an AppCompatActivity for its dialog; with any other context, or
            // with forceDownload false, an absent file does nothing.
            downloadSound(context, item, object : MediaDownloadTask.DownloadListener {
                override fun onProgress(progress: Int) {
                }

                override fun onFinished(successful: Boolean?) {
                    if (successful == true) {
                        // The second pass uses forceDownload false, so if the file is still absent
                        // after a reported success it stops instead of downloading again.
                        playOrDownloadSound(context, item, false)
                    }
                }
            })
        }
    }

    /**
     * Plays the file at path and reports to view, which must be a
     * MediaMessageThumbnailSoundMailView because every callback casts it; durations and positions
     * are milliseconds cut to seconds, e.g. 65400 ms gives 65.
     */
    fun playSound(view: View, path: String) {
        // Assigned only when the VoicePlayer constructor returns, so a callback fired during
        // construction sees null.
        var player: VoicePlayer? = null

        val onPrepared = MediaPlayer.OnPreparedListener {
            // A player already playing is left alone. A known player that is not looping only
            // reports its length without starting; while player is still null, or once it loops,
            // playback starts with progress updates.
            if (!it.isPlaying) {
                val currentPlayer = player
                if (currentPlayer != null && !currentPlayer.isLooping) {
                    (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onPlay(false, it.duration / 1000)
                } else {
                    it.start()
                    player?.startProgressUpdates()
                    (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onPlay(true, it.duration / 1000)
                }
            }
        }

        val onCompletion = MediaPlayer.OnCompletionListener {
            // Progress updates stop before the finished state goes to the view.
            player?.stopProgressUpdates()
            (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onPlay(false, it.duration / 1000)
        }

        val onError = MediaPlayer.OnErrorListener { mp, what, extra ->
            player?.stopProgressUpdates()
            (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onError()
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            true
        }

        // The last lambda receives the playback position in milliseconds and forwards it in whole
        // seconds.
        player = VoicePlayer(view.context, path, onPrepared, onCompletion, onError) { position: Int ->
            (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onProgress(position / 1000)
        }
    }

    /**
     * Uploads the composed movie for sessionId through MediaIntents behind a non-cancellable
     * dialog; success clears the preview, failure shows a toast.
     */
    fun sendMedia(
        activity: AppCompatActivity,
        sessionId: String,
        msgId: Long?,
        type: MediaType,
        published: Boolean,
        expire: Int,
        viewCount: Long
    ) {
        val dialog = ProgressDialog(activity).apply {
            setCancelable(false)
            setMessage(activity.getString(R.string.media_message_upload_uploading_now))
            show()
        }

        val uploadCallbackIf = object : MediaIntents.UploadCallback {
            override fun onComplete(successful: Boolean) {
                // Handling is moved onto the UI thread, where dialogs and toasts must run; the
                // dialog is dismissed even when the activity is already gone.
                activity.runOnUiThread {
                    dialog.dismiss()
                    if (activity.isDestroyed) {
                        return@runOnUiThread
                    }

                    if (successful) {
                        Toast.makeText(
                            activity,
                            R.string.media_message_service_uploaded,
                            Toast.LENGTH_SHORT
                        ).show()
                        // the sent draft leaves the preview (clearPreview refreshes the listener)
                        clearPreview(0)
                    } else {
                        Toast.makeText(
                            activity,
                            R.string.media_message_service_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        mediaIntents?.uploadMedia(
            sessionId, msgId, type, published, expire, viewCount, activity, uploadCallbackIf
        )
    }

    /**
     * The result is false when there is no current user, the user has no points value, or the type
     * is UNKNOWN. Each media type has its own minimum, and a balance equal to the minimum is enough.
     */
    fun hasEnoughPoints(mediaType: MediaType): Boolean {
        return UserSession.getCachedUser()?.pointNum?.let { points ->
            when (mediaType) {
                MediaType.IMAGE_MESSAGE -> {
                    points >= MediaType.IMAGE_MESSAGE.consumePointNum
                }
                MediaType.MOVIE_MESSAGE -> {
                    points >= MediaType.MOVIE_MESSAGE.consumePointNum
                }
                MediaType.SOUND_MESSAGE -> {
                    points >= MediaType.SOUND_MESSAGE.consumePointNum
                }
                else -> false
            }
        } ?: false
    }

    /**
     * Images and videos open a viewer in private mode. Sound and UNKNOWN open nothing, because sound
     * is played through the preview listener instead.
     */
    fun openMediaPreview(context: Context, media: MediaThumbnail, width: Int?, height: Int?) {
        when (media.mediaType) {
            MediaType.IMAGE_MESSAGE -> {
                // The draft's label is passed where a URL goes, with no thumbnail.
                val intent = ImagePlayActivity.intentBuilder.createUrlIntent(context, null, media.label, true)

                context.startActivity(intent)
            }

            MediaType.MOVIE_MESSAGE -> {
                // The movie viewer also gets the trimmed range through width and height, either of
                // which may be null.
                val intent = VideoPlayActivity.intentBuilder.createRangeIntent(context, media.label, width, height, true)
                context.startActivity(intent)
            }

            MediaType.SOUND_MESSAGE -> {
            }

            MediaType.UNKNOWN -> {
            }
        }
    }

    fun handlePreviewMessage(
        activity: AppCompatActivity,
        msgId: Long?,
        msg: MediaItem
    ) {
        if (!hasEnoughPoints(msg.type)) {
            showLackingPoints(activity)
            return
        }
    }

    /** The send progress dialog (saving, upload and send steps), shared by the upload and send callbacks. */
    private var alertDialog: ProgressDialog? = null

    /**
     * Creates the shared dialog on first use and only updates it afterwards, showing it if hidden.
     * Example with an upload: 1.0, 0.5 and 0.0 give (1.5 / 3) * 100 = 50; without an upload the
     * same call gives 0, since only sendProgress counts.
     */
    private fun showProgressDialog(activity: AppCompatActivity, permanentProgress: Double, uploadProgress: Double, sendProgress: Double, uploading: Boolean) {
        // The activity of the first call owns the dialog until dismissAlertDialog clears the
        // field.
        val dialog = alertDialog ?: ProgressDialog(activity).apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setMessage(activity.getString(R.string.media_message_upload_uploading_now))
            setCancelable(false)
            max = 100
            alertDialog = this
        }
        // Without an upload only the send step counts; with one, the three steps weigh the same.
        dialog.progress = ((if (uploading) (permanentProgress + uploadProgress + sendProgress) / 3 else sendProgress) * 100).toInt()
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Nulling the field makes the next showProgressDialog build a new dialog, possibly for another
     * activity.
     */
    private fun dismissAlertDialog() {
        alertDialog?.dismiss()
        alertDialog = null
    }

    // The loaders below start on initLoader (BaseLoader loads when it has no result yet); no
    // forceLoad, which would start a second request that sends or charges again.

    /** Sends the uploaded media mediaId to toId. */
    fun loadMediaAsync(activity: AppCompatActivity, mediaId: Long, toId: Long, savingPermanent: Boolean, uploading: Boolean) {
        // Starts at 1, 1, 0: with uploading true the bar shows 66 (two thirds, truncated), with
        // uploading false it shows 0.
        showProgressDialog(activity, 1.0, 1.0, 0.0, uploading)
        // If a loader with id 0 still exists, initLoader reuses it instead of building a
        // SendMediaLoader; each callback here destroys its loader when done.
        LoaderManager.getInstance(activity).initLoader(0, null, MediaSendLoaderCallback(activity, mediaId, toId, savingPermanent, uploading))
    }

    /** Uploads the file (kept in a slot when position is set), then sends it to toId. */
    fun loadMediaFile(activity: AppCompatActivity, filePath: String, mediaType: MediaType, position: Int?, toId: Long) {
        // All three steps start at 0, so the bar opens at 0 percent.
        showProgressDialog(activity, 0.0, 0.0, 0.0, true)
        // position and toId travel into UploadLoaderCallbacks, where toId is held as duration.
        LoaderManager.getInstance(activity).initLoader(0, null, UploadLoaderCallbacks(activity, filePath, mediaType, position, toId))
    }

    /** Acquires the view right of a received media message, then hands it to onDone. */
    fun loadMediaMessage(activity: AppCompatActivity, message: MailMessage, hasAlreadyRight: Boolean, onDone: ((MailMessage) -> Unit)?) {
        // The download dialog is closed by MediaConfirmLoaderCallback once a live activity gets
        // the result.
        ProgressDialogs.showDownloadDialog(activity, false)
        LoaderManager.getInstance(activity).initLoader(0, null, MediaConfirmLoaderCallback(activity, message, hasAlreadyRight, onDone))
    }

    /** Fetches the URL of a media message whose view right is held, then opens it. */
    fun loadMediaUrl(activity: AppCompatActivity, message: MailMessage, view: View) {
        // The download dialog is closed by MediaUrlLoaderCallback once a live activity gets the
        // result.
        ProgressDialogs.showDownloadDialog(activity, false)
        LoaderManager.getInstance(activity).initLoader(0, null, MediaUrlLoaderCallback(activity, message, view))
    }

    /**
     * A tapped media message in the chat: own media and media whose view right is held are
     * fetched and opened; a partner's other media acquires the view right (which costs points)
     * once the user says yes: the first time in the explained dialog, afterwards in a plain one.
     */
    fun onMediaMessageClick(activity: AppCompatActivity, message: MailMessage, view: View) {
        // With no cached user the id is null, so the comparison matches only a null fromId.
        val isMyMessage = message.fromId == UserSession.getCachedUser()?.id
        if (isMyMessage || message.media.hasViewRight) {
            loadMediaUrl(activity, message, view)
            return
        }
        // The flag is written only when the user accepts the first dialog, so cancelling shows the
        // explained dialog again next time.
        val preferences = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
        val title = activity.getString(R.string.media_message_consume_confirm_title)
        // The body is filled with the number of points this media type consumes.
        val body = activity.getString(R.string.media_message_consume_confirm_message, message.media.mediaType.consumePointNum)
        if (!preferences.getBoolean("HAS_SHOWN_MEDIA_CONFIRM_CONSUME_POINT_DIALOG", false)) {
            // MediaConsumeDialogListener loads with hasAlreadyRight false, so a good result opens
            // the media straight away.
            TutorialDialog(activity, title, null, null, body, activity.getString(R.string.dialog_common_ok),
                activity.getString(R.string.dialog_common_cancel), MediaConsumeDialogListener(activity, message, message.id, view, preferences)).show()
        } else {
            // MediaConsumeConfirmListener loads with hasAlreadyRight true, so a good result first
            // shows a completion dialog and opens the media when it closes.
            ConfirmDialog(activity, title, body, activity.getString(R.string.dialog_common_ok), activity.getString(R.string.dialog_common_cancel),
                MediaConsumeConfirmListener(activity, message, message.id, view), null).show()
        }
    }

    /** Opens a media message in the tree's viewer; others' media is shown secured. */
    fun openMedia(activity: AppCompatActivity, media: MediaMessage, view: View, isMyMessage: Boolean) {
        // Sound plays in a SoundPlayDialog without the ownership flag; any other type opens
        // nothing.
        when (media.mediaType) {
            MediaType.IMAGE_MESSAGE -> activity.startActivity(ImagePlayActivity.intentBuilder.createUrlIntent(activity, media.thumbUrl, media.url, isMyMessage))
            MediaType.MOVIE_MESSAGE -> activity.startActivity(VideoPlayActivity.intentBuilder.createSimpleIntent(activity, media.url, isMyMessage))
            MediaType.SOUND_MESSAGE -> SoundPlayDialog(activity, media.url).show()
            else -> {
            }
        }
    }

    companion object {
        // Wraps the help dialog listener so that choosing not to show it again is remembered
        fun helpDialogListener(
            preferences: SharedPreferences,
            listener: TutorialDialog.Listener?
        ): TutorialDialog.Listener {
            return object : TutorialDialog.Listener {
                override fun onNoDisplayChecked() {
                    // The flag is saved with apply, so the write does not block, and only then
                    // forwarded; onClosed just forwards.
                    preferences.edit().putBoolean("media_message_no_display_help_dialog", true).apply()
                    listener?.onNoDisplayChecked()
                }

                override fun onClosed() {
                    listener?.onClosed()
                }
            }
        }
    }

    // region request url listener
    inner class MediaUrlLoaderCallback(private val activity: AppCompatActivity, private val message: MailMessage, private val view: View) : LoaderManager.LoaderCallbacks<MediaMessageLoader.MediaMessageResult> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<MediaMessageLoader.MediaMessageResult> {
            return MediaMessageLoader(activity, message.id)
        }

        /**
         * A good result updates the message and opens it; any other result shows an error dialog
         * chosen by result code.
         */
        override fun onLoadFinished(loader: Loader<MediaMessageLoader.MediaMessageResult>, data: MediaMessageLoader.MediaMessageResult?) {
            if (activity.isDestroyed) {
                // アクティビティ破棄時には処理を行わない
                return
            }

            val loaderManager = LoaderManager.getInstance(activity)
            loaderManager.destroyLoader(loader.id)

            // The download dialog from loadMediaUrl closes only here, after the destroyed check.
            dismissDownloadDialog()

            if (data != null && data.result) {
                val url = data.mediaUrl
                // A null or empty URL keeps the message's old URL, yet the media still opens below
                // and the miss is logged.
                if (url != null && url.isNotEmpty()) {
                    message.media.url = data.mediaUrl
                }
                val expiration = data.viewExpirationDate
                if (expiration != null) {
                    // 期限切れ日を更新
                    message.media.viewExpirationDate = data.viewExpirationDate
                }

                // url取得に成功
                listener?.onMediaSelected(message)

                // Logs the empty-URL event, with the user id in the bundle when a user is cached.
                if (data.mediaUrl.isNullOrEmpty()) {
                    val userId = UserSession.getCachedUser()?.id

                    val logEvent = AnalyticsLogger.AnalyticsEvent.CHAT_MEDIA_FAILED_GET_URL
                    if (userId != null) {
                        val bundle = Bundle()
                        bundle.putLong(activity.getString(AnalyticsLogger.AnalyticsEvent.BundleKey.USER_ID.bundleKeyStrId), userId)
                        AnalyticsLogger.logEnumEventWithBundle(activity, logEvent, bundle)
                    } else {
                        AnalyticsLogger.logEnumEvent(activity, logEvent)
                    }
                }

                // Ownership is judged against the cached user; with no cached user, a message
                // whose fromId is non-null is treated as someone else's.
                val isMyMessage = message.fromId == UserSession.getCachedUser()?.id
                openMedia(activity, message.media, view, isMyMessage)
                return
            }

            // 失敗時のダイアログ表示
            val title = activity.getString(R.string.dialog_common_title_err)
            // Each listed code picks its own string, with 402 asking the media type; a null result
            // or any other code falls back to the network error text.
            val text = when (data?.resultCode) {
                401 -> activity.getString(R.string.media_message_service_request_url_error_not_found)
                402 -> message.media.mediaType.getOverExpirationErrorMessage(true)
                403 -> activity.getString(R.string.media_message_service_request_url_error_current_user_already_leaved)
                405 -> activity.getString(R.string.media_message_service_request_url_error_has_not_view_right)
                500 -> activity.getString(R.string.media_message_service_request_url_error_unknown)
                else -> activity.getString(R.string.dialog_common_message_network_err)
            }

            val alertDialog : AlertDialog = ConfirmDialog(
                    activity,
                    title,
                    text,
                    activity.getString(R.string.button_common_retry),
                    activity.getString(R.string.dialog_common_cancel),
                    ConfirmClickListener(this@MediaUrlLoaderCallback),
                    null).create()

            // Only code 500 gets the two-button dialog, whose positive button goes to
            // ConfirmClickListener; every other result gets a one-button error dialog.
            val hasMessageListener = (data != null && data.resultCode == 500)
            val dialog = if (hasMessageListener) {
                alertDialog
            }
            else {
                // A null text becomes empty for the error dialog.
                ErrorDialogBuilder(activity, title, text ?: "", null).create()
            }

            // Except for 403, closing the dialog clears the selection through
            // DismissCallbackListener.
            if (!listOf(403).contains(data?.resultCode)) {
                dialog.setOnDismissListener(DismissCallbackListener(this@MediaUrlLoaderCallback))
            }
            dialog.show()
        }

        override fun onLoaderReset(loader: Loader<MediaMessageLoader.MediaMessageResult>) {

        }
    }

    /**
     * Clears the selected media on the listener when an error dialog closes.
     */
    inner class DismissCallbackListener(private val callback: LoaderManager.LoaderCallbacks<MediaMessageLoader.MediaMessageResult>) : DialogInterface.OnDismissListener{
        override fun onDismiss(dialog: DialogInterface?) {
            listener?.onMediaSelected(null)
        }

    }

    /**
     * Clears the selected media on the listener when the dialog's positive button is pressed.
     */
    inner class ConfirmClickListener(private val callback: LoaderManager.LoaderCallbacks<MediaMessageLoader.MediaMessageResult>) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            listener?.onMediaSelected(null)
        }
    }

    // endregion
    // region request media info listener

    inner class MediaConfirmLoaderCallback(private val activity: AppCompatActivity, private val message: MailMessage, private val hasAlreadyRight: Boolean, private val onDone: ((MailMessage) -> Unit)?) : LoaderManager.LoaderCallbacks<ViewRightLoader.ViewRightResult> {
        /**
         * Requests the view right for message.id with ViewRightLoader.
         */
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<ViewRightLoader.ViewRightResult> {
            return ViewRightLoader(activity, message.id)
        }

        /**
         * Success marks the right as held, copies URL, expiry and point balance, tells the
         * listener, then opens at once or after a dialog; failure shows an error dialog chosen by
         * result code.
         */
        override fun onLoadFinished(loader: Loader<ViewRightLoader.ViewRightResult>, data: ViewRightLoader.ViewRightResult?) {
            if (activity.isDestroyed) {
                // アクティビティ破棄時には処理を行わない
                return
            }

            val loaderManager = LoaderManager.getInstance(activity)
            loaderManager.destroyLoader(loader.id)

            dismissDownloadDialog()

            if (data != null && data.result) {
                // viewRight獲得成功

                // viewRight = true
                message.media.hasViewRight = true

                // URL・有効期限セット
                val url = data.mediaUrl
                if (url != null && url.isNotEmpty()) {
                    message.media.url = data.mediaUrl
                }
                val expiration = data.viewExpirationDate
                if (expiration != null) {
                    // 期限切れ日を更新
                    message.media.viewExpirationDate = data.viewExpirationDate
                }

                // ユーザー情報更新(所持ポイント数)
                val pointNum = data.updatePointNum
                // A new balance is saved to the cached user and announced with the star_update
                // broadcast; with no cached user nothing is saved or sent.
                if (pointNum != null) {
                    UserSession.getCachedUser()?.also {
                        it.pointNum = pointNum
                        UserSession.saveUser(it)
                        activity.sendBroadcast(Intent("star_update"))
                    }
                }

                // リスナへ更新を通知
                listener?.onMediaSelected(message)

                // Worked cases: hasAlreadyRight false with any code but 201 calls onDone at once;
                // false with 201 shows the already-has text; true with any code shows the
                // completion text. In both dialog cases onDone runs when the dialog closes.
                if (!hasAlreadyRight && data.resultCode != 201) {
                    // 最新のviewRight情報に更新されたので，これを表示リクエストとする
                    onDone?.invoke(message)
                    return

                } else {
                    // 以前にviewRightを取得済みの場合
                    val messageResId: Int =
                            if (hasAlreadyRight) {
                                R.string.media_message_service_complete_request_view_right
                            } else {
                                R.string.media_message_service_complete_request_view_right_result_code_already_has
                            }
                    // From here message is this local String; MediaConfirmCompleteListener still
                    // reads the MailMessage property.
                    var message = activity.getString(messageResId)

                    // A female user (MediaPermissionChecker's check) pays no points, so the message
                    // also says that none were consumed.
                    if (UserSession.getCachedUser()?.gender == Gender.FEMALE) {
                        message += activity.getString(R.string.media_message_service_error_with_not_consume_point)
                    }

                    // Closing this dialog runs onDone with the MailMessage through
                    // MediaConfirmCompleteListener.
                    val dialog = ErrorDialogBuilder(activity, null, message, null).create()
                    dialog.setOnDismissListener(MediaConfirmCompleteListener())
                    dialog.show()
                    return
                }
            }

            // 失敗時のダイアログ表示
            val title = activity.getString(R.string.dialog_common_title_err)

            // Codes 401 to 404 and 500 each pick a text, with 402 asking the media type; a null
            // result or any other code gives the network text.
            var message = when (data?.resultCode) {
                401 -> activity.getString(R.string.media_message_service_request_url_error_not_found)
                402 -> message.media.mediaType.getOverExpirationErrorMessage(true)
                403 -> activity.getString(R.string.media_message_service_request_url_error_current_user_already_leaved)
                404 -> activity.getString(R.string.media_message_service_error_star_shortage)
                500 -> activity.getString(R.string.media_message_service_request_url_error_unknown)
                else -> activity.getString(R.string.dialog_common_message_network_err)
            }
            // Every failure text ends with the note that no points were consumed.
            message += activity.getString(R.string.media_message_service_error_with_not_consume_point)

            val alertDialog = ConfirmDialog(
                    activity,
                    title,
                    message,
                    activity.getString(R.string.button_common_retry),
                    activity.getString(R.string.dialog_common_cancel),
                    MediaConfirmRetryListener(),
                    null).create()

            // Codes 201 and 500 get the retry dialog; since success returned earlier, 201 only
            // reaches here when result was false.
            val hasMessageListener = data != null && (
                    data.resultCode == 201
                    || data.resultCode == 500
                    )
            val dialog = if (hasMessageListener) {
                alertDialog
            } else {
                ErrorDialogBuilder(activity, title, message, null).create()
            }

            val errorResultCodes = listOf(
                    403,
                    404
            )
            // 403 and 404 close without clearing the selection; all other results, including null,
            // clear it on dismiss.
            if (!errorResultCodes.contains(data?.resultCode)) {
                dialog.setOnDismissListener(MediaConfirmDismissListener())
            }
            dialog.show()

            // The 404 case also sends the star_update broadcast after the dialog is shown.
            if (data != null && data.resultCode == 404) {
                // スター不足のためスター数を更新
                activity.sendBroadcast(Intent("star_update"))
            }
        }

        override fun onLoaderReset(loader: Loader<ViewRightLoader.ViewRightResult>) {

        }

        /**
         * メディア再取得ボタン pressed
         */
        inner class MediaConfirmRetryListener : DialogInterface.OnClickListener {
            /**
             * Retries with the same message, flag and onDone, so a good retry finishes the same
             * way as the first try.
             */
            override fun onClick(dialog: DialogInterface?, which: Int) {
                loadMediaMessage(activity, message, hasAlreadyRight, onDone)
            }
        }

        /**
         * ダイアログdismiss pressed
         */
        inner class MediaConfirmDismissListener : DialogInterface.OnDismissListener{
            override fun onDismiss(dialog: DialogInterface?) {
                listener?.onMediaSelected(null)
            }
        }

        /**
         * RightGet正常完了 完了アラートdismiss
         */
        inner class MediaConfirmCompleteListener : DialogInterface.OnDismissListener{
            override fun onDismiss(dialog: DialogInterface?) {
                // Invokes onDone with the MailMessage property of the enclosing callback.
                onDone?.invoke(message)
            }
        }
    }

    // endregion

    // region send media listener

    inner class MediaSendLoaderCallback(private val activity: AppCompatActivity, private val mediaId: Long, private val toId: Long, private val savingPermanent: Boolean, private val uploading: Boolean) : LoaderManager.LoaderCallbacks<SendMediaLoader.SendMediaResult> {

        /**
         * Sends mediaId to toId with SendMediaLoader.
         */
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<SendMediaLoader.SendMediaResult> {
            return SendMediaLoader(activity, mediaId, toId)
        }

        /**
         * Success fills the bar to 100, closes it 600 ms later, updates the balance and passes the
         * sent message to the listener; failure closes the bar and shows a dialog chosen by result
         * code.
         */
        override fun onLoadFinished(loader: Loader<SendMediaLoader.SendMediaResult>, data: SendMediaLoader.SendMediaResult?) {
            if (activity.isDestroyed) {
                // アクティビティ破棄時には処理を行わない
                return
            }

            val loaderManager = LoaderManager.getInstance(activity)
            loaderManager.destroyLoader(loader.id)
            if (data != null && data.result) {
                // progress 100%
                showProgressDialog(
                        activity,
                        1.0,
                        1.0,
                        1.0,
                        uploading)
                // 0.6s waiting...
                handler.postDelayed(MediaSendRefreshTask(), 600)
                // 送信完了通知
                Toast.makeText(activity, activity.getString(R.string.media_message_service_complete_send_message), Toast.LENGTH_SHORT).show()

                // ユーザー情報更新(所持ポイント数)
                val pointNum = data.updatePointNum
                // A negative updatePointNum leaves the cached balance unchanged.
                if (pointNum >= 0) {
                    UserSession.getCachedUser()?.also {
                        it.pointNum = pointNum
                        UserSession.saveUser(it)
                        activity.sendBroadcast(Intent("star_update"))
                    }
                }

                // リスナへ送信済みメッセージを通知
                listener?.onMessageClick(data.message)
                return
            }

            // dismiss progress dialog
            dismissAlertDialog()

            // 失敗時のダイアログ表示
            val title = activity.getString(R.string.media_message_service_error_failed_send_message_title)
            // 400, 401 and 500 each pick a text; a null result or any other code gives the network
            // text.
            var message = when (data?.resultCode) {
                400 -> activity.getString(R.string.media_message_service_error_media_not_found)
                401 -> activity.getString(R.string.media_message_service_error_star_shortage)
                500 -> activity.getString(R.string.media_message_service_error_internal)
                else -> activity.getString(R.string.dialog_common_message_network_err)
            }

            // 失敗要因メッセージ
            val additionalErrorMessage = when {
                // When both flags are true, only the kept-media note is added.
                savingPermanent -> activity.getString(R.string.media_message_service_error_with_succeeded_saving_permanent)
                uploading -> activity.getString(R.string.media_message_service_error_with_succeeded_uploading)
                else -> null
            }
            if (additionalErrorMessage != null) {
                message += additionalErrorMessage
            }
            message += activity.getString(R.string.media_message_service_error_with_not_consume_point)

            // Code 401 also sends the star_update broadcast.
            if (data != null && data.resultCode == 401) {
                // スター不足のためスター数を更新
                activity.sendBroadcast(Intent("star_update"))
            }

            // Only code 500 allows a retry.
            val hasMessageListener = data != null && (data.resultCode == 500)

            (if (hasMessageListener) {
                // retry enabled dialog
                ConfirmDialog(
                        activity,
                        title,
                        message,
                        activity.getString(R.string.button_common_retry),
                        activity.getString(R.string.dialog_common_cancel),
                        MediaSendRetryListener(),
                        null)
            } else {
                // retry disabled dialog
                ErrorDialogBuilder(activity, title, message, null)
            }).show()
        }

        override fun onLoaderReset(loader: Loader<SendMediaLoader.SendMediaResult>) {

        }

        /**
         * リトライ処理リスナ
         */
        inner class MediaSendRetryListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Retry resends the same mediaId with uploading false, so no upload repeats and
                // the bar counts only the send step; savingPermanent is kept for the failure note.
                loadMediaAsync(activity, mediaId, toId, savingPermanent, false)
            }
        }

        /**
         * アラートを閉じる処理
         */
        inner class MediaSendRefreshTask : Runnable {
            override fun run() {
                // Runs 600 ms after success, so the full bar stays visible for that time before
                // closing.
                dismissAlertDialog()
            }
        }
    }

    // endregion

    // region media file listener

    /**
     * 再実行リスナ
     */
    inner class MediaDownloadConfirmListener(private val uploader: UploadLoaderCallbacks) : DialogInterface.OnClickListener {
        /**
         * Re-runs loadMediaFile with the upload's own values; duration is the recipient id given
         * as toId, and position keeps the slot choice.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            loadMediaFile(uploader.activity, uploader.filePath, uploader.mediaType, uploader.position, uploader.duration)
        }
    }

    /**
     * プログレスバー更新リスナ
     */
    inner class MediaDownloadProgressListener(val uploader: UploadLoaderCallbacks) : ApiClient.ProgressListener {
        /** リクエスト書き込み中の進捗を表す。0.0~1.0の値.  */
        override fun onWriteProgress(progress: Double) {
            // Posts a task with 1.0 for the first step and this value as the second; e.g. 0.5
            // gives (1 + 0.5 + 0) / 3 = 50 percent.
            handler.post(MediaProgressUpdateTask(this, progress))
        }

        override fun onReadComplete() {
            // Posts MediaProgressStartTask, which shows 1, 0, 0, that is 33 percent.
            handler.post(MediaProgressStartTask(this))
        }

        /** レスポンス読み込み中の進捗を表す。0.0~1.0の値.  */
        override fun onReadProgress(progress: Double) {
            // Posts the value into the first step with the others at 0, so 0.6 shows 20 percent.
            handler.post(MediaProgressStepTask(this, progress))
        }

        /** すべての処理が完了したことを表す.  */
        override fun onComplete() {
            // Shows 1, 1, 0, that is 66 percent, the same point at which loadMediaAsync starts.
            handler.post(MediaProgressFinishTask(this))
        }
    }

    /**
     * These tasks run on the main looper; each redraws the shared dialog with uploading true on
     * the uploader's activity.
     */
    inner class MediaProgressStartTask(private val progress: MediaDownloadProgressListener) : Runnable {
        override fun run() {
            showProgressDialog(progress.uploader.activity, 1.0, 0.0, 0.0, true)
        }
    }

    inner class MediaProgressStepTask(private val progress: MediaDownloadProgressListener, private val permanentProgress: Double) : Runnable {
        override fun run() {
            showProgressDialog(progress.uploader.activity, permanentProgress, 0.0, 0.0, true)
        }
    }

    inner class MediaProgressUpdateTask(private val progress: MediaDownloadProgressListener, private val uploadProgress: Double) : Runnable {
        override fun run() {
            showProgressDialog(progress.uploader.activity, 1.0, uploadProgress, 0.0, true)
        }
    }

    inner class MediaProgressFinishTask(private val progress: MediaDownloadProgressListener) : Runnable {
        override fun run() {
            showProgressDialog(progress.uploader.activity, 1.0, 1.0, 0.0, true)
        }
    }

    // endregion

    // region consume media listener

    inner class MediaStoreDialogListener(private val activity: AppCompatActivity) : TutorialDialog.DialogListener {
        /**
         * Positive opens the store; negative does nothing.
         */
        override fun onPositiveClick() {
            StoreActivity.openStore(activity)
        }

        override fun onNegativeClick() {
        }

    }

    inner class MediaConsumeDialogListener(
            private val activity: AppCompatActivity,
            private val message: MailMessage,
            private val targetId: Long,
            private val view: View,
            private val preferences: SharedPreferences) : TutorialDialog.DialogListener {
        /**
         * Loads with hasAlreadyRight false, so a fresh right opens the media directly as someone
         * else's; the flag saved after the load starts makes later taps use the plain confirm
         * dialog.
         */
        override fun onPositiveClick() {

            loadMediaMessage(activity, message, false) {
                openMedia(activity, it.media, view, false)
            }
            preferences.edit().putBoolean("HAS_SHOWN_MEDIA_CONFIRM_CONSUME_POINT_DIALOG", true).apply()
        }

        override fun onNegativeClick() {
        }

    }

    inner class MediaConsumeConfirmListener(private val activity: AppCompatActivity, private val message: MailMessage, private val targetId: Long, private val view: View) : DialogInterface.OnClickListener {
        /**
         * Loads with hasAlreadyRight true; the media opens, as someone else's, when the completion
         * dialog closes.
         */
        override fun onClick(dialog1: DialogInterface?, which: Int) {
            loadMediaMessage(activity, message, true) {
                openMedia(activity, it.media, view, false)
            }
        }
    }

    // endregion



    inner class UploadLoaderCallbacks constructor(val activity: AppCompatActivity,
                                                          val filePath: String,
                                                          val mediaType: MediaType,
                                                          val position: Int?,
                                                          val duration: Long
    ) : LoaderManager.LoaderCallbacks<UploadMediaLoader.UploadMediaResult> {
        /**
         * On a good upload, copies the source into the kept folder under the returned id when a
         * position is set, then sends; otherwise closes the bar and shows an error dialog chosen
         * by result code.
         */
        override fun onLoadFinished(loader: Loader<UploadMediaLoader.UploadMediaResult>,
                                    loaderData: UploadMediaLoader.UploadMediaResult?) {
            if (activity.isDestroyed) {
                // nothing to do once the activity is destroyed
                return
            }

            // Destroying the loader frees id 0 for the loadMediaAsync call below, which would
            // otherwise be handed this upload loader.
            activity.supportLoaderManager.destroyLoader(loader.id)
            if (loaderData != null && loaderData.result) {
                // A position means the media is kept, so the file is copied under
                // buildFileName(type, mediaId), the name loadPermanentData keeps and
                // playOrDownloadSound plays.
                if (position != null) {
                    var dest: File? = null
                    // If any step throws, the partial copy is deleted and the send still goes on.
                    try {
                        val filePath: String = MediaPathHelper.Companion.getPermanentFilePath(MediaPathHelper.Companion.buildFileName(this.mediaType, loaderData.mediaId))
                        dest = File(filePath)
                        // Parent folders are made and an empty file created before the copy writes
                        // into it.
                        dest!!.parentFile!!.mkdirs()
                        dest!!.createNewFile()
                        FileWriter.copyFile(this.filePath, filePath)
                    } catch (e: Exception) {
                        // 失敗時はキャッシュ削除する
                        dest?.delete()
                    }
                }
                // savingPermanent is true whenever a position was given, even if the copy failed;
                // uploading true puts the bar at 66 percent.
                loadMediaAsync(activity, loaderData.mediaId, duration, position != null, true)
            } else {
                dismissAlertDialog()
                val alertTitle = activity.getString(R.string.media_message_service_error_failed_upload_title)
                // 400 and 500 pick their own texts and anything else the network text, always
                // followed by the note that no points were consumed.
                val alertMessage = activity.getString(when (loaderData?.resultCode) {
                    400 -> R.string.media_message_service_error_crashed_data
                    500 -> R.string.media_message_service_error_internal
                    else -> R.string.dialog_common_message_network_err
                }) + activity.getString(R.string.media_message_service_error_with_not_consume_point)
                // Only code 500 offers a retry, which uploads the file again through
                // MediaDownloadConfirmListener.
                if (loaderData?.resultCode == 500) {
                    val confirmDialog = ConfirmDialog(activity, alertTitle,
                            alertMessage,
                            activity.getString(R.string.button_common_retry),
                            activity.getString(R.string.dialog_common_cancel),
                            MediaDownloadConfirmListener(this),
                            null)
                    confirmDialog.show()
                } else {
                    val errorDialog = ErrorDialogBuilder(activity, alertTitle, alertMessage, null)
                    errorDialog.show()
                }
            }
        }

        override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<UploadMediaLoader.UploadMediaResult> {
            // The progress listener created here feeds the shared dialog during the upload.
            return UploadMediaLoader(activity, filePath, mediaType, position, MediaDownloadProgressListener(this))
        }

        override fun onLoaderReset(loader: Loader<UploadMediaLoader.UploadMediaResult>) {
        }


    }
}
