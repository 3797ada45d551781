/*
 * Shows one user's profile page inside a hosting activity: a paged strip of profile images and
 * movies with thumbnail tabs, name, age and area, last login, profile rows, up to three recent
 * board messages, and buttons to send a wink or a greeting mail. The user comes from the "user"
 * argument set by newInstance, which onViewCreated reads once before bindViews fills and wires
 * every view. Network work runs through LoaderManager loaders on the activity, and each callback
 * first checks isUsable, destroys its loader and then updates views or shows dialogs. Board
 * history and footprint loads start only for the user the activity reports through UserProvider,
 * and refreshContent or onResume repeat them. The root view is inflated once and kept across view
 * recreation, so the inflated and bound flags keep setup from running twice.
 */
package app.board;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.UserListAdapter;
import app.adapter.UserSubContentAdapter;
import app.database.MessageRepository;
import app.dialog.ErrorDialogBuilder;
import app.dialog.OkCancelDialogBuilder;
import app.loader.FootPrintLoader;
import app.loader.PersonalBoardMessageLoader;
import app.loader.SendGreetingMessageLoader;
import app.loader.SendLikeLoader;
import app.model.BannerHelper;
import app.model.UserSession;
import app.model.gender.Gender;
import app.model.gender.ProfileItem;
import app.model2.BoardMessage;
import app.model2.GreetingMailStatus;
import app.model2.SubContent;
import app.model2.UserProfile;
import app.model2.ProfileDetails;
import app.util.PointShortageDialog;
import app.util.ProgressDialogs;
import app.util2.DateUtils;
import app.util2.DisplayUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Date;

import jp.garlero.R;
import jp.garlero.service.FirstPurchaseRecommendService;
import jp.garlero.ui.activity.BoardMessageHistoryActivity;
import jp.garlero.ui.activity.GreetingMailActivity;
import jp.garlero.ui.activity.StoreActivity;
import jp.garlero.ui.activity.SubMoviePlayActivity;
import jp.garlero.ui.activity.mail.MailDetailActivity;
import jp.garlero.ui.customview.LastLoginBannerView;
import jp.garlero.ui.customview.UserDetailProfileImageTabLayout;
import jp.garlero.ui.customview.UserProfileView;
import jp.garlero.util.app.CustomApplication;

public class UserDetailFragment extends Fragment {

    /**
     * Set once the layout has been inflated; together with a non-null rootView it lets
     * onCreateView return the same view tree instead of inflating again.
     */
    private boolean inflated = false;
    /**
     * Set on the first onViewCreated so argument reading and bindViews run only once, even when
     * the retained rootView is attached again.
     */
    private boolean bound = false;
    private View favoriteButton;
    private View greetingMailButton;
    private ScrollView scrollView;
    /**
     * Kept for the fragment's lifetime and searched with findViewById by most methods; it stays
     * null until onCreateView runs.
     */
    private ViewGroup rootView = null;
    /**
     * Shown user, read from the arguments in onViewCreated; while it is null, onResume and
     * refreshContent do nothing.
     */
    private UserProfile user;
    /**
     * Set when the logged-in user opens their own board history; refreshOnResume clears it and
     * reloads the history on return.
     */
    private boolean historyPending = false;
    /**
     * True while slidePager's two-step nudge runs; previous and next clicks are ignored until the
     * second step ends.
     */
    private boolean animating = false;
    /**
     * Cleared for 500 ms after a movie tap so repeated taps cannot start the player twice in that
     * window.
     */
    private boolean tabSelectable = true;
    /**
     * True when the shown user is the logged-in user; it decides the show-all button and the flag
     * passed to the history screen.
     */
    private boolean viewingSelf = false;
    private ViewPager2 profileImagePager;
    private TabLayout profileImageTabs;
    private UserSubContentAdapter imageAdapter;
    /**
     * Checked by the button rules to see whether a wink or greeting mail is already recorded for
     * the shown user.
     */
    private MessageRepository userStatusChecker;
    private UserSession loginSession;

    /**
     * Guards every UI and loader call: the activity must exist and not be destroyed, and the
     * fragment must be added, since requireActivity throws when the fragment is not attached.
     */
    private boolean isUsable() {
        return this.getActivity() != null && !this.getActivity().isDestroyed() && this.isAdded();
    }

    /**
     * Builds the custom thumbnail view for the tab at position; TabLayoutMediator calls it once
     * per adapter item. The main profile image uses the user's image60Url and is never marked as a
     * movie, while a sub content uses its own thumbnail and is marked as a movie only for the
     * MOVIE type. A position outside the item list still gets an empty custom view.
     */
    private void bindTabView(TabLayout.Tab tab, int position) {
        if (!this.isUsable()) {
            return;
        }

        UserDetailProfileImageTabLayout customView =
                new UserDetailProfileImageTabLayout(this.requireActivity());
        UserSubContentAdapter.ContentItem item = position >= 0
                && position < this.imageAdapter.getItems().size() ?
                this.imageAdapter.getItems().get(position) : null;
        if (item != null) {
            boolean isMain = item.isMainProfileImage();
            String thumbUrl = !isMain && item.getSubContent() != null ?
                    item.getSubContent().getThumbUrl() : item.getUser().image60Url;
            boolean isMovie = !isMain && item.getSubContent() != null &&
                    item.getSubContent().getType() == SubContent.ContentType.MOVIE;
            customView.setThumbnail(thumbUrl, isMovie);
        }
        tab.setCustomView(customView);
    }

    /**
     * Shifts each page left by its position offset times twice the offset plus the margin, so
     * neighbouring pages draw closer to the current one. Example: pageOffset 20, pageMargin 10 and
     * positionOffset 0.5 give translationX -(0.5 * 50) = -25, and a page at offset -1 moves right
     * by 50.
     */
    private static void applyPageTransform(int pageOffset, int pageMargin,
                                           View page, float positionOffset) {
        float translationX = -(positionOffset *
                (pageOffset * 2 + pageMargin));
        page.setTranslationX(translationX);
    }


    /**
     * The user travels as a Serializable argument; a null user leaves the bundle empty, which
     * onViewCreated reports with a toast before stopping.
     */
    public static UserDetailFragment newInstance(UserProfile user) {
        Bundle bundle = new Bundle();
        if (user != null) {
            bundle.putSerializable("user", user);
        }
        UserDetailFragment fragment = new UserDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows a loading dialog and starts the wink request under one fixed loader id, so
     * restartLoader replaces any earlier wink request; a new WinkLoaderCallbacks is needed each
     * time because its loader is created in the constructor.
     */
    private void sendWink(Long userId) {
        if (!this.isUsable()) {
            return;
        }

        ProgressDialogs.showLoading(requireActivity(), this.getString(R.string.progress_dialog_updating_now));
        WinkLoaderCallbacks winkLoaderCallbacks = new WinkLoaderCallbacks(userId);
        LoaderManager.getInstance(requireActivity()).restartLoader(200000000, null,
                winkLoaderCallbacks);
    }

    /**
     * Sends a greeting mail to userId after checking the current greeting permission state. The
     * caller has already disabled button, so every path that lets the user try again enables it,
     * while success and the already-sent error leave greetingMailButton disabled.
     */
    private void sendGreetingMail(final Long userId, final View button) {
        if (!this.isUsable()) {
            return;
        }

        GreetingMailStatus state = GreetingMailStatus.GreetingFactory.getCurrent();
        // A greeting that is in review, not yet set, or not approved stops here with a dialog and
        // no request.
        if (state.getPermissionState().equals(GreetingMailStatus.PermissionState.IN_REVIEW)) {
            button.setEnabled(true);
            Dialog dialog = GreetingMailActivity.FACTORY.createInReviewDialog(requireActivity());
            if (dialog != null) {
                dialog.show();
            }
            return;
        } else if (state.getPermissionState().equals(GreetingMailStatus.PermissionState.NON_SET) || state.getPermissionState().equals(GreetingMailStatus.PermissionState.UNAPPROVAL)) {
            button.setEnabled(true);
            Dialog dialog = GreetingMailActivity.FACTORY.createSimpleDialog(requireActivity());
            if (dialog != null) {
                dialog.show();
            }
            return;
        }

        ProgressDialogs.showLoading(requireActivity(),
                getString(R.string.greeting_mail_send_loading_text));

        /* Loaderのidはintのため、intに収まらないuserIdは0として扱う */
        int uniqueId = userId > Integer.MAX_VALUE ? 0 :
                Integer.parseInt(userId.toString());

        // The loader id is a fixed base plus the user id, so each target user gets its own
        // request; user 42 gives id 300000042, while every id above Integer.MAX_VALUE shares the
        // bare base id.
        LoaderManager.getInstance(requireActivity()).restartLoader(
                300000000 + uniqueId, null, new LoaderManager.LoaderCallbacks<SendGreetingMessageLoader.SendGreetingResult>() {
                    @Override
                    @NonNull
                    public Loader<SendGreetingMessageLoader.SendGreetingResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new SendGreetingMessageLoader(requireActivity(), userId);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<SendGreetingMessageLoader.SendGreetingResult> loader, SendGreetingMessageLoader.SendGreetingResult data) {
                        if (!UserDetailFragment.this.isUsable()) {
                            return;
                        }

                        // Destroyed as soon as the result arrives so a later restart of the
                        // activity's loaders does not replay this one-shot send.
                        LoaderManager.getInstance(requireActivity()).destroyLoader(loader.getId());

                        // The loading dialog is dismissed before any result dialog appears.
                        ProgressDialogs.dismissLoadingDialog();

                        // A server error code takes priority over the success flag; each case
                        // either shows its own dialog and returns, or sets builder for the shared
                        // show call after the switch.
                        if (data.getErrorCode() != null) {
                            AlertDialog.Builder builder;

                            switch (data.getErrorCode()) {
                                case 40301: // テンプレート登録なし
                                    button.setEnabled(true);
                                    builder = new OkCancelDialogBuilder(requireActivity(),
                                            getString(R.string.dialog_common_title_err),
                                            getString(R.string.dialog_not_found_template_greeting_mail_body),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Dialog d = GreetingMailActivity.FACTORY.createSimpleDialog(requireActivity());
                                                    if (d != null) {
                                                        d.show();
                                                    }
                                                }
                                            }, null);
                                    break;
                                case 40001: // スター不足
                                    button.setEnabled(true);
                                    // When the first-purchase recommendation dialog is shown, it
                                    // replaces the store prompt and nothing else is shown.
                                    if (new FirstPurchaseRecommendService(requireActivity(), UserDetailFragment.this)
                                            .showRecommendDialog(FirstPurchaseRecommendService.RecommendType.MAIL)) {
                                        return;
                                    }
                                    builder = new OkCancelDialogBuilder(requireActivity(),
                                            "",
                                            getString(R.string.greeting_mail_star_empty_transaction_store_activity_text),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    StoreActivity.openStore(requireActivity());
                                                }
                                            }, null);
                                    break;
                                case 40002:
                                    // Already sent: the mail button stays disabled rather than
                                    // being enabled again.
                                    greetingMailButton.setEnabled(false);
                                    // すでに送信済み
                                    builder = new ErrorDialogBuilder(requireActivity(),
                                            getString(R.string.dialog_common_title_err),
                                            getString(R.string.dialog_already_send_greeting_mail_body),
                                            null);
                                    builder.create().show();
                                    return;
                                case 40302: // 対象ユーザにメール送信不可
                                    button.setEnabled(true);
                                    builder = new ErrorDialogBuilder(requireActivity(),
                                            getString(R.string.dialog_common_title_err),
                                            getString(R.string.dialog_can_not_send_user_greeting_mail_body),
                                            null);
                                    builder.create().show();
                                    return;
                                default:
                                    button.setEnabled(true);
                                    builder = new ErrorDialogBuilder(requireActivity(),
                                            getString(R.string.user_alert_title_failure),
                                            getString(R.string.dialog_greeting_mail_error_body),
                                            null);
                                    break;
                            }
                            builder.show();
                        } else {
                            if (data.isSuccess()) {
                                // On success with a returned balance, only pointNum changes on the
                                // stored login user, and a star_update broadcast carries the new
                                // value to any registered receiver.
                                if (data.getPointNum() != null) {
                                    UserProfile user = UserSession.getLoginUser();
                                    user.pointNum = data.getPointNum();
                                    UserSession.saveUser(user);
                                    Intent intent = new Intent("star_update");
                                    intent.putExtra("star_num", data.getPointNum());
                                    CustomApplication.appContext.sendBroadcast(intent);
                                    // Below 180 a store prompt is shown in addition to the success
                                    // dialog below, so two dialogs can stack.
                                    if (data.getPointNum() < 180) {
                                        new OkCancelDialogBuilder(requireActivity(),
                                                "",
                                                getString(R.string.mail_detail_star_soon_empty),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        StoreActivity.openStore(requireActivity());
                                                    }
                                                }, null).show();
                                    }
                                    // The body gets two numbers, the returned balance plus 60 and
                                    // the returned balance itself; a balance of 500 gives 560 and
                                    // 500.
                                    new ErrorDialogBuilder(requireActivity(),
                                            getString(R.string.user_send_greeting_message_succeeded_title),
                                            getString(R.string.user_send_greeting_message_succeeded_body,
                                                    data.getPointNum() + 60,
                                                    data.getPointNum()), null).create().show();
                                }
                                // Runs on every success, even when no balance came back and no
                                // dialog was shown.
                                greetingMailButton.setEnabled(false);
                            } else {
                                AlertDialog.Builder builder;

                                // A failure without an error code shows the over-limit dialog when
                                // the result is blocked and the network error dialog otherwise.
                                if (data.isBlocked()) {
                                    button.setEnabled(true);
                                    builder = ErrorDialogBuilder.createOverLimitDialog(requireActivity());
                                } else {
                                    button.setEnabled(true);
                                    builder = ErrorDialogBuilder.createNetworkErrorDialog(requireActivity(), null);
                                }
                                builder.show();
                            }
                        }
                    }


                    @Override
                    public void onLoaderReset(@NonNull Loader<SendGreetingMessageLoader.SendGreetingResult> loader) {
                    }
                });
    }

    /**
     * Creates the image adapter with its click callbacks, attaches it to the pager and builds the
     * tab indicator. Swiping is turned off, so pages change only through the previous and next
     * callbacks, which select a tab that the mediator then turns into a page change. It must run
     * after bindViews has found profileImagePager and user is set.
     */
    private void setupImagePager() {
        if (!this.isUsable()) {
            return;
        }

        imageAdapter = BannerHelper.Companion.create(
                requireActivity(),
                user,
                new UserSubContentAdapter.ContentActionListener() {
            @Override
            public void onPreviousClick() {
                // At the first page there is no earlier tab, so the pager is nudged instead to
                // show that the edge is reached.
                if (animating) return;
                int target = profileImagePager.getCurrentItem() - 1;
                if (target >= 0) {
                    TabLayout.Tab tab = profileImageTabs.getTabAt(target);
                    if (tab != null) tab.select();
                } else {
                    slidePager(true);
                }
            }

            @Override
            public void onNextClick() {
                if (animating) return;
                // Mirrors onPreviousClick: past the last tab the pager is nudged the other way.
                int target = profileImagePager.getCurrentItem() + 1;
                if (target < profileImageTabs.getTabCount()) {
                    TabLayout.Tab tab = profileImageTabs.getTabAt(target);
                    if (tab != null) tab.select();
                } else {
                    slidePager(false);
                }
            }

            @Override
            public void onMovieClick(SubContent subContent) {
                // The lock is set and its release scheduled before the type and availability
                // checks, so any tap, even on a non-movie item, blocks further taps for 500 ms.
                if (!tabSelectable) return;
                tabSelectable = false;
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> enableTabSelection(), 500);

                if (subContent.getType() != SubContent.ContentType.MOVIE) return;
                if (!CustomApplication.isSubMovieAvailable()) return;

                if (!UserDetailFragment.this.isUsable()) return;

                Intent intent = SubMoviePlayActivity.Companion.createIntent(
                        UserDetailFragment.this.requireContext(), subContent, user);
                if (intent != null) {
                    UserDetailFragment.this.startActivity(intent);
                }
            }

            private void enableTabSelection() {
                tabSelectable = true;
            }
        });

        profileImagePager.setAdapter(imageAdapter);
        profileImagePager.setNestedScrollingEnabled(true);
        // Every page selection refreshes the selected state of the tab thumbnails.
        profileImagePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTabIndicators();
            }
        });
        // Keeps two pages on each side of the current one alive, so neighbours are already laid
        // out when the transform moves them into view.
        profileImagePager.setOffscreenPageLimit(2);

        // index holds the page margin and i the page offset; they reach applyPageTransform as
        // pageOffset i and pageMargin index.
        int index = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.user_detail_image_view_pager_page_margin);
        int i = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.user_detail_image_view_pager_offset);
        profileImagePager.setPageTransformer((page, offset) -> {
            UserDetailFragment.applyPageTransform(i, index, page, offset);
        });
        // User swipes are off; page changes come only from tab selection.
        profileImagePager.setUserInputEnabled(false);

        // Tabs are built after the adapter is set so the mediator sees its items, then the
        // indicators are synced with the current selection.
        setupTabIndicator();
        updateTabIndicators();
    }

    /**
     * Nudges the whole pager by a twenty-eighth of the screen width and back, 60 ms each way, to
     * show there is no further page. Example: a 1080 px wide screen gives an offset of about 38.6
     * px, and forward moves right first, then left. animating is cleared only when the return step
     * ends.
     */
    private void slidePager(final boolean forward) {
        if (!this.isUsable()) {
            return;
        }

        this.animating = true;
        final float offset = (float) DisplayUtils.getScreenWidth(requireActivity()) / 28.0f;
        profileImagePager.animate().setDuration(60)
                .translationXBy(forward ? offset : -offset).setListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationStart(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                profileImagePager.animate().setDuration(60)
                        .translationXBy(forward ? -offset : offset).setListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    public void onAnimationStart(Animator animator) {
                    }

                    public void onAnimationEnd(Animator animator) {
                        animating = false;
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Sets the wink button for the shown user: removed for the logged-in user or user id 1, made
     * invisible but keeping its space when both users are female, and otherwise disabled if a wink
     * for this user is already recorded. It never enables the button, and without a logged-in user
     * it changes nothing.
     */
    private void updateFavoriteVisibility() {
        final UserProfile loginUser = UserSession.getLoginUser();
        if (loginUser == null) {
            return;
        }
        if (user.id.equals(loginUser.id) || user.id.equals(1L)) {
            favoriteButton.setVisibility(View.GONE);
        } else if (loginUser.getGender() == Gender.FEMALE && user.getGender() == Gender.FEMALE) {
            favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            if (userStatusChecker.hasReceivedWink(user.id)) {
                favoriteButton.setEnabled(false);
            }
        }
    }

    /**
     * Applies the same rules as updateFavoriteVisibility to the greeting mail button, disabling it
     * when a greeting mail for this user is recorded.
     */
    private void updateGreetingMailVisibility() {
        final UserProfile loginUser = UserSession.getLoginUser();
        if (loginUser == null) {
            return;
        }
        if (user.id.equals(loginUser.id) || user.id.equals(1L)) {
            greetingMailButton.setVisibility(View.GONE);
        } else if (loginUser.getGender() == Gender.FEMALE && user.getGender() == Gender.FEMALE) {
            greetingMailButton.setVisibility(View.INVISIBLE);
        } else {
            if (userStatusChecker.hasGreetingMail(user.id)) {
                greetingMailButton.setEnabled(false);
            }
        }
    }

    /**
     * Copies each tab's selected state into its custom thumbnail view; it runs after tabs are
     * built and on every page selection, and does nothing before the tab layout is found.
     */
    private void updateTabIndicators() {
        if (profileImageTabs == null) return;
        for (int i = 0; i < profileImageTabs.getTabCount(); i++) {
            TabLayout.Tab tab = profileImageTabs.getTabAt(i);
            if (tab != null && tab.getCustomView() instanceof UserDetailProfileImageTabLayout) {
                UserDetailProfileImageTabLayout customView =
                        (UserDetailProfileImageTabLayout) tab.getCustomView();
                customView.setSelectedState(tab.isSelected());
            }
        }
    }

    /**
     * 表示中のユーザが自分以外の場合にFootPrintLoaderを起動する。
     */
    private void restartViewLoader() {
        if (!this.isUsable()) {
            return;
        }

        // No footprint is recorded without a login token or when the user views their own profile.
        if (!loginSession.hasUserToken() || user.id.equals(UserSession.getLoginUser().id)) {
            return;
        }

        /* Loaderのidはintのため、intに収まらないuserIdは0として扱う */
        int uniqueId = user.id > Integer.MAX_VALUE ? 0 : user.id.intValue();


        // Destroying before restarting drops any loader and callbacks left from an earlier call
        // under the same id, so a fresh FootPrintLoader is created; user id 42 uses id 600000042.
        LoaderManager.getInstance(requireActivity()).destroyLoader(600000000 + uniqueId);
        LoaderManager.getInstance(requireActivity()).restartLoader(600000000 + uniqueId,
                null, new LoaderManager.LoaderCallbacks<FootPrintLoader.Result>() {
            @Override
            public void onLoadFinished(Loader<FootPrintLoader.Result> loader, FootPrintLoader.Result data) {
                if (!UserDetailFragment.this.isUsable()) return;
                // The result is not read; the loader is only destroyed so it is not delivered
                // again.
                LoaderManager.getInstance(requireActivity()).destroyLoader(loader.getId());
            }

            @Override
            public Loader<FootPrintLoader.Result> onCreateLoader(int id, Bundle args) {
                return new FootPrintLoader(requireActivity(), user.id);
            }

            @Override
            public void onLoaderReset(Loader<FootPrintLoader.Result> loader) {
            }
        });
    }

    /**
     * Links the tab layout to the pager; attach creates one tab per adapter item and calls
     * bindTabView for each.
     */
    private void setupTabIndicator() {
        if (!this.isUsable()) {
            return;
        }

        profileImageTabs = rootView.findViewById(R.id.profileImageIndicator);
        new TabLayoutMediator(profileImageTabs, profileImagePager, (tab, position) -> {
            UserDetailFragment.this.bindTabView(tab, position);
        }).attach();

        // 画像がない場合はインジケータを隠す
        if (imageAdapter.getItems().isEmpty()) {
            profileImageTabs.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finds and fills every view from user and wires the click handlers, once, from onViewCreated
     * after user is set. Loads start only when the hosting activity implements UserProvider and
     * reports this same user, and the button rules run last.
     */
    private void bindViews() {
        scrollView = this.rootView.findViewById(R.id.scrollView2);
        profileImagePager = this.rootView.findViewById(R.id.profileImageViewPager);

        TextView nameTv = this.rootView.findViewById(R.id.nameTv);
        TextView areaTv = this.rootView.findViewById(R.id.areaTv);

        favoriteButton = this.rootView.findViewById(R.id.favoriteBtn);
        greetingMailButton = this.rootView.findViewById(R.id.greetingMailBtn);
        // The scaled press animator needs an activity context, so it is skipped when the fragment
        // is not usable.
        if (this.isUsable()) {
            favoriteButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(
                    requireActivity(), R.animator.button_state_list_anim_scaled));
            greetingMailButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(
                    requireActivity(), R.animator.button_state_list_anim_scaled));
        }

        ProfileSection profileSection = new ProfileSection(rootView);
        LastLoginBannerView lastLoginView = rootView.findViewById(R.id.lastLoginView);

        profileSection.bindProfile(user);

        // A user created within the last week gets the common_new format around the name.
        nameTv.setText(DateUtils.isWithinLastWeek(user.created) ?
                CustomApplication.appContext.getString(R.string.common_new,
                        user.username) : user.username);

        final FrameLayout.LayoutParams imageViewPagerLp = (FrameLayout.LayoutParams) profileImagePager.getLayoutParams();
        // The pager height is the screen width minus twice the padding; a 1080 px screen with 24
        // px padding gives 1032 px.
        imageViewPagerLp.height = DisplayUtils.getScreenWidth(requireActivity())
                - (CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.user_detail_image_view_pager_padding) * 2);

        setupImagePager();
        // User id 1 shows the plain name, replacing any new label set above, and hides the area
        // line.
        if (1 == user.id) {
            nameTv.setText(user.username);
            areaTv.setVisibility(View.GONE);
        }

        lastLoginView.setData(user.lastLogin);
        // Without a prefecture only the age is shown, otherwise the age and the prefecture name.
        areaTv.setText(user.prefecture == null ?
                getString(R.string.age_format, user.getAge()) :
                getString(R.string.live_and_age_format, user.getAge(), user.prefecture.name));

        View boardHistoryLastThreeBtn = this.rootView.findViewById(R.id.activity_user_board_history_all);
        TextView boardHistoryMessageTv = (TextView) this.rootView.findViewById(R.id.activity_user_board_history_text);
        View boardHistoryProgressTv = this.rootView.findViewById(R.id.activity_user_board_history_progress);
        View boardHistoryRow1 = this.rootView.findViewById(R.id.activity_user_board_history_row_1);
        View boardHistoryRow2 = this.rootView.findViewById(R.id.activity_user_board_history_row_2);
        View boardHistoryRow3 = this.rootView.findViewById(R.id.activity_user_board_history_row_3);

        // History rows start hidden with the progress view shown until loadBoardHistory fills
        // them.
        boardHistoryMessageTv.setVisibility(View.GONE);
        boardHistoryProgressTv.setVisibility(View.VISIBLE);
        boardHistoryLastThreeBtn.setVisibility(View.GONE);
        boardHistoryRow1.setVisibility(View.GONE);
        boardHistoryRow2.setVisibility(View.GONE);
        boardHistoryRow3.setVisibility(View.GONE);

        this.rootView.findViewById(R.id.activity_user_board_history_all).setOnClickListener((v) -> {
            onClickBoardHistory(v);
        });
        favoriteButton.setOnClickListener((v) -> {
            onClickFavoriteBtn(v);
        });
        greetingMailButton.setOnClickListener((v) -> {
            onClickGreetingMailBtn(v);
        });

        // Only the user the activity currently reports as shown loads board history and records a
        // footprint; otherwise nothing is loaded until refreshContent is called.
        if (this.isUsable() && this.requireActivity() instanceof UserProvider) {
            UserProfile baseUser = ((UserProvider) this.requireActivity()).getShownUser();
            if (baseUser != null && baseUser.id.equals(user.id)) {
                loadBoardHistory();
                restartViewLoader();
            }
        }

        scrollView.setNestedScrollingEnabled(true);
        // Button rules run after the click listeners are set so they can still hide or disable the
        // buttons.
        this.updateFavoriteVisibility();
        this.updateGreetingMailVisibility();
    }

    /**
     * With a logged-in user, reloads the board history only after a return from the user's own
     * history screen and only while this is still the shown user, then reapplies the button rules.
     */
    private void refreshOnResume() {
        if (UserSession.getLoginUser() == null) {
            return;
        }
        if (this.historyPending) {
            this.historyPending = false;
            if (this.isUsable() && this.requireActivity() instanceof UserProvider) {
                UserProfile baseUser = ((UserProvider) this.requireActivity()).getShownUser();
                if (baseUser != null && this.user.id.equals(baseUser.id)) {
                    loadBoardHistory();
                }
            }
        }

        updateFavoriteVisibility();
        updateGreetingMailVisibility();
    }

    /**
     * Resets the history block to its loading state, requests up to three of the user's board
     * messages and shows a row for each one that arrives.
     */
    private void loadBoardHistory() {
        if (!this.isUsable()) {
            return;
        }

        final TextView boardHistoryMessageTv = (TextView) this.rootView.findViewById(R.id.activity_user_board_history_text);
        final View boardHistoryProgressTv = this.rootView.findViewById(R.id.activity_user_board_history_progress);
        final View boardHistoryLastThreeBtn = this.rootView.findViewById(R.id.activity_user_board_history_all);
        final View boardHistoryRow1 = this.rootView.findViewById(R.id.activity_user_board_history_row_1);
        final View boardHistoryRowBorder1 = this.rootView.findViewById(R.id.activity_user_board_history_row_border_1);
        final View boardHistoryRow2 = this.rootView.findViewById(R.id.activity_user_board_history_row_2);
        final View boardHistoryRowBorder2 = this.rootView.findViewById(R.id.activity_user_board_history_row_border_2);
        final View boardHistoryRow3 = this.rootView.findViewById(R.id.activity_user_board_history_row_3);

        boardHistoryMessageTv.setVisibility(View.GONE);
        boardHistoryProgressTv.setVisibility(View.VISIBLE);
        boardHistoryLastThreeBtn.setVisibility(View.GONE);

        boardHistoryRow1.setVisibility(View.GONE);
        boardHistoryRowBorder1.setVisibility(View.GONE);
        boardHistoryRow2.setVisibility(View.GONE);
        boardHistoryRowBorder2.setVisibility(View.GONE);
        boardHistoryRow3.setVisibility(View.GONE);

        // Id 52 is fixed and not tied to the user, so a new call replaces any history load still
        // running under that id in the same activity.
        LoaderManager.getInstance(requireActivity()).destroyLoader(52);
        LoaderManager.getInstance(requireActivity()).restartLoader(52, null,
                new LoaderManager.LoaderCallbacks<PersonalBoardMessageLoader.PersonalBoardMessageResult>() {
            @Override
            public void onLoadFinished(Loader<PersonalBoardMessageLoader.PersonalBoardMessageResult> loader, PersonalBoardMessageLoader.PersonalBoardMessageResult data) {
                if (!UserDetailFragment.this.isUsable()) return;
                LoaderManager.getInstance(requireActivity()).destroyLoader(loader.getId());
                boardHistoryProgressTv.setVisibility(View.GONE);
                if (data.success) {
                    // A successful empty result shows the zero-match text instead of rows.
                    if (data.boardMessages.isEmpty()) {
                        boardHistoryMessageTv.setVisibility(View.VISIBLE);
                        boardHistoryMessageTv.setText(R.string.board_histories_zero_match);
                    } else {
                        boardHistoryMessageTv.setVisibility(View.GONE);
                        boardHistoryRow1.setVisibility(View.VISIBLE);
                        // Rows and their borders follow the count: one message shows row 1, two
                        // add border 1 and row 2, and three or more add border 2, row 3 and the
                        // show-all button.
                        if (data.boardMessages.size() >= 2) {
                            boardHistoryRowBorder1.setVisibility(View.VISIBLE);
                            boardHistoryRow2.setVisibility(View.VISIBLE);
                            if (data.boardMessages.size() >= 3) {
                                boardHistoryRowBorder2.setVisibility(View.VISIBLE);
                                boardHistoryRow3.setVisibility(View.VISIBLE);
                                boardHistoryLastThreeBtn.setVisibility(View.VISIBLE);
                            }
                        }

                        // 自分の場合は全履歴ボタンを常に表示する
                        if (viewingSelf) {
                            boardHistoryLastThreeBtn.setVisibility(View.VISIBLE);
                        }

                        // Rows are looked up by the names activity_user_board_history_row_1 to _3,
                        // and the loop stops after three even if more messages arrived.
                        int rowNum = 1;
                        for (BoardMessage boardMessage : data.boardMessages) {
                            if (rowNum > 3) {
                                break;
                            }
                            int rowId = getResources().getIdentifier(
                                    "activity_user_board_history_row_" + rowNum, "id",
                                    CustomApplication.appContext.getPackageName());
                            View row = rootView.findViewById(rowId);
                            UserListAdapter.bindView(row, user, boardMessage);
                            rowNum++;
                        }
                    }
                } else {
                    // On failure the error text is shown with the show-all button so the full
                    // history can still be opened.
                    boardHistoryMessageTv.setVisibility(View.VISIBLE);
                    boardHistoryMessageTv.setText(R.string.board_histories_error);
                    boardHistoryLastThreeBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public Loader<PersonalBoardMessageLoader.PersonalBoardMessageResult> onCreateLoader(int id, Bundle args) {
                // Requests at most three messages for the shown user.
                return new PersonalBoardMessageLoader(requireActivity(), user.id,
                        3, null);
            }

            @Override
            public void onLoaderReset(Loader<PersonalBoardMessageLoader.PersonalBoardMessageResult> loader) {
            }
        });
    }

    /**
     * Public entry for the host to start the footprint and board history loads again; it does
     * nothing before a user is bound or when the fragment is not usable.
     */
    public void refreshContent() {
        if (user == null) {
            return;
        }
        if (!this.isUsable()) {
            return;
        }
        restartViewLoader();
        this.loadBoardHistory();
    }

    /**
     * Opens the full board history, passing true as the last flag for another user's profile. A
     * reload on return is scheduled through historyPending only when viewing self.
     */
    public void onClickBoardHistory(View view) {
        if (!this.isUsable()) {
            return;
        }
        final Intent intent = BoardMessageHistoryActivity.createIntent(requireActivity(), user, !viewingSelf);
        startActivity(intent);
        this.historyPending = viewingSelf;
    }

    /**
     * Disables the wink button before sending so it cannot be tapped twice; WinkLoaderCallbacks
     * enables it again only on failure.
     */
    public void onClickFavoriteBtn(View view) {
        favoriteButton.setEnabled(false);
        sendWink(user.id);
    }

    /**
     * A login user with fewer than 60 points gets the shortage dialog and no request; otherwise
     * the button is disabled, and sendGreetingMail enables it again on failures.
     */
    public void onClickGreetingMailBtn(View view) {
        if (!this.isUsable()) {
            return;
        }

        if (UserSession.getLoginUser().pointNum < 60) {
            PointShortageDialog.companion.showNoStarDialog(requireActivity());
            return;
        }

        greetingMailButton.setEnabled(false);
        sendGreetingMail(user.id, greetingMailButton);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout only the first time and then returns the same rootView, so views and
        // their listeners survive view recreation.
        super.onCreateView(inflater, container, savedInstanceState);
        if (!this.inflated || this.rootView == null) {
            this.inflated = true;
            this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_user_detail_child, container, false);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when no user was read from the arguments.
        if (user != null) {
            refreshOnResume();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The retained rootView has already been bound, so a later onViewCreated does nothing.
        if (this.bound) {
            return;
        }

        this.bound = true;
        // Both helpers are created before the user is read, since bindViews and the button rules
        // use them.
        userStatusChecker = new MessageRepository(CustomApplication.appContext);
        loginSession = new UserSession();

        // The argument is used only when present and a UserProfile; otherwise user stays null and
        // the toast below is shown.
        UserProfile paramUser = (this.getArguments() != null &&
                this.getArguments().containsKey("user") &&
                this.getArguments().getSerializable("user") instanceof UserProfile)
                ? (UserProfile) this.getArguments().getSerializable("user") : null;
        this.user = paramUser;
        if (user == null) {
            if (this.isUsable()) {
                Toast.makeText(requireActivity(), CustomApplication.appContext.getString(R.string.fragment_user_detail_child_error_null_user), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // viewingSelf needs a login token and matching ids; it is set before bindViews because the
        // history handling reads it.
        this.viewingSelf = new UserSession().hasUserToken() &&
                user.id.equals(UserSession.getLoginUser().id);
        bindViews();
    }

    /**
     * Holds the introduction and profile row views found in rootView and fills them from a user in
     * bindProfile.
     */
    class ProfileSection {
        View introductionArea;
        TextView prTitle, pr;
        LinearLayout profileArea;
        UserProfileView useTime;
        UserProfileView job;
        UserProfileView style;
        UserProfileView userAttribute;
        UserProfileView charmPoint;
        UserProfileView personality;

        public ProfileSection(View rootView) {
            introductionArea = rootView.findViewById(R.id.introduction_area);
            prTitle = rootView.findViewById(R.id.profile_view_pr_title);
            pr = rootView.findViewById(R.id.profile_view_pr);
            profileArea = rootView.findViewById(R.id.profile_area);

            useTime = rootView.findViewById(R.id.profile_view_use_time);
            job = rootView.findViewById(R.id.profile_view_job);
            style = rootView.findViewById(R.id.profile_view_style);
            userAttribute = rootView.findViewById(R.id.profile_view_user_attribute);
            charmPoint = rootView.findViewById(R.id.profile_view_charm_point);
            personality = rootView.findViewById(R.id.profile_view_personality);
        }

        /**
         * Walks the profile rows from the end and hides the border of the first visible
         * UserProfileView it meets, which is the last visible row; it stops there and does nothing
         * when no row is visible.
         */
        private void hideFirstBorder() {
            for (int i = profileArea.getChildCount() - 1; i >= 0; i--) {
                View child = profileArea.getChildAt(i);
                if (child instanceof UserProfileView && child.getVisibility() == View.VISIBLE) {
                    View border = ((UserProfileView) child).getBorder();
                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }
                    return;
                }
            }
        }

        /**
         * Gives every visible row the widest visible title width, capped by the max-width
         * dimension. Example: titles of 80, 120 and 200 px with a 150 px cap all become 150 px;
         * with no visible row nothing is set.
         */
        private void equalizeTitleWidths() {
            float maxWidth = 0;
            for (int i = 0; i < profileArea.getChildCount(); i++) {
                View child = profileArea.getChildAt(i);
                if (child instanceof UserProfileView &&
                        child.getVisibility() == View.VISIBLE) {
                    float resolvedWidth = ((UserProfileView) child).getTitleWidth();
                    maxWidth = Math.max(maxWidth, resolvedWidth);
                }
            }

            float maxTitleWidth = CustomApplication.appContext.getResources().getDimension(
                    R.dimen.user_detail_profile_row_title_max_width);
            if (maxWidth > maxTitleWidth) maxWidth = maxTitleWidth;

            for (int i = 0; i < profileArea.getChildCount(); i++) {
                View child = profileArea.getChildAt(i);
                if (child instanceof UserProfileView &&
                        child.getVisibility() == View.VISIBLE) {
                    ((UserProfileView) child).setTitleWidth(maxWidth);
                }
            }
        }

        /**
         * Passes the user to every UserProfileView row, visible or not.
         */
        private void applyPartnerUser(UserProfile user) {
            for (int i = 0; i < profileArea.getChildCount(); i++) {
                View child = profileArea.getChildAt(i);
                if (child instanceof UserProfileView) {
                    ((UserProfileView) child).setPartnerUser(user);
                }
            }
        }

        /**
         * Fills the PR text and the profile rows and decides the visibility of both areas; the
         * introduction hides when the PR is empty.
         */
        public void bindProfile(UserProfile user) {
            pr.setText(user.pr);
            prTitle.setText(ProfileItem.PR.getLabel(false, user));
            introductionArea.setVisibility(TextUtils.isEmpty(user.pr) ? View.GONE : View.VISIBLE);

            boolean visibleProfile = false;
            ProfileDetails profile = user.profile;
            if (profile != null) {
                job.setValue(profile.getJob());
                useTime.setValue(profile.getUseTime());
                style.setValue(profile.getStyle());
                userAttribute.setValue(profile.getAppealPoints());
                charmPoint.setValue(profile.getCharmPoints());
                personality.setValue(profile.getPersonalities());

                // A list row counts as visible only when its item allows the row for this user and
                // both the raw field and its getter value are non-empty.
                boolean visibleUserAttribute =
                        ProfileItem.USER_ATTRIBUTE.isShowRow(false, user) &&
                                profile.appealPoints != null && !profile.appealPoints.isEmpty() &&
                                profile.getAppealPoints() != null && !profile.getAppealPoints().isEmpty();
                boolean visibleCharmPoint = ProfileItem.CHARM_POINT.isShowRow(false, user) &&
                        profile.charmPoints != null && !profile.charmPoints.isEmpty() &&
                        profile.getCharmPoints() != null && !profile.getCharmPoints().isEmpty();
                boolean visiblePersonality = ProfileItem.PERSONALITY.isShowRow(false, user) &&
                        profile.personalities != null && !profile.personalities.isEmpty() &&
                        profile.getPersonalities() != null && !profile.getPersonalities().isEmpty();

                // The profile area shows when at least one row qualifies, and only then are the
                // partner user, the border and the title widths applied.
                visibleProfile = (ProfileItem.USE_TIME.isShowRow(false, user) &&
                        profile.useTime != null && profile.getUseTime() != null) ||
                        (ProfileItem.JOB.isShowRow(false, user) &&
                                profile.job != null && profile.getJob() != null) ||
                        (ProfileItem.STYLE.isShowRow(false, user) &&
                                profile.style != null && profile.getStyle() != null) ||
                        visiblePersonality || visibleUserAttribute || visibleCharmPoint;

                if (visibleProfile) {
                    applyPartnerUser(user);
                    hideFirstBorder();
                    equalizeTitleWidths();
                }
            }

            // Without profile details visibleProfile stays false and the area is hidden.
            profileArea.setVisibility(visibleProfile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles one wink request; its loader is created with the callbacks and returned from
     * onCreateLoader, so each send needs a new instance.
     */
    private class WinkLoaderCallbacks implements LoaderManager.LoaderCallbacks<SendLikeLoader.SendLikeResult> {

        private SendLikeLoader winkLoader;

        public WinkLoaderCallbacks(Long userId) {
            winkLoader = new SendLikeLoader(requireActivity(), userId);
        }

        public void onLoadFinished(Loader<SendLikeLoader.SendLikeResult> loader, SendLikeLoader.SendLikeResult result) {
            if (!UserDetailFragment.this.isUsable()) return;

            // Destroyed right away so the result is handled only once.
            LoaderManager.getInstance(requireActivity()).destroyLoader(loader.getId());

            ProgressDialogs.dismissLoadingDialog();

            // On failure the button is enabled again so the wink can be retried.
            if (!result.success) {
                favoriteButton.setEnabled(true);
                new ErrorDialogBuilder(requireActivity(),
                        getString(R.string.user_alert_title_failure),
                        getString(R.string.user_wink_alert_failure), null)
                        .show();
            } else {
                favoriteButton.setEnabled(false);
                // The success text depends on isSupported, but it is used only in the dialog path
                // below.
                int winkSuccessMessage = CustomApplication.isSupported() ?
                        R.string.user_send_wink_default : R.string.user_send_wink_for_user_detail_ad;

                SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref",
                        Context.MODE_PRIVATE);
                // Holds the time the success dialog was last shown; 0 means it was never shown.
                long date = pref.getLong(
                        "LAST_SHOWED_WINK_COMPLETE_DIALOG_DATE_IN_USER_DETAIL",
                        0);
                // When the dialog was already shown today, a short toast replaces it and the mail
                // screen opens at once.
                if (date > 0L && DateUtils.isTodayLocal(new Date(date))) {
                    Toast.makeText(requireActivity(), R.string.user_send_wink_default, Toast.LENGTH_SHORT).show();
                    Intent intent = MailDetailActivity.createIntent(requireActivity(),
                            UserDetailFragment.this.user, true);
                    startActivity(intent);
                    return;
                }
                // Records the current time before showing, so later winks on the same day take the
                // toast path.
                pref.edit().putLong("LAST_SHOWED_WINK_COMPLETE_DIALOG_DATE_IN_USER_DETAIL", new Date().getTime()).apply();
                AlertDialog dialog = new ErrorDialogBuilder(requireActivity(),
                        getString(R.string.user_send_message_succeeded),
                        getString(winkSuccessMessage), null).create();
                // The mail screen for this user opens when the dialog is dismissed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = MailDetailActivity.createIntent(requireActivity(),
                                UserDetailFragment.this.user, true);
                        startActivity(intent);
                    }
                });
                dialog.show();
            }
        }

        public Loader<SendLikeLoader.SendLikeResult> onCreateLoader(int id, Bundle args) {
            return winkLoader;
        }

        public void onLoaderReset(Loader<SendLikeLoader.SendLikeResult> loader) {
        }
    }

    /**
     * Implemented by the hosting activity to report which user it currently shows; bindViews and
     * refreshOnResume compare it with this fragment's user before loading.
     */
    public interface UserProvider {
        UserProfile getShownUser();
    }
}
