package app.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.dialog.NewsDialog;
import app.dialog.TutorialListDialog;
import app.loader.LeaveRequestLoader;
import app.loader.NewsLoader;
import app.model.UserSession;
import app.model2.Menu;
import app.util.ProgressDialogs;
import app.util2.InquiryMailer;

import jp.garlero.R;
import jp.garlero.ui.activity.BoardMessageHistoryActivity;
import jp.garlero.ui.activity.FavoriteUserListActivity;
import jp.garlero.ui.activity.GreetingMailActivity;
import jp.garlero.ui.activity.MissionActivity;
import jp.garlero.ui.activity.WelcomeActivity;
import jp.garlero.util.app.CommandRouter;
import jp.garlero.util.app.CustomApplication;

/**
 * The option (settings) tab: one OptionRowView per menu entry. Entries that CommandRouter knows
 * go through its commands; the others open their screen, dialog or request here.
 */
public class OptionFragment extends BaseFragment {

    private static final int LOADER_ID_NEWS = 79;
    private static final int LOADER_ID_LEAVE = 80;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (!rootInflated || rootView == null) {
            rootInflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_option, container, false);
            setupRows();
        }
        return rootView;
    }

    private void setupRows() {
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
                        ProgressDialogs.dismissDownloadDialog();
                        if (result == null || !result.success) {
                            ErrorDialogBuilder.createNetworkErrorDialog(requireActivity(), null).show();
                            return;
                        }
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
                        if (result == null || !result.succeeded) {
                            ErrorDialogBuilder.createNetworkErrorDialog(requireActivity(), null).show();
                            return;
                        }
                        new UserSession().clearUserToken();
                        Intent intent = new Intent(requireActivity(), WelcomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<LeaveRequestLoader.Result> loader) {
                    }
                });
    }
}
