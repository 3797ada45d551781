package app.model

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.dialog.CommonErrorDialog
import app.dialog.ConfirmDialog
import app.dialog.TutorialDialog
import app.entity.MailMessage
import app.network.ApiClient
import app.util.MediaPermissionChecker
import jp.garlero.R
import jp.garlero.ui.activity.StoreActivity
import jp.garlero.util.app.AnalyticsLogger
import media.MediaMessageLoader
import media.SendMediaLoader
import media.ViewRightLoader

/**
 * メディアメッセージ送受信に関わる機能群を集約したコントローラ.
 */
class MediaMessageController {
    // region request url listener
    inner class MediaUrlLoaderCallback(private val activity: AppCompatActivity, private val message: MailMessage, private val view: View) : LoaderManager.LoaderCallbacks<MediaMessageLoader.MediaMessageResult> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<MediaMessageLoader.MediaMessageResult> {
            return MediaMessageLoader(activity, message.id)
        }

        override fun onLoadFinished(loader: Loader<MediaMessageLoader.MediaMessageResult>, data: MediaMessageLoader.MediaMessageResult?) {
            // The loader can deliver its result after the activity is gone, and building dialogs
            // on a destroyed activity must not happen, so everything below is skipped then.
            if (activity.isDestroyed) {
                // アクティビティ破棄時には処理を行わない
                return
            }

            val loaderManager = LoaderManager.getInstance(activity)
            // The loader is destroyed once its result is handled, so a later init with the same id
            // starts a fresh request instead of redelivering this cached result.
            loaderManager.destroyLoader(loader.id)

            dismissDownloadDialog()

            if (data != null && data.result) {
                val url = data.mediaUrl
                if (url != null && url.isNotEmpty()) {
                    // The stored URL is replaced only by a non-empty one; an empty reply keeps
                    // whatever URL the message already had.
                    message.mediaData.url = data.mediaUrl
                }
                val expiration = data.viewExpirationDate
                if (expiration != null) {
                    // 期限切れ日を更新
                    message.mediaData.viewExpirationDate = data.viewExpirationDate
                }

                // url取得に成功
                listener?.onMediaSelected(message)

                // A successful reply may still lack a URL. That case is only logged as an
                // analytics event, with the user id when a cached user exists, and the media is
                // opened anyway with the previously stored data.
                if (data.mediaUrl.isNullOrEmpty()) {
                    val userId = UserRepository.cachedUser?.id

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
                // whose userId is non-null is treated as someone else's.
                val isMyMessage = message.userId == UserRepository.cachedUser?.id
                openMediaStatic(activity, message.mediaData, view, isMyMessage)
                return
            }

            // 失敗時のダイアログ表示
            val title = activity.getString(R.string.dialog_common_title_err)
            val text = when (data?.resultCode) {
                401 -> activity.getString(R.string.media_message_service_request_url_error_not_found)
                402 -> message.mediaData.mediaType.getOverExpirationErrorMessage(true)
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

            // Only resultCode 500 gets the dialog with retry and cancel buttons; every other
            // failure, including a null result, gets a plain error dialog.
            val hasMessageListener = (data != null && data.resultCode == 500)
            val dialog = if (hasMessageListener) {
                alertDialog
            }
            else {
                CommonErrorDialog(activity, title, text ?: "", null).create()
            }

            // For 403 no dismiss listener is attached, so closing that dialog does not report a
            // cleared selection through onMediaSelected(null).
            if (!listOf(403).contains(data?.resultCode)) {
                dialog.setOnDismissListener(DismissCallbackListener(this@MediaUrlLoaderCallback))
            }
            dialog.show()
        }

        override fun onLoaderReset(loader: Loader<MediaMessageLoader.MediaMessageResult>) {

        }
    }

    /**
     * Reports a cleared selection when the error dialog closes; the stored callback is not used.
     */
    inner class DismissCallbackListener(private val callback: LoaderManager.LoaderCallbacks<MediaMessageLoader.MediaMessageResult>) : DialogInterface.OnDismissListener{
        override fun onDismiss(dialog: DialogInterface?) {
            listener?.onMediaSelected(null)
        }

    }

    /**
     * The positive button of the URL error dialog only reports a cleared selection; it does not
     * start a new request.
     */
    inner class ConfirmClickListener(private val callback: LoaderManager.LoaderCallbacks<MediaMessageLoader.MediaMessageResult>) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            listener?.onMediaSelected(null)
        }
    }

    // endregion
    // region request media info listener

    inner class MediaConfirmLoaderCallback(private val activity: AppCompatActivity, private val message: MailMessage, private val hasAlreadyRight: Boolean, private val onDone: ((MailMessage) -> Unit)?) : LoaderManager.LoaderCallbacks<ViewRightLoader.ViewRightResult> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<ViewRightLoader.ViewRightResult> {
            return ViewRightLoader(activity, message.id)
        }

        override fun onLoadFinished(loader: Loader<ViewRightLoader.ViewRightResult>, data: ViewRightLoader.ViewRightResult?) {
            if (activity.isDestroyed) {
                // アクティビティ破棄時には処理を行わない
                return
            }

            val loaderManager = LoaderManager.getInstance(activity)
            // Same as the URL callback: destroying the loader stops a cached result from being
            // handled twice.
            loaderManager.destroyLoader(loader.id)

            dismissDownloadDialog()

            if (data != null && data.result) {
                // viewRight獲得成功

                // viewRight = true
                message.mediaData.hasViewRight = true

                // URL・有効期限セット
                val url = data.mediaUrl
                if (url != null && url.isNotEmpty()) {
                    message.mediaData.url = data.mediaUrl
                }
                val expiration = data.viewExpirationDate
                if (expiration != null) {
                    // 期限切れ日を更新
                    message.mediaData.viewExpirationDate = data.viewExpirationDate
                }

                // ユーザー情報更新(所持ポイント数)
                val pointNum = data.updatePointNum
                // A null point count means the server sent no balance change; the cached user is
                // saved and "star_update" is broadcast only when it is present.
                if (pointNum != null) {
                    UserRepository.cachedUser?.also {
                        it.pointNum = pointNum
                        UserRepository.saveUser(it)
                        activity.sendBroadcast(Intent("star_update"))
                    }
                }

                // リスナへ更新を通知
                listener?.onMediaSelected(message)

                // When the right was just acquired and the code is not 201, the media is opened at
                // once through onDone. Otherwise a completion message is shown first, and onDone
                // runs only when that dialog is dismissed.
                if (!hasAlreadyRight && data.resultCode != 201) {
                    // 最新のviewRight情報に更新されたので，これを表示リクエストとする
                    onDone?.invoke(message)
                    return

                } else {
                    // 以前にviewRightを取得済みの場合
                    val messageResId: Int =
                            if (hasAlreadyRight) {
                                // hasAlreadyRight selects the plain completion text; a first
                                // request answered with 201 selects the already-has text instead.
                                R.string.media_message_service_complete_request_view_right
                            } else {
                                R.string.media_message_service_complete_request_view_right_result_code_already_has
                            }
                    var message = activity.getString(messageResId)

                    // While MediaPermissionChecker reports an error, the message also says that no
                    // points were consumed.
                    if (MediaPermissionChecker.hasError) {
                        message += activity.getString(R.string.media_message_service_error_with_not_consume_point)
                    }

                    val dialog = CommonErrorDialog(activity, null, message, null).create()
                    dialog.setOnDismissListener(MediaConfirmCompleteListener())
                    dialog.show()
                    return
                }
            }

            // 失敗時のダイアログ表示
            val title = activity.getString(R.string.dialog_common_title_err)

            // This local message shadows the MailMessage property, but inside the when the 402
            // branch still reads the property, because the local is not yet initialized there.
            var message = when (data?.resultCode) {
                401 -> activity.getString(R.string.media_message_service_request_url_error_not_found)
                402 -> message.mediaData.mediaType.getOverExpirationErrorMessage(true)
                403 -> activity.getString(R.string.media_message_service_request_url_error_current_user_already_leaved)
                404 -> activity.getString(R.string.media_message_service_error_star_shortage)
                500 -> activity.getString(R.string.media_message_service_request_url_error_unknown)
                else -> activity.getString(R.string.dialog_common_message_network_err)
            }
            // Every failure text ends with the no-points-consumed note, whatever the result code.
            message += activity.getString(R.string.media_message_service_error_with_not_consume_point)

            val alertDialog = ConfirmDialog(
                    activity,
                    title,
                    message,
                    activity.getString(R.string.button_common_retry),
                    activity.getString(R.string.dialog_common_cancel),
                    MediaConfirmRetryListener(),
                    null).create()

            // Retry is offered for 201 and 500 only. A 201 reaches this point only if result was
            // false.
            val hasMessageListener = data != null && (
                    data.resultCode == 201
                    || data.resultCode == 500
                    )
            val dialog = if (hasMessageListener) {
                alertDialog
            } else {
                CommonErrorDialog(activity, title, message, null).create()
            }

            val errorResultCodes = listOf(
                    403,
                    404
            )
            // 403 (user has left) and 404 (star shortage) close without onMediaSelected(null), so
            // the current selection stays reported as it was.
            if (!errorResultCodes.contains(data?.resultCode)) {
                dialog.setOnDismissListener(MediaConfirmDismissListener())
            }
            dialog.show()

            // The balance refresh is broadcast after the dialog is shown, only for a 404 star
            // shortage.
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
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Retry repeats the same request with the same hasAlreadyRight and onDone.
                loadMediaMessageStatic(this@MediaMessageController, activity, message, hasAlreadyRight, onDone)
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
                // Completes the deferred open from the success path once the user has read the
                // completion message.
                onDone?.invoke(message)
            }
        }
    }

    // endregion

    // region send media listener

    inner class MediaSendLoaderCallback(private val activity: AppCompatActivity, private val mediaId: Long, private val toId: Long, private val savingPermanent: Boolean, private val uploading: Boolean) : LoaderManager.LoaderCallbacks<SendMediaLoader.SendMediaResult> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<SendMediaLoader.SendMediaResult> {
            return SendMediaLoader(activity, mediaId, toId)
        }

        override fun onLoadFinished(loader: Loader<SendMediaLoader.SendMediaResult>, data: SendMediaLoader.SendMediaResult?) {
            if (activity.isDestroyed) {
                // アクティビティ破棄時には処理を行わない
                return
            }

            val loaderManager = LoaderManager.getInstance(activity)
            loaderManager.destroyLoader(loader.id)
            // On success the progress dialog is filled to 100% rather than closed right away.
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
                // A negative point count means no balance update, so the cached user stays as it
                // is.
                if (pointNum >= 0) {
                    UserRepository.cachedUser?.also {
                        it.pointNum = pointNum
                        UserRepository.saveUser(it)
                        activity.sendBroadcast(Intent("star_update"))
                    }
                }

                // リスナへ送信済みメッセージを通知
                listener?.onMessageClick(data.message)
                // The sent message is passed to the listener as a click on it.
                return
            }

            // dismiss progress dialog
            dismissAlertDialog()

            // 失敗時のダイアログ表示
            val title = activity.getString(R.string.media_message_service_error_failed_send_message_title)
            var message = when (data?.resultCode) {
                400 -> activity.getString(R.string.media_message_service_error_media_not_found)
                401 -> activity.getString(R.string.media_message_service_error_star_shortage)
                500 -> activity.getString(R.string.media_message_service_error_internal)
                else -> activity.getString(R.string.dialog_common_message_network_err)
            }

            // 失敗要因メッセージ
            val additionalErrorMessage = when {
                // savingPermanent takes precedence over uploading, so at most one extra cause is
                // appended.
                savingPermanent -> activity.getString(R.string.media_message_service_error_with_succeeded_saving_permanent)
                uploading -> activity.getString(R.string.media_message_service_error_with_succeeded_uploading)
                else -> null
            }
            if (additionalErrorMessage != null) {
                message += additionalErrorMessage
            }
            message += activity.getString(R.string.media_message_service_error_with_not_consume_point)

            if (data != null && data.resultCode == 401) {
                // スター不足のためスター数を更新
                activity.sendBroadcast(Intent("star_update"))
            }

            // Only a 500 result is retryable here; a null result counts as not retryable.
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
                CommonErrorDialog(activity, title, message, null)
            }).show()
        }

        override fun onLoaderReset(loader: Loader<SendMediaLoader.SendMediaResult>) {

        }

        /**
         * リトライ処理リスナ
         */
        inner class MediaSendRetryListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Retry passes uploading as false, so a repeated failure no longer appends the
                // upload-succeeded text unless savingPermanent is set.
                loadMediaAsyncStatic(this@MediaMessageController, activity, mediaId, toId, savingPermanent, false)
            }
        }

        /**
         * アラートを閉じる処理
         */
        inner class MediaSendRefreshTask : Runnable {
            override fun run() {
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
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Re-runs the file load with exactly the parameters held by the uploader callbacks.
            loadMediaFileStatic(this@MediaMessageController, uploader.activity, uploader.path, uploader.message, uploader.mediaFile, uploader.messageId)
        }
    }

    /**
     * プログレスバー更新リスナ
     */
    inner class MediaDownloadProgressListener(val uploader: UploadLoaderCallbacks) : ApiClient.ProgressListener {
        /** リクエスト書き込み中の進捗を表す。0.0~1.0の値.  */
        override fun onWriteProgress(progress: Double) {
            // Progress callbacks may arrive off the handler's thread, so each dialog update is
            // posted through the handler.
            handler.post(MediaProgressUpdateTask(this, progress))
        }

        override fun onReadComplete() {
            handler.post(MediaProgressStartTask(this))
        }

        /** レスポンス読み込み中の進捗を表す。0.0~1.0の値.  */
        override fun onReadProgress(progress: Double) {
            handler.post(MediaProgressStepTask(this, progress))
        }

        /** すべての処理が完了したことを表す.  */
        override fun onComplete() {
            handler.post(MediaProgressFinishTask(this))
        }
    }

    inner class MediaProgressStartTask(private val progress: MediaDownloadProgressListener) : Runnable {
        override fun run() {
            // Read completion sets the first progress value to 1.0 and resets the second and third
            // to 0.0.
            showProgressDialog(progress.uploader.activity, 1.0, 0.0, 0.0, true)
        }
    }

    inner class MediaProgressStepTask(private val progress: MediaDownloadProgressListener, private val permanentProgress: Double) : Runnable {
        override fun run() {
            // Read progress drives the first value, for example 0.4 gives (0.4, 0.0, 0.0).
            showProgressDialog(progress.uploader.activity, permanentProgress, 0.0, 0.0, true)
        }
    }

    inner class MediaProgressUpdateTask(private val progress: MediaDownloadProgressListener, private val uploadProgress: Double) : Runnable {
        override fun run() {
            // Write progress drives the second value while the first stays at 1.0, for example 0.5
            // gives (1.0, 0.5, 0.0).
            showProgressDialog(progress.uploader.activity, 1.0, uploadProgress, 0.0, true)
        }
    }

    inner class MediaProgressFinishTask(private val progress: MediaDownloadProgressListener) : Runnable {
        override fun run() {
            // Overall completion leaves the third value at 0.0; the send loader's success path is
            // the one that sets all three values to 1.0.
            showProgressDialog(progress.uploader.activity, 1.0, 1.0, 0.0, true)
        }
    }

    // endregion

    // region consume media listener

    inner class MediaStoreDialogListener(private val activity: AppCompatActivity) : TutorialDialog.DialogListener {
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
        override fun onPositiveClick() {

            // hasAlreadyRight is false here, so a fresh acquisition opens the media directly
            // unless the server answers 201.
            loadMediaMessageStatic(this@MediaMessageController, activity, message, false) {
                messageListener.openMedia(activity, it, false, targetId, view)
            }
            // The shown flag is written after the load starts and regardless of its outcome, so
            // this confirmation dialog is not offered again.
            preferences.edit().putBoolean("HAS_SHOWN_MEDIA_CONFIRM_CONSUME_POINT_DIALOG", true).apply()
        }

        override fun onNegativeClick() {
        }

    }

    inner class MediaConsumeConfirmListener(private val activity: AppCompatActivity, private val message: MailMessage, private val targetId: Long, private val view: View) : DialogInterface.OnClickListener {
        override fun onClick(dialog1: DialogInterface?, which: Int) {
            // hasAlreadyRight is true, so a successful reply shows the completion dialog before
            // the media opens.
            loadMediaMessageStatic(this@MediaMessageController, activity, message, true) {
                messageListener.openMedia(activity, it, false, targetId, view)
            }
        }
    }

    // endregion
}
