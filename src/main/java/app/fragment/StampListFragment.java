/*
 * Shows stamp categories as tabbed pages. onViewCreated binds the inflated views once, sizes the
 * pager from the window width and starts loadStampCategories, whose listener switches between the
 * progress, error and pager views. Loaded categories go into the stampCategories list, which
 * setupViewPager hands to the pager adapter and which replacePlaceholderStamp later patches in
 * place from StampListCache. The retry button resets the cached categories and loads again, and
 * the close button removes the fragment through the parent fragment manager. The static
 * isFragmentActive and access$ methods let the anonymous listeners reach private members.
 */
package app.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.StampCategoryPagerAdapter;
import app.model.StampListCache;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import stamp.StampCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * スタンプ一覧表示フラグメント
 *
 */
public final class StampListFragment extends Fragment {
    /**
     * Bundle key for the optional partner id; newInstance writes it and readArguments reads it
     * back.
     */
    private static final String ARGUMENT_PARTNER_USER_ID = "PARTNER_USER_ID";

    /**
     * Root of the inflated layout, kept so that later onCreateView calls return the same tree; it
     * is null if the layout root is not a ViewGroup, and then every lookup in onViewCreated yields
     * null.
     */
    private ViewGroup containerView;
    private ImageButton closeButton;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private StampCategoryPagerAdapter adapter;
    /**
     * Stays null when the arguments hold no partner id, and is passed to the adapter as null.
     */
    private Long partnerUserId;

    /**
     * Filled by onLoaded and passed to the adapter; it is cleared at the start of each load, so a
     * retry does not append a second copy of the categories.
     */
    private List<StampCategory> stampCategories = new ArrayList<>();
    private HashMap cache;
    /**
     * Together with containerView, this makes onCreateView inflate only on the first call, or
     * again if the earlier root was not a ViewGroup.
     */
    private boolean viewInflated;
    /**
     * Guards onViewCreated so that views are bound, listeners are set and categories are loaded
     * once per fragment instance, even when the view is created again.
     */
    private boolean initialized;

    // progress views
    private View progressView;
    // error views
    private View errorView;
    private TextView errorText;
    private View retryButton;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Puts the id only when it is non-null, so readArguments can use containsKey to tell an
         * absent id from a value. For example, newInstance(null) gives an empty bundle, and
         * partnerUserId stays null.
         */
        public StampListFragment newInstance(Long partnerUserId) {
            Bundle args = new Bundle();

            if (partnerUserId != null) {
                args.putLong(StampListFragment.ARGUMENT_PARTNER_USER_ID, partnerUserId);
            }

            StampListFragment stampListFragment = new StampListFragment();
            stampListFragment.setArguments(args);
            return stampListFragment;
        }

    }

    /**
     * Shared instance through which callers reach newInstance.
     */
    public static final StampListFragment.Companion companion = new StampListFragment.Companion();

    /**
     * Runs in onViewCreated before any load starts, so partnerUserId is set by the time
     * setupViewPager builds the adapter.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey(ARGUMENT_PARTNER_USER_ID)) {
                this.partnerUserId = args.getLong(ARGUMENT_PARTNER_USER_ID);
            }

        }
    }

    /**
     * Builds a fresh adapter over the current category list, shows the pager and links the tabs to
     * it, with TabConfigurator setting up each tab. onLoaded calls it only when at least one
     * category arrived.
     */
    private void setupViewPager() {
        adapter = new StampCategoryPagerAdapter(this, stampCategories, partnerUserId);
        ViewPager2 pagerView = viewPager;

        if (pagerView != null) {
            pagerView.setAdapter(adapter);
        }

        pagerView = viewPager;

        if (pagerView != null) {
            pagerView.setVisibility(View.VISIBLE);
        }

        TabLayout tabLayout = this.tabLayout;

        if (tabLayout != null) {
            pagerView = viewPager;

            if (pagerView != null) {
                // attach reads the pager's adapter to create the tabs, so it has to come after
                // setAdapter; with no adapter set it would throw.
                new TabLayoutMediator(tabLayout, pagerView, new TabConfigurator(tabLayout, this)).attach();
            }
        }

    }

    /**
     * Does nothing unless the fragment is added to a live activity. Otherwise it empties the list,
     * hides the error area and asks StampListCache for the categories, passing the host's load
     * parameter when the activity implements StampHost and null when it does not.
     */
    private void loadStampCategories() {
        if (isActive()) {

            stampCategories.clear();
            // Mask 6 forces showForm true and an empty message, but because visibility is false,
            // the only effect is that the error area is hidden.
            updateErrorViewDefaults(this, false, false, null, 6, null);

            FragmentActivity activity = requireActivity();
            FragmentActivity hostActivity = requireActivity();
            StampCategoryPageFragment.StampHost stampHost = (StampCategoryPageFragment.StampHost) (hostActivity instanceof StampCategoryPageFragment.StampHost ? hostActivity : null);
            StampListCache.INSTANCE.loadCategories(
                    activity,
                    stampHost != null ? stampHost.getLoadCategoriesParam() : null,
                    new StampListCache.CategoryListener() {
                        // Shows the progress view; onLoaded and onError hide it again.
                        @Override
                        public void onLoading() {
                            View view = StampListFragment.this.progressView;
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }

                        }

                        @Override
                        public void onLoaded(List<StampCategory> stampCategoryList) {
                            // The fragment may have been detached, or its activity destroyed,
                            // before the result came back; in that case the views are not touched
                            // and the categories are dropped.
                            if (isFragmentActive(StampListFragment.this)) {
                                StampListFragment.access$getStampCategories(StampListFragment.this).addAll(stampCategoryList);
                                View targetView = StampListFragment.this.progressView;
                                if (targetView != null) {
                                    targetView.setVisibility(View.GONE);
                                }

                                // An empty list leads to the empty state: the pager is hidden and
                                // the error area shows the fixed empty text with no retry button.
                                // Mask 4 only blanks the message, which showForm true does not
                                // use.
                                if (stampCategoryList.isEmpty()) {
                                    targetView = StampListFragment.access$getViewPager(StampListFragment.this);
                                    if (targetView != null) {
                                        targetView.setVisibility(View.INVISIBLE);
                                    }

                                    updateErrorViewDefaults(StampListFragment.this, true, true, null, 4, null);
                                } else {
                                    // Success
                                    StampListFragment.access$initViewPager(StampListFragment.this);
                                }

                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            if (isFragmentActive(StampListFragment.this)) {
                                View targetView = StampListFragment.this.progressView;
                                if (targetView != null) {
                                    targetView.setVisibility(View.GONE);
                                }

                                targetView = StampListFragment.access$getViewPager(StampListFragment.this);
                                if (targetView != null) {
                                    targetView.setVisibility(View.INVISIBLE);
                                }

                                // showForm false shows the message from the cache together with
                                // the retry button.
                                StampListFragment.access$updateErrorView(StampListFragment.this, true, false, errorMessage);
                            }
                        }
                    });

        }
    }

    /**
     * True only when an activity is attached and not destroyed and the fragment is added. Callers
     * check it before requireActivity, which throws when there is no activity.
     */
    private boolean isActive() {
        Activity activity = this.getActivity();
        return activity != null && !activity.isDestroyed() && this.isAdded();
    }

    /**
     * Sets the pager height to two rows of stampSize, a quarter of the window width. For example,
     * a width of 1080 px gives a stampSize of 270 and a 540 px pager.
     */
    private void sizePager() {
        if (isActive()) {

            int width;
            // API 30 and later read the current window bounds. Older versions use the default
            // display's real size; if no display is found, the width stays 0 and the pager gets
            // zero height.
            if (Build.VERSION.SDK_INT >= 30) {
                Activity activity = requireActivity();
                WindowManager windowManager = activity.getWindowManager();

                WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
                width = metrics.getBounds().width();
            } else {
                Object windowManagerObject = requireActivity().getSystemService(Context.WINDOW_SERVICE);
                WindowManager windowManager = (WindowManager) (windowManagerObject instanceof WindowManager ? windowManagerObject : null);
                Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;

                @SuppressWarnings("deprecation")
                Point size = new Point();
                if (display != null)
                    display.getRealSize(size);
                width = size.x;
            }

            // Integer division drops the remainder, so a width of 1083 also gives 270.
            int stampSize = width * 1 / 4;

            ViewPager2 viewPager = this.viewPager;
            if (viewPager != null) {
                LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, stampSize * 2);

                viewPager.setLayoutParams(pagerParams);
            }

        }
    }

    /**
     * When visibility is false, only the error area is hidden, and the text and retry button stay
     * as they were. When it is true, showForm chooses between the fixed empty-list text with retry
     * hidden and errMessage with retry shown.
     */
    private void updateErrorView(boolean visibility, boolean showForm, String errMessage) {
        if (visibility) {
            View retryView = this.errorView;
            if (retryView != null) {
                retryView.setVisibility(View.VISIBLE);
            }

            TextView retryText = this.errorText;
            View retryView2;
            if (showForm) {
                // show empty message
                if (retryText != null) {
                    retryText.setText(CustomApplication.appContext.getString(R.string.present_error_get_item_list_message_empty));
                }

                retryView2 = this.retryButton;
                if (retryView2 != null) {
                    retryView2.setVisibility(View.GONE);
                }
            } else {
                // show button
                if (retryText != null) {
                    retryText.setText(errMessage);
                }

                retryView2 = this.retryButton;
                if (retryView2 != null) {
                    retryView2.setVisibility(View.VISIBLE);
                }
            }
        } else {
            View showForm2 = this.errorView;
            if (showForm2 != null) {
                showForm2.setVisibility(View.GONE);
            }
        }

    }

    // Bits of mask select defaults: 2 -> showForm = true, 4 -> errMessage = ""
    static void updateErrorViewDefaults(StampListFragment fragment, boolean visibility, boolean showForm, String errMessage, int mask, Object unused) {
        // A set bit overrides the passed argument whatever its value, and the trailing Object is
        // ignored. For example, mask 6 turns showForm false and a null message into showForm true
        // and "".
        if ((mask & 2) != 0) {
            showForm = true;
        }

        if ((mask & 4) != 0) {
            errMessage = "";
        }

        fragment.updateErrorView(visibility, showForm, errMessage);
    }

    /**
     * Returns false and changes nothing when the fragment is not active. Otherwise it gives the
     * container a layout transition, which TransitionCleanupListener removes when it ends, and
     * then removes this fragment with slide animations. commitAllowingStateLoss lets the removal
     * go ahead even after the activity has saved its state.
     */
    public final boolean closeStampList(ViewGroup container) {
        if (!this.isActive()) {
            return false;
        } else {
            if (container != null) {
                LayoutTransition transition = new LayoutTransition();
                transition.enableTransitionType(4);
                transition.addTransitionListener(new TransitionCleanupListener(container));
                container.setLayoutTransition(transition);
            }

            this.getParentFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                            R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                    .remove(this)
                    .commitAllowingStateLoss();

            return true;
        }
    }

    /**
     * On later calls, returns the view inflated the first time instead of inflating again, so the
     * fields bound once in onViewCreated still point at the views on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!this.viewInflated || this.containerView == null) {
            this.viewInflated = true;
            View view = inflater.inflate(R.layout.fragment_view_stamp_category_list, container, false);
            this.containerView = (ViewGroup) (view instanceof ViewGroup ? view : null);
        }

        return containerView;
    }

    /**
     * Only the map is emptied here; containerView and the bound view fields are kept so
     * onCreateView can reuse them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    /**
     * Steps run in this order: read the arguments, bind the views, size the pager, wire the
     * buttons, then start loading; the initialized flag makes the whole sequence run only once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (initialized) {
            // already initialized
            return;
        }

        initialized = true;

        readArguments();

        closeButton = containerView == null ? null : (ImageButton) containerView.findViewById(R.id.closeBtn);
        viewPager = containerView == null ? null : (ViewPager2) containerView.findViewById(R.id.viewPager);
        tabLayout = containerView == null ? null : (TabLayout) containerView.findViewById(R.id.tabLayout);
        progressView = containerView == null ? null : containerView.findViewById(R.id.progressFilterView);
        errorView = containerView == null ? null : containerView.findViewById(R.id.view_error_retry_area);

        if (containerView == null) {
            errorText = null;
        } else {
            // findViewById returns null for an id that is not in the layout, so each later use
            // checks for null.
            errorText = containerView == null ? null : (TextView) containerView.findViewById(R.id.view_error_retry_area_text);
        }

        if (containerView == null) {
            retryButton = null;
        } else {
            retryButton = containerView == null ? null : containerView.findViewById(R.id.view_error_retry_area_retry);
        }

        if (containerView != null) {
            TextView consumeNumView = (TextView) containerView.findViewById(R.id.consumeNumTv);
            if (consumeNumView != null) {
                // Fills the count text with the constant 60 through the common_star_num format
                // string.
                consumeNumView.setText((CharSequence) CustomApplication.appContext.getString(R.string.common_star_num, 60));
            }
        }

        ViewPager2 viewPagerView = this.viewPager;
        if (viewPagerView != null) {
            // Stops the pager from saving and restoring its own state, such as the current page,
            // along with the view hierarchy.
            viewPagerView.setSaveEnabled(false);
        }

        // Has to come after viewPager is bound, because it replaces the pager's layout params.
        sizePager();

        ImageButton closeButtonView = this.closeButton;
        if (closeButtonView != null) {
            closeButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // A click can arrive after the fragment is detached, and requireActivity would
                    // throw then.
                    if (isFragmentActive(StampListFragment.this)) {
                        FragmentActivity activity = requireActivity();
                        StampCategoryPageFragment.StampHost stampHost = (StampCategoryPageFragment.StampHost) (activity instanceof StampCategoryPageFragment.StampHost ? activity : null);
                        // If the activity is not a StampHost, the container is null and the
                        // fragment is removed without the layout transition.
                        closeStampList(stampHost != null ? stampHost.getStampContainer() : null);
                    }

                }
            });
        }

        View retryView = this.retryButton;
        if (retryView != null) {
            retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // Resets the cache's categories first, then goes through the same load path as
                    // the first load, including the progress and error handling.
                    StampListCache.INSTANCE.setCategories(null);
                    StampListFragment.access$loadStampCategories(StampListFragment.this);
                }
            });
        }

        loadStampCategories();

    }

    public void clearCache() {
        if (cache != null)
            cache.clear();
    }

    /**
     * Finds the first entry in stampCategories with category id -100 and the first cached category
     * with that id, and puts the cached one at the same index. A live page fragment for that index
     * is then given the new category. Nothing happens if the list is empty, no entry has that id,
     * the cache is null, or the cache has no match.
     */
    public void replacePlaceholderStamp() {
        // Stamp カテゴリーは上書きする
        if (stampCategories.isEmpty())
            return;

        int placeholderIndex = 0;

        Iterator<StampCategory> categoryIterator = stampCategories.iterator();

        int index;
        // Yields the index of the first match, or -1 if there is none. For example, ids [5, -100,
        // 7] give index 1.
        while (true) {
            if (categoryIterator.hasNext()) {
                StampCategory stampCategory = categoryIterator.next();
                if (stampCategory.getCategoryId() != -100L) {
                    placeholderIndex++;
                    continue;
                }

                index = placeholderIndex;
                break;
            }
            index = -1;
            break;
        }

        if (index >= 0) {

            Iterable cachedCategories = StampListCache.INSTANCE.getCategories();

            if (cachedCategories != null) {
                StampCategory found = null;
                Iterator iterator = cachedCategories.iterator();
                while (iterator.hasNext()) {
                    StampCategory element = (StampCategory) iterator.next();
                    if (element.getCategoryId() == -100L) {
                        found = element;
                        break;
                    }
                }

                if (found != null) {

                    stampCategories.set(index, found);

                    if (this.adapter != null) {
                        // Pages are held through weak references by index, so a page that was
                        // never created or has been collected gives null and is skipped.
                        WeakReference<StampCategoryPageFragment> pageRef = this.adapter.getFragmentCache().get(index);
                        if (pageRef != null) {
                            StampCategoryPageFragment page = pageRef.get();
                            if (page != null) {
                                page.updateCategory(found);
                            }
                        }
                    }

                }

            }
        }

    }

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment;
     * arguments are supplied through newInstance.
     */
    public StampListFragment() {
    }

    /**
     * This and the access$ methods below are static bridges for the anonymous listeners; each one
     * only forwards to, or returns, the member it names.
     */
    public static final boolean isFragmentActive(StampListFragment fragment) {
        return fragment.isActive();
    }

    public static final void access$updateErrorView(StampListFragment fragment, boolean visibility, boolean showForm, String errMessage) {
        fragment.updateErrorView(visibility, showForm, errMessage);
    }

    public static final void access$loadStampCategories(StampListFragment fragment) {
        fragment.loadStampCategories();
    }

    public static final List access$getStampCategories(StampListFragment fragment) {
        return fragment.stampCategories;
    }

    public static final View access$getProgressView(StampListFragment fragment) {
        return fragment.progressView;
    }

    public static final ViewPager2 access$getViewPager(StampListFragment fragment) {
        return fragment.viewPager;
    }

    public static final void access$initViewPager(StampListFragment fragment) {
        fragment.setupViewPager();
    }
}
