/*
 * Screen for searching messages: a search box feeds a ViewPager of SearchListFragment pages with
 * tabs. Each text change cancels any pending search and schedules a new one 500 ms later on the
 * main-thread handler. When that search runs, every resumed page refreshes with the current text.
 * Reselecting a tab scrolls that page to the top. Views are looked up through a per-activity id
 * cache. The companion also offers a helper that wraps matched words in colored HTML.
 */
package jp.garlero.ui.activity.mail;

import adapter.MessageSearchPagerAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;

import com.google.android.material.tabs.TabLayout;

import app.ui.search.SearchListFragment;


import jp.garlero.R;

import java.util.Arrays;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import screen.ScreenType;

public final class MessageSearchActivity extends BaseActivity {

    public static final Companion companion = new Companion();

    /**
     * Created in onCreate. It stays null if onCreate returns early after a redirect, and every
     * reader null-checks it.
     */
    private MessageSearchPagerAdapter searchAdapter;
    /**
     * Maps view ids to views for findViewByIdCached. It is created lazily on first lookup.
     */
    private HashMap viewCache;
    /**
     * Bound to the main looper, so the delayed search runs on the UI thread and can touch
     * fragments and views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks can cancel the search already pending before a
     * new one is posted.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public final void run() {
            applySearchQuery();
        }
    };

    public static final class Companion {

        private Companion() {
        }

        // Wraps every occurrence of word in text with an HTML font tag of the given RGB color.
        public final String highlightMatches(String text, String word, int color) {
            // Masking with 16777215 (0xFFFFFF) drops the alpha byte. For example, 0xFF3366CC
            // becomes "3366cc".
            String hexString = Integer.toHexString(color & 16777215);
            String format = String.format("<font color=\"#%s\">", Arrays.copyOf(new Object[]{hexString}, 1));
            // Replaces all occurrences and matches case-sensitively, since ignoreCase is false.
            // Each match is rewritten with word as passed in.
            return StringsKt.replace(text, word, format + word + "</font>", false);
        }
    }

    /**
     * Runs from the debounced runnable. Only resumed pages are refreshed; paused or
     * not-yet-created pages are skipped.
     */
    private final void applySearchQuery() {
        MessageSearchPagerAdapter pagerAdapter = this.searchAdapter;
        if (pagerAdapter != null) {
            SearchListFragment[] fragments = pagerAdapter.getFragments();
            if (fragments != null) {
                for (SearchListFragment searchFragment : fragments) {
                    if (searchFragment != null && searchFragment.isResumed()) {
                        searchFragment.refreshSearch(getSearchText());
                    }
                }
            }
        }
    }

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    /**
     * Returns the cached view when there is one. Otherwise it calls findViewById and stores the
     * result. A null result is stored too, but since get then returns null, the id is looked up
     * again on the next call.
     */
    public View findViewByIdCached(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    public final void onClickBackBtn(View view) {
        onBackPressed();
    }

    /**
     * Clearing the text fires the TextWatcher, which hides the clear button and schedules a search
     * with the empty text.
     */
    public final void onClickClearBtn(View view) {
        ((EditText) findViewByIdCached(R.id.searchEditText)).setText("");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the base activity has redirected, no layout, adapter or listeners are set up.
        if (this.redirected) {
            return;
        }
        setContentView(R.layout.activity_message_search);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        this.searchAdapter = new MessageSearchPagerAdapter(supportFragmentManager);
        ViewPager viewPager = (ViewPager) findViewByIdCached(R.id.viewPager);
        viewPager.setAdapter(this.searchAdapter);
        ((TabLayout) findViewByIdCached(R.id.tabLayout)).setupWithViewPager((ViewPager) findViewByIdCached(R.id.viewPager));
        ((TabLayout) findViewByIdCached(R.id.tabLayout)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab != null) {
                    MessageSearchPagerAdapter pagerAdapter = searchAdapter;
                    if (pagerAdapter != null) {
                        SearchListFragment[] fragments = pagerAdapter.getFragments();
                        if (fragments != null) {
                            int position = tab.getPosition();
                            // Guards against a tab position outside the adapter's fragment array
                            // before indexing it.
                            if (position >= 0 && position < fragments.length) {
                                SearchListFragment searchFragment = fragments[tab.getPosition()];
                                if (searchFragment != null) {
                                    searchFragment.scrollToTop();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
        MessageSearchPagerAdapter pagerAdapter = this.searchAdapter;
        // With one page or no adapter the tabs are hidden, since there is nothing to switch
        // between.
        if ((pagerAdapter != null ? pagerAdapter.getCount() : 0) <= 1) {
            TabLayout tabLayout = (TabLayout) findViewByIdCached(R.id.tabLayout);
            tabLayout.setVisibility(View.GONE);
        }
        ((EditText) findViewByIdCached(R.id.searchEditText)).addTextChangedListener(new TextWatcher() {
            // Starts as "", so an empty first change is ignored. Later changes to identical text
            // are ignored as well.
            private String lastText = "";

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Only a real change of content reschedules the search.
                if (!Intrinsics.areEqual(sequence != null ? sequence.toString() : null, lastText)) {
                    lastText = sequence != null ? sequence.toString() : "";
                    // Restarts the debounce: each keystroke cancels the search queued by the
                    // previous one.
                    handler.removeCallbacks(searchRunnable);
                    ImageView clearButton = (ImageView) findViewByIdCached(R.id.searchClearBtn);
                    // INVISIBLE rather than GONE keeps the button's layout space, so the search
                    // field does not shift as text appears.
                    clearButton.setVisibility(sequence != null && sequence.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                    // Debounce: run the search only after typing pauses for 500 ms.
                    handler.postDelayed(searchRunnable, 500L);
                }
            }
        });
        // The service is cast only if it is an InputMethodManager; otherwise the keyboard request
        // is skipped.
        Object systemService = getSystemService(INPUT_METHOD_SERVICE);
        if (!(systemService instanceof InputMethodManager)) {
            systemService = null;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) systemService;
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput((EditText) findViewByIdCached(R.id.searchEditText), 0);
        }
        ((EditText) findViewByIdCached(R.id.searchEditText)).requestFocus();
    }

    /**
     * Reads the live field text at call time, so a delayed search uses the latest input rather
     * than the text that scheduled it.
     */
    public final String getSearchText() {
        EditText editText = (EditText) findViewByIdCached(R.id.searchEditText);
        return editText.getText().toString();
    }
}
