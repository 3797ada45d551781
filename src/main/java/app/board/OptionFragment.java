/*
 * Builds the settings tab once per fragment and keeps it. onCreateView inflates the layout,
 * setupRows binds each row's tap, and showSettings fills the switches from the "postme_pref"
 * preferences and NotificationPrefs. Each switch change goes to a setter that stores the value
 * and, for call and push settings, contacts the server; setCallPermit and setVoipPush then call
 * showSettings again so the switches and the hours held by their listeners match what was stored.
 * The news, leave and call-push requests run through this fragment's LoaderManager, each
 * destroying its loader when the result arrives and showing a network error dialog on a null or
 * failed result.
 */
package app.board;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.api.PushUnregisterTask;
import app.dialog.AgeVerificationHelper;
import app.dialog.CallReceiveTimeDialog;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.dialog.NewsDialog;
import app.dialog.TutorialListDialog;
import app.loader.LeaveRequestLoader;
import app.loader.NewsLoader;
import app.loader.UpdatePushPermissionLoader;
import app.model.UserSession;
import app.model2.Menu;
import app.model3.CallPhoneType;
import app.util.ProgressDialogs;
import app.util.PushNotifier;
import app.util2.AgeVerification;
import app.util2.InquiryMailer;

import jp.garlero.R;
import jp.garlero.fcm.NotificationPrefs;
import jp.garlero.fcm.NotificationPrefs.NotificationType;
import jp.garlero.fcm.RegistrationIntentService;
import jp.garlero.service.CallPhoneLauncher;
import jp.garlero.ui.activity.BoardMessageHistoryActivity;
import jp.garlero.ui.activity.FavoriteUserListActivity;
import jp.garlero.ui.activity.GreetingMailActivity;
import jp.garlero.ui.activity.MissionActivity;
import jp.garlero.ui.activity.WelcomeActivity;
import jp.garlero.util.app.CommandRouter;
import jp.garlero.util.app.CustomApplication;

/**
 * The option (settings) tab: one OptionRowView per menu entry. Entries that CommandRouter knows
 * go through its commands; the others open their screen, dialog or request here. The call and
 * push settings are switches showing their stored values.
 */
public class OptionFragment extends BaseFragment {

    /**
     * The three ids share this fragment's LoaderManager and must stay distinct: restartLoader with
     * an id already in use drops that loader's pending load, so one request would cancel another.
     */
    private static final int LOADER_ID_NEWS = 79;
    private static final int LOADER_ID_LEAVE = 80;
    private static final int LOADER_ID_VOIP_PUSH = 81;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout and its listeners are built only on the first call; later view re-creation
        // returns the kept rootView, so setupRows never binds the rows twice.
        if (!rootInflated || rootView == null) {
            rootInflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_option, container, false);
            setupRows();
        }
        return rootView;
    }

    /** The screen resumed or the profile was reloaded: the stored settings may have changed meanwhile. */
    @Override
    public void refresh() {
        // showSettings calls requireContext, which throws when the fragment is not attached, and
        // it looks up views in rootView, so both checks must pass before it runs.
        if (rootView != null && isAdded()) showSettings();
    }

    @Override
    public void refreshData() {
        refresh();
    }

    private void setupRows() {
        // This row switches the main screen's tab instead of opening a screen, so the footprint
        // list stays inside TopTabActivity.
        onRow(R.id.optionFootprintRow, v -> getMainActivity().selectTab("TAB_FOOTPRINT"));
        onRow(R.id.optionAgeVerificationRow, v -> command("TRANSIT_TO_AGE_VERIFICATION"));
        onRow(R.id.optionMissionRow, v -> startActivity(new Intent(getActivity(), MissionActivity.class)));
        onRow(R.id.optionTutorialRow, v -> new TutorialListDialog(requireActivity(),
                CustomApplication.tutorialManager.getTutorials()).show());
        onRow(R.id.optionMyPageRow, v -> command("TRANSIT_TO_MY_PAGE"));
        onRow(R.id.optionMyBoardHistoryRow, v -> startActivity(BoardMessageHistoryActivity.createIntent(
                requireActivity(), UserSession.getCachedUser(), false)));
        onRow(R.id.optionGreetingMailRow, v -> startActivity(new Intent(getActivity(), GreetingMailActivity.class)));
        onRow(R.id.optionBlockUserRow, v -> command("TRANSIT_TO_BLOCK_LIST"));
        onRow(R.id.optionFavoriteListRow, v -> startActivity(new Intent(getActivity(), FavoriteUserListActivity.class)));
        onRow(R.id.optionCreateTemplateRow, v -> command("TRANSIT_TO_CREATE_TEMPLATE"));
        onRow(R.id.optionNewsRow, v -> loadNews());
        onRow(R.id.optionGuideRow, v -> command("TRANSIT_TO_WEB_GUIDE"));
        onRow(R.id.optionPriceRow, v -> command("TRANSIT_TO_PRICE_DESCRIPTION"));
        onRow(R.id.optionBannedItemRow, v -> command("TRANSIT_TO_WEB_NG"));
        onRow(R.id.optionInquiryRow, v -> InquiryMailer.openInquiry((AppCompatActivity) requireActivity()));
        onRow(R.id.optionTermsOfServiceRow, v -> command("TRANSIT_TO_WEB_AGREEMENT"));
        onRow(R.id.optionPrivacyPolicyRow, v -> command("TRANSIT_TO_WEB_PRIVACY_POLICY"));
        onRow(R.id.optionLicenseRow, v -> command("TRANSIT_TO_LICENSE"));
        onRow(R.id.optionLeaveRow, v -> confirmLeave());
        // Runs after the rows are bound so the switches show the stored values as soon as the view
        // first appears.
        showSettings();
    }

    /** Each call and push switch shows its stored value; a change is stored and sent as the app does elsewhere. */
    private void showSettings() {
        Context context = requireContext().getApplicationContext();
        // setCallPermit and setVoipPush read and write this same preferences file; the key names
        // here must match theirs.
        SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        onSwitch(R.id.optionCallPhonePermitSwitch, prefs.getBoolean("is_call_phone_permit", false),
                (b, on) -> setCallPermit(CallPhoneType.CALL_PHONE_TYPE_VOICE, on));
        onSwitch(R.id.optionVideoCallPermitSwitch, prefs.getBoolean("is_video_call_permit", false),
                (b, on) -> setCallPermit(CallPhoneType.CALL_PHONE_TYPE_VIDEO, on));
        boolean voipPush = NotificationPrefs.isVoipPushPermitted(context);
        // The start and end hours are read once here and captured by the listeners below; after
        // any change showSettings must run again, or the listeners would send the old hours.
        int start = NotificationPrefs.getVoipPushStartHour(context), end = NotificationPrefs.getVoipPushEndHour(context);
        onSwitch(R.id.optionVoipPushSwitch, voipPush, (b, on) -> setVoipPush(on, start, end));
        TextView time = rootView.findViewById(R.id.optionCallReceiveTimeRow);
        // The format string receives the two hours as its arguments, so a stored window of 22 to 6
        // is shown with those two numbers.
        time.setText(getString(R.string.option_call_receive_time, start, end));
        // The dialog's chosen hours are sent with the on/off value captured when this showSettings
        // ran, so only the hours change.
        time.setOnClickListener(v -> new CallReceiveTimeDialog(requireActivity(), start, end,
                (from, to) -> setVoipPush(voipPush, from, to)).setTitle(R.string.option_call_receive_time_title).show());
        // Push on/off goes through setPushEnabled, which also registers or removes the device
        // token, unlike the per-type switches below that only store a flag.
        onSwitch(R.id.optionPushSwitch, NotificationPrefs.isPushEnabled(context), (b, on) -> setPushEnabled(context, on));
        onSwitch(R.id.optionPushMailSwitch, NotificationPrefs.isNotificationTypeEnabled(context, NotificationType.MAIL),
                (b, on) -> NotificationPrefs.setTypeEnabled(context, NotificationType.MAIL, on));
        onSwitch(R.id.optionPushFavoriteSwitch, NotificationPrefs.isNotificationTypeEnabled(context, NotificationType.FAVORITE),
                (b, on) -> NotificationPrefs.setTypeEnabled(context, NotificationType.FAVORITE, on));
        onSwitch(R.id.optionPushFootprintSwitch, NotificationPrefs.isNotificationTypeEnabled(context, NotificationType.FOOTPRINT),
                (b, on) -> NotificationPrefs.setTypeEnabled(context, NotificationType.FOOTPRINT, on));
        onSwitch(R.id.optionPushOtherSwitch, NotificationPrefs.isNotificationTypeEnabled(context, NotificationType.OTHER),
                (b, on) -> NotificationPrefs.setTypeEnabled(context, NotificationType.OTHER, on));
        onSwitch(R.id.optionPushWithImageSwitch, NotificationPrefs.isPushWithImageEnabled(context),
                (b, on) -> NotificationPrefs.setPushWithImageEnabled(context, on));
        onSwitch(R.id.optionVibrateSwitch, NotificationPrefs.isVibrateEnabled(context),
                (b, on) -> NotificationPrefs.setVibrateEnabled(context, on));
    }

    /**
     * Handles one switch without side effects from its own refresh.
     */
    private void onSwitch(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = rootView.findViewById(id);
        // The listener is detached before setChecked so setting the stored value does not count as
        // a user change; otherwise each refresh would store and send the setting again, and
        // setCallPermit, which calls showSettings, could call itself again.
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    /**
     * Voice or video call receiving, stored and sent (call_phone/update_user_permit/). While age
     * verification is needed the main screen revokes them, so turning one on leads there instead.
     */
    private void setCallPermit(CallPhoneType type, boolean permit) {
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // Only turning a permit on is blocked; turning one off while verification is needed is
        // still stored.
        if (permit && AgeVerification.isAgeVerificationNeeded()) {
            new AgeVerificationHelper().showUnconfirmedError(activity, type.isVoiceCall()
                    ? AgeVerificationHelper.ConfirmSource.CALL : AgeVerificationHelper.ConfirmSource.VIDEO);
        } else {
            // The voice or video type selects the preference key: voice writes
            // "is_call_phone_permit", video "is_video_call_permit".
            activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit()
                    .putBoolean(type.isVoiceCall() ? "is_call_phone_permit" : "is_video_call_permit", permit).apply();
            CallPhoneLauncher.checkPermissionStatus(activity, type);
        }
        // Runs on both branches: when the age check blocks the change, nothing was stored, so this
        // puts the switch back to its stored value.
        showSettings();
    }

    /** Push on registers the device's token as the main screen does; off removes it from the server. */
    private static void setPushEnabled(Context context, boolean enabled) {
        // The flag is stored before the server call and is kept whatever that call returns.
        NotificationPrefs.setPushEnabled(context, enabled);
        if (enabled) {
            context.startService(new Intent(context, RegistrationIntentService.class));
        } else {
            new PushUnregisterTask(context, result -> {
                // The local token is cleared only when the server confirms the removal; on failure
                // it stays stored.
                if (result.success) NotificationPrefs.clearRegistrationToken(context);
            }).execute();
        }
    }

    /** The call push permission and its hours, stored and sent with the device's push token. */
    private void setVoipPush(boolean permit, int start, int end) {
        PushNotifier.setVoipPushPermission(permit, start, end);
        // The token is the one last stored under this key; it is null when none has been stored,
        // and it is passed on as is.
        String token = requireContext().getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
                .getString("last_send_gcm_reg_token", null);
        // Refreshes the switches first so the listeners capture the new permission and hours
        // before the request ends.
        showSettings();
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_VOIP_PUSH, null,
                new LoaderManager.LoaderCallbacks<UpdatePushPermissionLoader.UpdatePushPermissionResult>() {
                    @NonNull
                    @Override
                    public Loader<UpdatePushPermissionLoader.UpdatePushPermissionResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new UpdatePushPermissionLoader(requireActivity(), permit, token, start, end);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<UpdatePushPermissionLoader.UpdatePushPermissionResult> loader,
                                               UpdatePushPermissionLoader.UpdatePushPermissionResult result) {
                        // The loader is destroyed once its result is handled, so the LoaderManager
                        // does not deliver the same result again later.
                        LoaderManager.getInstance(OptionFragment.this).destroyLoader(loader.getId());
                        if (result == null || !result.success) {
                            ErrorDialogBuilder.createNetworkErrorDialog(requireActivity(), null).show();
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<UpdatePushPermissionLoader.UpdatePushPermissionResult> loader) {
                    }
                });
    }

    private void onRow(int id, View.OnClickListener listener) {
        rootView.findViewById(id).setOnClickListener(listener);
    }

    private void command(String command) {
        CommandRouter.handleCommand(command, requireActivity(), false);
    }

    /** Shows the current news (news/get_news_url/), each in its dialog. */
    private void loadNews() {
        ProgressDialogs.showDownloadDialog(requireActivity(), false);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_NEWS, null,
                new LoaderManager.LoaderCallbacks<NewsLoader.NewsResult>() {
                    @NonNull
                    @Override
                    public Loader<NewsLoader.NewsResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new NewsLoader(requireActivity(), null);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<NewsLoader.NewsResult> loader, NewsLoader.NewsResult result) {
                        LoaderManager.getInstance(OptionFragment.this).destroyLoader(loader.getId());
                        // The progress dialog is dismissed before either outcome, so it never
                        // stays over the error or the news.
                        ProgressDialogs.dismissDownloadDialog();
                        if (result == null || !result.success) {
                            ErrorDialogBuilder.createNetworkErrorDialog(requireActivity(), null).show();
                            return;
                        }
                        // Each news item opens its own dialog, so several items give several
                        // stacked dialogs; an empty list shows nothing after the progress dialog
                        // closes.
                        for (Menu news : result.news) {
                            new NewsDialog(requireActivity(), news, false).show();
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<NewsLoader.NewsResult> loader) {
                    }
                });
    }

    private void confirmLeave() {
        // Leaving happens only after the user confirms in this dialog; cancelling it sends no
        // request.
        new ConfirmDialogBuilder(requireActivity(), getString(R.string.option_leave), null,
                getString(R.string.option_leave), (dialog, which) -> leave()).show();
    }

    /** Leaves the service (user/leave/); the token is dropped and the app starts over. */
    private void leave() {
        ProgressDialogs.showDownloadDialog(requireActivity(), false);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_LEAVE, null,
                new LoaderManager.LoaderCallbacks<LeaveRequestLoader.Result>() {
                    @NonNull
                    @Override
                    public Loader<LeaveRequestLoader.Result> onCreateLoader(int id, @Nullable Bundle args) {
                        return new LeaveRequestLoader(requireActivity());
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<LeaveRequestLoader.Result> loader, LeaveRequestLoader.Result result) {
                        LoaderManager.getInstance(OptionFragment.this).destroyLoader(loader.getId());
                        ProgressDialogs.dismissDownloadDialog();
                        // This result reports success in succeeded, not in success as the news and
                        // push results do.
                        if (result == null || !result.succeeded) {
                            ErrorDialogBuilder.createNetworkErrorDialog(requireActivity(), null).show();
                            return;
                        }
                        // The token is cleared before the restart so WelcomeActivity starts
                        // without the old login.
                        new UserSession().clearUserToken();
                        Intent intent = new Intent(requireActivity(), WelcomeActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every screen of the task, so
                        // back cannot return to the main screen after leaving.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<LeaveRequestLoader.Result> loader) {
                    }
                });
    }
}
