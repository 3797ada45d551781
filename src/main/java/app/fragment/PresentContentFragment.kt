/*
 * Shows the user's coin balance and a three-column grid of coin products, loads the products
 * through a loader, and starts a purchase through PurchaseManager when an item is tapped.
 * onCreateView inflates the root view once and keeps it. onActivityCreated then runs setup a
 * single time: it binds views, creates the presenter, starts the load and builds the balance
 * receiver. onResume registers that receiver and refreshes the balance, and onPause unregisters
 * it. Purchase callbacks are posted to a main-looper handler before they touch the UI, and the
 * companion helpers let an activity query the presenter's state.
 */
package app.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.CoinItemAdapter
import app.base.BaseActivity
import app.loader.CoinProductLoader
import app.model.CallPermitManager
import app.model.PurchaseManager
import app.model.UserSession
import app.model2.CoinProduct
import app.model2.Product
import app.util2.NumberFormatUtil

import jp.garlero.R
import jp.garlero.ui.activity.CallPhoneActivity
import jp.garlero.ui.activity.VideoCallActivity

class PresentContentFragment : Fragment() {

    /**
     * The host activity may implement this; onPurchaseFinishedMainThread passes the purchase's
     * failed flag to it.
     */
    interface LoadingListener {
        fun onLoadingChanged(isLoading: Boolean)
    }

    companion object {

        /**
         * The height is stored under "HEIGHT"; initViews applies it to the recycler view only when
         * it is above zero, so 0 keeps the layout's own height.
         */
        fun newInstance(height: Int): PresentContentFragment {
            val args = Bundle().apply {
                putInt("HEIGHT", height)
            }
            return PresentContentFragment().apply { arguments = args }
        }

        /**
         * Uses the first PresentContentFragment in the activity's fragment manager; returns false
         * when there is none or when onActivityCreated has not yet created the presenter.
         */
        fun isPresenterBusy(activity: AppCompatActivity): Boolean {
            val fm = activity.supportFragmentManager
            val f = fm.fragments.find { it is PresentContentFragment } as? PresentContentFragment
                ?: return false
            return f.presenter?.isPurchaseRequested() ?: false
        }

        /**
         * Same lookup as isPresenterBusy, but reports isPurchaseInFlight.
         */
        fun isPresenterDone(activity: AppCompatActivity): Boolean {
            val fm = activity.supportFragmentManager
            val f = fm.fragments.find { it is PresentContentFragment } as? PresentContentFragment
                ?: return false
            return f.presenter?.isPurchaseInFlight() ?: false
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var presenter: PurchaseManager? = null
    /**
     * Ids of coin products bought while this fragment lives; tapping one of them again shows a
     * toast instead of buying.
     */
    private var purchasedItemIdList = ArrayList<Long>()
    private var adapter: CoinItemAdapter? = null
    /**
     * The adapter holds this same list instance, so loadCoins clears and refills it in place
     * rather than replacing it.
     */
    private val coinItemList = ArrayList<CoinProduct>()

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var coinNumText: TextView? = null

    private var retryArea: View? = null

    private var rootView: ViewGroup? = null
    /**
     * viewInflated lets onCreateView reuse the cached root, and activityCreated keeps the setup in
     * onActivityCreated from running twice.
     */
    private var viewInflated = false
    private var activityCreated = false
    /**
     * Relies on rootView, which onCreateView has already set.
     */
    private fun initViews() {

        retryArea = rootView?.findViewById(R.id.view_error_retry_area)
        retryArea?.findViewById<View>(R.id.view_error_retry_area_retry)
            ?.setOnClickListener { loadCoins() }

        recyclerView = rootView?.findViewById(R.id.recycler_view)
        progressBar = rootView?.findViewById(R.id.progress_bar)

        adapter = CoinItemAdapter(coinItemList)
        coinNumText = rootView?.findViewById(R.id.coinNumTv)
        adapter?.setListener(object : CoinItemAdapter.OnCoinClickListener {
            override fun onItemClick(view: View, position: Int, coinItem: CoinProduct) {
                val activity = activity
                val isActivityCall =
                    activity is VideoCallActivity || activity is CallPhoneActivity
                // Outside a call screen, any held call id blocks buying.
                if (!isActivityCall && CallPermitManager.getInstance().hasCallId()) {
                    Toast.makeText(activity, R.string.coin_not_payment_for_in_call, Toast.LENGTH_LONG).show()
                    return
                }

                if (purchasedItemIdList.contains(coinItem.id)) {
                    Toast.makeText(activity, R.string.coin_cant_payment_item_click, Toast.LENGTH_LONG).show()
                    return
                }

                presenter?.startPurchase(coinItem)
            }
        })
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

        coinNumText = rootView?.findViewById(R.id.coinNumTv)
        rootView?.findViewById<View>(R.id.backBtn)?.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // The null check is needed because requireArguments throws when no arguments were set.
        if (arguments != null && requireArguments().containsKey("HEIGHT")) {
            val height = requireArguments().getInt("HEIGHT")
            if (height > 0) {
                recyclerView?.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height
                )
            }
        }
        updateCoinNumber()
    }
    /**
     * Guards receiver registration so the activity is not used after it is destroyed or the
     * fragment is detached.
     */
    private fun isActivityAlive(): Boolean {
        val activity = activity
        return activity != null && !activity.isDestroyed && isAdded
    }

    private fun loadCoins() {
        retryArea?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        recyclerView?.visibility = View.VISIBLE

        // Emptying the grid first keeps stale products from showing while the new load runs.
        coinItemList.clear()
        adapter?.notifyDataSetChanged()

        // A separate loader id is used while shown over a call screen
        val loaderId = if (activity is VideoCallActivity || activity is CallPhoneActivity)
            139
        else
            138

        // restartLoader discards any earlier loader with this id, so a retry always starts a fresh
        // load.
        LoaderManager.getInstance(this).restartLoader(loaderId, null, object :
            LoaderManager.LoaderCallbacks<CoinProductLoader.CoinProductResult> {

            override fun onCreateLoader(id: Int, args: Bundle?): Loader<CoinProductLoader.CoinProductResult> {
                // Throws if the fragment is no longer attached to a context.
                return CoinProductLoader(context!!)
            }

            override fun onLoadFinished(loader: Loader<CoinProductLoader.CoinProductResult>, data: CoinProductLoader.CoinProductResult?) {
                // Destroying the loader right after delivery stops this result from being
                // delivered to these callbacks again.
                LoaderManager.getInstance(this@PresentContentFragment).destroyLoader(loader.id)
                if (!isAdded) {
                    return
                }
                adapter?.notifyDataSetChanged()
                // On failure the list stays empty, because loadCoins cleared it, and only the
                // retry area is shown.
                if (data == null || !data.success) {
                    progressBar?.visibility = View.GONE
                    retryArea?.visibility = View.VISIBLE
                    return
                }
                retryArea?.visibility = View.GONE
                // Only a non-empty product list reaches the grid and the presenter; an empty
                // successful result leaves the grid blank and the retry area hidden.
                if (data.products != null && data.products!!.isNotEmpty()) {
                    coinItemList.addAll(data.products!!)
                    presenter?.setProducts(data.products)
                }

                adapter?.notifyDataSetChanged()
            }

            override fun onLoaderReset(loader: Loader<CoinProductLoader.CoinProductResult>) {
            }
        })
    }

    private fun updateCoinNumber() {
        if (coinNumText != null) {
            // With no cached user the balance shows as 0.
            val coinNum = UserSession.getCachedUser()?.coinNum ?: 0
            coinNumText!!.text = NumberFormatUtil.formatCount(coinNum)
        }
    }

    /**
     * Both are built in onActivityCreated; onResume registers the receiver only when both exist.
     */
    private var receiver: CoinUpdateReceiver? = null
    private var filter: IntentFilter? = null
    private var viewCache: HashMap<*, *>? = null

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Order matters: initViews creates the adapter that loadCoins notifies. Taps that arrive
     * before the presenter exists do nothing, because the click handler calls it through a
     * null-safe call.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activityCreated) {
            return
        }
        activityCreated = true

        initViews()

        presenter = PurchaseManager(requireActivity() as BaseActivity, object :
            PurchaseManager.PurchaseCallback {
            override fun onPurchaseFinished(failed: Boolean) {
                // Each callback is posted to the main looper, so the UI work runs on the main
                // thread whatever thread delivers it.
                this@PresentContentFragment.handler.post { this@PresentContentFragment.onPurchaseFinishedMainThread(failed) }
            }

            override fun onPurchaseCancelled() {
                this@PresentContentFragment.handler.post { this@PresentContentFragment.onPurchaseCanceled() }
            }

            override fun onBillingError() {
                this@PresentContentFragment.handler.post { this@PresentContentFragment.onErrorOccurred() }
            }

            override fun onProductPurchased(product: Product?) {
                this@PresentContentFragment.handler.post { this@PresentContentFragment.onProductPurchasedMainThread(product) }
            }
        })

        loadCoins()

        receiver = CoinUpdateReceiver()
        filter = IntentFilter("coin_update")
    }

    private fun onPurchaseFinishedMainThread(status: Boolean) {
        // requireActivity throws if the posted runnable runs after the fragment has been detached.
        val activity = requireActivity()
        if (activity.isFinishing) {
            return
        }

        if (activity is LoadingListener) {
            (activity as LoadingListener).onLoadingChanged(status)
        }
    }

    /**
     * INVISIBLE hides the grid but keeps its space in the layout, and the retry area lets the user
     * reload.
     */
    private fun onPurchaseCanceled() {
        progressBar?.visibility = View.GONE
        retryArea?.visibility = View.VISIBLE
        recyclerView?.visibility = View.INVISIBLE
    }

    /**
     * Restores the grid and drops both the progress and retry states.
     */
    private fun onErrorOccurred() {
        progressBar?.visibility = View.GONE
        retryArea?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        adapter?.notifyDataSetChanged()
    }

    /**
     * Only CoinProduct ids are recorded; other Product types are ignored.
     */
    private fun onProductPurchasedMainThread(product: Product?) {
        if (product is CoinProduct) {
            purchasedItemIdList.add(product.id)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the cached root view when the view is recreated; attachToRoot is false because
        // the fragment manager attaches the returned view.
        if (!viewInflated || rootView == null) {
            viewInflated = true
            rootView = inflater.inflate(
                R.layout.fragment_view_coin_list,
                container,
                false
            ) as? ViewGroup
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter lives as long as the fragment instance, so it is released here and not in
        // onDestroyView.
        presenter?.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onPause() {
        super.onPause()
        // Mirrors the registration in onResume and is skipped once the activity is gone.
        if (isActivityAlive()) {
            if (receiver != null) {
                requireActivity().unregisterReceiver(receiver)
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Refreshes the balance on every resume, so a balance changed while this screen was paused
        // shows up.
        updateCoinNumber()
        if (isActivityAlive()) {
            if (receiver != null && filter != null) {
                requireActivity().registerReceiver(receiver, filter)
            }
        }
    }

    /**
     * An inner class so it can call updateCoinNumber; any "coin_update" broadcast refreshes the
     * displayed balance.
     */
    inner class CoinUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateCoinNumber()
        }
    }

}
