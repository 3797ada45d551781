/*
 * Shows a two-column, paged grid of users who can currently take voice or video calls, plus a
 * floating button that toggles the current user's own standby state. A search loader first fetches
 * every matching user id for the current filter selection. Profiles are then fetched by id in
 * pages of up to BOARD_PAGING_STEP as the grid nears its end, with userIds, users, offset and
 * loading shared between the two loader callbacks. Each filter change, swipe refresh or retry goes
 * through reloadUsers, which clears all paging state before searching again. The standby button
 * passes through purchase, permission and help dialogs before verifyFilterAccess asks the server
 * and flips the CallPermissionPoller state.
 */
package app.board

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.CallPermissionCheckTask
import app.dialog.AgeVerificationHelper
import app.dialog.ConfirmDialog
import app.dialog.ErrorDialogBuilder
import app.dialog.ImageDialog
import app.loader.SearchCallPhoneUsersLoader
import app.loader.UsersByIdLoader
import app.model.CallPermissionPoller
import app.model.UserSession
import app.model.gender.Gender
import app.model2.UserProfile
import app.model3.CallPhoneType
import app.model3.ImageSize
import app.util.ProgressDialogs
import jp.garlero.R
import jp.garlero.service.CallPhoneLauncher
import jp.garlero.service.FirstPurchaseRecommendService
import jp.garlero.ui.activity.StoreActivity
import jp.garlero.ui.activity.TopTabActivity
import jp.garlero.ui.activity.UserDetailListActivity
import jp.garlero.ui.adapter.CallPhoneAvailListAdapter
import jp.garlero.ui.customview.CheckableLinearLayout
import jp.garlero.ui.customview.SearchDetailFilterView
import jp.garlero.util.app.CustomApplication

class LiveFragment : BaseTabFragment(), SwipeRefreshLayout.OnRefreshListener, CallPhoneAvailListAdapter.OnCallPhoneItemListener {
    private var recyclerView: RecyclerView? = null
    private var adapter: CallPhoneAvailListAdapter? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Only ever cleared here; clearSavedViews empties it when the view is destroyed.
     */
    private var savedViews: HashMap<*, *>? = null
    private var errorArea: View? = null
    private var errorRetryText: TextView? = null
    private var errorText: TextView? = null
    /**
     * Set on the first onActivityCreated so views are bound and the first search runs once per
     * fragment instance, even when the view is recreated.
     */
    private var activityCreated = false
    private var userStatus: CallPermissionPoller? = null
    private var fabLayout: CheckableLinearLayout? = null
    private var fabText: TextView? = null
    private var floatingButtonContainer: View? = null
    private var progressDialog: Dialog? = null
    private var rootView: ViewGroup? = null
    private var inflated = false
    private var filterView: SearchDetailFilterView? = null
    private var progressView: View? = null
    /**
     * Full id list from the last successful search, in server order; pages are sliced from it by
     * offset.
     */
    private var userIds: MutableList<Long> = ArrayList()
    /**
     * Rows shown by the adapter, in the same order; null entries are empty filler cells added when
     * CustomApplication.isSupported() is false.
     */
    private var users: MutableList<UserProfile?> = ArrayList()
    /**
     * True while either loader is running; the scroll listener checks it so a second page request
     * is not started on top of one in flight.
     */
    private var loading = false
    /**
     * Number of ids already requested from userIds; the next page starts here, and it never
     * exceeds userIds.size.
     */
    private var offset = 0
    private var callService = CallPhoneLauncher()

    private fun verifyFilterAccess() {
        progressDialog?.show()
        // b is the state to switch to: true (turn standby on) when there is no poller or it is
        // inactive, so !b passed to the task is the current state.
        val b = userStatus == null || !userStatus!!.isActive()
        CallPermissionCheckTask(requireActivity(), !b, object : CallPermissionCheckTask.TaskCallback {
            override fun onResult(result: CallPermissionCheckTask.TaskResult) {
                progressDialog?.hide()
                // Only a successful and accepted check changes local state; any other result
                // leaves the poller untouched and shows the network error dialog.
                if (result.success && result.accepted) {
                    userStatus?.setActive(b)
                    val activity = activity
                    if (activity is TopTabActivity) {
                        // 0 is passed when standby has just been turned on and 8 when it has been
                        // turned off.
                        activity.updateStandbyMode(if (b) 0 else 8)
                    }
                    updateFabState()
                    return
                }
                ErrorDialogBuilder.createNetworkErrorDialog(context, null)?.show()
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun hideProgress() {
        progressView?.visibility = View.GONE
    }


    /**
     * reloadUsers passes true when the search returned no ids and false after a failed load; the
     * flag picks the message and what the retry link does.
     */
    fun showErrorState(networkError: Boolean) {
        errorArea?.visibility = View.VISIBLE

        if (networkError) {
            // Empty result: the retry link first restores the default filters, since the current
            // ones matched nobody, then reloads with the progress view.
            errorText?.text = getString(R.string.activity_call_phone_avail_list_empty_text)
            errorRetryText?.text = getString(R.string.button_common_filter_remove_retry)
            errorRetryText?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    filterView?.loadDefaultFilters()
                    reloadUsers(true)
                }
            })
        }
        else {
            // Failure branch: the lists are emptied so the grid shows nothing behind the
            // connection error; the retry reloads with the same filters.
            userIds.clear()
            users.clear()
            errorText?.text = getString(R.string.activity_call_phone_avail_list_connection_error)
            errorRetryText?.text = getString(R.string.button_common_retry)
            errorRetryText?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    reloadUsers(true)
                }
            })
        }
        // Refreshes the grid after the clear above and hides the paging footer, because nothing
        // more can be loaded from this state.
        adapter?.notifyDataSetChanged()
        adapter?.setFooterVisibility(View.GONE)
    }

    override fun onProfileClick(user: UserProfile) {
        // The whole users list is passed, null filler cells included, so the detail screen
        // receives the clicked user together with the list it came from; a null intent opens
        // nothing.
        val intent = UserDetailListActivity.createIntent(context, users, user)
        if (intent != null) {
            startActivity(intent)
        }
    }

    override fun onVideoClick(user: UserProfile, v: View) {
        // Both call buttons stop at the age verification error while it is required; otherwise the
        // call goes through placeCallWithPurchaseCheck with the matching call type.
        if (AgeVerificationHelper.isAgeVerificationNeeded()) {
            AgeVerificationHelper().showUnconfirmedError(activity as AppCompatActivity, AgeVerificationHelper.ConfirmSource.VIDEO)
        }
        else {
            callService.placeCallWithPurchaseCheck(activity as AppCompatActivity, user, CallPhoneType.CALL_PHONE_TYPE_VIDEO)
        }
    }

    override fun onCallClick(user: UserProfile, v: View) {
        if (AgeVerificationHelper.isAgeVerificationNeeded()) {
            AgeVerificationHelper().showUnconfirmedError(activity as AppCompatActivity, AgeVerificationHelper.ConfirmSource.CALL)
        }
        else {
            callService.placeCallWithPurchaseCheck(activity as AppCompatActivity, user, CallPhoneType.CALL_PHONE_TYPE_VOICE)
        }
    }

    override fun scrollToTop() {
        recyclerView?.smoothScrollToPosition(0)
    }

    override fun onBottomOffsetChanged(offset: Int) {
        super.onBottomOffsetChanged(offset)
        if (floatingButtonContainer != null) {
            // Keeps the floating button above the moving bottom area, less the header height. The
            // parent fragment must be a TopFragment, or the cast throws.
            floatingButtonContainer!!.translationY = offset.toFloat() - (parentFragment as TopFragment).getHeaderHeight()
        }
    }

    fun clearSavedViews() {
        if (savedViews != null) {
            savedViews!!.clear()
        }
    }

    private fun bindViews() {
        // Spacing is derived from density: at density 3.0, itemWidth is (7.5).toInt() = 7 px and
        // horizontalGridSpacing is 3 px.
        val density: Float = resources.displayMetrics.density
        val itemWidth: Int = (density * 2.5f).toInt()
        val horizontalGridSpacing: Int = itemWidth / 2
        recyclerView = rootView?.findViewById(R.id.recyclerView)
        refreshLayout = rootView?.findViewById(R.id.swipeLayout)
        errorText = rootView?.findViewById(R.id.activity_call_phone_avail_list_error_text)
        fabLayout = rootView?.findViewById(R.id.activity_call_phone_avail_list_fab)
        fabLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onFabClick(v)
            }
        })
        fabText = rootView?.findViewById(R.id.activity_call_phone_avail_list_fab_text)
        errorArea = rootView?.findViewById(R.id.activity_call_phone_avail_list_error_area)
        errorRetryText = rootView?.findViewById(R.id.activity_call_phone_avail_list_error_retry)
        if (recyclerView != null) {
            ViewCompat.setNestedScrollingEnabled(recyclerView!!, true)
        }

        refreshLayout?.setOnRefreshListener(this)
        // The adapter holds the same users list instance, so appending to users followed by a
        // notify call is how rows reach the grid.
        adapter = CallPhoneAvailListAdapter(requireActivity(), users, 2, this)
        val layoutManager: CallPhoneAvailListAdapter.GridWithProgressLayoutManager = CallPhoneAvailListAdapter.GridWithProgressLayoutManager(context, 2, adapter)
        val itemDecoration = CallPhoneAvailListAdapter.SpacingItemDecoration(itemWidth, itemWidth, -horizontalGridSpacing)
        progressView = rootView?.findViewById(R.id.progress_filter)
        floatingButtonContainer = rootView?.findViewById(R.id.floatingButtonContainer)

        if (recyclerView != null) {
            // The 3 px side padding set here goes with the negative horizontal value passed to the
            // item decoration.
            recyclerView!!.setPadding(horizontalGridSpacing, 0, horizontalGridSpacing, 0)
            recyclerView!!.setLayoutManager(layoutManager)
            recyclerView!!.addItemDecoration(itemDecoration)
            recyclerView!!.setAdapter(adapter)
            recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // How many rows before the end a page fetch starts: 10 when isSupported() is
                    // true, otherwise only when the last row is visible.
                    val scrollTh = if (CustomApplication.isSupported()) 10 else 0
                    val threshold: Int = scrollTh
                    val itemCount: Int = layoutManager.getItemCount() - 1
                    // With 22 items and threshold 10, the last index is 21, so loading starts once
                    // position 11 or later is visible. A list of one item, presumably just the
                    // footer, never counts as reached.
                    val reachedEnd: Boolean = layoutManager.getItemCount() > 1 && layoutManager.findLastVisibleItemPosition() >= itemCount - threshold

                    // More is fetched only while ids remain beyond offset, no loader is running
                    // and no swipe refresh is in progress. A missing refreshLayout also blocks it.
                    if (reachedEnd && userIds.size > offset && !loading) {
                        if (refreshLayout != null && !refreshLayout!!.isRefreshing) {
                            loadMoreUsers()
                        }
                    }
                }
            })
        }

        filterView = rootView?.findViewById(R.id.searchDetailFilterView)
        filterView?.initialize(object : SearchDetailFilterView.Listener {
            override fun getActivity(): Activity? {
                val activity = this@LiveFragment.activity
                // Gives the filter view no activity once the fragment is detached or its activity
                // is destroyed, so it cannot open UI on a dead screen.
                if (activity == null || activity.isDestroyed || !isAdded) {
                    return null
                }
                return this@LiveFragment.activity
            }

            override fun onFiltersChanged() {
                reloadUsers(true)
            }
        })
    }


    //--------------------------Ui functions--------------------------//
    override fun onDestroyView() {
        super.onDestroyView()
        // Only the saved view map is cleared; rootView and the bound views are kept and returned
        // again by onCreateView.
        clearSavedViews()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activityCreated) {
            return
        }
        activityCreated = true
        userStatus = CallPermissionPoller.getInstance()
        progressDialog = ProgressDialogs.createDialog(requireActivity(), null, false)
        bindViews()
        reloadUsers(true)
    }

    private fun onFabClick(v: View) {
        // When standby is on, the button only turns it off, skipping every check below.
        if (userStatus != null && userStatus!!.isActive()) {
            verifyFilterAccess()
            return
        }
        val pref: SharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
        val myProfile: UserProfile? = UserSession.getCachedUser()
        // A null cached profile fails the FEMALE test too, so it then also needs the purchased
        // flag.
        if (myProfile?.getGender() != Gender.FEMALE && !pref.getBoolean("is_purchased", false)) {
            showPurchaseDialog()
            return
        }
        // Standby needs at least one of voice or video calls to be permitted; OK on this dialog
        // switches the host activity to the option tab.
        if (!pref.getBoolean("is_call_phone_permit", false) && !pref.getBoolean("is_video_call_permit", false)) {
            ConfirmDialog(requireActivity(), "", getString(R.string.activity_call_phone_avail_list_standby_no_permit_dialog_body), getString(R.string.dialog_common_ok), getString(R.string.dialog_common_cancel), DialogInterface.OnClickListener {
                _: DialogInterface?, v: Int ->
                    var fragment = activity
                    if (fragment is TopTabActivity) {
                        fragment.selectTab("TAB_OPTION")
                    }
            }, null).show()
            return
        }
        // All checks passed: the help dialog's positive button calls verifyFilterAccess to turn
        // standby on.
        showStandbyHelpDialog()
    }

    private fun reloadUsers(showProgress: Boolean) {
        if (showProgress) {
            showProgress()
        }
        loading = true
        // Paging state is reset before the search starts, so rows from an older filter never mix
        // with the new results.
        userIds.clear()
        users.clear()
        adapter?.notifyDataSetChanged()
        adapter?.setFooterVisibility(View.GONE)
        offset = 0

        // The loader is scoped to the activity's LoaderManager, and restartLoader drops any search
        // still running under LOADER_ID.
        LoaderManager.getInstance(requireActivity()).restartLoader(LOADER_ID, null, object : LoaderManager.LoaderCallbacks<SearchCallPhoneUsersLoader.SearchCallPhoneUsersResult> {

            override fun onCreateLoader(id: Int, args: Bundle?): Loader<SearchCallPhoneUsersLoader.SearchCallPhoneUsersResult> {
                loading = true
                // Filter values are read when the loader is created, so changes made while it runs
                // need another reloadUsers.
                return SearchCallPhoneUsersLoader(context!!, filterView?.getSelectedGenderType(), filterView?.getSelectedMinAge(), filterView?.getSelectedMaxAge(), filterView?.getSelectedIsNewUserOnly())
            }

            override fun onLoadFinished(loader: Loader<SearchCallPhoneUsersLoader.SearchCallPhoneUsersResult>, result: SearchCallPhoneUsersLoader.SearchCallPhoneUsersResult?) {
                // The finished loader is destroyed once its result is handled, so each search is
                // used exactly once.
                LoaderManager.getInstance(activity!!).destroyLoader(loader.id)
                adapter?.notifyDataSetChanged()
                loading = false
                if (result == null || !result.success) {
                    hideProgress()
                    adapter?.setFooterVisibility(View.GONE)
                    refreshLayout?.isRefreshing = false

                    // On failure both the error dialog and the empty grid with a retry link are
                    // shown.
                    ErrorDialogBuilder.createNetworkErrorDialog(context!!, null)?.show()
                    showErrorState(false)
                    return
                }

                userIds.clear()
                userIds.addAll(result.userIds)


                // An empty id list is not an error; it shows the no-results state with the
                // reset-filters retry.
                if (userIds.size == 0) {
                    hideProgress()
                    adapter?.setFooterVisibility(View.GONE)
                    refreshLayout?.isRefreshing = false
                    showErrorState(true)
                    return
                }


                errorArea?.visibility = View.GONE
                // The first page is fetched straight away with offset at 0.
                loadMoreUsers()
            }

            override fun onLoaderReset(loader: Loader<SearchCallPhoneUsersLoader.SearchCallPhoneUsersResult>) {
                loading = false
            }
        })
    }

    private fun loadMoreUsers() {
        loading = true

        LoaderManager.getInstance(requireActivity()).restartLoader(LOAD_MORE_LOADER_ID, null, object : LoaderManager.LoaderCallbacks<UsersByIdLoader.Result> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<UsersByIdLoader.Result> {
                val list = ArrayList<Long>()
                // The page is userIds[offset, min(offset + 20, size)): with 45 ids and offset 40,
                // ids at indices 40 to 44 are requested.
                var end = offset + BOARD_PAGING_STEP
                if (end > userIds.size) {
                    end = userIds.size
                }
                for (j in offset until end) {
                    list.add(userIds[j])
                }
                return UsersByIdLoader(context!!, list, ImageSize.MEDIUM, 2)
            }

            override fun onLoadFinished(loader: Loader<UsersByIdLoader.Result>, result: UsersByIdLoader.Result?) {
                loading = false
                LoaderManager.getInstance(activity!!).destroyLoader(loader.id)
                hideProgress()
                refreshLayout?.isRefreshing = false
                // This count is read before anything is appended; it includes the footer row, where
                // the new rows are inserted. It falls back to 1 when there is no adapter.
                val itemCount: Int = adapter?.getItemCount() ?: 1
                var isFirstOffset = false
                if (offset == 0) {
                    isFirstOffset = true
                }
                // A failed first page shows the error state. A failed later page keeps the rows
                // and does not advance offset, so scrolling can request the same page again.
                if (result == null || !result.succeeded) {
                    ErrorDialogBuilder.createNetworkErrorDialog(context!!, null)?.show()
                    if (isFirstOffset) {
                        showErrorState(false)
                    }
                    return
                }

                // Offset advances by a full step and is then capped: with 45 ids, 40 + 20 = 60
                // becomes 45, which marks the list as complete.
                offset += BOARD_PAGING_STEP

                if (offset > userIds.size) {
                    offset = userIds.size
                }

                val tmpUsers: ArrayList<UserProfile?> = ArrayList()
                for (user: UserProfile in result.users) {
                    // Users flagged by isLeave() are dropped, so a page can add fewer rows than
                    // ids requested.
                    if (!user.isLeave()) {
                        tmpUsers.add(user)
                    }
                }
                users.addAll(tmpUsers)

                if (offset >= userIds.size) {
                    adapter?.setFooterVisibility(View.GONE)
                }
                else {
                    adapter?.setFooterVisibility(View.VISIBLE)
                }

                // When isSupported() is false, null entries are mixed into users as empty cells.
                // One goes at position 2 of the first page when it returned more than 2 users and
                // at least 2 remain. One goes after every non-empty page.
                if (!CustomApplication.isSupported()) {
                    // Add empty profile
                    if (isFirstOffset && result.users.size > 2 && users.size >= 2) {
                        // The size checks use the page's raw count, before users flagged by
                        // isLeave() were removed.
                        users.add(2, null)
                    }

                    // Add last index item as empty
                    if (result.users.size > 0) {
                        users.add(null)
                    }
                }

                // Inserts after the rows that were already there. With 20 users and a count of 21,
                // appending 18 users plus one null gives 39 users: position 20, count 39 - 21 + 1
                // = 19.
                adapter?.notifyItemRangeInserted(itemCount - 1, users.size - itemCount + 1)
            }

            override fun onLoaderReset(loader: Loader<UsersByIdLoader.Result>) {
                loading = false
            }
        })
    }

    private fun showProgress() {
        progressView?.visibility = View.VISIBLE
    }


    override fun onRefresh() {
        adapter?.setFooterVisibility(View.GONE)
        // A swipe refresh already shows its own spinner, so the progress view stays hidden; both
        // loaders stop the spinner when they finish.
        reloadUsers(false)
    }

    //----------------------Fab click event----------------------//
    private fun showStandbyHelpDialog() {
        val inflater: LayoutInflater? = LayoutInflater.from(context)
        val dialog: AlertDialog.Builder = ConfirmDialog(requireActivity(), getString(R.string.activity_call_phone_avail_list_standby_help_dialog_title), null, getString(R.string.activity_call_phone_avail_list_standby_button), getString(R.string.dialog_common_cancel),
                DialogInterface.OnClickListener {
                    dialog: DialogInterface?, which: Int ->
                    verifyFilterAccess()
                }, null)
        val view: View = inflater!!.inflate(R.layout.dialog_help, null)

        val helpText = view.findViewById<TextView>(R.id.dialog_help_text)
        // The body string is rendered as HTML in legacy mode, so it can carry markup.
        helpText.text = HtmlCompat.fromHtml(getString(R.string.activity_call_phone_avail_list_standby_help_dialog_body), HtmlCompat.FROM_HTML_MODE_LEGACY)

        dialog.setView(view)
        val alertDialog = dialog.create()
        // Only the buttons close this dialog; touches outside it are ignored.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    private fun showPurchaseDialog() {
        // Returns without showing anything once the fragment is detached or its activity is
        // destroyed.
        if (getActivity() == null || getActivity()!!.isDestroyed || !isAdded) {
            return
        }

        // A true return means the recommend service handled it, so the image dialog below is shown
        // only when it returns false.
        if (FirstPurchaseRecommendService(requireActivity(), this).showRecommendDialog(FirstPurchaseRecommendService.RecommendType.STAND_BY_CALL)) {
            return
        }

        ImageDialog(requireActivity(),
                CustomApplication.appContext.getString(R.string.activity_call_phone_avail_list_standby_no_purchase_dialog_title),
                ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.advitise_call_for_no_purchase_image),
                CustomApplication.appContext.getString(R.string.activity_call_phone_avail_list_standby_no_purchase_dialog_body),
                CustomApplication.appContext.getString(R.string.activity_call_phone_avail_list_standby_no_purchase_dialog_positive_btn_label),
                CustomApplication.appContext.getString(R.string.dialog_common_cancel),
                object : ImageDialog.Callback {
                    override fun onPositive() {
                        StoreActivity.openStore(requireActivity())
                    }

                    override fun onNegative() {}
                }
        ).show()
    }

    private fun updateFabState() {
        // Active standby shows the turn-off label in white on a checked button; otherwise the
        // turn-on label in the primary color. Runs on resume and after each accepted toggle.
        val on: Boolean = userStatus != null && userStatus!!.isActive()
        val message: Int = if (on) R.string.activity_call_phone_avail_list_standby_nega_button else R.string.activity_call_phone_avail_list_standby_posi_button
        val color: Int = ContextCompat.getColor(CustomApplication.appContext, if (on) R.color.white else R.color.app_primary_color)

        fabText?.text = getString(message)
        fabLayout?.setChecked(on)
        fabLayout?.findViewById<ImageView>(R.id.activity_call_phone_avail_list_fab_icon)?.setColorFilter(color)
        fabText?.setTextColor(color)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 4369 && data != null) {
            // Only a result marked as the call filter screen changes the filters; results from any
            // other filter type are ignored.
            if (data.getSerializableExtra("filter_screen_type") == SearchDetailFilterView.FilterType.CALL_PHONE) {
                filterView?.loadFiltersFromIntent(data)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout is inflated once and the same root reused for later view creations, which is
        // why bindViews is not run again. If inflation gives something other than a ViewGroup, the
        // next call tries again.
        if (!inflated || rootView == null) {
            inflated = true
            val view: View? = inflater.inflate(R.layout.fragment_call_phone_avail_list, container, false)
            rootView = view as? ViewGroup
        }
        return rootView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Every permission result is also passed to callService.
        callService.onPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        updateFabState()
    }

    companion object {
        /**
         * Both loader ids live in the activity's LoaderManager, so they must not collide with
         * other loaders that use it.
         */
        private val LOADER_ID = 51
        private val LOAD_MORE_LOADER_ID = 69
        /**
         * Page size for profile fetches; also the step by which offset advances on each successful
         * page.
         */
        private val BOARD_PAGING_STEP = 20
    }
}
