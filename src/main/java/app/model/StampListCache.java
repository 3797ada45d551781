/*
 * Holds the stamp categories in static fields that every caller shares, and drives the stamp
 * screens: loading categories from the cache or through a loader, loading category and stamp
 * images, sending a stamp, and showing the stamp list fragment. Both CategoryLoaderCallbacks and
 * buildCategoryList put the latest-sent pseudo category (id -100) at index 0. sendStamp and
 * showStampListFragment each set a static pending flag and post a reset task 500 ms later, so
 * repeated taps in that window are ignored. Send results come back through
 * SendStampLoaderCallbacks, which calls the static accessors here for messages and dialogs.
 */
package app.model;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import app.model2.UserProfile;
import app.database.LatestSentStampStore;
import app.dialog.ConfirmDialog;
import app.fragment.StampListFragment;
import mail.MailMessage;
import app.util.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;
import jp.garlero.service.FirstPurchaseRecommendService;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.GlideUtil;

import stamp.Stamp;
import stamp.StampCategory;

public final class StampListCache {
  /**
   * The accessors take an instance as a parameter, but the three fields are static, so the state
   * is the same whichever instance is passed.
   */
  public static final StampListCache INSTANCE = new StampListCache();

  /**
   * onLoading is called only when a loader fetch starts; a cached list goes straight to onLoaded.
   */
  public interface CategoryListener {
    void onLoading();

    void onLoaded(@NonNull List<StampCategory> categories);

    void onError(@NonNull String errorMessage);
  }

  /**
   * onSent is called on success. onFinished(true) is called when points are short, whether found
   * locally or reported as a 402, and onFinished(false) after any other failure.
   */
  public interface SendResultListener {
    void onSent(@Nullable MailMessage message);

    void onFinished(boolean starShortage);
  }

  /**
   * A null value means nothing is cached; clearCategories sets it back to null, so the next
   * loadCategories fetches again.
   */
  private static List<StampCategory> categories;
  /**
   * Both flags are set inside synchronized methods and cleared by reset tasks on the main looper.
   */
  private static boolean transitionPending;
  private static boolean sendPending;

  private StampListCache() {}

  // Static accessors used by the loader callbacks and the reset tasks.
  public static final String accessItemListErrorMessage(StampListCache cache, Integer errorCode) {
    return cache.itemListErrorMessage(errorCode);
  }

  public static final String accessSendErrorMessage(StampListCache cache, Integer errorCode) {
    return cache.sendErrorMessage(errorCode);
  }

  /**
   * The cache parameter is ignored; only the static flag changes.
   */
  public static final void setSendPending(StampListCache cache, boolean value) {
    sendPending = value;
  }

  public static final void setTransitionPending(StampListCache cache, boolean value) {
    transitionPending = value;
  }

  public static final void accessShowStarShortageDialog(StampListCache cache, FragmentActivity activity,
                                                        Integer currentStarNum) {
    cache.showStarShortageDialog(activity, currentStarNum);
  }

  public static final List<StampCategory> prepareCategories(StampListCache cache, List<StampCategory> categoryList,
                                                            LatestSentStampStore latestSentStampStore) {
    return cache.buildCategoryList(categoryList, latestSentStampStore);
  }

  @Nullable
  public List<StampCategory> getCategories() {
    return categories;
  }

  /**
   * Accepts any non-null id except 1; sendStamp and showStampListFragment return silently for ids
   * it rejects.
   */
  public boolean isValidStampId(@Nullable Long stampUserId) {
    return stampUserId != null && stampUserId != 1L;
  }

  @NonNull
  public String getMailHeaderLabel(long stampUserId, String partnerUserName) {
    UserProfile user = UserSession.getCachedUser();
    Long userId = user != null ? user.id : null;
    // The own-user text is used when the stamp's user id equals the cached user's id. Otherwise,
    // including when no user is cached, the partner text with the partner name is used.
    if (userId != null && stampUserId == userId) {
      return CustomApplication.appContext.getString(R.string.stamp_mail_header_label);
    } else {
      return CustomApplication.appContext.getString(R.string.stamp_mail_header_label_from_partner, partnerUserName);
    }
  }

  public void setCategories(@Nullable List<StampCategory> value) {
    categories = value;
  }

  public void clearCategories() {
    setCategories(null);
  }

  @NonNull
  private List<StampCategory> buildCategoryList(@NonNull List<StampCategory> categoryList,
                                                @Nullable LatestSentStampStore latestSentStampStore) {
    // Existing -100 entries are dropped first, so rebuilding an already built list does not add a
    // second pseudo category. For example, [-100, 3, 7] becomes [3, 7] and then [-100, 3, 7] with
    // freshly read latest stamps.
    List<StampCategory> allCategories = new ArrayList<>();
    // -100 is the pseudo category holding the latest sent stamps; it is rebuilt below.
    for (StampCategory category : categoryList) {
      if (category.getCategoryId() != -100L) {
        allCategories.add(category);
      }
    }
    List<StampCategory> result = new ArrayList<>();
    result.addAll(allCategories);
    if (!result.isEmpty()) {
      List<Stamp> latestStamps = latestSentStampStore != null
          ? latestSentStampStore.getLatestStamps(allCategories)
          : null;
      if (latestStamps != null) {
        result.add(0, new StampCategory(-100L, latestStamps));
      }
    }
    // The result replaces the static cache, so prepareCategories also refreshes what getCategories
    // returns.
    setCategories(result);
    return result;
  }

  public void loadCategories(@NonNull final FragmentActivity activity,
                             @Nullable final LatestSentStampStore latestSentStampStore,
                             @Nullable final CategoryListener listener) {
    // A cached list is rebuilt on every call, so the latest-sent category reflects any sends made
    // since the list was stored.
    List<StampCategory> cached = getCategories();
    if (cached != null) {
      List<StampCategory> built = buildCategoryList(cached, latestSentStampStore);
      if (listener != null) {
        listener.onLoaded(built);
      }
      return;
    }
    if (listener != null) {
      listener.onLoading();
    }
    // restartLoader with the fixed id 142 drops any earlier load under that id and starts a new
    // one.
    LoaderManager.getInstance(activity).restartLoader(142, null,
        new CategoryLoaderCallbacks(activity, listener, latestSentStampStore));
  }

  public void loadCategoryImage(@NonNull ImageView imageView,
                                @Nullable ProgressBar progressBar,
                                @Nullable View errorView,
                                @Nullable Long categoryId,
                                @Nullable GlideUtil.ImageLoadCallback callback) {
    // A null id shows the error view, hides the image and reports failure without loading
    // anything.
    if (categoryId == null) {
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      if (errorView != null) {
        errorView.setVisibility(View.VISIBLE);
      }
      imageView.setVisibility(View.GONE);
      if (callback != null) {
        callback.onFailed();
      }
      return;
    }
    int padding = 0;
    // Padding is set on every call: the pseudo category gets a dimension from resources and every
    // other id gets zero, so a view reused for another category does not keep the old padding.
    if (categoryId == -100L) {
      Context context = CustomApplication.appContext;
      Resources resources = context.getResources();
      padding = resources.getDimensionPixelSize(R.dimen.stamp_list_category_tab_latest_sent_padding);
    }
    imageView.setPadding(padding, padding, padding, padding);
    if (categoryId == -100L) {
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      if (errorView != null) {
        errorView.setVisibility(View.GONE);
      }
      // The pseudo category uses a bundled drawable and reports onLoaded immediately, with no
      // network request.
      imageView.setVisibility(View.VISIBLE);
      Context context = CustomApplication.appContext;
      Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_latest_sent_stamp_category);
      imageView.setImageDrawable(drawable);
      if (callback != null) {
        callback.onLoaded();
      }
    } else {
      // Real categories are fetched by id from a fixed address pattern on a clear background;
      // GlideUtil handles the progress and error views.
      String url = "https://cdn.example/category/" + categoryId + ".png";
      int bgColor = ContextCompat.getColor(CustomApplication.appContext, R.color.clear);
      Context context = imageView.getContext();
      GlideUtil.loadImage(
          context,
          url,
          null,
          imageView,
          progressBar,
          errorView,
          bgColor,
          callback
      );
    }
  }

  public void loadStampImage(@NonNull ImageView imageView,
                             @Nullable ProgressBar progressBar,
                             @Nullable View errorView,
                             @Nullable Long stampId,
                             @Nullable GlideUtil.ImageLoadCallback callback) {
    if (stampId == null) {
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      if (errorView != null) {
        errorView.setVisibility(View.VISIBLE);
      }
      imageView.setVisibility(View.GONE);
      if (callback != null) {
        callback.onFailed();
      }
      return;
    }
    // Same scheme as category images, but no id is treated specially.
    String url = "https://cdn.example/stamp/" + stampId + ".png";
    int bgColor = ContextCompat.getColor(CustomApplication.appContext, R.color.clear);
    Context context = imageView.getContext();
    GlideUtil.loadImage(
        context,
        url,
        null,
        imageView,
        progressBar,
        errorView,
        bgColor,
        callback
    );
  }

  public synchronized void sendStamp(
      @NonNull final FragmentActivity activity,
      @Nullable final Long stampUserId,
      @Nullable final Stamp stampData,
      @Nullable final LatestSentStampStore latestSentStampStore,
      @Nullable final SendResultListener listener
  ) {
    // Checked first, so a second call within 500 ms returns even if the first call was rejected by
    // a later check.
    if (sendPending) {
      return;
    }
    sendPending = true;
    Looper looper = Looper.getMainLooper();
    // The reset is posted before the other checks, so the flag always clears after 500 ms,
    // whichever way the method returns.
    new Handler(looper).postDelayed(ResetSendPendingTask.INSTANCE, 500L);
    if (activity.isDestroyed()) {
      return;
    }
    if (!isValidStampId(stampUserId)) {
      return;
    }
    if (stampData == null) {
      Context context = CustomApplication.appContext;
      String message = context.getString(R.string.stamp_error_send_message_stamp_data_is_null);
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
      return;
    }
    UserProfile user = UserSession.getCachedUser();
    // A cached balance below 60 shows the shortage dialog without contacting the server: 59 stops
    // here, while 60 continues. With no cached user, the send proceeds and the server decides.
    if (user != null && user.pointNum < 60) {
      showStarShortageDialog(activity, user.pointNum);
      if (listener != null) {
        listener.onFinished(true);
      }
      return;
    }
    Context context = CustomApplication.appContext;
    String progressMessage = context.getString(R.string.stamp_progress_send);
    ProgressDialog progressDialog = ProgressDialogs.createDialog(activity, progressMessage, false);
    progressDialog.show();
    // Uses the fixed id 143; the callback dismisses this dialog and destroys the loader when the
    // result arrives.
    LoaderManager.getInstance(activity).restartLoader(143, null,
        new SendStampLoaderCallbacks(activity, stampUserId, stampData, progressDialog, listener, latestSentStampStore));
  }

  public synchronized void showStampListFragment(@NonNull FragmentActivity activity,
                                                 @IdRes int containerId,
                                                 @Nullable Long stampUserId,
                                                 @Nullable ViewGroup group) {
    if (transitionPending) {
      return;
    }
    transitionPending = true;
    Looper looper = Looper.getMainLooper();
    new Handler(looper).postDelayed(ResetTransitionPendingTask.INSTANCE, 500L);
    if (activity.isDestroyed()) {
      return;
    }
    if (!isValidStampId(stampUserId)) {
      return;
    }
    // The transition animates size changes of the group while the fragment slides in, and
    // ClearTransitionListener removes it after the first transition ends.
    if (group != null) {
      LayoutTransition transition = new LayoutTransition();
      transition.enableTransitionType(LayoutTransition.CHANGING);
      transition.addTransitionListener(
          new ClearTransitionListener(group)
      );
      group.setLayoutTransition(transition);
    }
    androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction tx = fm.beginTransaction()
        .setCustomAnimations(
            R.anim.slide_in_bottom,
            R.anim.slide_out_bottom,
            R.anim.slide_in_bottom,
            R.anim.slide_out_bottom
        );
    // commitAllowingStateLoss lets the replace go through even after the activity has saved its
    // state, though the change may be lost if that state is restored.
    tx.replace(
        containerId,
        StampListFragment.companion.newInstance(stampUserId)
    )
    .commitAllowingStateLoss();
  }

  @NonNull
  private String itemListErrorMessage(@Nullable Integer errorCode) {
    String msg;
    // Only 500 has its own message; null and every other code fall back to the network error text.
    if (errorCode != null && errorCode == 500) {
      msg = CustomApplication.appContext.getString(R.string.stamp_error_get_item_list_message_internal);
    } else {
      msg = CustomApplication.appContext.getString(R.string.dialog_common_message_network_err);
    }
    return msg;
  }

  @NonNull
  private String sendErrorMessage(@Nullable Integer errorCode) {
    String msg;
    // Codes 400, 401, 402 and 500 each map to a specific message; anything else, including null,
    // gets the network error text.
    if (errorCode != null && errorCode == 400) {
      msg = CustomApplication.appContext.getString(R.string.stamp_error_send_message_not_found_item);
    } else if (errorCode != null && errorCode == 401) {
      msg = CustomApplication.appContext.getString(R.string.stamp_error_send_message_not_found_partner);
    } else if (errorCode != null && errorCode == 402) {
      msg = CustomApplication.appContext.getString(R.string.stamp_error_send_message_star_shortage);
    } else if (errorCode != null && errorCode == 500) {
      msg = CustomApplication.appContext.getString(R.string.stamp_error_send_message_internal);
    } else {
      msg = CustomApplication.appContext.getString(R.string.dialog_common_message_network_err);
    }
    return msg;
  }

  private void showStarShortageDialog(@NonNull FragmentActivity activity,
                                      @Nullable Integer currentStarNum) {
    if (activity.isDestroyed()) {
      return;
    }
    FirstPurchaseRecommendService service = new FirstPurchaseRecommendService(activity);
    // When the recommend dialog is shown, it replaces the shortage dialog entirely.
    if (service.showRecommendDialog(
        FirstPurchaseRecommendService.RecommendType.MAIL
    )) {
      return;
    }
    String message;
    // The message includes the current balance when it is known; otherwise it states only the
    // required 60.
    if (currentStarNum != null) {
      Context context = CustomApplication.appContext;
      message = context.getString(R.string.stamp_error_send_message_star_shortage, 60, currentStarNum);
    } else {
      Context context = CustomApplication.appContext;
      message = context.getString(R.string.stamp_error_send_message_star_shortage_without_current_star_num, 60);
    }
    Context context = CustomApplication.appContext;
    String title = context.getString(R.string.stamp_error_send_title);
    String confirm = context.getString(R.string.stamp_error_send_positive_btn_label_star_shortage_without_current_star_num);
    String cancel = context.getString(R.string.dialog_common_cancel);
    // The positive button opens the store; the cancel button has no listener.
    new ConfirmDialog(
        activity,
        title,
        message,
        confirm,
        cancel,
        new StoreOpenClickListener(activity),
        null
    ).show();
  }
}
