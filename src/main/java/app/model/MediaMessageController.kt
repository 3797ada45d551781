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
import app.dialog.CommonErrorDialog
import app.dialog.ConfirmDialog
import app.dialog.TutorialDialog
import app.model.message.MediaItem
import app.model.message.MediaThumbnail
import app.model.type.MediaType
import app.util.FileStorage
import app.util2.Logger
import jp.garlero.R
import jp.garlero.ui.customview.mediamessage.MediaMessagePreviewView
import jp.garlero.ui.customview.mediamessage.MediaMessageSlotView
import jp.garlero.ui.customview.mediamessage.MediaMessageThumbnailSoundMailView
import media.RemainMediaLoader
import java.io.File
import w0.g_2

class MediaMessageController {
    private val mediaIntents: MediaIntents? = MediaIntents.instance
    var listener: Listener? = null

    /**
     * There are three fixed slots, indexed by each item's position.
     */
    val mediaSlots = Array<MediaItem?>(3) { null }

    lateinit var mediaContainerView: ConstraintLayout
    lateinit var mediaPreviewView: MediaMessagePreviewView
    lateinit var mediaSlotView: MediaMessageSlotView
    private lateinit var handler: Handler

    var isCompact = true
        set(value) {
            field = value
            mediaContainerView.visibility = if (value) View.GONE else View.VISIBLE
        }

    var isExpanded = false
        set(value){
            field = value
            mediaSlotView.setIsExpanded(value)
        }

    var previewPath: String? = null
    private var permanentMaster: RemainMediaLoader.RemainMediaResult? = null

    /**
     * The handler and all three views are bound before the flags are reset, because the property
     * setters touch these views.
     */
    fun initialize(view: View){
        handler = Handler(Looper.getMainLooper())
        mediaContainerView = view.findViewById(R.id.container_media_layout)
        mediaPreviewView = view.findViewById(R.id.view_media_preview)
        mediaSlotView = view.findViewById(R.id.view_media_slot)
        isCompact = true
        isExpanded = false
        previewPath = null

        mediaSlotView.setType(MediaType.NONE)

        mediaPreviewView.setListener(object : MediaMessagePreviewView.PreviewListener {
            override fun onMediaClick(activity: AppCompatActivity, media: MediaItem) {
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
                // A destroyed activity cannot host the loader or its dialogs, so the retry is
                // dropped.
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
                // The point check runs first so that an under-funded user never starts a compose.
                if (!hasEnoughPoints(mediaType)) {
                    showLackingPoints(activity)
                    return
                }

                val sessionId = mediaIntents?.sessionId()
                // Composing needs a source path, a session and both dimensions; if any is missing,
                // an error dialog is shown instead, and tapping outside it does not close it.
                if (mediaPath == null || sessionId == null || width == null || height == null) {
                    val dialog = CommonErrorDialog(
                        activity,
                        activity.getString(R.string.trimming_movie_activity_error_file_title),
                        activity.getString(R.string.trimming_movie_activity_error_file_message),
                        null
                    ).create()
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                    return
                }

                // The progress dialog starts at 0 of 100 and cannot be cancelled, so the user
                // cannot leave while the compose callbacks still refer to it.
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
                // The compose callbacks may run off the main thread, so each UI change is posted
                // to the main-looper handler. A null mediaIntents counts as a failed start.
                val composeStarted = mediaIntents?.composeVideo(
                    mediaPath, sessionId, width, height,
                    object : g_2.c_2 {
                        override fun a(l: Long) {
                        }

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

                        // Progress is a fraction from 0 to 1 and is shown as a percentage; 0.425
                        // shows as 42 of 100.
                        override fun b(progress: Double) {
                            handler.post(ComposeProgressTask(progress))
                        }

                        override fun c() {
                        }

                        inner class ComposeRestartTask : Runnable {
                            override fun run() {
                                dialog.dismiss()
                                sendMedia(
                                    activity, sessionId, messageId, mediaType,
                                    keepPermanent, seconds, viewExpiration
                                )
                            }
                        }

                        // On completion the dialog is closed and the composed media for this
                        // session is uploaded with the same send options.
                        override fun d() {
                            handler.post(ComposeRestartTask())
                        }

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

                        override fun e(e: Exception?) {
                            handler.post(ComposeErrorTask(e))
                        }
                    }
                ) ?: false

                // When composing cannot start, the callbacks never fire, so the dialog must be
                // closed here and the same retry prompt shown.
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
                clearPreview(messageId)
            }
        })
    }

    private fun savePermanentMaster(result: RemainMediaLoader.RemainMediaResult?) {
        permanentMaster = result
    }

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
                if (activity.isDestroyed) {
                    return
                }
                // The loader is destroyed once its result is handled so the next initLoader with
                // id 0 creates a fresh loader instead of handing back this cached result.
                LoaderManager.getInstance(activity).destroyLoader(loader.id)
                if (data == null || !data.isSuccess) {
                    // retry is set by the retry button before the dialog closes, so the dismiss
                    // listener can tell a retry from a cancel. Only a cancel collapses the slots
                    // and refreshes; a retry leaves the view to the new load.
                    var retry = false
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
                // Slots are cleared before refilling so a slot whose media was removed on the
                // server does not keep its old item. Only positions 0 to 2 fit the three slots;
                // any other position is dropped.
                mediaSlots.fill(null)
                data.remainMediaList.forEach {
                    if (it.position < 0 || 3 <= it.position) {
                        return@forEach
                    }
                    mediaSlots[it.position] = it
                }
                // Delete stored files that no longer belong to any media slot
                try {
                    val fileList = ArrayList<String>()
                    val storeDir = FileStorage.storageDir()
                    val dirFile = File(storeDir)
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
                                if (FileStorage.fileNameFor(media.type, media.id) == file.name) {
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
                isCompact = true
                isExpanded = true
                listener?.onRefresh()
            }

            override fun onLoaderReset(loader: Loader<RemainMediaLoader.RemainMediaResult>) {
            }
        }
        // forceLoad starts the work every time, because initLoader alone does not start a loader
        // that has no cached result to deliver.
        loaderManager.initLoader(0, null, remainMediaLoaderCb).forceLoad()
    }

    /**
     * The code is not used; any close removes the preview and returns the slots to compact,
     * collapsed.
     */
    fun clearPreview(code: Int) {
        previewPath = null
        mediaPreviewView.removePreview()
        isCompact = true
        isExpanded = false
        listener?.onRefresh()
    }

    fun handleUrlInput(activity: AppCompatActivity, item: MediaMessageSlotView.EnterURLView) {
        val urlLoaderCb = object : MediaUrlLoaderCallback(activity, this, item) {
            private lateinit var d: ProgressDialog

            override fun onCreateLoader(
                id: Int,
                args: Bundle?
            ): Loader<Map<String, MediaIntents.ParseMediaUrlResult?>> {
                // The progress dialog is created together with the loader so that it exists before
                // onLoadFinished dismisses it.
                d = ProgressDialog(activity).apply {
                    setMessage(activity.getString(R.string.dialog_common_fetch_url_info_message))
                    setCancelable(false)
                    show()
                }
                return super.onCreateLoader(id, args)
            }

            override fun onLoadFinished(
                loader: Loader<Map<String, MediaIntents.ParseMediaUrlResult?>>,
                data: Map<String, MediaIntents.ParseMediaUrlResult?>
            ) {
                // The dialog is dismissed before the destroyed check so that it is never left
                // open.
                d.dismiss()
                if (activity.isDestroyed) {
                    return
                }
                LoaderManager.getInstance(activity).destroyLoader(loader.id)

                // Only the first parsed entry is used; an empty map or a null entry shows the
                // upload-failure dialog.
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
                        // Every way of closing the confirmation, including OK, reports that no
                        // media is selected.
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

        LoaderManager.getInstance(activity).initLoader(0, null, urlLoaderCb).forceLoad()
    }

    fun loadMediaForMessage(activity: AppCompatActivity, mediaUrlResult: MediaIntents.ParseMediaUrlResult, item: MediaMessageSlotView.EnterURLView) {
        val urlLoaderCb = object: MediaLoaderCallback<MediaFullUrlLoader.MediaFromFullUrlResult>(activity, this, item) {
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
                return super.onCreateLoader(id, args)
            }

            override fun onLoadFinished(
                loader: Loader<MediaFullUrlLoader.MediaFromFullUrlResult>,
                data: MediaFullUrlLoader.MediaFromFullUrlResult
            ) {
                d.dismiss()
                if (activity.isDestroyed) {
                    return
                }
                LoaderManager.getInstance(activity).destroyLoader(loader.id)
                val mediaItem = data.item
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

    fun showLackingPoints(activity: AppCompatActivity) {

        // The title depends on the selected tab, but both branches build the same message.
        val (title, message) = if (MainActivity.selectedTab == R.id.nav_tab_find) {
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
                val intent = Intent(activity, PurchasePointsActivity::class.java)
                activity.startActivity(intent)
            })
        dialog.create().show()
    }

    fun downloadSound(
        activity: AppCompatActivity,
        mediaItem: MediaItem,
        callback: MediaDownloadTask.Callback
    ) {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setCancelable(false)
        progressDialog.show()

        val downloadCallback = object : MediaDownloadTask.Callback {
            override fun onProgress(progress: Int) {
                progressDialog.progress = progress
                callback.onProgress(progress)
            }

            // A null result counts as a failure, the same as false.
            override fun onComplete(successful: Boolean?) {
                progressDialog.dismiss()
                if (successful == true) {
                    Toast.makeText(activity, R.string.common_download_success, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, R.string.common_download_failed, Toast.LENGTH_LONG).show()
                }
                callback.onComplete(successful)
            }
        }

        // Downloads go into the same storage directory that the cleanup in loadPermanentData
        // scans.
        MediaDownloadTask(activity, File(FileStorage.storageDir()), downloadCallback).execute(
            mediaItem.url
        )
    }

    fun playOrDownloadSound(context: Context, item: MediaItem?, forceDownload: Boolean) {
        if (item == null) {
            return
        }
        // A sound already on disk under its type and id name is played at once. Otherwise it is
        // downloaded only when forceDownload is set and the context is an activity.
        val file = File(FileStorage.storageDir(), FileStorage.fileNameFor(item.type, item.id))
        if (file.exists()) {
            val view = MediaMessageThumbnailSoundMailView(context)
            AlertDialog.Builder(context).setView(view).create().show()
            playSound(view, file.path)
        } else if (forceDownload && context is AppCompatActivity) {
            downloadSound(context, item, object : MediaDownloadTask.Callback {
                override fun onProgress(progress: Int) {
                }

                override fun onComplete(successful: Boolean?) {
                    if (successful == true) {
                        // After a successful download the file is played by calling this again
                        // with forceDownload false, so a download that leaves no file cannot start
                        // another download.
                        playOrDownloadSound(context, item, false)
                    }
                }
            })
        }
    }

    fun playSound(view: View, path: String) {
        var player: VoicePlayer? = null
        val mediaPlayer = MediaPlayer()

        // A non-null player that is not looping only reports the stopped state with the duration
        // in whole seconds; playback starts only when no player exists yet or it is looping. For
        // example, a 4500 ms clip reports 4 seconds.
        mediaPlayer.setOnPreparedListener {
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

        mediaPlayer.setOnCompletionListener {
            player?.stopProgressUpdates()
            (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onPlay(false, it.duration / 1000)
        }

        // Returning true marks the error as handled, so the completion listener is not also called
        // for this failure.
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            player?.stopProgressUpdates()
            (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onError()
            true
        }

        mediaPlayer.setDataSource(path)
        // Progress positions arrive in milliseconds and are reported in whole seconds, so 2999 ms
        // shows as 2.
        player = VoicePlayer(mediaPlayer) { position: Int ->
            (view as MediaMessageThumbnailSoundMailView).onPlayMediaListener.onProgress(position / 1000)
        }
        mediaPlayer.prepareAsync()
    }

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
                // The upload result may arrive off the main thread, so the dialog and toasts are
                // handled on the UI thread. The dialog is dismissed even if the activity is
                // already destroyed.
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
                        listener?.onRefresh()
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
     * is NONE. Each media type has its own minimum, and a balance equal to the minimum is enough.
     */
    fun hasEnoughPoints(mediaType: MediaType): Boolean {
        return CurrentUser.getCurrentUser?.points?.let { points ->
            when (mediaType) {
                MediaType.IMAGE -> {
                    points >= LoginResultItem.MIN_POINT_IMAGE_POST
                }
                MediaType.VIDEO -> {
                    points >= LoginResultItem.MIN_POINT_MOVIE_POST
                }
                MediaType.SOUND -> {
                    points >= LoginResultItem.MIN_POINT_VOICE_POST
                }
                else -> false
            }
        } ?: false
    }

    /**
     * Images and videos open a viewer in private mode. Sound and NONE open nothing, because sound
     * is played through the preview listener instead.
     */
    fun openMediaPreview(context: Context, media: MediaThumbnail, width: Int?, height: Int?) {
        when (media.type) {
            MediaType.IMAGE -> {
                val intent = ImageTrimmingActivity.Parameters().apply {
                    viewType = ImageViewerFragment.ViewType.PRIVATE
                    url = media.url
                }.getIntent(context)

                context.startActivity(intent)
            }

            MediaType.VIDEO -> {
                val intent = MoviePlayerActivity.Parameters().apply {
                    fullUrl = media.url
                    viewType = MovieViewerFragment.ViewType.PRIVATE
                    shouldClearTop = true
                    movieWidth = width
                    movieHeight = height
                }.getIntent(context)
                context.startActivity(intent)
            }

            MediaType.SOUND -> {
            }

            MediaType.NONE -> {
            }
        }
    }

    /**
     * Without enough points for this type, the shortage dialog is shown and nothing else happens.
     */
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

    companion object {
        // Wraps the help dialog listener so that choosing not to show it again is remembered
        fun helpDialogListener(
            preferences: SharedPreferences,
            listener: TutorialDialog.Listener?
        ): TutorialDialog.Listener {
            return object : TutorialDialog.Listener {
                /**
                 * The flag is saved with apply, which writes in the background, before the wrapped
                 * listener is told.
                 */
                override fun onNoDisplayChecked() {
                    preferences.edit().putBoolean("media_message_no_display_help_dialog", true).apply()
                    listener?.onNoDisplayChecked()
                }

                override fun onClosed() {
                    listener?.onClosed()
                }
            }
        }
    }

}
