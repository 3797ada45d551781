/*
 * Shows present categories as tabbed ViewPager2 pages, along with the user's coin count, close,
 * purchase and help buttons, and an in-page error panel. The inflated root view and the listeners
 * bound in the first onViewCreated are kept for the whole fragment lifetime, so later view
 * recreations only recreate the coin receiver and refresh the count. loadCategories fills the
 * shared presentCategories list through PresentSender callbacks, then builds the adapter and tab
 * mediator, whose TabConfigurator reads tab titles back from that same list. An empty result or an
 * error shows the retry area instead. A coin-update receiver is registered in onResume and
 * unregistered in onPause. Closing goes through closeFragment, which removes the fragment with
 * slide animations.
 */
package app.fragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import app.model.PresentSender;
import app.model.UserSession;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapter.CategoryPagerAdapter;

import app.dialog.ImageDialog;

import app.present2.PresentCategory;

import app.model2.UserProfile;

import app.util2.NumberFormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.customview.NonRepeatClickButton;
import jp.garlero.util.app.CustomApplication;

public final class PresentCategoryFragment extends Fragment {
    /**
     * The single inflated layout, returned again by onCreateView on each view recreation, so every
     * view field below stays bound to it across recreations.
     */
    private ViewGroup rootView;
    /**
     * Set once the layout has been inflated; together with a non-null rootView it makes
     * onCreateView skip inflation.
     */
    private boolean inflated;
    /**
     * Guards the one-time setup in onViewCreated and is never reset, so views, listeners and the
     * adapter survive onDestroyView.
     */
    private boolean viewInitialized;
    private ImageButton closeButton;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private View progressView;
    private View errorFloatingView;
    private View retryArea;
    private TextView retryAreaText;
    private View retryButton;
    private TextView coinNumText;
    private View purchaseButton;
    private View helpButton;

    /**
     * Partner id and gender stay null when the arguments omit them, and are passed as they are to
     * the page adapter.
     */
    private Long partnerUserId;
    private Integer partnerGenderType;
    private boolean isFromCall;
    /**
     * Created once with the coin_update action in the first onViewCreated; onResume registers the
     * receiver only when this is non-null.
     */
    private IntentFilter coinUpdateFilter;
    private CoinUpdateReceiver coinUpdateReceiver;
    /**
     * Owned here and filled in place: the adapter receives this same list instance and
     * TabConfigurator reads it through getPresentCategories, so it must not be swapped for a new
     * list.
     */
    private final List<PresentCategory> presentCategories = new ArrayList<>();

    private CategoryPagerAdapter adapter;
    private HashMap viewCache;

    public static final Factory Companion = new Factory(null);

    public static final class Factory {
        private Factory() {
        }

        /**
         * Only non-null ids and gender types are written, so readArguments can tell an absent
         * value from zero by checking containsKey; isFromCall is always written.
         */
        public final PresentCategoryFragment newInstance(Long partnerUserId, Integer partnerGenderType, boolean isFromCall) {
            Bundle bundle = new Bundle();
            if (partnerUserId != null) {
                bundle.putLong("PARTNER_USER_ID", partnerUserId.longValue());
            }
            if (partnerGenderType != null) {
                bundle.putInt("PARTNER_GENDER_TYPE", partnerGenderType.intValue());
            }
            bundle.putBoolean("IS_FROM_CALL", isFromCall);
            PresentCategoryFragment presentCategoryFragment = new PresentCategoryFragment();
            presentCategoryFragment.setArguments(bundle);
            return presentCategoryFragment;
        }

        public Factory(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Since the root view is reused across view recreations, listeners and the adapter are set
        // up only once per fragment instance; the receiver dropped in onDestroyView is recreated.
        if (this.viewInitialized) {
            if (this.coinUpdateReceiver == null) {
                this.coinUpdateReceiver = new CoinUpdateReceiver();
            }
            updateCoinCount();
            return;
        }
        this.viewInitialized = true;
        // Arguments must be read before loadCategories and the adapter use isFromCall and the
        // partner fields.
        readArguments();
        // Each lookup yields null if the root failed to inflate as a ViewGroup, and every later
        // use of these fields checks for null.
        this.closeButton = this.rootView != null ? (ImageButton) this.rootView.findViewById(R.id.closeBtn) : null;
        this.viewPager = this.rootView != null ? (ViewPager2) this.rootView.findViewById(R.id.viewPager) : null;
        this.tabLayout = this.rootView != null ? (TabLayout) this.rootView.findViewById(R.id.tabLayout) : null;
        this.progressView = this.rootView != null ? this.rootView.findViewById(R.id.progressFilterView) : null;
        this.errorFloatingView = this.rootView != null ? this.rootView.findViewById(R.id.errorFloatingView) : null;
        this.retryArea = this.rootView != null ? this.rootView.findViewById(R.id.view_error_retry_area) : null;
        this.retryAreaText = this.rootView != null ? (TextView) this.rootView.findViewById(R.id.view_error_retry_area_text) : null;
        this.retryButton = this.rootView != null ? this.rootView.findViewById(R.id.view_error_retry_area_retry) : null;
        this.coinNumText = this.rootView != null ? (TextView) this.rootView.findViewById(R.id.coinNumTv) : null;
        this.purchaseButton = this.rootView != null ? this.rootView.findViewById(R.id.purchaseButton) : null;
        this.helpButton = this.rootView != null ? this.rootView.findViewById(R.id.presentHelpBtn) : null;
        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 != null) {
            // The pager does not save or restore its own state, so its page and adapter come only
            // from this setup.
            viewPager2.setSaveEnabled(false);
        }
        // Runs after viewPager has been found, because it replaces the pager's layout params.
        adjustViewPagerHeight();
        ImageButton imageButton = this.closeButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    PresentCategoryFragment.onCloseClicked(PresentCategoryFragment.this, view2);
                }
            });
        }
        View view2 = this.retryButton;
        if (view2 != null) {
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view3) {
                    PresentCategoryFragment.onRetryClicked(PresentCategoryFragment.this, view3);
                }
            });
        }
        View view3 = this.purchaseButton;
        if (view3 != null) {
            view3.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view4) {
                    PresentCategoryFragment.onPurchaseClicked(PresentCategoryFragment.this, view4);
                }
            });
        }
        View view4 = this.helpButton;
        if (view4 != null) {
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view5) {
                    PresentCategoryFragment.onHelpClicked(PresentCategoryFragment.this, view5);
                }
            });
        }
        updateCoinCount();
        // The receiver and filter are created after the first load starts; they are registered
        // later in onResume, which follows onViewCreated.
        loadCategories();
        this.coinUpdateReceiver = new CoinUpdateReceiver();
        this.coinUpdateFilter = new IntentFilter("coin_update");
    }

    /**
     * Passes forceClose true, so a visible error panel does not block closing. The container for
     * the layout animation comes from the activity only when it implements PresentActionListener;
     * otherwise null skips the animation.
     */
    private static void onCloseClicked(PresentCategoryFragment fragment, View view) {
        ViewGroup containerView;
        if (!fragment.isActive()) {
            return;
        }
        FragmentActivity requireActivity = fragment.requireActivity();
        PresentCategoryPageFragment.PresentActionListener containerProvider = requireActivity instanceof PresentCategoryPageFragment.PresentActionListener ? (PresentCategoryPageFragment.PresentActionListener) requireActivity : null;
        fragment.closeFragment((containerProvider == null || (containerView = containerProvider.getContainer()) == null) ? null : containerView, true);
    }

    private static void onRetryClicked(PresentCategoryFragment fragment, View view) {
        // Resets PresentSender's cached list to null before the reload.
        PresentSender.INSTANCE.setCachedList(null);
        fragment.loadCategories();
    }

    /**
     * Replaces the bottom container with a PresentContentFragment sized to the content area's
     * current height, or 0 when that view is missing; the back-stack entry lets back navigation
     * return here.
     */
    private static void onPurchaseClicked(PresentCategoryFragment fragment, View view) {
        View contentArea;
        FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
        Intrinsics.checkNotNullExpressionValue(parentFragmentManager, "parentFragmentManager");
        FragmentTransaction beginTransaction = parentFragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(beginTransaction, "fragmentManager.beginTransaction()");
        PresentContentFragment.Companion factory = PresentContentFragment.Companion;
        ViewGroup viewGroup = fragment.rootView;
        beginTransaction.replace(R.id.bottomFragmentContainer, factory.newInstance((viewGroup == null || (contentArea = viewGroup.findViewById(R.id.view_present_content_area)) == null) ? 0 : contentArea.getHeight()));
        beginTransaction.addToBackStack(null);
        beginTransaction.commit();
    }

    /**
     * Shows an image dialog with the help title, header image, message and an OK label; the two
     * trailing nulls are passed straight to ImageDialog.
     */
    private static void onHelpClicked(PresentCategoryFragment fragment, View view) {
        Context requireContext = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
        String string = fragment.getString(R.string.present_help_title);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.present_help_title)");
        Drawable drawable = ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.pre_review_header_image);
        String message = fragment.getString(R.string.present_help_message);
        Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.present_help_message)");
        String okLabel = fragment.getString(R.string.dialog_common_ok);
        Intrinsics.checkNotNullExpressionValue(okLabel, "getString(R.string.dialog_common_ok)");
        ImageDialog imageDialog = new ImageDialog(requireContext, string, drawable, message, okLabel, null, null);
        imageDialog.show();
    }

    /**
     * The containsKey checks keep partnerUserId and partnerGenderType null when newInstance
     * received null, since getLong and getInt would otherwise return 0.
     */
    private final void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("PARTNER_USER_ID")) {
                this.partnerUserId = Long.valueOf(arguments.getLong("PARTNER_USER_ID"));
            }
            if (arguments.containsKey("PARTNER_GENDER_TYPE")) {
                this.partnerGenderType = Integer.valueOf(arguments.getInt("PARTNER_GENDER_TYPE"));
            }
            if (arguments.containsKey("IS_FROM_CALL")) {
                this.isFromCall = arguments.getBoolean("IS_FROM_CALL");
            }
        }
    }

    /**
     * Builds a new adapter over the shared category list and shows the pager. Tabs are linked
     * through a mediator only when both the tab layout and the pager exist.
     */
    private final void setupAdapterAndTabs() {
        this.adapter = new CategoryPagerAdapter(this, this.presentCategories, this.partnerUserId, this.partnerGenderType, this.isFromCall);
        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 != null) {
            viewPager2.setAdapter(this.adapter);
        }
        ViewPager2 viewPager22 = this.viewPager;
        if (viewPager22 != null) {
            viewPager22.setVisibility(View.VISIBLE);
        }
        TabLayout tabLayout = this.tabLayout;
        if (tabLayout == null) {
            return;
        }
        ViewPager2 viewPager23 = this.viewPager;
        if (viewPager23 == null) {
            return;
        }
        new TabLayoutMediator(tabLayout, viewPager23, new TabConfigurator(tabLayout, this)).attach();
    }

    /**
     * Shows the cached user's coin count formatted by NumberFormatUtil, using 0 when there is no
     * cached user or its coinNum is null.
     */
    private final void updateCoinCount() {
        Integer num;
        TextView textView = this.coinNumText;
        if (textView == null) {
            return;
        }
        UserProfile userProfile = UserSession.getCachedUser();
        textView.setText(NumberFormatUtil.formatCount((userProfile == null || (num = userProfile.coinNum) == null) ? 0 : num.intValue()));
    }

    /**
     * Clears the list and hides the retry area, then asks PresentSender to load categories for the
     * current isFromCall mode. The callbacks show the progress view, then either append the
     * results and build the pager or show the retry area.
     */
    private final void loadCategories() {
        if (!isActive()) {
            return;
        }
        this.presentCategories.clear();
        setErrorRetryVisible(false, true, "");
        PresentSender presentSender = PresentSender.INSTANCE;
        FragmentActivity requireActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
        presentSender.loadPresentList(requireActivity, this.isFromCall, new PresentSender.LoadCallback() {
            @Override
            public void onLoadStart() {
                View progressView = PresentCategoryFragment.this.progressView;
                if (progressView == null) {
                    return;
                }
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoaded(List<PresentCategory> presentCategoryList) {
                Intrinsics.checkNotNullParameter(presentCategoryList, "presentCategoryList");
                // Items are appended to the list cleared above, so the adapter built next sees
                // exactly this load's categories.
                PresentCategoryFragment.this.presentCategories.addAll(presentCategoryList);
                View progressView = PresentCategoryFragment.this.progressView;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                // An empty result hides the pager and shows the fixed empty message without a
                // retry button.
                if (presentCategoryList.isEmpty()) {
                    ViewPager2 viewPager = PresentCategoryFragment.this.viewPager;
                    if (viewPager != null) {
                        viewPager.setVisibility(View.INVISIBLE);
                    }
                    PresentCategoryFragment.this.setErrorRetryVisible(true, true, "");
                    return;
                }
                // Each successful load, including one after a retry, builds a fresh adapter and
                // tab mediator.
                PresentCategoryFragment.this.setupAdapterAndTabs();
            }

            @Override
            public void onLoadError(String errorMessage) {
                Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
                View progressView = PresentCategoryFragment.this.progressView;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                ViewPager2 viewPager = PresentCategoryFragment.this.viewPager;
                if (viewPager != null) {
                    viewPager.setVisibility(View.INVISIBLE);
                }
                // Errors show the given message with the retry button, which leads back to
                // loadCategories through onRetryClicked.
                PresentCategoryFragment.this.setErrorRetryVisible(true, false, errorMessage);
            }
        });
    }

    /**
     * True only while the fragment is added to an existing, non-destroyed activity; most entry
     * points return early otherwise.
     */
    private final boolean isActive() {
        FragmentActivity activity = getActivity();
        return (activity == null || activity.isDestroyed() || !isAdded()) ? false : true;
    }

    /**
     * Sets the pager height to half the window width. Dividing by 4 before doubling keeps the
     * height even: width 1080 gives 540, and width 1083 also gives 540.
     */
    private final void adjustViewPagerHeight() {
        int width;
        if (!isActive()) {
            return;
        }
        int i = Build.VERSION.SDK_INT;
        // API 30 and above read the window bounds, while older versions use the display's real
        // size. If no WindowManager is available the point stays at 0, which gives a height of 0.
        if (i >= 30) {
            FragmentActivity requireActivity = requireActivity();
            Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
            WindowManager windowManager = requireActivity.getWindowManager();
            Intrinsics.checkNotNullExpressionValue(windowManager, "requireActivity().windowManager");
            WindowMetrics currentWindowMetrics = windowManager.getCurrentWindowMetrics();
            Intrinsics.checkNotNullExpressionValue(currentWindowMetrics, "requireActivity().window\u2026ager.currentWindowMetrics");
            width = currentWindowMetrics.getBounds().width();
        } else {
            Object systemService = requireActivity().getSystemService(Context.WINDOW_SERVICE);
            if (!(systemService instanceof WindowManager)) {
                systemService = null;
            }
            WindowManager windowManager2 = (WindowManager) systemService;
            Display defaultDisplay = windowManager2 != null ? windowManager2.getDefaultDisplay() : null;
            Point point = new Point();
            if (defaultDisplay != null) {
                defaultDisplay.getRealSize(point);
            }
            width = point.x;
        }
        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 == null) {
            return;
        }
        // Width -1 is MATCH_PARENT.
        viewPager2.setLayoutParams(new LinearLayout.LayoutParams(-1, (width / 4) * 2));
    }

    /**
     * Mask 24 sets bits 8 and 16, so the null label arguments are replaced with both default
     * button texts.
     */
    public final void showErrorDialog(String dialogTitle, String dialogContent, boolean isCoinShortage, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        showErrorDialogWithDefaultLabels(this, dialogTitle, dialogContent, isCoinShortage, null, null, positiveListener, negativeListener, 24, null);
    }

    // Bits 8 and 16 of the mask replace the button labels with the default retry/cancel texts.
    public static void showErrorDialogWithDefaultLabels(PresentCategoryFragment presentCategoryFragment, String title, String message, boolean isCoinShortage, String positiveBtnTitle, String negativeBtnTitle, View.OnClickListener positiveListener, View.OnClickListener negativeListener, int mask, Object marker) {
        if ((mask & 8) != 0) {
            positiveBtnTitle = CustomApplication.appContext.getString(R.string.button_common_retry);
            Intrinsics.checkNotNullExpressionValue(positiveBtnTitle, "CustomApplication.sConte\u2026ring.button_common_retry)");
        }
        if ((mask & 16) != 0) {
            negativeBtnTitle = CustomApplication.appContext.getString(R.string.dialog_common_cancel);
            Intrinsics.checkNotNullExpressionValue(negativeBtnTitle, "CustomApplication.sConte\u2026ing.dialog_common_cancel)");
        }
        presentCategoryFragment.showErrorFloating(title, message, isCoinShortage, positiveBtnTitle, negativeBtnTitle, positiveListener, negativeListener);
    }

    /**
     * Shows the error panel with the given texts. Each button runs its action and then hides the
     * panel; title, message and both labels are checked as non-null.
     */
    public final void showErrorFloating(String title, String message, boolean isCoinShortage, String positiveBtnTitle, String negativeBtnTitle, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(positiveBtnTitle, "positiveBtnTitle");
        Intrinsics.checkNotNullParameter(negativeBtnTitle, "negativeBtnTitle");
        View view = this.errorFloatingView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        TextView textView = view != null ? (TextView) view.findViewById(R.id.errorFloatingTitleTv) : null;
        if (textView != null) {
            textView.setText(title);
        }
        TextView textView2 = view != null ? (TextView) view.findViewById(R.id.errorFloatingBodyTv) : null;
        if (textView2 != null) {
            textView2.setText(message);
        }
        NonRepeatClickButton nonRepeatClickButton = view != null ? (NonRepeatClickButton) view.findViewById(R.id.errorFloatingPositiveBtn) : null;
        if (nonRepeatClickButton != null) {
            // With isCoinShortage the positive button shows the coin-shortage label, and a click
            // triggers the purchase button instead of positiveListener.
            nonRepeatClickButton.setText(isCoinShortage ? CustomApplication.appContext.getString(R.string.present_error_send_message_coin_shortage_positive_btn_title) : positiveBtnTitle);
            nonRepeatClickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view5) {
                    if (isCoinShortage) {
                        View purchaseButton = PresentCategoryFragment.this.purchaseButton;
                        if (purchaseButton != null) {
                            purchaseButton.performClick();
                        }
                    } else {
                        View.OnClickListener onClickListener = positiveListener;
                        if (onClickListener != null) {
                            onClickListener.onClick(view5);
                        }
                    }
                    View errorFloatingView = PresentCategoryFragment.this.errorFloatingView;
                    if (errorFloatingView == null) {
                        return;
                    }
                    errorFloatingView.setVisibility(View.GONE);
                }
            });
        }
        NonRepeatClickButton nonRepeatClickButton2 = view != null ? (NonRepeatClickButton) view.findViewById(R.id.errorFloatingNegativeBtn) : null;
        if (nonRepeatClickButton2 != null) {
            nonRepeatClickButton2.setText(negativeBtnTitle);
            nonRepeatClickButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view6) {
                    View.OnClickListener onClickListener = negativeListener;
                    if (onClickListener != null) {
                        onClickListener.onClick(view6);
                    }
                    View errorFloatingView = PresentCategoryFragment.this.errorFloatingView;
                    if (errorFloatingView == null) {
                        return;
                    }
                    errorFloatingView.setVisibility(View.GONE);
                }
            });
        }
        if (view == null) {
            return;
        }
        // Tapping the panel itself dismisses it without calling either listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view7) {
                View errorFloatingView = PresentCategoryFragment.this.errorFloatingView;
                if (errorFloatingView == null) {
                    return;
                }
                errorFloatingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Mask 3 applies both defaults: no container animation and not forced. A visible error panel
     * is therefore dismissed instead of the fragment closing, and the result reports that the
     * action was handled.
     */
    public final boolean close() {
        return closeFragmentWithDefaults(this, null, false, 3, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isActive() && this.coinUpdateReceiver != null) {
            requireActivity().unregisterReceiver(this.coinUpdateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CoinUpdateReceiver coinUpdateReceiver;
        if (isActive() && (coinUpdateReceiver = this.coinUpdateReceiver) != null) {
            IntentFilter intentFilter = this.coinUpdateFilter;
            if (intentFilter != null) {
                requireActivity().registerReceiver(coinUpdateReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.coinUpdateReceiver = null;
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        if (!this.inflated || this.rootView == null) {
            this.inflated = true;
            View inflate = inflater.inflate(R.layout.fragment_view_present_category_list, container, false);
            this.rootView = inflate instanceof ViewGroup ? (ViewGroup) inflate : null;
        }
        return this.rootView;
    }

    public final View getProgressViewInstance() {
        return this.progressView;
    }

    /**
     * Exposes the shared list to TabConfigurator, which reads tab titles from it by position.
     */
    public static final List getPresentCategories(PresentCategoryFragment fragment) {
        return fragment.presentCategories;
    }

    /**
     * Passing false for visible only hides the retry area. When shown, isEmpty selects the fixed
     * empty-list message without a retry button and ignores errorMessage; otherwise errorMessage
     * is shown with the retry button.
     */
    private final void setErrorRetryVisible(boolean visible, boolean isEmpty, String errorMessage) {
        if (!visible) {
            View view = this.retryArea;
            if (view == null) {
                return;
            }
            view.setVisibility(View.GONE);
            return;
        }
        View view2 = this.retryArea;
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
        if (isEmpty) {
            TextView textView = this.retryAreaText;
            if (textView != null) {
                textView.setText(CustomApplication.appContext.getString(R.string.present_error_get_item_list_message_empty));
            }
            View view3 = this.retryButton;
            if (view3 != null) {
                view3.setVisibility(View.GONE);
            }
        } else {
            TextView textView2 = this.retryAreaText;
            if (textView2 != null) {
                textView2.setText(errorMessage);
            }
            View view4 = this.retryButton;
            if (view4 != null) {
                view4.setVisibility(View.VISIBLE);
            }
        }
    }

    // Unless forced, a visible error floating view is dismissed first instead of closing the fragment.
    public final boolean closeFragment(ViewGroup containerView, boolean forceClose) {
        // Returns false only when the fragment is not attached to an existing activity; every
        // other path reports the close as handled.
        if (!isActive()) {
            return false;
        }
        if (!forceClose) {
            View view = this.errorFloatingView;
            if (view != null && view.getVisibility() == 0) {
                View view2 = this.errorFloatingView;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                return true;
            }
        }
        if (containerView != null) {
            // Type 4 is LayoutTransition.CHANGING, so the container animates its layout changes
            // while this fragment is removed. The transition is cleared after twice the platform's
            // short animation time, for example 400 ms if that time is 200 ms.
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.enableTransitionType(4);
            containerView.setLayoutTransition(layoutTransition);
            Handler handler = new Handler(Looper.getMainLooper());
            Context appContext = CustomApplication.appContext;
            Intrinsics.checkNotNullExpressionValue(appContext, "CustomApplication.appContext");
            handler.postDelayed(new ClearTransitionRunnable(containerView), appContext.getResources().getInteger(android.R.integer.config_shortAnimTime) * 2L);
        }
        // Removal uses slide-from-bottom animations and commitAllowingStateLoss, so it still
        // commits after the activity's state has been saved instead of throwing.
        getParentFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom).remove(this).commitAllowingStateLoss();
        return true;
    }

    /**
     * Bit 1 forces the container to null and bit 2 forces forceClose to false; the marker argument
     * is ignored.
     */
    public static boolean closeFragmentWithDefaults(PresentCategoryFragment presentCategoryFragment, ViewGroup viewGroup, boolean forceClose, int mask, Object marker) {
        if ((mask & 1) != 0) {
            viewGroup = null;
        }
        if ((mask & 2) != 0) {
            forceClose = false;
        }
        return presentCategoryFragment.closeFragment(viewGroup, forceClose);
    }

    /**
     * Mask 2 keeps the given container for the layout animation but leaves forceClose false, so a
     * visible error panel is dismissed first.
     */
    public final boolean closeWithGroup(ViewGroup containerView) {
        return closeFragmentWithDefaults(this, containerView, false, 2, null);
    }

    /**
     * Receives coin_update broadcasts while the fragment is resumed and refreshes the coin text
     * from the cached user.
     */
    public final class CoinUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PresentCategoryFragment.this.updateCoinCount();
        }
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
}
