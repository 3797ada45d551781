/*
 * Builds and drives a two-section grid of fixed-size slots: one for sub images and an optional one
 * for sub movies, each filled from the cached user's sub-content list. Every slot view carries an
 * ItemHolder in its tag, and that holder is the only record of which content a slot shows. Clicks
 * on a slot either ask the listener to add content (empty slot) or to select it (loaded slot). The
 * public methods keep the holders and their views in step as content is added, replaced or
 * removed, and open preview fragments or media-source dialogs through the hosting activity. Row
 * refreshes go through refreshRow, bindImage and applyVisibility in that order; applyVisibility
 * sets the locked and uploading flags that gate clicks.
 */
package app.model

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.dialog.AlertDialogFactory
import app.dialog.ErrorDialogBuilder
import app.dialog.TutorialDialog
import app.board.SubContentPreviewFragment
import jp.garlero.R
import jp.garlero.service.CameraPermissionHelper
import jp.garlero.ui.activity.MyPageActivity
import jp.garlero.ui.customview.CheckableLinearLayout
import jp.garlero.util.app.CustomApplication
import jp.garlero.util.common.GlideUtil
import app.util.MediaChooser
import app.model2.SubContent

/**
 * サブ画像・サブ動画のグリッド表示・イベント処理を担うクラス。
 */
class SubContentGrid(
    activity: AppCompatActivity,
    private val Ntitle: Int,
    private val itemMargin: Int,
    private val mSubImageContainer: ViewGroup,
    private val extraContainer: ViewGroup?,
    private val listener: SubContentListener?
) {

    private val inflater = LayoutInflater.from(activity)

    /**
     * Click handler for movie slots. An empty slot asks to add a MOVIE, but only when movie
     * trimming is available; otherwise it shows a toast and adds nothing. A filled slot is
     * reported only when the holder is neither locked nor uploading, so clicks during thumbnail
     * loading or after a failed load are ignored.
     */
    private class ThumbnailClickListener(
        private val rowView: View,
        private val holder: ItemHolder,
        private val grid: SubContentGrid
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Skips the click if the row's tag has been replaced by something other than an
            // ItemHolder.
            if (rowView.tag !is ItemHolder) return
            val content = holder.content
            if (content == null) {
                if (!CustomApplication.isMovieTrimmingAvailable()) {
                    Toast.makeText(rowView.context, R.string.sub_content_add_btn_error, Toast.LENGTH_LONG).show()
                } else {
                    grid.listener?.onContentAdd(SubContent.ContentType.MOVIE)
                }
            } else if (!holder.locked && !holder.uploading) {
                grid.listener?.onContentSelected(content)
            }
        }
    }

    interface SubContentListener {
        fun onContentSelected(content: SubContent)
        fun onContentAdd(type: SubContent.ContentType)
    }

    /**
     * Looks up the row's child views once so that refreshes don't repeat findViewById. content is
     * null for an empty slot. locked and uploading are written only by applyVisibility and read by
     * the click handlers.
     */
    class ItemHolder(val view: View, var content: SubContent?) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val movieIcon: ImageView = view.findViewById(R.id.subMovieIcon)
        val notInTimelineIcon: ImageView = view.findViewById(R.id.subContentNotInTimelineIcon)
        val progressBar: ProgressBar = view.findViewById(R.id.subContentProgress)
        val hintText: TextView = view.findViewById(R.id.hintText)
        val errorView: View = view.findViewById(R.id.subContentErrorView)
        val editIcon: CheckableLinearLayout = view.findViewById(R.id.editIcon)
        var locked = false
        var uploading = false
    }

    /**
     * With no cached user, no rows are inflated at all and both containers stay empty. Otherwise
     * the slots are created first and then filled in list order. Images and movies keep separate
     * counters, so the third IMAGE entry lands in image slot 2 however many movies come before it.
     */
    init {
        val user = UserSession.getCachedUser()
        if (user != null) {
            initRows()

            var imageIndex = 0
            var movieIndex = 0
            for (content in user.subContentList) {
                when (content.type) {
                    SubContent.ContentType.IMAGE -> bindContentAt(content, imageIndex++)
                    SubContent.ContentType.MOVIE -> bindContentAt(content, movieIndex++)
                    else -> {}
                }
            }
        }
    }

    /**
     * Each section gets ten square cells of Ntitle by Ntitle pixels with itemMargin on all four
     * sides. The margin cast succeeds because LinearLayout.LayoutParams extends
     * MarginLayoutParams.
     */
    private fun initRows() {
        val rowLayoutRes = R.layout.activity_my_page_main_profile_image_row
        val cellWidth = Ntitle
        val cellHeight = Ntitle
        val margin = itemMargin

        // Image rows
        for (i in 0..9) {
            val view = inflater.inflate(rowLayoutRes, mSubImageContainer, false)
            view.layoutParams = LinearLayout.LayoutParams(cellWidth, cellHeight)
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(margin, margin, margin, margin)

            // A checked edit icon marks the empty state, and refreshRow restores the same state
            // when a slot is cleared. bindImage unchecks it once content is bound.
            view.findViewById<CheckableLinearLayout>(R.id.editIcon).isChecked = true

            val holder = ItemHolder(view, null)
            view.tag = holder
            // Image slots follow the same rules as ThumbnailClickListener, except that adding an
            // IMAGE has no trimming check.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val tag = view.tag
                    if (tag !is ItemHolder) return
                    val content = holder.content
                    if (content == null) {
                        listener?.onContentAdd(SubContent.ContentType.IMAGE)
                        return
                    }
                    if (!holder.locked && !holder.uploading) {
                        listener?.onContentSelected(content)
                    }
                }
            })
            mSubImageContainer.addView(view)
        }

        // Movie rows
        if (extraContainer != null) {
            for (i in 0..9) {
                val view = inflater.inflate(rowLayoutRes, extraContainer, false)
                view.layoutParams = LinearLayout.LayoutParams(cellWidth, cellHeight)
                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(margin, margin, margin, margin)

                val editIcon = view.findViewById<View>(R.id.editIcon) as CheckableLinearLayout
                editIcon.isChecked = true
                // Movie slots start with the edit icon disabled when trimming is unavailable.
                // refreshRow re-enables it whenever a slot is emptied or bound to approved
                // content.
                editIcon.isEnabled = CustomApplication.isMovieTrimmingAvailable()

                val holder = ItemHolder(view, null)
                view.tag = holder
                view.setOnClickListener(ThumbnailClickListener(view, holder, this))
                extraContainer.addView(view)
            }
        }
    }

    /**
     * Returns the first sub content of the given type whose imageId or movieId equals the id
     * chosen for that type. For example, IMAGE with imageId 5 and movieId 9 compares 5 against
     * both ids of every IMAGE entry. It returns null when the type is null, there is no cached
     * user, or the chosen id is zero or negative.
     */
    private fun findMatchingContent(type: SubContent.ContentType?, imageId: Long, movieId: Long): SubContent? {
        if (type == null) return null
        val user = UserSession.getCachedUser() ?: return null
        // An image is matched by imageId and a movie by movieId. The chosen value is compared
        // against both imageId and movieId of entries of the same type.
        val thumbId = when (type) {
            SubContent.ContentType.IMAGE -> imageId
            SubContent.ContentType.MOVIE -> movieId
            else -> 0L
        }
        if (thumbId <= 0) return null
        for (content in user.subContentList) {
            if ((content.type == type && content.imageId == thumbId) ||
                (content.type == type && content.movieId == thumbId)
            ) {
                return content
            }
        }
        return null
    }

    /**
     * Finds the first child whose holder content has the same id and type as content, skipping
     * untagged children. Returns null for a null container or when nothing matches.
     */
    private fun findViewForContent(container: ViewGroup?, content: SubContent): View? {
        if (container == null) return null
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            val tag = view.tag
            if (tag is ItemHolder) {
                val holderContent = tag.content
                if (holderContent != null && holderContent.id == content.id &&
                    holderContent.type == content.type
                ) {
                    return view
                }
            }
        }
        return null
    }

    /**
     * Same matching as findViewForContent but returns the child index, which removeContent needs
     * for shifting.
     */
    private fun indexOfContent(container: ViewGroup?, content: SubContent): Int? {
        if (container == null) return null
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            val tag = view.tag
            if (tag is ItemHolder) {
                val holderContent = tag.content
                if (holderContent != null && holderContent.id == content.id &&
                    holderContent.type == content.type
                ) {
                    return i
                }
            }
        }
        return null
    }

    /**
     * Used for both images and movies, since both show a thumbnail. Before the load finishes, the
     * slot is locked so clicks are ignored. The spinner is shown only when there is no thumbnail
     * URL; otherwise the spinner is left in whatever state it had.
     */
    private fun bindImage(holder: ItemHolder) {
        val content = holder.content ?: return
        holder.imageView.visibility = View.VISIBLE
        holder.editIcon.isChecked = false
        applyVisibility(holder, content, false, false, content.thumbUrl.isNotEmpty())
        val color = ContextCompat.getColor(CustomApplication.appContext, R.color.gray)
        GlideUtil.loadImage(
            holder.view.context,
            content.thumbUrl,
            null,
            holder.imageView,
            null,
            null,
            color,
            object : GlideUtil.ImageLoadCallback {
                // A successful load unlocks the slot and reveals the movie icon or the approval
                // hint.
                override fun onLoaded() {
                    applyVisibility(holder, content, true, false)
                }

                // A failed load shows the error view and sets uploading, which still blocks
                // selection.
                override fun onFailed() {
                    applyVisibility(holder, content, true, true)
                }
            }
        )
    }

    /**
     * A null fragment shows an error dialog instead. Hosts other than MyPageActivity are ignored.
     * commitAllowingStateLoss lets the replace happen even after the activity has saved its state,
     * at the cost of the transaction possibly not being restored.
     */
    private fun openPreview(activity: AppCompatActivity, previewFragment: SubContentPreviewFragment?) {
        if (previewFragment == null) {
            ErrorDialogBuilder(
                activity,
                activity.getString(R.string.dialog_common_title_err),
                activity.getString(R.string.sub_content_preview_error_open_with_invalid_params),
                null
            ).show()
            return
        }
        val mpActivity = activity as? MyPageActivity ?: return
        mpActivity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_right,
                R.anim.slide_in_right, R.anim.slide_out_right
            )
            .replace(R.id.sub_content_preview_container, previewFragment, "sub_content_preview")
            .commitAllowingStateLoss()
    }

    /**
     * Indices beyond the number of slots, a missing movie container and untagged children are
     * ignored. Entries past the tenth of a type are therefore never shown.
     */
    private fun bindContentAt(content: SubContent, index: Int) {
        val container = when (content.type) {
            SubContent.ContentType.IMAGE -> mSubImageContainer
            SubContent.ContentType.MOVIE -> extraContainer
            else -> return
        }
        if (container == null) return
        val child = if (index in 0 until container.childCount) container.getChildAt(index) else null
        if (child == null) return
        val holder = child.tag as? ItemHolder ?: return
        holder.content = content
        refreshRow(holder)
    }

    /**
     * An empty slot hides every overlay and re-enables the edit icon. A filled slot enables the
     * edit icon unless isApproval is exactly false, so a null approval counts as approved.
     */
    private fun refreshRow(holder: ItemHolder) {
        val content = holder.content
        if (content == null) {
            holder.imageView.visibility = View.GONE
            holder.movieIcon.visibility = View.GONE
            holder.notInTimelineIcon.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
            holder.hintText.visibility = View.GONE
            holder.errorView.visibility = View.GONE
            holder.editIcon.isChecked = true
            holder.editIcon.isEnabled = true
        } else {
            holder.editIcon.isEnabled = content.isApproval != false
            bindImage(holder)
        }
    }

    /**
     * Trace of the three calls from bindImage. With (false, false) the slot becomes locked and not
     * uploading, and all overlays are hidden. With (true, false) it is unlocked and not uploading;
     * the spinner is hidden, the movie icon appears for movies, and the hint appears when
     * isApproval is false. With (true, true) it is unlocked but uploading, and only the error view
     * is visible.
     */
    private fun applyVisibility(
        holder: ItemHolder,
        content: SubContent,
        uploading: Boolean,
        hasError: Boolean,
        hasThumbnail: Boolean = false
    ) {
        holder.locked = !uploading
        holder.uploading = uploading && hasError

        if (uploading) {
            holder.progressBar.visibility = View.GONE
            if (hasError) {
                holder.movieIcon.visibility = View.GONE
                holder.notInTimelineIcon.visibility = View.GONE
                holder.hintText.visibility = View.GONE
                holder.errorView.visibility = View.VISIBLE
                // The early return leaves the error view visible; the line after the branches
                // would otherwise hide it.
                return
            }
            holder.movieIcon.visibility = if (content.type == SubContent.ContentType.MOVIE) View.VISIBLE else View.GONE
            holder.notInTimelineIcon.visibility = View.GONE
            holder.hintText.visibility = if (content.isApproval != false) View.GONE else View.VISIBLE
        } else {
            if (!hasThumbnail) {
                holder.progressBar.visibility = View.VISIBLE
            }
            holder.movieIcon.visibility = View.GONE
            holder.notInTimelineIcon.visibility = View.GONE
            holder.hintText.visibility = View.GONE
        }
        holder.errorView.visibility = View.GONE
    }

    /**
     * Matches the slot by the old content's id and type and swaps in the new content in place. If
     * no slot matches, nothing changes; the return inside let leaves the whole method.
     */
    fun replaceContent(oldContent: SubContent, newContent: SubContent) {
        val target = when (oldContent.type) {
            SubContent.ContentType.IMAGE -> findViewForContent(mSubImageContainer, oldContent)
            SubContent.ContentType.MOVIE -> findViewForContent(extraContainer, oldContent)
            else -> null
        }
        target?.let {
            val holder = it.tag as? ItemHolder ?: return
            holder.content = newContent
            refreshRow(holder)
        }
    }

    /**
     * Closes the gap left by a removed item by shifting every later slot's content one step toward
     * the front. The last slot is cleared. For example, with slots [A, B, C, empty…], removing B
     * makes slot 1 hold C and slot 2 empty. Every slot from the removed one to the end is
     * refreshed.
     */
    fun removeContent(subContent: SubContent) {
        val container = when (subContent.type) {
            SubContent.ContentType.IMAGE -> mSubImageContainer
            SubContent.ContentType.MOVIE -> extraContainer
            else -> null
        }
        if (container == null) return
        val targetIndex = indexOfContent(container, subContent) ?: return
        for (i in targetIndex until container.childCount) {
            val view = container.getChildAt(i)
            val tag = view.tag
            if (tag !is ItemHolder) continue
            val nextIndex = i + 1
            if (nextIndex < container.childCount) {
                val nextView = container.getChildAt(nextIndex)
                val nextTag = nextView.tag
                // If the next child has no holder, the current slot keeps its content and is not
                // refreshed.
                if (nextTag !is ItemHolder) continue
                tag.content = nextTag.content
            } else {
                tag.content = null
            }
            refreshRow(tag)
        }
    }

    /**
     * Does nothing for a missing or destroyed activity. Confirming the dialog goes straight to
     * showSourceChooser; dismissing it does nothing.
     */
    fun showMovieChangeAlert(
        activity: AppCompatActivity?,
        mediaChooser: MediaChooser,
        permissionService: CameraPermissionHelper
    ) {
        if (activity == null || activity.isDestroyed) return
        val message = activity.getString(R.string.sub_movie_change_alert_message)
        val title = activity.getString(R.string.sub_movie_change_alert_title)
        val positive = activity.getString(R.string.dialog_common_ok)
        TutorialDialog(
            activity,
            title,
            null,
            null,
            message,
            positive,
            null,
            object : TutorialDialog.DialogListener {
                override fun onPositiveClick() {
                    showSourceChooser(activity, mediaChooser, permissionService)
                }

                override fun onNegativeClick() {}
            }
        ).show()
    }

    /**
     * Each preview method first tells every BackHandler fragment that content changed, then opens
     * the preview. A null activity or a destroyed one skips both steps.
     */
    fun showContentPreview(activity: AppCompatActivity?, content: SubContent?) {
        if (activity != null && !activity.isDestroyed) {
            for (fragment in activity.supportFragmentManager.fragments) {
                if (fragment is MyPageActivity.BackHandler) {
                    fragment.onContentChanged()
                }
            }
            openPreview(activity, SubContentPreviewFragment.factory.newInstance(content))
        }
    }

    fun showImagePreview(
        activity: AppCompatActivity?,
        bitmap: Bitmap,
        imageId: Long,
        movieId: Long
    ) {
        if (activity != null && !activity.isDestroyed) {
            for (fragment in activity.supportFragmentManager.fragments) {
                if (fragment is MyPageActivity.BackHandler) {
                    fragment.onContentChanged()
                }
            }
            // content is null when no cached entry matches, and the factory receives that null
            // together with the bitmap.
            val content = findMatchingContent(SubContent.ContentType.IMAGE, imageId, movieId)
            openPreview(activity, SubContentPreviewFragment.factory.newInstanceWithBitmap(content, bitmap))
        }
    }

    fun showMoviePreview(
        activity: AppCompatActivity?,
        movieUri: String?,
        startMillis: Int,
        endMillis: Int,
        imageId: Long,
        movieId: Long
    ) {
        if (activity != null && !activity.isDestroyed) {
            for (fragment in activity.supportFragmentManager.fragments) {
                if (fragment is MyPageActivity.BackHandler) {
                    fragment.onContentChanged()
                }
            }
            val content = findMatchingContent(SubContent.ContentType.MOVIE, imageId, movieId)
            openPreview(activity, SubContentPreviewFragment.factory.newMovieInstance(content, movieUri, startMillis, endMillis))
        }
    }

    /**
     * The order of items matters: index 0 is the camera and index 1 is the library, matching the
     * which values handled in ChooserDialogListener.
     */
    fun showSourceChooser(
        activity: AppCompatActivity?,
        mediaChooser: MediaChooser,
        permissionService: CameraPermissionHelper
    ) {
        if (activity == null || activity.isDestroyed) return
        val items = listOf(
            activity.getString(R.string.sub_movie_dialog_select_from_camera),
            activity.getString(R.string.sub_movie_dialog_select_from_library)
        ).toTypedArray()

        AlertDialogFactory.createItemsAlert(
            activity,
            items,
            ChooserDialogListener(activity, permissionService, mediaChooser)
        ).show()
    }

    private class ChooserDialogListener(
        private val activity: AppCompatActivity,
        private val permissionService: CameraPermissionHelper,
        private val mediaChooser: MediaChooser
    ) : DialogInterface.OnClickListener {
        /**
         * While a call id is held, neither choice starts anything and only a toast is shown.
         * Otherwise the camera choice requests permission with code 1007, and the library choice
         * starts the picker with request code 2. The activity must handle those codes in its
         * permission and activity result callbacks.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            val callId = CallPermitManager.getInstance()
            if (callId.hasCallId()) {
                if (!activity.isDestroyed) {
                    Toast.makeText(activity, R.string.activity_call_phone_now_calling_error, Toast.LENGTH_SHORT).show()
                }
            } else if (which == 0) {
                permissionService.requestPermission(activity, 1007)
            } else if (which == 1) {
                activity.startActivityForResult(mediaChooser.pickIntent, 2)
            }
        }
    }

    /**
     * Puts the content into the first empty slot in container order and refreshes only that slot.
     * When every slot is full, or the container is missing, the content is not shown. Because
     * removeContent shifts later entries forward, the first empty slot sits right after the
     * occupied ones.
     */
    fun fillEmptySlot(subContent: SubContent) {
        val container = when (subContent.type) {
            SubContent.ContentType.IMAGE -> mSubImageContainer
            SubContent.ContentType.MOVIE -> extraContainer
            else -> null
        }
        if (container == null) return
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            val tag = view.tag
            if (tag is ItemHolder) {
                if (tag.content == null) {
                    tag.content = subContent
                    refreshRow(tag)
                    return
                }
            }
        }
    }

    companion object
}
