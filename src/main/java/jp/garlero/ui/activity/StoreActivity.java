/*
 * Shows the store's product list and runs in-app purchases through the Play Billing client, from
 * connection to consumption. onCreate builds the client and connects. A successful setup loads
 * products from the server, queries their SKU details, shows the list, starts the offer countdown
 * and then queries owned purchases to pick up any left unhandled. A tapped product launches the
 * billing flow, and the resulting purchase is sent to the server; the answer either grants the
 * reward and consumes the purchase, offers a retry, or consumes it and offers a support report.
 * purchaseProcessing lets only one purchase be handled at a time, with one later purchase held in
 * pendingPurchase until finishPurchaseProcessing sends it. Billing callbacks post their UI work to
 * the main looper, and several error dialogs end the activity when dismissed.
 */
package jp.garlero.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.StoreProductAdapter;
import app.base.BaseActivity;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.dialog.ImageOnlyDialog;
import app.loader.ProductListLoader;
import app.loader.SendMessageLoader;
import app.loader.UserProfileLoader;
import app.model.BannerViewController;
import app.model.BeginnerBonusView;
import app.model.CallPermitManager;
import app.model.EventTracker;
import app.model.UserSession;
import app.model2.BeginnerBonus;
import app.model2.Product;
import app.model2.ShopProduct;
import app.model2.UserProfile;
import app.model3.StoreErrorCode;
import screen.ScreenType;
import app.util.ProgressDialogs;
import app.util2.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.activity.mail.MailDetailActivity;
import jp.garlero.ui.customview.HeaderOwnInfo;
import jp.garlero.ui.customview.PriceDescriptionRowView;
import jp.garlero.util.app.AnalyticsLogger;
import jp.garlero.util.app.CustomApplication;

public class StoreActivity extends BaseActivity {

	/**
	 * Runs after consumePurchase finishes or skips a consume, in place of the default
	 * finishPurchaseProcessing; retryOrConsumePurchase uses it to show the final error dialog.
	 */
	private interface PurchaseCallback {
		void onComplete();
	}

	/**
	 * 課金・消費時のエラーが発生した処理段階
	 */
	private enum BillingErrorStage {
		/**
		 * 初期化時
		 */
		SET_UP(10100),
		/**
		 * SKU詳細処理
		 */
		GET_SKU_DETAILS(20100),
		/**
		 * 購入情報更新時
		 */
		UPDATE_PURCHASE(30100),
		/**
		 * 消費時
		 */
		CONSUME(40100);

		/**
		 * Base of the numbers shown in billing error dialogs; callers add a BillingErrorCause code
		 * or a BillingResult response code, e.g. UPDATE_PURCHASE 30100 plus EMPTY_PURCHASE_LIST 61
		 * gives 30161.
		 */
		private int code;

		BillingErrorStage(int value) {
			this.code = value;
		}

		public int getErrorOccurredCode() {
			return code;
		}

	}

	/**
	 * Offsets added to a BillingErrorStage base when a failure has no response code of its own,
	 * e.g. SET_UP 10100 plus BILLING_CLIENT_IS_NULL 51 gives 10151.
	 */
	private enum BillingErrorCause {

		BILLING_CLIENT_IS_NULL(51),
		EMPTY_PURCHASE_LIST(61),
		EMPTY_SKUS(71),
		MULTIPLE_SKUS(72);

		private int code;

		BillingErrorCause(int value) {
			this.code = value;
		}

		public int getErrorCode() {
			return code;
		}
	}

	/** 復帰監視 */
	private static boolean resumed;

	/** GooglePlayBilling関連 -------------- */

	private BillingClient billingClient;
	/** 購入処理中 */
	private boolean purchaseInProgress = false;
	/** 処理中のSKU */
	private String pendingSku = null;
	/** スター獲得ボタン連打防止 */
	private boolean purchaseFlowReady = true;
	/** スター獲得商品リスト */
	private ArrayList<ShopProduct> productItems = new ArrayList<>();
	/** 表示商品リスト */
	private ArrayList<ShopProduct> displayItems = new ArrayList<>();
	/** SKU詳細情報リスト */
	private ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
	/** 購入処理中 */
	private boolean purchaseProcessing = false;
	/**処理待ち購入情報*/
	private Purchase pendingPurchase = null;
	/** 未処理購入データ */
	Purchase untreatedPurchase;

	/**
	 * Registered on the client in onCreate to receive purchase updates; onPurchasesUpdated ignores
	 * any update that arrives while purchaseInProgress is false.
	 */
	private PurchasesUpdatedListener purchaseUpdatedListener = (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
	/**
	 * Assigned in setupBillingClient just before startConnection.
	 */
	private BillingClientStateListener billingStateListener;
	/**
	 * Receives the SKU details query made at the end of the product load in loadStoreItems.
	 */
	private SkuDetailsResponseListener skuDetailsListener = (billingResult, skuDetails) -> onSkuDetailsQueried(billingResult, skuDetails);
	/**
	 * Receives queryPurchasesAsync from onSkuDetailsQueried, which looks for a purchase that was
	 * paid for but not yet handled.
	 */
	private PurchasesResponseListener purchasesHistoryListener = (billingResult, purchases) -> onPurchasesQueried(billingResult, purchases);
	/**
	 * Fixed listener for the consume after a granted reward and for its retry dialog; its success
	 * path shows the reward dialog only while pendingSku is set.
	 */
	private ConsumeResponseListener consumeListener = (billingResult, purchaseToken) -> onConsumeFinished(billingResult, purchaseToken);
	/**
	 * Reassigned by consumePurchase and consumeAndShowError before each error-path consume; the
	 * retry dialogs reuse whatever was set last, so a retry reaches the handler of the most recent
	 * error-path consume.
	 */
	@Nullable private ConsumeResponseListener currentConsumeListener = null;

	/**
	 *  GooglePlayBilling関連 ここまで------------
	 */

	// ---- ビュー -------
	private ListView listView;
	/**
	 * Created only when loadStoreItems ends up with a non-empty display list.
	 */
	private StoreProductAdapter adapter = null;
	private HeaderOwnInfo headerOwnInfo;
	/**
	 * Must exist before initHeaderAndFooter, which adds its view to the header.
	 */
	private BannerViewController bannerHelper = null;
	private View headerView;
	private View footerView;

	/**
	 * Bound to the looper of the thread that constructs the activity; it runs the offer countdown.
	 */
	private Handler handler = new Handler();

	/**
	 * Non-null while the countdown is scheduled; onSkuDetailsQueried starts a timer only when it
	 * is null, and the timer sets it back to null once the offer is gone.
	 */
	private Runnable campaignTimer = null;

	// ---- ここまで ---------------

	private void showDisconnectedError() {
		// Used when the billing connection drops; the code is the SET_UP base alone, 10100, and
		// the dialog ends the activity on dismiss.
		ProgressDialogs.dismissLoadingDialog();
		showSetupErrorDialog(BillingErrorStage.SET_UP.getErrorOccurredCode());
	}

	private void showResponseError(BillingResult billingResult) {
		ProgressDialogs.dismissLoadingDialog();
		// Adds the setup response code to the base, e.g. a response code of 3 gives 10103.
		showSetupErrorDialog(BillingErrorStage.SET_UP.getErrorOccurredCode() + billingResult.getResponseCode());
	}

	private void showNullClientError() {
		ProgressDialogs.dismissLoadingDialog();
		showSetupErrorDialog(BillingErrorStage.SET_UP.getErrorOccurredCode()
							 + BillingErrorCause.BILLING_CLIENT_IS_NULL.getErrorCode());
	}

	private void loadStoreItemsAfterSetup() {
		// Posted from onBillingSetupFinished so the product loader is started on the main thread,
		// as LoaderManager requires.
		loadStoreItems();
	}

	/**
	 * BillingClientの接続開始
	 */
	private void setupBillingClient() {
		// Each setup outcome is posted to the main looper because the dialogs and loader it starts
		// touch views and the LoaderManager.
		billingStateListener = new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if (isDestroyed()) { // アクティビティが終了していたら通信しない
					return;
				}
				Logger.logMessage("Billing service connected.");
				// Any response other than OK shows the setup error with the response code added;
				// its dismissal ends the activity.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					new Handler(getMainLooper()).post(() -> showResponseError(billingResult));
					return;
				}
				// billingClient is only set to null in finish(), so this is the case where setup
				// completes after the activity has already finished.
				if (billingClient == null) {
					new Handler(getMainLooper()).post(() -> showNullClientError());
					return;
				}
				// Only a successful setup with a live client moves on; SKU details and owned
				// purchases are queried from the product loader's callback.
				new Handler(getMainLooper()).post(() -> loadStoreItemsAfterSetup());
			}

			@Override
			public void onBillingServiceDisconnected() {
				Logger.logMessage("Billing service disconnected.");
				// A dropped connection is not reconnected here; the error dialog closes the store.
				new Handler(getMainLooper()).post(() -> showDisconnectedError());
			}
		};
		billingClient.startConnection(billingStateListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// redirected comes from BaseActivity; when it is set, the rest of setup is skipped, and
		// onResume returns early the same way.
		if (redirected) return;

		// Stays disabled for as long as the store is open; finish() turns it back on.
		CallPermitManager.getInstance().setEnabled(false);

		setContentView(R.layout.activity_store);

		// Without a cached user the dialog below finishes the activity, and billing is never
		// connected.
		if (UserSession.getCachedUser() == null) {
			showUserInfoMissingDialog();
			return;
		}

		// Refreshes the cached user in the background; a failed refresh keeps the old one.
		loadUserInfo(); // ユーザー情報更新

		listView = (ListView) findViewById(R.id.listView);
		headerOwnInfo = (HeaderOwnInfo) findViewById(R.id.headerOwnInfo);
		// Created before initHeaderAndFooter because the header hosts the banner view; its
		// callback shows or hides the header's banner container.
		bannerHelper = new BannerViewController(this, visible -> setBannerVisible(visible));

		initHeaderAndFooter();

		// Header and footer are added before showStoreList sets the adapter, and the false flag
		// makes them non-selectable.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);

		// Kept invisible until SKU details arrive and showStoreList reveals it.
		listView.setVisibility(View.INVISIBLE);

		bannerHelper.attachScrollListener(listView);

		// GooglePlayBillingサーバーと接続
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(purchaseUpdatedListener).build();

		// The download dialog stays up through setup, product load and SKU query;
		// onPurchasesQueried closes it at the end of startup, and the SKU and generic error paths
		// also close it.
		ProgressDialogs.showDownloadDialog(this, false);
		// Must run after billingClient is built, since it calls startConnection on it.
		setupBillingClient();
	}

	private void setBannerVisible(boolean visible) {
		// headerView is null until initHeaderAndFooter runs, so a banner callback before that is
		// ignored.
		if (headerView != null) {
			((ViewGroup) headerView.findViewById(R.id.store_header_banner_container))
					.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void loadUserInfo() {
		// Loader id 18 is shared with openMailDetail; restartLoader replaces whichever callback
		// holds that id.
		LoaderManager.getInstance(this).restartLoader(18, null,
				new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult>() {
					@NonNull
					@Override
					public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int id, @Nullable Bundle args) {
						return new UserProfileLoader(StoreActivity.this, null);
					}

					@Override
					public void onLoadFinished(@NonNull Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult result) {
						// Destroying the loader once its result is used keeps LoaderManager from
						// delivering the same result again later.
						LoaderManager.getInstance(StoreActivity.this).destroyLoader(loader.getId());

						// A failed refresh is ignored and the cached user stays as it was.
						if (!result.success) {
							return;
						}

						UserSession.saveUser(result.user);
					}

					@Override
					public void onLoaderReset(@NonNull Loader<UserProfileLoader.UserProfileResult> loader) {

					}
				});
	}

	private void loadStoreItems() {
		// Loader id 21, started only after billing setup succeeds.
		LoaderManager.getInstance(this).restartLoader(21, null,
				new LoaderManager.LoaderCallbacks<ProductListLoader.ProductListResult>() {
					@NonNull
					@Override
					public Loader<ProductListLoader.ProductListResult> onCreateLoader(int id, @Nullable Bundle args) {
						return new ProductListLoader(StoreActivity.this);
					}

					@Override
					public void onLoadFinished(@NonNull Loader<ProductListLoader.ProductListResult> loader, ProductListLoader.ProductListResult result) {
						LoaderManager.getInstance(StoreActivity.this).destroyLoader(loader.getId());

						AlertDialog.Builder builder;
						DialogInterface.OnDismissListener listener;

						// A failed product load shows an API error whose button or dismissal
						// finishes the activity; the dialog itself is shown after the if/else.
						if (!result.succeeded) {
							ProgressDialogs.dismissLoadingDialog();
							builder = ErrorDialogBuilder.createApiErrorDialog(StoreActivity.this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							listener = new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							};
						}
						else {
							// Products are appended to both lists: productItems keeps every server
							// product for SKU and point lookups, while displayItems holds what the
							// adapter shows.
							for (ShopProduct item : result.products) {
								productItems.add(item);
								displayItems.add(item);
							}

							// ビギナーズボーナスオファーが無ければ削除
							BeginnerBonusView call = CustomApplication.currentCall;
							// With no loaded offer, beginner-bonus rows are dropped from the
							// display list only.
							if (call == null
									|| call.bonus == null
									|| call.loadedAt < 0) {
								// Walks backwards so removing index i does not shift the items
								// still to be checked.
								for (int i = displayItems.size() - 1; i >= 0; --i) {
									if ((displayItems.get(i)).beginnerBonus) {
										displayItems.remove(i);
									}
								}
							}

							if (!displayItems.isEmpty()) {
								adapter = new StoreProductAdapter(StoreActivity.this, 0, displayItems, adapterItemListener);

								// Picks the item with the fewest coins, keeping the first on a tie
								// because the comparison is strict; its points per coin become the
								// adapter's base rate, e.g. 100 points for 120 coins gives about
								// 0.833.
								ShopProduct minPriceItem = null;
								for (ShopProduct item : displayItems) {
									if (minPriceItem == null || minPriceItem.getCoinNum() > item.getCoinNum()) {
										minPriceItem = item;
									}
								}
								if (minPriceItem != null) {
									adapter.setBaseRate((float) minPriceItem.pointNum
											/ (float) minPriceItem.getCoinNum());
								}

								// SKUに商品リストを絞り込むためにサーバーから取得した商品リストからIDだけ取り出す
								List<String> skuList = new ArrayList<>();
								// Every server product is queried, including beginner-bonus items
								// removed from displayItems above.
								for (ShopProduct item : productItems) {
									skuList.add(item.getProductId());
								}

								// Banners are shown only when the server sent both aspect ratios.
								if (result.aspectRatioVertical != null && result.aspectRatioHorizontal != null) {
									bannerHelper.showBanners(StoreActivity.this,
											result.aspectRatioVertical,
											result.aspectRatioHorizontal,
											result.banners);
								}
								// billingClient is null once finish() has run; then no SKU query
								// is made and the list stays hidden.
								if (billingClient != null) {
									SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList)
											.setType(BillingClient.SkuType.INAPP)
											.build();
									billingClient.querySkuDetailsAsync(params, skuDetailsListener);
								}

								// Returns before the shared dialog code below, which only the two
								// failure branches reach with builder and listener set.
								return;
							}
							else {
								// No displayable product is treated like a failed load: the dialog
								// ends the activity.
								ProgressDialogs.dismissLoadingDialog();
								builder = ErrorDialogBuilder.createApiErrorDialog(StoreActivity.this, (dialog, which) -> finishActivity(dialog, which));
								listener = dialog -> finishActivityOnDismiss(dialog);
							}
						}

						builder.setOnDismissListener(listener);
						builder.show();
					}

					@Override
					public void onLoaderReset(@NonNull Loader<ProductListLoader.ProductListResult> loader) {

					}

					private void finishActivity(DialogInterface dialog, int which) {
						finish();
					}

					private void finishActivityOnDismiss(DialogInterface dialog) {
						finish();
					}
				});
	}

	private void showStoreList() {
		// Posted from onSkuDetailsQueried after skuDetailsList has been filled.
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	  * 商品タップ時の処理（２重タップ防止）
	  * @param item
	  */
	private void onStoreItemSelected(ShopProduct item) {
		// Runs first: an expired offer shows a notice that finishes the store, so no purchase
		// starts.
		if (checkCampaignExpired(item)) {
			return;
		}

		// Double-tap guard: any tap within 500 ms of an accepted one is ignored.
		if (!purchaseFlowReady) {
			return;
		}
		purchaseFlowReady = false;

		SkuDetails skuDetails = null;
		// Matches on product id; a SKU the Play query did not return is absent from
		// skuDetailsList.
		for (SkuDetails details : skuDetailsList) {
			if (details.getSku().equals(item.getProductId())) {
				skuDetails = details;
				break;
			}
		}

		if (skuDetails == null) {
			// Error dialog only; the store stays open.
			if (!isDestroyed()) {
				new ErrorDialogBuilder(this,
						getString(R.string.dialog_common_title_err),
						getString(R.string.store_pbl_error_not_found_item),
						null
				).show();
			}
		} else {
			launchBillingFlow(skuDetails);
		}

		// Re-enabled after 500 ms whether or not the billing flow launched.
		new Handler().postDelayed(this::enablePurchaseFlow, 500); // 0.5秒後に復元
	}

	/**
	 * Returns true only for a beginner-bonus item whose offer is missing or past its expiry;
	 * non-bonus items always pass. Remaining time is expirySeconds minus the seconds since
	 * loadedAt, e.g. 600 with the offer loaded 700 s ago leaves -100, so the offer is cleared
	 * (bonus null, loadedAt -1) and counts as expired. An expired result also shows a notice whose
	 * dismissal finishes the activity.
	 */
	private boolean checkCampaignExpired(ShopProduct item) {
		// オファー情報が無い場合も終了扱い
		boolean campaignExpired = true;
		if (item.beginnerBonus) {
			// ビギナーズボーナスオファーの終了チェックと開放
			BeginnerBonusView call = CustomApplication.currentCall;
			if (call != null && call.bonus != null && call.loadedAt >= 0) {
				long passedTimeSinceLoadedAt = System.currentTimeMillis() / 1000 - CustomApplication.currentCall.loadedAt;
				if (call.bonus.expirySeconds - passedTimeSinceLoadedAt <= 0) {
					// Clearing the shared offer makes later checks, the countdown timer and the
					// next product load treat it as gone.
					call.bonus = null;
					call.loadedAt = -1;
				} else {
					campaignExpired = false;
				}
			}
		} else {
			campaignExpired = false;
		}

		if (campaignExpired) {
			new ErrorDialogBuilder(this, null, getString(R.string.store_should_update_by_campaign), null)
					.setOnDismissListener(dialog -> finishAfterCampaignNotice(dialog))
					.show();
		}

		return campaignExpired;
	}

	private void finishAfterCampaignNotice(DialogInterface dialog) {
		finish();
	}

	private void enablePurchaseFlow() {
		purchaseFlowReady = true;
	}

	/**
	 * Passed to the adapter in loadStoreItems; every row tap goes through onStoreItemSelected.
	 */
	StoreProductAdapter.ItemListener adapterItemListener = item -> onStoreItemSelected(item);

	private void initHeaderAndFooter() {
		// Inflated with a null parent because the ListView attaches them itself as header and
		// footer.
		headerView = getLayoutInflater().inflate(R.layout.activity_store_header, null);
		footerView = getLayoutInflater().inflate(R.layout.activity_store_footer, null);

		((ViewGroup) headerView.findViewById(R.id.store_header_banner_container)).addView(bannerHelper.getView());
		PriceDescriptionRowView.Companion.addRows((ViewGroup) footerView.findViewById(R.id.store_header_point_description_row_group));
		// Needs footerView, so it must run after the inflation above.
		setupHelpButtons();
	}

	/**
	 * ヘルプボタンの設定
	 */
	private void setupHelpButtons() {
		// Each help button shows one image in an ImageOnlyDialog; the View argument is not used.
		footerView.findViewById(R.id.store_header_how_to_use_store_card_help1).setOnClickListener(v -> showHelpCard1(v));
		footerView.findViewById(R.id.store_header_how_to_use_store_card_help2).setOnClickListener(v -> showHelpCard2(v));
		footerView.findViewById(R.id.store_header_how_to_use_store_card_help3).setOnClickListener(v -> showHelpCard3(v));
		footerView.findViewById(R.id.store_header_how_to_use_store_card_help4).setOnClickListener(v -> showHelpCard4(v));
		footerView.findViewById(R.id.store_header_how_to_use_store_card_help5).setOnClickListener(v -> showHelpCard5(v));
	}

	private void showHelpCard1(View v) {
		ImageOnlyDialog dialog = new ImageOnlyDialog(this,
				ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.play_card));
		dialog.show();
	}

	private void showHelpCard2(View v) {
		ImageOnlyDialog dialog = new ImageOnlyDialog(this,
				ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.how_to_use_store_card1));
		dialog.show();
	}

	private void showHelpCard3(View v) {
		ImageOnlyDialog dialog = new ImageOnlyDialog(this,
				ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.how_to_use_store_card2));
		dialog.show();
	}

	private void showHelpCard4(View v) {
		ImageOnlyDialog dialog = new ImageOnlyDialog(this,
				ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.how_to_use_store_card3));
		dialog.show();
	}

	private void showHelpCard5(View v) {
		ImageOnlyDialog dialog = new ImageOnlyDialog(this,
				ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.how_to_use_store_card4));
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (redirected) return;

		// Static and read through isOpened(). It is cleared in finish(), not in onPause.
		resumed = true;

		// Refreshes the header with the cached point count each time the activity resumes.
		UserProfile user = UserSession.getCachedUser();

		if (user != null) {
			int pointNum = user.pointNum;
			headerOwnInfo.setPointNum(pointNum);
		}
	}

	@Override
	public void finish() {
		// Undoes the disable done in onCreate before the activity goes away.
		CallPermitManager.getInstance().setEnabled(true);
		super.finish();

		// Cleared after super.finish(), so isOpened() is false from here on.
		resumed = false;

		// ---- Billing -------------
		if (billingClient != null) {
			// billingClient is nulled after endConnection(), so later callbacks that check it for null make no
			// more billing calls.
			billingClient.endConnection();
			billingClient = null;
		}
		// ---- Billing (ここまで) ---------------

	}

	/**
	 * Goes through finish(), which ends the billing connection and re-enables CallPermitManager.
	 */
	public void onClickBackBtn(View v) {
		finish();
	}

	@Override
	protected int getTargetType() {
		return ScreenType.STORE.getValue();
	}

	/**
	 * Static, so it reflects whichever StoreActivity instance last resumed or finished.
	 */
	public static boolean isOpened() {
		return resumed;
	}

	/**
	 * アクティビティの開始
	 * @param ctx
	 */
	public static void openStore(Context ctx) {
		// A null context or a destroyed activity starts nothing.
		if (ctx == null) {
			return;
		}
		if (ctx instanceof Activity) {
			Activity a = (Activity) ctx;
			if (a.isDestroyed()) {
				return;
			}
		}
		// A purchase intent from WebViewActivity takes precedence; this store opens only when that
		// returns null.
		Intent intent = WebViewActivity.createPurchaseIntent(ctx, false);
		ctx.startActivity((intent == null) ? new Intent(ctx, StoreActivity.class) : intent);
	}


	public void onClickHeaderOwnBtn(View v) {
		startActivity(new Intent(getApplicationContext(), MyPageActivity.class));
	}

	/**
	 *  スター購入フローの開始
	 * @param skuDetails
	 */
	private void launchBillingFlow(SkuDetails skuDetails) {
		// purchaseInProgress must be set before the flow starts, because onPurchasesUpdated drops
		// any update that arrives while it is false.
		if (billingClient != null) {
			purchaseInProgress = true;
			BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
			billingClient.launchBillingFlow(this, flowParams);
		}
	}

	/** 購入情報更新時 */
	private void onPurchasesUpdated(BillingResult billingResult, List purchases) {

		Logger.logMessage("StoreActivity: PurchasesUpdatedListener(" + billingResult.getResponseCode()+ ", " + billingResult.getDebugMessage() + ", " + purchases + ")");

		// Only an update following launchBillingFlow is handled, and the flag is cleared so one
		// launch handles one update.
		if (!purchaseInProgress) {
			return;
		}
		purchaseInProgress = false;
		if (purchaseProcessing) { // 未処理の購入がある場合、後の処理に回す
			// While another purchase is being handled, only an OK result whose first item is
			// PURCHASED is kept; other results are dropped, and a newer kept purchase overwrites
			// an older one.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
					&& purchases != null && !purchases.isEmpty()
					&& ((Purchase) purchases.get(0)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				pendingPurchase = (Purchase) purchases.get(0);
			}
			return;
		}
		// From here on, this purchase holds the processing slot until finishPurchaseProcessing
		// releases it.
		purchaseProcessing = true;
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// Purchaseを取得
			if (purchases != null && !purchases.isEmpty()) {
				// Only the first purchase in the list is examined.
				if (((Purchase) purchases.get(0)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

					new Handler(getMainLooper()).post(() -> onPurchaseListReceived(purchases));
					return;
				}
				else if (((Purchase) purchases.get(0)).getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// pending状態は未処理の更新処理として扱わない
					new Handler(getMainLooper()).post(() -> showPaymentRequiredDialog());
					return;
				}
			}
			else {
				// An OK result with no purchases shows error 30161, which ends the activity.
				new Handler(getMainLooper()).post(() -> showEmptyPurchaseListError());
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
			new Handler(getMainLooper()).post(() -> showUnavailableItemDialog());
		}else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			new Handler(getMainLooper()).post(() -> showAlreadyOwnedDialog());
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// A cancel needs no dialog; it releases the slot directly, or sends a purchase queued
			// in the meantime.
			finishPurchaseProcessing();
		} else {
			// Other codes show the UPDATE_PURCHASE base plus the response code, e.g. 30100 + 6 =
			// 30106, and the dialog ends the activity.
			new Handler(getMainLooper()).post(() -> showUpdatePurchaseError(billingResult));
		}
	}

	/**
	 *  初期化エラー
	 */
	private void showSetupErrorDialog(int errorCode) {
		// Results arrive through posted callbacks, so the activity may already be destroyed, and
		// no dialog can be shown on it.
		if (isDestroyed()) {
			return;
		}

		// The message is the setup text followed by the formatted error code.
		String message = getString(R.string.store_pbl_error_setting_up)
				+ getString(R.string.store_pbl_error_code, errorCode);
		new ErrorDialogBuilder(this, getString(R.string.dialog_common_title_err), message, null)
				.setOnDismissListener(dialog -> finishAfterSetupError(dialog))
				.show();
	}

	private void finishAfterSetupError(DialogInterface dialog) {
		finish();
	}

	/** SKU詳細情報取得エラー */
	private void showSkuQueryError(BillingResult billingResult) {
		// Closes the download dialog from onCreate before reporting.
		ProgressDialogs.dismissDownloadDialog();
		// ITEM_UNAVAILABLE gets its own message; any other code shows the GET_SKU_DETAILS base
		// plus the code, e.g. 20100 + 5 = 20105. Both dialogs end the activity.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
			if (!isDestroyed()) {
				new ErrorDialogBuilder(this,
						getString(R.string.dialog_common_title_err),
						getString(R.string.store_pbl_error_not_exist_available_item),
						null
				).setOnDismissListener(dialog -> finishAfterItemNotFound(dialog))
						.show();
			}
		} else {
			showUnknownErrorDialog(BillingErrorStage.GET_SKU_DETAILS.getErrorOccurredCode() + billingResult.getResponseCode());
		}
	}

	private void finishAfterItemNotFound(DialogInterface dialog) {
		finish();
	}

	/** SKU詳細情報取得時 */
	private void onSkuDetailsQueried(BillingResult billingResult,
									 List skuDetails) {
		// A non-OK result or a null list stops the load here and ends the store through
		// showSkuQueryError.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
				|| skuDetails == null) {
			new Handler(getMainLooper()).post(() -> showSkuQueryError(billingResult));
			return;
		}

		try {
			// Loops over productItems in order, so skuDetailsList follows server order; a product
			// without details is skipped, and tapping it later shows the not-found error.
			for (Product product : productItems) {
				for (SkuDetails details : (List<SkuDetails>) skuDetails) {
					if (details.getSku().equals(product.getProductId())) { // 商品のSKUと照らし合わせ
						skuDetailsList.add(details);
						break;
					}
				}
			}

			// The list appears as soon as details are matched, before owned purchases are checked.
			new Handler(getMainLooper()).post(() -> showStoreList());

			if (campaignTimer == null) {
				// ビギナーズボーナスのカウントダウンタイマーを開始
				campaignTimer = createCampaignTimerTask();
				// The task reschedules itself every 10 seconds while the offer exists.
				handler.post(campaignTimer);
				// 最初一回はここで書き換え
				new Handler(getMainLooper()).post(() -> updateCampaignRestTime());
			}

			// Looks for purchases paid earlier but not yet handled; the answer arrives in
			// onPurchasesQueried.
			if (billingClient != null) {
				billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
					purchasesHistoryListener);
			}

		} catch (Exception e) {
			// Any exception while matching or scheduling ends the store through the generic error
			// dialog.
			new Handler(getMainLooper()).post(() -> showGenericErrorDialog());
		}
	}

	private Runnable createCampaignTimerTask() {
		return new Runnable() {
			@Override
			public void run() {
				// Stops by not rescheduling once the offer is gone, and resets campaignTimer so a
				// later SKU query can start a new timer.
				BeginnerBonusView call = CustomApplication.currentCall;
				if (call == null || call.bonus == null || call.loadedAt < 0) {
					// ビギナーズボーナスのカウントダウンタイマーを止める
					campaignTimer = null;
					return;
				}
				updateCampaignRestTime();
				handler.postDelayed(this, 10 * 1000);
			}
		};
	}

	private void updateCampaignRestTime() {
		BeginnerBonusView call = CustomApplication.currentCall;
		if (call != null && call.bonus != null) {
			BeginnerBonus bonus = call.bonus;
			if (call.loadedAt >= 0) {
				// Remaining time is expirySeconds minus the seconds since loadedAt, floored at 0.
				long timePassedSince = System.currentTimeMillis() / 1000 - CustomApplication.currentCall.loadedAt;
				long expirySeconds = bonus.expirySeconds - timePassedSince;
				if (expirySeconds < 0) {
					expirySeconds = 0;
				}
				// E.g. 90061 s gives 1 day, 1 hour and 1 minute and shows the day-only text; 7260
				// s gives 0 days, 2 hours and 1 minute and shows hours and minutes.
				long days = expirySeconds / (24 * 60 * 60);
				long hours = (expirySeconds % (24 * 60 * 60)) / (60 * 60);
				long minutes = (expirySeconds % (60 * 60)) / 60;
				adapter.setCampaignRestText(days >= 1
						? getString(R.string.activity_store_row_campaign_rest_time_only_day, days)
						: getString(R.string.activity_store_row_campaign_rest_time, hours, minutes));
			}
		}
		// Redraws the rows even when there is no offer text to set.
		adapter.notifyDataSetChanged();
	}

	/**
	  * 未処理購入の確認ダイアログ
	  */
	private void showUntreatedPurchaseDialog() {
		if (isDestroyed()) {
			return;
		}

		// Not cancelable, so the only way out is the button, which sends the untreated purchase as
		// a fresh attempt with no prior error and a count of 0.
		AlertDialog.Builder builder = new ErrorDialogBuilder(this, "",
				getString(R.string.store_have_untreated_data), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 未処理の購入データの更新を行う。
				sendPurchaseToServer(untreatedPurchase, null, 0);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/** SKUの一つをコンシューム（消費して再購入可能状態への変更）を失敗 */
	private void showConsumeFailureDialog(String purchaseToken) {
		if (isDestroyed()) {
			return;
		}

		AlertDialog.Builder builder;

			// The value held here is the purchase token from the consume result, used again as the
			// token for the retry.
			final String sku = purchaseToken;
			// The wording differs while an untreated purchase is being handled.
			builder = new ConfirmDialogBuilder(this, "",
					getString(untreatedPurchase != null ? R.string.store_failure_untreated_confirm : R.string.store_failure_add_star),
					getString(R.string.button_common_retry),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (billingClient != null) { // 接続済み
								// ローディング画像
								ProgressDialogs.showLoadingDialog(StoreActivity.this,
										getString(R.string.progress_dialog_updating_now),
										false);

								ConsumeParams params =
										ConsumeParams.newBuilder().
												setPurchaseToken(sku).
												build();
								// Retries with the fixed consumeListener, so a successful retry
								// goes on to the reward dialog just like the first consume.
								billingClient.consumeAsync(params,
										consumeListener);
							}
						}
					});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 購入成功時
	 * @param updatedPointNum
	 * @param updatedCoinNum
	 * @param productId
	 * @param purchase
	 * @param eventToken
	 * @param price
	 */
	void applyPurchaseReward(@Nullable Integer updatedPointNum,
							 @Nullable Integer updatedCoinNum,
							 String productId,
							 Purchase purchase,
							 String eventToken,
							 int price) {

		// A null count from the server leaves that balance unchanged; each non-null count is
		// written to the cached user and saved.
		if (updatedPointNum != null) { // スターを所持しているので更新
			UserProfile user = UserSession.getCachedUser();
			user.pointNum = updatedPointNum;
			UserSession.saveUser(user);

			// ヘッダーのスター数更新
			headerOwnInfo.setPointNum(updatedPointNum);
		}
		if (updatedCoinNum != null) {
			UserProfile user = UserSession.getCachedUser();
			user.coinNum = updatedCoinNum;
			UserSession.saveUser(user);

			// 周りのコイン数更新
			Intent coinIntent = new Intent("coin_update");
			// The new coin count is broadcast as coin_update with a coin_num extra for any
			// registered receiver.
			coinIntent.putExtra("coin_num", updatedCoinNum);
			sendBroadcast(coinIntent);
		}

		// 購入済みフラグを立てる
		SharedPreferences pref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		// Written only the first time, so later purchases cause no extra write.
		if (!pref.getBoolean("is_purchased", false)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("is_purchased", true);
			editor.apply();
		}

		// Analyticsログ取得
		AnalyticsLogger.logEvent(this, productId);
		// 購入イベント送信
		if (!TextUtils.isEmpty(eventToken)) {
			// The purchase event is tracked only when the server returned a non-empty token.
			EventTracker.trackPurchase(eventToken, price);
		}

		// pendingSku is set before consumeAsync so onConsumeFinished knows a reward was granted;
		// without a client nothing is consumed and no success dialog appears.
		if (billingClient != null) {
			// スター獲得商品のスターを消費する
			pendingSku = productId;
			ConsumeParams params =
					ConsumeParams.newBuilder().
							setPurchaseToken(purchase.getPurchaseToken()).
							build();
			billingClient.consumeAsync(params, consumeListener);
		}
	}

	/** スターを消費して再獲得可能状態にした時 */
	private void onConsumeFinished(BillingResult billingResult,
								   String purchaseToken) {

		Logger.logMessage("Consumption finished. Purchase: " + purchaseToken + ", result: "
									  + billingResult.getResponseCode() + ", "
									  + billingResult.getDebugMessage());

		// The loading dialog is closed on the main thread whatever the result.
		new Handler(getMainLooper()).post(() -> ProgressDialogs.dismissLoadingDialog());

		// ITEM_NOT_OWNED counts as success as well, since there is nothing left to consume.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
				&& billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
			Logger.logMessage("Consumption finished：failed.");
			new Handler(getMainLooper()).post(() -> showConsumeFailureDialog(purchaseToken));
			return;
		}
		// Only the reward path sets pendingSku; without it there is no success dialog to show.
		if (pendingSku == null) {
			return;
		}

		SharedPreferences pref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_purchase_uncompleted", false); // 未完了の購入フラグを下ろす
		editor.apply();

		Logger.logMessage("Consumption finished：success.");

		// コイン獲得成功をユーザに伝える
		new Handler(getMainLooper()).post(() -> showStarAddedDialog());
	}

	private void showStarAddedDialog() {
		if (isDestroyed()) {
			return;
		}

		// Points come from the product matching pendingSku, read now, before pendingSku is cleared
		// at the end of this method.
		AlertDialog.Builder builder = new ErrorDialogBuilder(this, "",
				getString(untreatedPurchase != null ? R.string.store_untreated_confirm_end : R.string.store_success_add_star, String.valueOf(getItemPointsBySku(pendingSku))),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked at tap time: a normal purchase closes the store, while an
						// untreated one keeps it open and releases the processing slot, or sends a
						// queued purchase.
						if (untreatedPurchase == null) {
							finish();
						}
						else {
							finishPurchaseProcessing();
						}
						untreatedPurchase = null;
					}

				}				);
		builder.setCancelable(false);
		builder.show();
		// Removes the beginner-bonus row and clears the offer if the bought product was that item.
		removeCampaignItem(pendingSku);
		pendingSku = null;
	}

	/**
	 * Returns the pointNum of the first product with this id, or 0 when none matches; a null sku
	 * throws inside the try and also yields 0.
	 */
	private int getItemPointsBySku(String sku) {
		try {
			for (ShopProduct product : productItems) {
				if (sku.equals(product.getProductId())) {
					return product.pointNum;
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Acts only when the id matches a beginner-bonus product: it clears the shared offer, hides
	 * its view and drops the row from displayItems, leaving productItems intact. Exceptions, such
	 * as from a null sku, are logged rather than thrown.
	 */
	private void removeCampaignItem(String sku) {
		try {
			for (ShopProduct product : productItems) {
				if (sku.equals(product.getProductId()) && product.beginnerBonus) {
					// データとビューを消す
					BeginnerBonusView call = CustomApplication.currentCall;
					if (call != null) {
						call.bonus = null;
						call.loadedAt = -1;
						call.applyVisibility(false);
					}
					displayItems.remove(product);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Returns getCoinNum of the first product with this id, or -1 when none matches or the lookup
	 * throws; the value goes into support messages.
	 */
	private int getItemIdBySku(String sku) {
		try {
			for (Product product : productItems) {
				if (sku.equals(product.getProductId())) {
					return product.getCoinNum();
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return -1;
	}

	/**
	 * Releases the one-at-a-time slot unless a purchase was queued in the meantime; then
	 * purchaseProcessing stays true and the queued purchase is sent next, so the slot passes
	 * straight to it.
	 */
	private void finishPurchaseProcessing() {
		if (pendingPurchase != null) {
			new Handler(getMainLooper()).post(() -> sendPendingPurchase());
		} else {
			purchaseProcessing = false;
		}
	}

	private void sendPendingPurchase() {
		// The call reads pendingPurchase before it is cleared, which frees the queue for the next
		// update.
		sendPurchaseToServer(pendingPurchase, null, 0);
		pendingPurchase = null;
	}

	/**
	 * Sends one purchase to the server for verification and reward. errorCodeForDisplay and
	 * errorCount carry the previous attempt's error and retry count through
	 * ProductSendPaymentCallback into handlePurchaseResult; fresh attempts pass null and 0.
	 */
	void sendPurchaseToServer(Purchase purchase, @Nullable StoreErrorCode errorCodeForDisplay, int errorCount) {
		// The flag is raised before anything else so it stays set if the send never completes; a
		// successful consume or the untreated-end notice lowers it again.
		SharedPreferences pref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_purchase_uncompleted", true); // 購入処理未完了フラグ
		editor.apply();

		// A purchase with no SKUs is not sent; it is consumed and reported with EMPTY_SKUS
		// instead.
		if (purchase.getSkus().isEmpty()) {
			consumeAndShowError(purchase, StoreErrorCode.EMPTY_SKUS);
			return;
		}

		ProgressDialogs.showLoadingDialog(this, getString(R.string.progress_dialog_updating_now), false);

		// Only the first SKU is sent.
		String sku = (String) purchase.getSkus().get(0);
		String purchaseToken = purchase.getPurchaseToken();
		String developerPayload = purchase.getDeveloperPayload();

		// Loader id 22 with restartLoader, so a new send replaces the callback of any earlier one.
		LoaderManager.getInstance(this).restartLoader(22, null,
				new ProductSendPaymentCallback(this, sku, purchaseToken, developerPayload, purchase, errorCodeForDisplay, errorCount));
	}

	/**
	 * Handles a server answer that was not a success. ALREADY_USED is treated as a granted
	 * purchase, and CANCEL_PURCHASE shows its error, then consumes the purchase when the dialog
	 * closes. Every other code goes to retryOrConsumePurchase, with codes outside the listed group
	 * first replaced by FAILED.
	 */
	void handlePurchaseResult(Integer errorCode,
							  Integer updatedPointNum,
							  Integer updatedCoinNum,
							  String productId,
							  Purchase purchase,
							  @Nullable StoreErrorCode errorCodeForDisplay,
							  int errorCount,
							  String eventToken,
							  int price) {
		StoreErrorCode error = StoreErrorCode.Companion.fromValue(errorCode);
		switch (error) {
		case ALREADY_USED:
			applyPurchaseReward(updatedPointNum, updatedCoinNum, productId, purchase, eventToken, price);
			break;

		case CANCEL_PURCHASE:
			StoreErrorCode cancelError = error;
			AlertDialog dialog = new ErrorDialogBuilder(this, error.getErrorTitle(), error.getErrorMessage(), null)
					.setOnDismissListener(dlg -> retryConsumePurchase(purchase, productId, cancelError, dlg))
					.create();
			dialog.show();

			// The loading dialog closes once the error is up; the consume on dismissal shows its
			// own.
			ProgressDialogs.dismissLoadingDialog();
			break;

		// No break: default maps any unlisted code to FAILED and falls through into the listed
		// cases.
		default:
			error = StoreErrorCode.FAILED;
		case NOT_EXIST_ITEM:
		case NOT_EXIST_TYPE:
		case STATUS_RESERVATION:
		case AUTH_PAYMENT_ERROR:
		case FAILED:
		case FAILED_USER_UPDATE:
		case FAILED_STAR_UPDATE:
		case FAILED_ADD_TRANSACTION_ID:
		case FAILED_SEND_SUPPORT_MESSAGE:
		case FAILED_ADD_PURCHASED_TOKEN:
		case FAILED_GOOGLE_ACCESS:
		case FAILED_RECEIPT_VALIDATION:
			retryOrConsumePurchase(purchase, productId, errorCodeForDisplay, error, errorCount);
			break;
		}
	}

	/**
	 * Consumes a purchase after a final error when the error code asks for it, then runs callback,
	 * or finishPurchaseProcessing when callback is null. For codes that skip consuming, that next
	 * step runs at once. The consume result goes through currentConsumeListener to onConsumeResult
	 * on the main thread.
	 */
	private void consumePurchase(Purchase purchase, String productId, StoreErrorCode errorCode, @Nullable PurchaseCallback callback) {
		if (!errorCode.getShouldConsumeWithError()) {
			if (callback != null) {
				callback.onComplete();
			}
			else {
				finishPurchaseProcessing();
			}
			return;
		}

		currentConsumeListener = (billingResult, purchaseToken) -> onConsumeResultPosted(callback, productId, billingResult, purchaseToken);
		// Requires a live client; onConsumeResult closes the loading dialog shown here.
		if (billingClient != null) { // 接続済み
			// ローディング画像
			ProgressDialogs.showLoadingDialog(this, getString(R.string.progress_dialog_updating_now), false);

			ConsumeParams params =
					ConsumeParams.newBuilder().
							setPurchaseToken(purchase.getPurchaseToken()).
							build();
			billingClient.consumeAsync(params, currentConsumeListener);
		}
	}

	/**
	 * 購入リスト更新（コールバック内から呼ぶ処理）
	 */
	private void onPurchasesQueried(BillingResult billingResult,
									List purchases) {
		// Picks the first purchase in PURCHASED state that has at least one SKU; pending or
		// SKU-less entries are skipped.
		Purchase confirmedPurchase = null;
		for (Object item : purchases) {
			Purchase purchase = (Purchase) item;

			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
					|| purchase.getSkus().isEmpty()) {
				continue;
			}
			confirmedPurchase = purchase;
			break;
		}

		// If a purchase is already being handled, the found one waits in pendingPurchase, and the
		// download dialog is left as it is.
		if (purchaseProcessing) { // 購入処理中の場合、後処理へ
			if (confirmedPurchase != null) {
				pendingPurchase = confirmedPurchase;
			}
			return;
		}
		purchaseProcessing = true;

		// untreatedPurchase stays set until the reward dialog's button clears it; several dialogs
		// read it to choose the untreated-purchase wording.
		this.untreatedPurchase = confirmedPurchase;
		if (confirmedPurchase != null) { // 未処理の購入
			Logger.logMessage("Have a untreated purchase data.");
			new Handler(getMainLooper()).post(() -> showUntreatedPurchaseDialog());
		} else {
			SharedPreferences pref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
			// A set flag with no purchase left to handle means an earlier send raised it and no
			// consume lowered it; it is lowered here and a notice is shown, whose dismissal
			// releases the slot.
			boolean endNotification = pref.getBoolean("is_purchase_uncompleted", false);
			if (!endNotification) { // 表示予定の終了通知がない
				finishPurchaseProcessing();
			} else {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("is_purchase_uncompleted", false);
				editor.apply();

				new Handler(getMainLooper()).post(() -> showUntreatedEndDialog());
			}
		}
		// Closes the download dialog shown since onCreate, ending startup.
		new Handler(getMainLooper()).post(() -> ProgressDialogs.dismissDownloadDialog());
	}

	private void showUntreatedEndDialog() {
		if (isDestroyed()) {
			return;
		}

		AlertDialog dialog = new ErrorDialogBuilder(this, "", getString(R.string.store_untreated_end), null)
				.setOnDismissListener(dlg -> finishPurchaseProcessingOnDismiss(dlg))
				.create();
		dialog.show();
	}

	private void finishPurchaseProcessingOnDismiss(DialogInterface dialog) {
		finishPurchaseProcessing();
	}

	/** 処理失敗時 */
	private void showUpdatePurchaseError(BillingResult billingResult) {
		showUnknownErrorDialog(BillingErrorStage.UPDATE_PURCHASE.getErrorOccurredCode() + billingResult.getResponseCode());
	}

	private void showPaymentRequiredDialog() {
		if (isDestroyed()) {
			return;
		}

		// A purchase still awaiting payment is not sent; dismissing the notice closes the store.
		AlertDialog dialog = new ErrorDialogBuilder(this,
				getString(R.string.store_pbl_success_required_payment_title),
				getString(R.string.store_pbl_success_required_payment_message),
				null)
				.setOnDismissListener(dlg -> finishAfterPaymentRequired(dlg))
				.create();
		dialog.show();

	}
	private void finishAfterPaymentRequired(DialogInterface dialog) {
		finish();
	}

	private void showEmptyPurchaseListError() {
		showUnknownErrorDialog(BillingErrorStage.UPDATE_PURCHASE.getErrorOccurredCode()
				+ BillingErrorCause.EMPTY_PURCHASE_LIST.getErrorCode());
	}

	/**
	 * 購入リクエストを受けた時
	 * @param purchases
	 */
	private void onPurchaseListReceived(List purchases) {
		// Only the first purchase is sent, as a fresh attempt.
		Purchase purchase = (Purchase) purchases.get(0);
		sendPurchaseToServer(purchase, null, 0);
	}

	private void showUnknownErrorDialog(int errorCode) {
		if (isDestroyed()) {
			return;
		}

		// Same layout as the setup error but with the unknown-error text; dismissal ends the
		// activity.
		String message = getString(R.string.store_pbl_error_unknown)
				+ getString(R.string.store_pbl_error_code, errorCode);
		new ErrorDialogBuilder(this, getString(R.string.dialog_common_title_err), message, null)
				.setOnDismissListener(dlg -> finishAfterUnknownError(dlg))
				.show();
	}
	private void finishAfterUnknownError(DialogInterface dlg) {
		finish();
	}

	private void showUnavailableItemDialog() {
		if (!isDestroyed()) {
			// Dismissal keeps the store open and only releases the processing slot.
			AlertDialog dialog = new ErrorDialogBuilder(this,
					getString(R.string.dialog_common_title_err),
					getString(R.string.store_pbl_error_unavailable_item),
					null)
					.setOnDismissListener(dlg -> finishPurchaseProcessingAfterUnavailable(dlg))
					.create();
			dialog.show();
		}
	}
	private void finishPurchaseProcessingAfterUnavailable(DialogInterface dlg) {
		finishPurchaseProcessing();
	}

	private void showAlreadyOwnedDialog() {
		if (isDestroyed()) {
			return;
		}

		// Dismissal ends the activity.
		AlertDialog dialog = new ErrorDialogBuilder(this,
				getString(R.string.dialog_common_title_err),
				getString(R.string.store_pbl_error_already_has_item),
				null)
				.setOnDismissListener(dlg -> finishAfterAlreadyOwned(dlg))
				.create();
		dialog.show();
	}
	private void finishAfterAlreadyOwned(DialogInterface dlg) {
		finish();
	}

	private void showGenericErrorDialog() {
		// Closes the download dialog first because this can fire during startup.
		ProgressDialogs.dismissDownloadDialog();

		if (isDestroyed()) {
			return;
		}

		AlertDialog dialog = ErrorDialogBuilder.createApiErrorDialog(this,
				null)
				.setOnDismissListener(dlg -> finishAfterGenericError(dlg))
				.create();
		dialog.show();
	}
	private void finishAfterGenericError(DialogInterface dlg) {
		finish();
	}

	private void retryPurchaseSend(Purchase purchase, StoreErrorCode errorCode, int errorCount, DialogInterface dialog, int which) {
		// Adds one to the count so retryOrConsumePurchase can stop at the code's maximum.
		sendPurchaseToServer(purchase, errorCode, errorCount + 1);
	}

	/** 受取失敗を報告するメッセージの送信 */
	private void sendErrorReport(StoreErrorCode errorCode, int errorItemId) {
		// Sends a support message built from the error code and item number through loader id 4.
		// Each failed send offers another retry, and a successful one opens the mail screen once
		// its dialog is dismissed.
		ProgressDialogs.showLoading(this, getString(R.string.mail_detail_send_progress));
		LoaderManager.getInstance(this).restartLoader(4, null,
				new LoaderManager.LoaderCallbacks<SendMessageLoader.SendMessageResult>() {
					@NonNull
					@Override
					public Loader<SendMessageLoader.SendMessageResult> onCreateLoader(int id, @Nullable Bundle args) {
						return new SendMessageLoader(StoreActivity.this, 1L,
								errorCode.getErrorMessageToSupport(errorItemId),
								false, false, false);
					}

					@Override
					public void onLoadFinished(@NonNull Loader<SendMessageLoader.SendMessageResult> loader, SendMessageLoader.SendMessageResult result) {
						LoaderManager.getInstance(StoreActivity.this).destroyLoader(loader.getId());
						ProgressDialogs.dismissLoadingDialog();

						if (!result.success) {
							AlertDialog.Builder builder = new ConfirmDialogBuilder(StoreActivity.this,
									getString(R.string.dialog_common_title_err),
									getString(R.string.dialog_common_message_api_err),
									getString(R.string.button_common_retry),
									(dialog, which) -> retrySendErrorReport(errorCode, errorItemId, dialog, which));
							builder.setCancelable(false);
							builder.show();
							return;
						}

                        /* 送信成功。ダイアログを閉じたらメール詳細画面を開く */
						AlertDialog dialog = new ErrorDialogBuilder(StoreActivity.this,
								getString(R.string.store_send_error_message_to_support_succeeded_title),
								getString(R.string.store_send_error_message_to_support_succeeded_message),
								null)
								.setOnDismissListener(dlg -> openMailDetailOnDismiss(dlg))
								.create();
						dialog.show();
					}

					@Override
					public void onLoaderReset(@NonNull Loader<SendMessageLoader.SendMessageResult> loader) {
					}
				});
	}

	private void openMailDetailOnDismiss(DialogInterface dlg) {
		openMailDetail();
	}

	/** メール詳細画面を開く */
	private void openMailDetail() {
		// Loads a profile through UserProfileLoader with 1L and true, opens MailDetailActivity
		// with it on success, and finishes the store in either case.
		ProgressDialogs.showDownloadDialog(this, false);
		// Shares id 18 with loadUserInfo; restartLoader replaces any earlier callback on it.
		LoaderManager.getInstance(this).restartLoader(18, null,
				new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult>() {
					@NonNull
					@Override
					public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int id, @Nullable Bundle args) {
						return new UserProfileLoader(StoreActivity.this, 1L, true);
					}

					@Override
					public void onLoadFinished(@NonNull Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult result) {
						LoaderManager.getInstance(StoreActivity.this).destroyLoader(loader.getId());
						ProgressDialogs.dismissDownloadDialog();

						if (result.success && result.user != null) {
							Intent intent = MailDetailActivity.createIntent(StoreActivity.this, result.user, false);
							startActivity(intent);
						}
						finish();
					}

					@Override
					public void onLoaderReset(@NonNull Loader<UserProfileLoader.UserProfileResult> loader) {

					}
				});
	}

	/** 購入の処理時にPost処理に失敗したとき  */
	private void showFailedToPurchaseDialog(DialogInterface unusedDialog, int unusedId) {
		// Reached from the cancel button of the refundable error dialog; both parameters are
		// ignored, and dismissal ends the store.
		AlertDialog dialog = new ErrorDialogBuilder(this,
				getString(R.string.store_error_dialog_title_important),
				getString(R.string.store_error_dialog_message_failed_to_purchase),
				null)
				.setOnDismissListener(dlg -> finishAfterPurchaseFailure(dlg))
				.create();
		dialog.show();
	}

	private void finishAfterPurchaseFailure(DialogInterface u) {
		finish();
	}

	/**
	 * Called when the CANCEL_PURCHASE dialog is dismissed; the null callback makes consumePurchase
	 * end with finishPurchaseProcessing.
	 */
	private void retryConsumePurchase(Purchase purchase, String productId, StoreErrorCode errorCode, DialogInterface dlg) {
		consumePurchase(purchase, productId, errorCode, null);
	}

	/**
	 * Repeats a failed consume with the token from the result, reporting to whatever
	 * currentConsumeListener holds now.
	 */
	private void retryConsumeWithSku(String sku, DialogInterface dialog, int which) {
		if (billingClient != null) { // 接続済み
			// ローディング画像
			ProgressDialogs.showLoadingDialog(StoreActivity.this,
					getString(R.string.progress_dialog_updating_now),
					false);

			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(sku).build();
			billingClient.consumeAsync(params, currentConsumeListener);
		}
	}

	/**
	 * Same steps as retryConsumeWithSku; used by the retry dialog in onConsumeResult.
	 */
	private void retryConsumeFromDialog(String sku, DialogInterface dialog, int which) {
		if (billingClient != null) { // 接続済み
			// ローディング画像
			ProgressDialogs.showLoadingDialog(StoreActivity.this,
					getString(R.string.progress_dialog_updating_now),
					false);

			ConsumeParams params =
					ConsumeParams.newBuilder().
							setPurchaseToken(sku).
							build();
			billingClient.consumeAsync(params, currentConsumeListener);
		}
	}

	/**
	 * Consumes a purchase that is not sent to the server, then shows the error for the given code;
	 * the result comes back through onConsumeCallback on the main thread.
	 */
	private void consumeAndShowError(Purchase purchase, StoreErrorCode error) {
		currentConsumeListener = (billingResult, purchaseToken) -> onConsumeCallback(error, billingResult, purchaseToken);
		if (billingClient != null) { // 接続済み
			// ローディング画像
			ProgressDialogs.showLoadingDialog(this, getString(R.string.progress_dialog_updating_now), false);

			ConsumeParams params =
					ConsumeParams.newBuilder().
							setPurchaseToken(purchase.getPurchaseToken()).
							build();
			billingClient.consumeAsync(params, currentConsumeListener);
		}
	}

	private void onConsumeCallback(StoreErrorCode errorCode, BillingResult billingResult,
								   String purchaseToken) {
		new Handler(getMainLooper()).post(() -> onConsumeResultForError(billingResult, errorCode, purchaseToken));
	}

	private void onConsumeResultForError(BillingResult billingResult, StoreErrorCode errorCode, String sku) {
		ProgressDialogs.dismissLoadingDialog();
		// A failed consume other than ITEM_NOT_OWNED offers an uncancelable retry; the error
		// dialog waits until a consume succeeds.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
				&& billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {

			AlertDialog.Builder builder;
			builder = new ConfirmDialogBuilder(this, "",
					getString(untreatedPurchase != null ? R.string.store_failure_untreated_confirm : R.string.store_failure_add_star),
					getString(R.string.button_common_retry),
					(dialog, which) -> retryConsumeWithSku(sku, dialog, which));
			builder.setCancelable(false);
			builder.show();

			return;
		}
		SharedPreferences pref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_purchase_uncompleted", false); // 未完了の購入フラグを下ろす
		editor.apply();

		// No SKU is known here, so the dialog gets a null sku and no refund option.
		showPurchaseErrorDialog(null, errorCode, false);
	}

	private void onConsumeResultPosted(PurchaseCallback callback, String sku, BillingResult billingResult, String purchaseToken) {
		new Handler(getMainLooper()).post(() -> onConsumeResult(billingResult, callback, sku, purchaseToken));
	}

	private void onConsumeResult(
			BillingResult billingResult, PurchaseCallback callback, String productId,
			String purchaseToken) {
		ProgressDialogs.dismissLoadingDialog();
		// A failed consume other than ITEM_NOT_OWNED offers an uncancelable retry, and the next
		// step waits until a consume succeeds.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
				&& billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {

			AlertDialog.Builder builder;
			builder = new ConfirmDialogBuilder(this, "",
					getString(untreatedPurchase != null ? R.string.store_failure_untreated_confirm : R.string.store_failure_add_star),
					getString(R.string.button_common_retry),
					(dialog, which) -> retryConsumeFromDialog(purchaseToken, dialog, which));
			builder.setCancelable(false);
			builder.show();

			return;
		}
		SharedPreferences pref = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_purchase_uncompleted", false); // 未完了の購入フラグを下ろす
		editor.apply();

		// A next step supplied by the caller replaces the default release of the processing slot.
		if (callback != null) {
			callback.onComplete();
		}
		else {
			finishPurchaseProcessing();
		}
		// Runs after the next step and drops the beginner-bonus row if this product was one.
		removeCampaignItem(productId);
	}

	public void showUserInfoMissingDialog() {
		AlertDialog store = new ConfirmDialogBuilder(this,
				getString(R.string.dialog_common_title_err),
				getString(R.string.dialog_store_user_info_not_found_message),
				getString(R.string.button_common_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}
		).create();
		// Cancel also finishes, so the back key cannot leave the store open without a user.
		store.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		store.show();
	}

	/**
	 * Shows the final error for a purchase with a contact-support button. When refundRequestable
	 * is true, a second button opens the failed-purchase notice, which closes the store; otherwise
	 * support is the only choice. Not cancelable, so one of the buttons must be used.
	 */
	private void showPurchaseErrorDialog(@Nullable String sku, StoreErrorCode errorCode, boolean refundRequestable) {

		DialogInterface.OnClickListener contactSupportClickListener = (dialog, which) -> showContactSupportDialog(errorCode, sku, dialog, which);
		AlertDialog.Builder builder;
		if (refundRequestable) {
			builder = new ConfirmDialog(this, errorCode.getErrorTitle(), errorCode.getErrorMessage(),
					getString(R.string.store_error_dialog_button_contact_us),
					getString(R.string.dialog_common_cancel),
					contactSupportClickListener,
					(dialog, which) -> showFailedToPurchaseDialog(dialog, which));
		}
		else {
			builder = new ConfirmDialogBuilder(this, errorCode.getErrorTitle(), errorCode.getErrorMessage(), getString(R.string.store_error_dialog_button_contact_us), contactSupportClickListener);
		}
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Asks for confirmation and shows the support message that will be sent; the item number comes
	 * from getItemIdBySku, which gives -1 for an unknown or null sku.
	 */
	private void showContactSupportDialog(StoreErrorCode error, String sku, DialogInterface DlgInterface, int which) {
		AlertDialog.Builder builder = new ErrorDialogBuilder(this,
				getString(R.string.store_send_error_message_to_support_confirm_title),
				getString(R.string.store_send_error_message_to_support_confirm_message)
				+ error.getErrorMessageToSupport(getItemIdBySku(sku)),
				(dialog, w) -> reportPurchaseErrorToSupport(error, sku, dialog, w)
		);
		builder.setCancelable(false);
		builder.show();
	}

	private void reportPurchaseErrorToSupport(StoreErrorCode error, String sku, DialogInterface dialog, int which) {
		sendErrorReport(error, getItemIdBySku(sku));
	}

	private void retrySendErrorReport(StoreErrorCode error, int itemId, DialogInterface dialog, int which) {
		sendErrorReport(error, itemId);
	}

	/**
	 * Final step once retries have run out: a refund option is offered unless the previous attempt
	 * failed with FAILED or FAILED_RECEIPT_VALIDATION, and a null previous code also offers it.
	 */
	private void showPurchaseErrorAfterRetry(StoreErrorCode previousErrorCode, String sku, StoreErrorCode errorCode) {
		ProgressDialogs.dismissLoadingDialog();
		boolean refundRequestable = previousErrorCode != StoreErrorCode.FAILED
				&& previousErrorCode != StoreErrorCode.FAILED_RECEIPT_VALIDATION;
		showPurchaseErrorDialog(sku, errorCode, refundRequestable);
	}

	/**
	 * Chooses between another send and giving up. A retry is allowed while errorCount is below the
	 * code's maximum, or always when that maximum is negative. E.g. with a maximum of 3 and the
	 * same error group each time, counts 0, 1 and 2 show the retry dialog, and count 3 consumes
	 * the purchase and shows the final error.
	 */
	private void retryOrConsumePurchase(Purchase purchase, String productId, @Nullable StoreErrorCode previousErrorCode,
										StoreErrorCode errorCode, int errorCount) {
		if (!StoreErrorCode.Companion.isSameErrorGroup(previousErrorCode, errorCode)) {
			errorCount = 0; // エラーが変わったらリトライ回数リセット
		}
		boolean enableRetry = errorCode.getMaxRetryCount() < 0
				|| errorCount < errorCode.getMaxRetryCount();
		if (enableRetry) {
			ProgressDialogs.dismissLoadingDialog();
			// Copied into an effectively final local for the lambda; retryPurchaseSend adds one
			// when it sends.
			int retryCount = errorCount;
			AlertDialog.Builder builder = new ConfirmDialogBuilder(this, errorCode.getErrorTitle(), errorCode.getErrorMessage(),
					getString(R.string.button_common_retry), (dialog, which) -> retryPurchaseSend(purchase, errorCode, retryCount, dialog, which));
			builder.setCancelable(false);
			builder.show();
		}
		else {
			// The callback replaces finishPurchaseProcessing, so after the consume the store shows
			// the final error instead of releasing the slot.
			consumePurchase(purchase, productId, errorCode,
					() -> showPurchaseErrorAfterRetry(previousErrorCode, productId, errorCode));
		}
	}
}
