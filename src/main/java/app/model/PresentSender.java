/*
 * Wraps the present flow: loading the category list through a LoaderManager and keeping it in a
 * static cache, loading item images, opening the category fragment, and sending a present with a
 * coin check, progress UI, coin-update broadcasts and a retry dialog. Callers reach it through the
 * single INSTANCE. Each public entry that takes a UserProfile reduces it to a nullable id and
 * gender value and delegates to the id/gender variant. Both the fragment path and the send path
 * first pass a 500 ms static flag guard, then a destroyed-activity check, then isSendRestricted
 * and checkSendEnabled, before doing any work. Results and failures go back through LoadCallback
 * and SendCallback.
 */
package app.model;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.ConfirmDialog;
import app.fragment.PresentCategoryFragment;
import mail.MailMessage;
import app.model.gender.Gender;
import app.model2.UserProfile;
import app.present.PresentListLoader;
import app.present.SendPresentLoader;
import app.present2.PresentCategory;
import app.present2.PresentData;
import app.util.ProgressDialogs;

import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.GlideUtil;

/**
 * プレゼント送信のUI起動を共通化するFacade。
 */
public final class PresentSender {
    /**
     * Category list shared by all callers. Null means nothing has loaded yet, so loadPresentList
     * goes to the loader. It is set only by a successful load or by setCachedList.
     */
    private static List<PresentCategory> cachedList;
    /**
     * Becomes true as soon as sendPresentRequest is entered, and later calls return at once while
     * it is set. It is cleared only by ResetSendingRunnable 500 ms later on the main looper, not
     * when the request finishes.
     */
    private static boolean sending;
    /**
     * The same 500 ms guard for replacePresentFragment, cleared by ResetTransitioningRunnable.
     */
    private static boolean transitioning;

    private PresentSender() {
    }

    /**
     * Sole instance. All state lives in the static fields above, so every call shares it.
     */
    public static final PresentSender INSTANCE = new PresentSender();

    /**
     * Receives list load progress. onLoadStart is skipped when the cache answers directly.
     */
    public interface LoadCallback {
        void onLoadStart();
        void onLoaded(List<PresentCategory> categoryList);
        void onLoadError(String errorMessage);
    }

    /**
     * Receives the send outcome. The boolean returned by onSendError decides whether the built-in
     * retry ConfirmDialog appears: true means the caller handled the error and no dialog is shown.
     */
    public interface SendCallback {

        void onSent(MailMessage messageEntity);

        /**
         * @param requireTopUp コイン不足のため、チャージが必要なエラーか否か
         */
        boolean onSendError(String title, String message, boolean requireTopUp);
    }

    /**
     * A cached list is handed to onLoaded synchronously. Otherwise onLoadStart fires and a
     * PresentListLoader is restarted. fromCall only picks the loader id, so the two flows use
     * separate loaders. restartLoader replaces any loader already under that id, so only the
     * latest callback gets the result.
     */
    public void loadPresentList(final FragmentActivity activity, boolean fromCall, final LoadCallback callback) {
        List<PresentCategory> cachedList = getCachedList();
        if (cachedList != null) {
            if (callback != null) {
                callback.onLoaded(cachedList);
            }
            return;
        }
        if (callback != null) {
            callback.onLoadStart();
        }

        LoaderManager.getInstance(activity).restartLoader(
                fromCall ? 134 : 136,
                null,
                new LoaderManager.LoaderCallbacks<PresentListLoader.PresentListResult>() {
                    @NonNull
                    @Override
                    public Loader<PresentListLoader.PresentListResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new PresentListLoader(activity);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<PresentListLoader.PresentListResult> loader, PresentListLoader.PresentListResult data) {
                        // A result that arrives after the activity is gone is dropped, and no
                        // callback fires.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        // Destroying the loader at once stops the LoaderManager from delivering
                        // this result again. A later call starts a fresh load.
                        LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                        if (data != null && data.isSucceeded()) {
                            // Only successful results are cached. A failure leaves the cache null,
                            // so the next call tries again.
                            setCachedList(data.getPresentItemCategoryList());
                            if (callback != null) {
                                callback.onLoaded(data.getPresentItemCategoryList());
                            }
                        } else {
                            if (callback != null) {
                                // A null result and any code other than 500 both map to the
                                // network-error text.
                                callback.onLoadError(getErrorMessage(data != null ? data.getResultCode() : null));
                            }
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<PresentListLoader.PresentListResult> loader) {
                    }
                }
        );
    }

    public List<PresentCategory> getCachedList() {
        return cachedList;
    }

    /**
     * Reduces the profile to an id and a gender value, either of which may be null. It then gives
     * the same answer as isSendRestricted.
     */
    public boolean isSendRestrictedUser(@Nullable UserProfile targetUserProfile) {
        Long targetUserId = targetUserProfile != null ? targetUserProfile.id : null;
        Integer targetUserGender = targetUserProfile != null && targetUserProfile.getGender() != null ? targetUserProfile.getGender().getValue() : null;
        return isSendRestricted(targetUserId, targetUserGender);

    }

    /**
     * Returns false for a null id, for id 1, or when there is no cached session user. For a male
     * session user it returns true only when the target gender equals Gender.FEMALE's value; a
     * null target gender gives false. Any other session gender gives false. The send and fragment
     * paths go on only when this is true.
     */
    public boolean isSendRestricted(@Nullable Long targetUserId, @Nullable Integer targetUserGender) {
        if (targetUserId == null || targetUserId == 1) return false;
        final UserProfile sessionUser = UserSession.getCachedUser();
        if (sessionUser == null) return false;

        if (sessionUser.getGender() == Gender.MALE) {
            // 男性のみ
            return targetUserGender != null && targetUserGender == Gender.FEMALE.getValue();
        }

        return false;
    }

    /**
     * Reduces the profile as above and goes through isSendRestrictedBy, which returns exactly what
     * isSendRestricted returns.
     */
    public boolean isSendBlocked(@Nullable UserProfile targetUserProfile) {
        Long targetUserId = targetUserProfile != null ? targetUserProfile.id : null;
        Integer targetUserGender = targetUserProfile != null && targetUserProfile.getGender() != null ? targetUserProfile.getGender().getValue() : null;
        return isSendRestrictedBy(targetUserId, targetUserGender);
    }

    public boolean isSendRestrictedBy(@Nullable Long targetUserId, @Nullable Integer targetUserGender) {
        return isSendRestricted(targetUserId, targetUserGender);
    }

    /**
     * With a null itemId no load happens: the image and spinner are hidden, the background view is
     * shown and callback.onFailed fires. Otherwise the URL is built from the item id plus a .png
     * suffix, so id 12 ends in 12.png. GlideUtil then loads it with the clear background color,
     * passing the views and callback through.
     */
    public void loadPresentImage(@NonNull final ImageView imageView,
                                 @Nullable final ProgressBar progressBar,
                                 @Nullable final View progressBarBackground,
                                 @Nullable Long itemId,
                                 @Nullable final GlideUtil.ImageLoadCallback callback)
    {

        if (itemId == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (progressBarBackground != null) {
                progressBarBackground.setVisibility(View.VISIBLE);
            }
            imageView.setVisibility(View.GONE);

            if (callback != null) {
                callback.onFailed();
            }
            return;
        }

        final String imageUrl = "https://present-images.example/" + itemId + ".png";

        final int backgroundColor = ContextCompat.getColor(CustomApplication.appContext, R.color.clear);
        GlideUtil.loadImage(imageView.getContext(), imageUrl, null,
                imageView, progressBar, progressBarBackground, backgroundColor, callback);
    }

    /**
     * Writes the shared static field through this. Passing null forces the next loadPresentList to
     * reload.
     */
    public void setCachedList(List<PresentCategory> cachedList) {
        this.cachedList = cachedList;
    }

    /**
     * Reduces the profile to a nullable id and gender and runs the full guarded
     * sendPresentRequest.
     */
    public void sendPresent(final FragmentActivity activity,
                            final View progressView,
                            final UserProfile targetUserProfile,
                            PresentData presentData,
                            boolean fromCall,
                            final SendCallback callback) {
        final Long targetUserId = targetUserProfile != null ? targetUserProfile.id : null;
        final Integer targetUserGender = targetUserProfile != null && targetUserProfile.getGender() != null ? targetUserProfile.getGender().getValue() : null;
        sendPresentRequest(activity, progressView, targetUserId, targetUserGender, presentData, fromCall, callback);
    }

    /**
     * The transitioning flag is set before any other check, so even a call that returns early
     * blocks further calls for 500 ms. After that it goes on only for a live activity, when
     * isSendRestricted is true and checkSendEnabled does not refuse. It then replaces the
     * container's content with a new PresentCategoryFragment.
     */
    public synchronized void replacePresentFragment(@NonNull AppCompatActivity activity,
                                       @IdRes int containerId,
                                       @Nullable Long targetUserId,
                                       @Nullable Integer targetUserGender,
                                       boolean fromCall,
                                       @Nullable final ViewGroup containerView)
    {
        if (transitioning) return;
        transitioning = true;
        new Handler(Looper.getMainLooper()).postDelayed(ResetTransitioningRunnable.INSTANCE, 500);

        if (activity.isDestroyed()) return;

        if (!isSendRestricted(targetUserId, targetUserGender)) return;

        if (checkSendEnabled(activity, targetUserId, targetUserGender)) return;

        // When a container view is given, a CHANGING transition animates its size change while the
        // fragment swaps in. The transition is removed after twice the platform's short animation
        // time, so later layout changes are not animated.
        if (containerView != null) {
            LayoutTransition transition = new LayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
            containerView.setLayoutTransition(transition);
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            containerView.setLayoutTransition(null);
                        }
                    },
                    CustomApplication.appContext.getResources().getInteger(android.R.integer.config_shortAnimTime) * 2L
            );
        }

        // commitAllowingStateLoss lets the replace run even after the activity has saved its
        // state. In that case the transaction may be lost if that state is later restored.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                .replace(containerId, PresentCategoryFragment.Companion.newInstance(targetUserId, targetUserGender, fromCall))
                .commitAllowingStateLoss();
    }

    /**
     * Profile-taking entry point. It reduces the profile to a nullable id and gender for
     * replacePresentFragment.
     */
    public void showPresentFragmentFor(@NonNull AppCompatActivity activity,
                                 @IdRes int containerId,
                                 @Nullable UserProfile targetUserProfile,
                                 boolean fromCall, @Nullable final ViewGroup containerView)
    {
        final Long targetUserId = targetUserProfile != null ? targetUserProfile.id : null;
        final Integer targetUserGender = targetUserProfile != null && targetUserProfile.getGender() != null ? targetUserProfile.getGender().getValue() : null;
        replacePresentFragment(activity, containerId, targetUserId, targetUserGender, fromCall, containerView);
    }

    /**
     * Same as showPresentFragmentFor, but without the container size animation.
     */
    public void showPresentFragment(@NonNull AppCompatActivity activity,
                                    @IdRes int containerId,
                                    @Nullable UserProfile targetUserProfile,
                                    boolean fromCall)
    {
        showPresentFragmentFor(activity, containerId, targetUserProfile, fromCall, null);
    }

    /**
     * The steps run in a fixed order: the sending guard, the destroyed check, isSendRestricted,
     * checkSendEnabled, a toast for null presentData, then a local coin check. Only if all of
     * these pass does it show progress and restart a SendPresentLoader, whose id is chosen by
     * fromCall.
     */
    public synchronized void sendPresentRequest(final FragmentActivity activity,
                                   final View progressView,
                                   @Nullable final Long targetUserId,
                                   @Nullable final Integer targetUserGender,
                                   final PresentData presentData,
                                   final boolean fromCall,
                                   final SendCallback callback) {
        if (sending) return;
        // The flag is set before the destroyed check, so an early return still blocks repeats
        // until the posted reset runs.
        sending = true; // １回送信
        new Handler(Looper.getMainLooper()).postDelayed(ResetSendingRunnable.INSTANCE, 500);

        if (activity.isDestroyed()) {
            return;
        }

        if (!isSendRestricted(targetUserId, targetUserGender)) return;

        if (checkSendEnabled(activity, targetUserId, targetUserGender)) return;

        if (presentData == null) {
            Toast.makeText(activity, CustomApplication.appContext.getString(R.string.present_error_send_message_present_data_is_null), Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing session user or a null coin count counts as 0 coins.
        int currentCoinNum = 0;
        final int presentItemPrice = presentData.getSpendCoinNum();
        final UserProfile sessionUser = UserSession.getCachedUser();
        if (sessionUser != null && sessionUser.coinNum != null) {
            currentCoinNum = sessionUser.coinNum;
        }

        // Local shortage check that sends no request. A price of 50 with 30 coins gives 50 > 30;
        // with 0 coins only a price of 0 passes. The message is built as for a server 402, the
        // current cached count is broadcast, and onSendError gets requireTopUp true. No retry
        // dialog is shown on this path.
        if (presentItemPrice > currentCoinNum) {
            String title = CustomApplication.appContext.getString(R.string.present_error_send_title);
            final String message = getSendErrorMessage(402, UserSession.getCachedUser() != null ? UserSession.getCachedUser().coinNum : null, presentData.getSpendCoinNum());

            Intent updateCoinNumIntent = new Intent("coin_update");
            updateCoinNumIntent.putExtra("coin_num", UserSession.getCachedUser() != null ? UserSession.getCachedUser().coinNum : null);
            activity.sendBroadcast(updateCoinNumIntent);
            if (callback != null) {
                callback.onSendError(title, message, true);
            }
            return;
        }

        // Without a progressView, a dialog from ProgressDialogs is the progress indicator; with
        // one, that view is shown instead. Only one of the two is used, and onLoadFinished clears
        // it.
        final ProgressDialog dialog;
        if (progressView == null) {
            dialog = ProgressDialogs.createDialog(activity, CustomApplication.appContext.getString(R.string.present_progress_send), false);
            dialog.show();
        } else {
            dialog = null;
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        LoaderManager.getInstance(activity).restartLoader(fromCall ? 135 : 137, null, new LoaderManager.LoaderCallbacks<SendPresentLoader.SendPresentResult>() {
            @NonNull
            @Override
            public Loader<SendPresentLoader.SendPresentResult> onCreateLoader(int id, @Nullable Bundle args) {
                // A null target id is passed to the loader as -1.
                return new SendPresentLoader(activity, targetUserId != null ? targetUserId : -1, presentData.getId());
            }

            @Override
            public void onLoadFinished(@NonNull Loader<SendPresentLoader.SendPresentResult> loader, SendPresentLoader.SendPresentResult sendPresentResult) {
                // For a destroyed activity the dialog and progress view are left as they are, and
                // no callback fires.
                if (activity.isDestroyed()) return;
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());

                if (dialog != null) {
                    dialog.dismiss();
                }
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }

                // On success the caller is told first. Then the cached session coin count is
                // overwritten with the server's value and broadcast as coin_update.
                if (sendPresentResult != null && sendPresentResult.isSucceeded()) {
                    if (callback != null) {
                        callback.onSent(sendPresentResult.getMessageEntity());
                    }
                    if (UserSession.getCachedUser() != null) {
                        UserSession.getCachedUser().coinNum = sendPresentResult.getUpdateCoinNum();
                    }
                    Intent updateCoinNumIntent = new Intent("coin_update");
                    updateCoinNumIntent.putExtra("coin_num", sendPresentResult.getUpdateCoinNum());
                    activity.sendBroadcast(updateCoinNumIntent);
                } else {
                    boolean requireTopUp = false;


                    String title = CustomApplication.appContext.getString(R.string.present_error_send_title);
                    final String message = getSendErrorMessage(sendPresentResult != null ? sendPresentResult.getResultCode() : null, sendPresentResult != null ? sendPresentResult.getUpdateCoinNum() : null, presentData.getSpendCoinNum());
                    // A server 402 marks the error as needing a top-up. When the server also
                    // returned a coin count, that count is written to the session user and
                    // broadcast.
                    if (sendPresentResult != null && sendPresentResult.getResultCode() == 402) {
                        requireTopUp = true;

                        if (sendPresentResult.getUpdateCoinNum() != null) {
                            if (UserSession.getCachedUser() != null) {
                                UserSession.getCachedUser().coinNum = sendPresentResult.getUpdateCoinNum();
                            }
                            Intent updateCoinNumIntent = new Intent("coin_update");
                            updateCoinNumIntent.putExtra("coin_num", sendPresentResult.getUpdateCoinNum().intValue());
                            activity.sendBroadcast(updateCoinNumIntent);
                        }
                    }

                    // If the callback returns true, it has handled the error and the retry dialog
                    // is skipped. With no callback the dialog always appears.
                    if (callback != null) {
                        boolean handled = callback.onSendError(title, message, requireTopUp);
                        if (handled) {
                            return;
                        }
                    }

                    // Retry calls sendPresentRequest again with the same arguments, so it passes
                    // through every guard again. That includes the sending flag, if pressed within
                    // 500 ms of the previous entry.
                    new ConfirmDialog(activity,
                            title,
                            message,
                            CustomApplication.appContext.getString(R.string.button_common_retry),
                            CustomApplication.appContext.getString(R.string.dialog_common_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendPresentRequest(activity, progressView, targetUserId, targetUserGender, presentData, fromCall, callback);
                                }
                            },
                            null
                    ).show();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<SendPresentLoader.SendPresentResult> loader) {

            }
        });
    }

    /**
     * Maps list-load failures: 500 gives the internal-error text, and anything else, including
     * null, gives the network-error text.
     */
    private String getErrorMessage(Integer responseCode) {
        String message;
        if (responseCode != null && responseCode == 500) {
            message = CustomApplication.appContext.getString(R.string.present_error_get_item_list_message_internal);
        } else {
            message = CustomApplication.appContext.getString(R.string.dialog_common_message_network_err);
        }
        return message;
    }

    /**
     * Maps send failures by code: 400 item not found, 401 partner not found, 402 coin shortage,
     * 500 internal error, and anything else or null a network error. For 402 with a known coin
     * count, the text is formatted with that count and the price, such as 30 and 50. A null count
     * gives the plain shortage text.
     */
    private String getSendErrorMessage(@Nullable final Integer responseCode,
                                             @Nullable final Integer updatedCoinNum,
                                             final int presentItemPrice)
    {
        String message;

        if (responseCode != null && responseCode == 400) {
            message = CustomApplication.appContext.getString(R.string.present_error_send_message_not_found_item);
        } else if (responseCode != null && responseCode == 401) {
            message = CustomApplication.appContext.getString(R.string.present_error_send_message_not_found_partner);
        } else if (responseCode != null && responseCode == 402) {
            if (updatedCoinNum != null) {
                message = CustomApplication.appContext.getString(R.string.present_error_send_message_coin_shortage_with_coin_num, updatedCoinNum, presentItemPrice);
            } else {
                message = CustomApplication.appContext.getString(R.string.present_error_send_message_coin_shortage);
            }
        } else if (responseCode != null && responseCode == 500) {
            message = CustomApplication.appContext.getString(R.string.present_error_send_message_internal);
        } else {
            message = CustomApplication.appContext.getString(R.string.dialog_common_message_network_err);
        }
        return message;
    }

    /**
     * Returns true when sending must stop. A destroyed activity returns false and is left to the
     * caller. When isSendRestrictedBy is false, a long toast says sending is not enabled and true
     * is returned.
     */
    private boolean checkSendEnabled(FragmentActivity activity, @Nullable Long targetUserId, @Nullable Integer targetUserGender) {
        if (activity.isDestroyed()) {
            return false;
        }
        if (!isSendRestrictedBy(targetUserId, targetUserGender)) {
            Toast.makeText(activity, CustomApplication.appContext.getString(R.string.present_error_send_not_enabled_user), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    /**
     * Posted with a 500 ms delay from sendPresentRequest. One shared stateless instance serves
     * every post.
     */
    private static class ResetSendingRunnable implements Runnable {
        static final ResetSendingRunnable INSTANCE = new ResetSendingRunnable();
        @Override
        public void run() {
            sending = false;
        }
    }

    /**
     * Posted with a 500 ms delay from replacePresentFragment to reopen that path.
     */
    private static class ResetTransitioningRunnable implements Runnable {
        static final ResetTransitioningRunnable INSTANCE = new ResetTransitioningRunnable();
        @Override
        public void run() {
            transitioning = false;
        }
    }
}
