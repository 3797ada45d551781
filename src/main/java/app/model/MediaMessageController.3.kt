package app.model

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import app.dialog.CommonErrorDialog
import app.dialog.ConfirmDialog
import app.util.FileStorage
import app.util.FileWriter

import java.io.File

import jp.garlero.R

import media.UploadMediaLoader

class MediaMessageController {


    private inner class UploadLoaderCallbacks constructor(private val activity: AppCompatActivity,
                                                          private val filePath: String,
                                                          private val mediaType: MediaType,
                                                          private val position: Int?,
                                                          private val duration: Long
    ) : LoaderManager.LoaderCallbacks<UploadMediaLoader.UploadMediaResult> {
        override fun onLoadFinished(loader: Loader<UploadMediaLoader.UploadMediaResult>,
                                    loaderData: UploadMediaLoader.UploadMediaResult?) {
            // Nothing is shown once the activity is destroyed, since no dialog can be attached to
            // it.
            if (activity.isDestroyed) {
                // nothing to do once the activity is destroyed
                return
            }

            // The loader is destroyed before its result is handled, so each finished upload is
            // processed once and the same id can be reused for a retry.
            activity.supportLoaderManager.destroyLoader(loader.id)
            if (loaderData != null && loaderData.result) {
                if (position != null) {
                    var dest: File? = null
                    try {
                        // The uploaded file is copied into the cache under the name derived from
                        // the server's media id, so the media can later load from the cache
                        // instead of being downloaded again.
                        val filePath: String = FileStorage.FileStorageHelper.getCacheFilePath(FileStorage.FileStorageHelper.getMediaFileName(this.mediaType, loaderData.mediaId))
                        dest = File(filePath)
                        dest!!.parentFile!!.mkdirs()
                        dest!!.createNewFile()
                        FileWriter.write(this.filePath, filePath)
                    } catch (e: Exception) {
                        // 失敗時はキャッシュ削除する
                        dest?.delete()
                    }
                }
                // This runs for every successful upload, whether or not the cache copy worked.
                loadMediaAsync(activity, loaderData.mediaId, duration, position != null, true)
            } else {
                dismissAlertDialog()
                val alertTitle = activity.getString(R.string.media_message_service_error_failed_upload_title)
                // A status of 400 means the data was rejected, 500 means a server error, and
                // anything else, including a null result, is reported as a network error.
                val alertMessage = activity.getString(when (loaderData?.resultCode) {
                    400 -> R.string.media_message_service_error_crashed_data
                    500 -> R.string.media_message_service_error_internal
                    else -> R.string.dialog_common_message_network_err
                }) + activity.getString(R.string.media_message_service_error_with_not_consume_point)
                // A retry is offered only for a server error; other failures show a plain error
                // dialog.
                if (loaderData?.resultCode == 500) {
                    val confirmDialog = ConfirmDialog(activity, alertTitle,
                            alertMessage,
                            activity.getString(R.string.button_common_retry),
                            activity.getString(R.string.dialog_common_cancel),
                            MediaDownloadConfirmListener(this),
                            null)
                    confirmDialog.show()
                } else {
                    val errorDialog = CommonErrorDialog(activity, alertTitle, alertMessage, null)
                    errorDialog.show()
                }
            }
        }

        override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<UploadMediaLoader.UploadMediaResult> {
            return UploadMediaLoader(activity, filePath, mediaType, position, MediaDownloadProgressListener(this))
        }

        override fun onLoaderReset(loader: Loader<UploadMediaLoader.UploadMediaResult>) {
        }


    }
}
