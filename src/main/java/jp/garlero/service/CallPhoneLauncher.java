/*
 * Starts outgoing voice or video calls and sends call requests to another user. placeCall refuses
 * while CallPermitManager holds a call ID, then either asks for the call type or goes to
 * requestPermissionWithProgress. That method stores the activity, callee and type in fields, shows
 * a progress dialog and asks for camera permission. The permission listener reads those fields and
 * checks, in order, age verification, purchase state and star balance before starting
 * CallPhoneActivity or VideoCallActivity, so the host must forward permission results to
 * onPermissionsResult. requestCall works out which request types are still unsent, then a chooser,
 * a confirmation and sendCallRequest's loader report success to the listener.
 */
package jp.garlero.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.MessageRepository;
import app.dialog.AgeVerificationHelper;
import app.dialog.ErrorDialogBuilder;
import app.dialog.ImageDialog;
import app.dialog.OkCancelDialogBuilder;
import app.loader.CallPhoneRequestLoader;
import app.loader.UpdatePermitLoader;
import app.model.CallPermitManager;
import app.model.UserSession;
import app.model.gender.Gender;
import app.model2.UserProfile;
import app.model3.CallPhoneType;
import app.util.ProgressDialogs;

import jp.garlero.R;
import jp.garlero.ui.activity.CallPhoneActivity;
import jp.garlero.ui.activity.StoreActivity;
import jp.garlero.ui.activity.VideoCallActivity;
import jp.garlero.util.app.CustomApplication;

/**
 * 電話コール開始機能を担当するクラス
 */
public class CallPhoneLauncher {

    // 現在のActivityを保持（非同期処理用）
    private FragmentActivity activity;
    /**
     * Callee profile set by requestPermissionWithProgress and put into the call screen's intent by
     * onGranted.
     */
    private UserProfile userInfo;
    /**
     * Type chosen for the pending permission request; onGranted stops early if it is null.
     */
    private CallPhoneType callType;
    /**
     * Spinner shown while the permission request is pending; both listener methods dismiss it and
     * clear the field, so a later result does not dismiss it a second time.
     */
    private ProgressDialog progressDialog;

    /**
     * Results reach this listener only through onPermissionsResult; requestPermissionWithProgress
     * asks with code 1003 for video and 1002 otherwise, and neither method looks at the code.
     */
    private CameraPermissionHelper permissionHelper = new CameraPermissionHelper(new CameraPermissionHelper.CameraPermissionListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onGranted(int requestCode) {
            // プログレスダイアログを閉じる
            if (progressDialog != null) {
                // Dismissed before the liveness check so the spinner closes even when the result
                // arrives after the activity is gone.
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Calling isDestroyed here assumes requestPermissionWithProgress has already stored an
            // activity, since that is the only place the field is set.
            if (activity.isDestroyed() || callType == null || userInfo == null) {
                return;
            }
            // Stars needed for the chosen call kind, used only in the male balance check below.
            // For example, a male user with pointNum 200 passes for voice (200 ≥ 160) but gets the
            // shortage dialog for video (200 < 280).
            final int starRequired = callType.isVoiceCall() ? 160 : 280;
            // When age verification is still needed, the unconfirmed error is the only outcome;
            // purchase and balance are not checked.
            if (AgeVerificationHelper.isAgeVerificationNeeded()) {
                AgeVerificationHelper ageVerificationHelper = new AgeVerificationHelper();
                final AgeVerificationHelper.ConfirmSource verifySource = callType.isVoiceCall() ?
                    AgeVerificationHelper.ConfirmSource.CALL :
                    AgeVerificationHelper.ConfirmSource.VIDEO;
                ageVerificationHelper.showUnconfirmedError((AppCompatActivity) activity, verifySource);
            } else {
                // Reads the purchase flag from the "postme_pref" preferences; a missing key counts
                // as not purchased.
                final boolean isPurchased = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE).getBoolean("is_purchased", false);
                // The cached user's gender is read only when a user token exists, so a signed-out
                // user is never treated as female.
                final boolean isFemale = (new UserSession().hasUserToken() && UserSession.getCachedUser().getGender() == Gender.FEMALE);
                // Only VOICE selects the voice strings; any other type gets the video wording.
                final boolean isCallPhone = callType == CallPhoneType.CALL_PHONE_TYPE_VOICE;

                // Users who have not purchased and are not female first get the recommendation.
                // The purchase dialog appears only when showRecommendDialog returns false.
                if (!isPurchased && !isFemale) {
                    // 初回課金促進サービス推奨モーダルが表示された場合はこれ以降の処理は行わない
                    FirstPurchaseRecommendService firstPurchaseRecommendService = new FirstPurchaseRecommendService(activity);
                    // showRecommendDialog returning true means it already showed its dialog, so
                    // nothing else happens. On false the plain purchase dialog is shown instead:
                    // OK opens the store and cancel has no action.
                    if (! firstPurchaseRecommendService.showRecommendDialog(FirstPurchaseRecommendService.RecommendType.CALL)) {
                        AlertDialog.Builder purchaseDialogBuilder = new OkCancelDialogBuilder(
                            activity,
                            activity.getString(isCallPhone ? R.string.dialog_call_phone_star_purchase_title : R.string.dialog_video_call_star_purchase_title),
                            activity.getString(isCallPhone ? R.string.dialog_call_phone_star_purchase_message : R.string.dialog_video_call_star_purchase_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    StoreActivity.openStore(activity);
                                }
                            },
                            null
                        );
                        purchaseDialogBuilder.show();
                    }
                } else if (UserSession.getCachedUser().getGender() == Gender.MALE && UserSession.getCachedUser().pointNum < starRequired) {
                    // starRequired is passed as the format argument, so the message shows the
                    // exact shortfall threshold for this call kind.
                    String shortageStarMessage = CustomApplication.appContext.getString(callType.isVoiceCall() ?
                        R.string.dialog_call_phone_shortage_star_message_for_send_call :
                        R.string.dialog_video_call_shortage_star_message_for_send_call,
                        starRequired);

                    // Continue opens the store and Later just closes the dialog; no call is
                    // started in either case.
                    ImageDialog shortageDialog = new ImageDialog(
                        activity,
                        CustomApplication.appContext.getString(R.string.dialog_call_phone_shortage_star_title_for_send_call),
                        ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.advitise_call_for_no_purchase_image),
                        shortageStarMessage,
                        CustomApplication.appContext.getString(R.string.dialog_common_continue),
                        CustomApplication.appContext.getString(R.string.dialog_common_later),
                        new ImageDialog.Callback() {
                            @Override
                            public void onPositive() {
                                StoreActivity.openStore(activity);
                            }

                            @Override
                            public void onNegative() {
                            }
                        });
                    shortageDialog.show();
                } else {
                    // リクエストIDのリセット
                    CallPermitManager.getInstance().resetCallId();

                    // Voice uses CallPhoneActivity and every other type uses VideoCallActivity.
                    Class nextActivityClass = callType.isVoiceCall() ?
                        CallPhoneActivity.class :
                        VideoCallActivity.class;
                    final Intent intent = new Intent(activity, nextActivityClass);
                    // The callee profile travels under the "user_info" key, and the flag below
                    // tells the call screen it is the side making the call.
                    intent.putExtra("user_info", userInfo);
                    intent.putExtra("is_received", false);  // 返信じゃない
                    activity.startActivity(intent);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDenied(int requestCode, int grantResult) {
            // On denial only the spinner is closed; no message is shown and no call starts.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    });

    /**
     * 通話種別が選択された時のリスナー
     */
    public interface OnCallTypeSelectedListener {
        /**
         * @param callType 通話種別
         */
        void onCallTypeSelected(CallPhoneType callType);
    }

    /**
     * {@link OnCallTypeSelectedListener} のアダプタ
     */
    public static abstract class OnCallTypeSelectedAdapter implements OnCallTypeSelectedListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onCallTypeSelected(CallPhoneType callType) {
        }
    }

    /**
     * 電話コール開始
     *
     * @param activity   呼び出し元Activity
     * @param userInfo   相手のユーザ情報
     * @param callPhoneType CallPhoneType値
     *                      null時はユーザに選択させる
     */
    public void placeCall(
        final AppCompatActivity activity,
        final UserProfile userInfo,
        @Nullable CallPhoneType callPhoneType) {
        // 通話中チェック
        if (CallPermitManager.getInstance().hasCallId()) {
            // Another call is active, so only a short toast is shown and neither the chooser nor
            // the permission request runs.
            Toast.makeText(activity, R.string.activity_call_phone_now_calling_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null type lets the user choose; the chooser then takes the same permission path.
        if (callPhoneType == null) {
            showCallTypeChooser(activity, userInfo);
        } else {
            requestPermissionWithProgress(activity, userInfo, callPhoneType);
        }
    }

    /**
     * 課金状態を確認して電話コール開始
     *
     * @param activity      呼び出し元Activity
     * @param userInfo      相手のユーザ情報
     * @param callType CallPhoneType値
     *                      null時はユーザに選択させる
     */
    public void placeCallWithPurchaseCheck(
        final AppCompatActivity activity,
        final UserProfile userInfo,
        @Nullable CallPhoneType callType)
    {
        // Same purchase and gender test that onGranted applies, but run before any permission
        // prompt, so unpurchased non-female users see the recommendation or purchase dialog
        // without being asked for the camera. Everyone else goes to placeCall, which repeats the
        // test after permission.
        final boolean isPurchased = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE).getBoolean("is_purchased", false);
        final boolean isFemale = (new UserSession().hasUserToken() && UserSession.getCachedUser().getGender() == Gender.FEMALE);
        // When callType is null (user will choose later), isCallPhone is false and the purchase
        // dialog uses the video wording.
        final boolean isCallPhone = callType == CallPhoneType.CALL_PHONE_TYPE_VOICE;

        if (!isPurchased && !isFemale) {
            // 初回課金促進サービス推奨モーダルが表示された場合はこれ以降の処理は行わない
            FirstPurchaseRecommendService firstPurchaseRecommendService = new FirstPurchaseRecommendService(activity);
            // A true result means the recommendation dialog is already showing, so the fallback
            // purchase dialog is skipped.
            if (! firstPurchaseRecommendService.showRecommendDialog(FirstPurchaseRecommendService.RecommendType.CALL)) {
                AlertDialog.Builder purchaseDialogBuilder = new OkCancelDialogBuilder(
                        activity,
                        activity.getString(isCallPhone ?
                                R.string.dialog_call_phone_star_purchase_title :
                                R.string.dialog_video_call_star_purchase_title),
                        activity.getString(isCallPhone ?
                                R.string.dialog_call_phone_star_purchase_message :
                                R.string.dialog_video_call_star_purchase_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StoreActivity.openStore(activity);
                            }
                        },
                        null);
                purchaseDialogBuilder.show();
            }
        } else {
            // 施策対象外の女性・課金済の男性は電話コールへ
            placeCall(activity, userInfo, callType);
        }
    }

    /**
     * Each call overwrites the shared activity, userInfo and callType fields, so the permission
     * listener always acts on the most recent request.
     */
    private void requestPermissionWithProgress(
        FragmentActivity activity,
        UserProfile userInfo,
        CallPhoneType callType) {
        // A missing or destroyed activity ends the flow before any state is stored or a dialog is
        // shown.
        if (!isActivityAlive(activity)) {
            return;
        }
        this.activity = activity;
        this.userInfo = userInfo;
        this.callType = callType;
        progressDialog = ProgressDialogs.createDialog(activity, null, false);
        progressDialog.show();
        // The permission helper reports back through onPermissionsResult; until then the spinner
        // stays up.
        permissionHelper.requestPermission(activity, callType == CallPhoneType.CALL_PHONE_TYPE_VIDEO ? 1003 : 1002);
    }

    /**
     * 音声/ビデオを選択するダイアログを表示
     */
    private void showCallTypeChooser(
        final AppCompatActivity activity,
        final UserProfile userInfo)
    {
        // Guards against showing a dialog on a destroyed activity.
        if (!isActivityAlive(activity)) {
            return;
        }
        // Item order is significant: the click handler maps index 0 to voice and index 1 to video,
        // and treats any other index, including Cancel, as cancel.
        final String[] items = new String[]{
            activity.getString(R.string.dialog_call_phone_select_call),
            activity.getString(R.string.dialog_call_phone_select_video_call),
            activity.getString(R.string.dialog_call_phone_select_cancel)};
        new AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_call_phone_select_title)
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CallPhoneType callPhoneType = null;
                    switch (which) {
                        case 0:
                            callPhoneType = CallPhoneType.CALL_PHONE_TYPE_VOICE;
                            break;
                        case 1:
                            callPhoneType = CallPhoneType.CALL_PHONE_TYPE_VIDEO;
                            break;
                        default:
                            // Cancel returns before any permission request, so no spinner is left
                            // open.
                            return;
                    }
                    requestPermissionWithProgress(activity, userInfo, callPhoneType);
                }
            })
            .show();
    }

    /**
     * 音声/ビデオを選択するダイアログを表示(リクエスト用)
     */
    private void showRequestChooser(
        final AppCompatActivity activity,
        final UserProfile userInfo,
        @Nullable final CallPhoneType callType,
        final OnCallTypeSelectedListener listener)
    {
        // Nothing is shown for a missing or destroyed activity, and the listener is never called.
        if (!isActivityAlive(activity)) {
            return;
        }
        String[] items;
        DialogInterface.OnClickListener onClickListener;
        // A null type means neither request has been sent yet, so both are offered. The three
        // items are handled by showCallRequestDialog using the same index order.
        if (callType == null) {
            items = new String[]{
                activity.getString(R.string.dialog_call_phone_select_request_call),
                activity.getString(R.string.dialog_call_phone_select_request_video_call),
                activity.getString(R.string.dialog_call_phone_select_cancel)};

            onClickListener = (dialog, which) -> showCallRequestDialog(activity, userInfo, listener, dialog, which);
        } else {
            // Only the one unsent type is offered, plus Cancel, so index 0 always means callType.
            String voiceVideoAnswer =
                (callType == CallPhoneType.CALL_PHONE_TYPE_VOICE) ?
                    activity.getString(R.string.dialog_call_phone_select_request_call) :
                    activity.getString(R.string.dialog_call_phone_select_request_video_call);
            items = new String[]{
                voiceVideoAnswer,
                activity.getString(R.string.dialog_call_phone_select_cancel)};

            onClickListener = (dialog, which) -> handleRequestTypeChoice(callType, activity, userInfo, listener, dialog, which);
        }

        new AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_call_phone_select_title)
            .setItems(items, onClickListener)
            .show();
    }

    /**
     * True only for a non-null activity that has not been destroyed.
     */
    private static boolean isActivityAlive(Activity activityCandidate) {
        return (activityCandidate != null && ! activityCandidate.isDestroyed());
    }

    /**
     * Maps the chooser index to a type and its title and message, then asks for confirmation;
     * Cancel (index 2) or any other index ends the flow with no dialog.
     */
    private static void showCallRequestDialog(
        final AppCompatActivity activity,
        final UserProfile userInfo,
        final OnCallTypeSelectedListener listener,
        DialogInterface dialog,
        int which) {
        CallPhoneType callPhoneType = CallPhoneType.CALL_PHONE_TYPE_VOICE;
        int titleId;
        int messageId;
        switch (which) {
            case 0:
                titleId = R.string.dialog_call_phone_request_title;
                messageId = R.string.dialog_call_phone_request_message;
                callPhoneType = CallPhoneType.CALL_PHONE_TYPE_VOICE;
                break;
            case 1:
                callPhoneType = CallPhoneType.CALL_PHONE_TYPE_VIDEO;
                titleId = R.string.dialog_video_call_request_title;
                messageId = R.string.dialog_video_call_request_message;
                break;
            case 2:
            default:
                return;
        }

        // callPhoneType is reassigned in the switch, so the lambda below needs this final copy to
        // capture.
        final CallPhoneType dialogCallType = callPhoneType;
        OkCancelDialogBuilder okCancel = new OkCancelDialogBuilder(
            activity,
            activity.getString(titleId),
            activity.getString(messageId),
            (dialog1, which1) -> confirmCallType(activity, userInfo, dialogCallType, listener, dialog1, which1),
            null);
        // The confirmation has no cancel action, so only OK leads to sendCallRequest.
        okCancel.show();
    }

    /**
     * The OK click alone triggers the send; the dialog and button index passed in are not
     * consulted.
     */
    private static void confirmCallType(
        AppCompatActivity activityCandidate,
        UserProfile userInfoCandidate,
        CallPhoneType callPhoneType,
        OnCallTypeSelectedListener listener,
        DialogInterface dialogInterface,
        int which) {
        sendCallRequest(activityCandidate, userInfoCandidate, callPhoneType, listener);
    }

    /**
     * Handles the two-item chooser: index 0 confirms the single offered type, and Cancel or any
     * other index returns. Any type other than VOICE gets the video title and message.
     */
    private static void handleRequestTypeChoice(
        CallPhoneType callPhoneType,
        final AppCompatActivity activity,
        final UserProfile userInfo,
        final OnCallTypeSelectedListener listener,
        DialogInterface dialog,
        int which) {
        int titleId;
        int messageId;
        switch (which) {
            case 0:
                if (callPhoneType != CallPhoneType.CALL_PHONE_TYPE_VOICE) {
                    titleId = R.string.dialog_video_call_request_title;
                    messageId = R.string.dialog_video_call_request_message;
                } else {
                    titleId = R.string.dialog_call_phone_request_title;
                    messageId = R.string.dialog_call_phone_request_message;
                }
                final CallPhoneType dialogCallType = callPhoneType;

                OkCancelDialogBuilder okCancel = new OkCancelDialogBuilder(
                    activity,
                    activity.getString(titleId),
                    activity.getString(messageId),
                    (dialog1, which1) -> confirmRequestType(
                        activity,
                        userInfo,
                        dialogCallType,
                        listener,
                        dialog1,
                        which1),
                    null);

                okCancel.show();
                break;
            case 1:
            default:
                return;
        }
    }

    /**
     * Same forwarding as confirmCallType, used for the single-type chooser.
     */
    private static void confirmRequestType(
        AppCompatActivity activityCandidate,
        UserProfile userInfoCandidate,
        CallPhoneType callPhoneType,
        OnCallTypeSelectedListener listener,
        DialogInterface dialogInterface,
        int which) {
        sendCallRequest(activityCandidate, userInfoCandidate, callPhoneType, listener);
    }

    /**
     * Shows a loading dialog and sends the request through CallPhoneRequestLoader. The activity is
     * cast to AppCompatActivity for LoaderManager, so callers must pass one. restartLoader with
     * the fixed id 42 drops any earlier request still running under that id.
     */
    private static void sendCallRequest(
        Activity activityCandidate,
        UserProfile userInfoCandidate,
        CallPhoneType callPhoneType,
        OnCallTypeSelectedListener listener) {
        ProgressDialogs.showLoading(activityCandidate, activityCandidate.getString(R.string.progress_dialog_updating_now));

        LoaderManager.getInstance((AppCompatActivity) activityCandidate).restartLoader(42, null, new LoaderManager.LoaderCallbacks<CallPhoneRequestLoader.SendCallPhoneResult>() {
            @Override
            public Loader<CallPhoneRequestLoader.SendCallPhoneResult> onCreateLoader(int id, Bundle args) {
                // Built with the application context and the callee's id, so the loader holds no
                // reference to the activity.
                return new CallPhoneRequestLoader(activityCandidate.getApplicationContext(), userInfoCandidate.id, callPhoneType);
            }

            @Override
            public void onLoadFinished(Loader<CallPhoneRequestLoader.SendCallPhoneResult> loader, CallPhoneRequestLoader.SendCallPhoneResult data) {
                // Destroying the loader after its one result stops LoaderManager from delivering
                // the cached result again when it reattaches.
                LoaderManager.getInstance((AppCompatActivity) activityCandidate).destroyLoader(loader.getId());
                ProgressDialogs.dismissLoadingDialog();

                // On failure only the error dialog appears; the listener is not called.
                if (!data.success) {
                    ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder(
                        activityCandidate,
                        activityCandidate.getString(R.string.dialog_call_phone_failed_title),
                        activityCandidate.getString(R.string.dialog_call_phone_failed_message),
                        null);
                    errorDialogBuilder.show();
                } else {
                    // On success a message-only dialog is shown, then the listener learns which
                    // type was requested so the caller can update its state.
                    ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder(
                        activityCandidate,
                        null,
                        activityCandidate.getString(R.string.dialog_call_phone_request_complete_message),
                        null);
                    errorDialogBuilder.show();

                    if (listener != null) {
                        listener.onCallTypeSelected(callPhoneType);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<CallPhoneRequestLoader.SendCallPhoneResult> loader) {
            }
        });
    }

    /**
     * 電話をリクエスト（リクエスト済みかどうかで処理を分ける）
     *
     * @param activity         呼び出し元Activity
     * @param userInfo         相手のユーザ情報
     * @param callPhoneChecked 通話リクエスト済みか
     * @param videoChecked     ビデオコール済みか
     * @param listener         コール選択時のリスナー
     */
    public void requestCall(
        final AppCompatActivity activity,
        final UserProfile userInfo,
        final boolean callPhoneChecked,
        final boolean videoChecked,
        final OnCallTypeSelectedListener listener) {
        // A type counts as already sent when the message store has a request for this user or the
        // caller's flag says so. For example, callPhoneChecked true with no video request stored
        // gives VIDEO, so the chooser offers only the video request.
        final MessageRepository message = new MessageRepository(activity);
        final CallPhoneType callType;
        if ((message.hasCallRequest(userInfo.id) || callPhoneChecked)
            && (message.hasVideoCallRequest(userInfo.id) || videoChecked)) {
            // コールとビデオの両方済
            Toast.makeText(activity, R.string.dialog_call_phone_failed_send_notice_already_sent, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the other type is left to offer; the case where both are sent has already returned
        // above.
        if (message.hasCallRequest(userInfo.id) || callPhoneChecked) {
            // コールのみ済。ビデオコールを許可
            callType = CallPhoneType.CALL_PHONE_TYPE_VIDEO;
        } else if (message.hasVideoCallRequest(userInfo.id) || videoChecked) {
            // ビデオコール済、コールを許可
            callType = CallPhoneType.CALL_PHONE_TYPE_VOICE;
        } else {
            // 両方未送信
            callType = null;
        }
        // A null callType makes the chooser list both request types.
        showRequestChooser(activity, userInfo, callType, listener);
    }

    /**
     * 保存されている通話許可の設定状態を更新する
     *
     * @param callPhoneType CallPhoneType値
     * @param activity      呼び出し元Activity
     */
    public static void checkPermissionStatus(final AppCompatActivity activity, final CallPhoneType callPhoneType) {
        // Reads the stored permit flag for this call kind (false when missing) and sends it to the
        // server through UpdatePermitLoader.
        final SharedPreferences sharedPref = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        final String isPhonePermit = (callPhoneType.isVoiceCall() ? "is_call_phone_permit" : "is_video_call_permit");
        // Voice and video use different loader ids, 35 and 50, so updating one does not restart
        // the other's loader.
        final int loader_id = callPhoneType.isVoiceCall() ? 35 : 50;
        final boolean permitStatus = sharedPref.getBoolean(isPhonePermit, false);

        LoaderManager.getInstance(activity).restartLoader(loader_id, null, new LoaderManager.LoaderCallbacks<UpdatePermitLoader.UpdatePermitResult>() {
            @Override
            public Loader<UpdatePermitLoader.UpdatePermitResult> onCreateLoader(int id, Bundle args) {

                return new UpdatePermitLoader(activity.getApplicationContext(), callPhoneType, permitStatus);
            }

            @Override
            public void onLoadFinished(Loader<UpdatePermitLoader.UpdatePermitResult> loader, UpdatePermitLoader.UpdatePermitResult data) {
                // The result is not inspected; the loader is only destroyed so the cached result
                // is not delivered again.
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<UpdatePermitLoader.UpdatePermitResult> loader) {
            }
        });
    }

    /**
     * 権限リクエスト結果を処理
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // CameraPermissionHelperに処理を委譲
        if (permissionHelper != null) {
            // The host activity must call this from its own permission-result callback, or the
            // listener never runs and the progress dialog stays open.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
