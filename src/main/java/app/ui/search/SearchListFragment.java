/*
 * Base fragment for the message search lists. It holds the list view, adapter, item list, paging
 * offset, partner profile cache and loading flags that subclasses share. Searches start in
 * runSearch, triggered by onResume when the activity's text changes, by refreshSearch, by swipe
 * refresh, by the retry button or by scrolling to the end. runSearch resets state and hands a
 * valid word to the subclass's startSearch. The subclass then calls userFetcher, which loads
 * profiles in fetchUsers, resets the indicators, shows an error or runs the subclass callback, and
 * finally updates the empty state, the stored word and the adapter.
 */
package app.ui.search;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.ErrorDialogBuilder;
import app.loader.UsersByIdLoader;
import app.model.UserSession;
import app.model2.UserProfile;
import app.model3.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.garlero.R;
import jp.garlero.ui.activity.mail.MessageSearchActivity;

import text.StringUtils;
import kotlin.collections.CollectionsKt;

/**
 * T is the row type held in items and the adapter, and U is the data service that subclasses store
 * through setService.
 */
public abstract class SearchListFragment<T, U> extends Fragment {
   // Loads the next page once the end of the list becomes visible
   public final class ScrollListener implements AbsListView.OnScrollListener {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {}

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         // No paging happens while a swipe refresh is running.
         SwipeRefreshLayout layout = getSwipeRefreshLayout();
         if (layout != null && layout.isRefreshing()) {
            return;
         }
         // Pages when the list has more than getPageSize rows, the last row is visible, nothing is
         // loading, and progressHidden is clear, which means the previous page was full.
         // totalItemCount includes the footer view.
         if (totalItemCount > getPageSize() &&
             (!getItems().isEmpty() || getItems().size() <= getPageSize()) &&
             firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading() && !isProgressHidden()) {
            SearchListFragment<T, U> fragment = SearchListFragment.this;
            MessageSearchActivity activity = fragment.getMessageSearchActivity();
            // Appends using the activity's current text and keeps the cached profiles.
            searchFor(fragment, activity != null ? activity.getSearchText() : null, true, false);
         }
      }
   }

   /**
    * success is false when the profile load failed. leaveUserIds lists the loaded users whose
    * profiles report that they left.
    */
   public interface ResultCallback {
      void onResult(boolean success, List<Long> leaveUserIds);
   }

   public interface UserFetcher {
      void fetch(boolean append, String word, List<Long> userIds, ResultCallback callback);
   }

   private boolean viewCreated;
   /**
    * True from runSearch until the fetcher's callback or an empty or error state. While it is true
    * it blocks scroll paging, and a swipe refresh only stops its indicator.
    */
   private boolean loading;
   /**
    * Set when no further page is expected; scroll paging is blocked while it is true.
    */
   private boolean progressHidden;
   private ViewGroup rootView;
   private ArrayAdapter<T> adapter;
   /**
    * Index into the subclass's results where the next page starts; a fresh search resets it to 0.
    */
   private int offset;
   private U service;
   /**
    * Word of the last search whose profile load succeeded; onResume compares it with the
    * activity's text.
    */
   private String word;
   private ViewGroup footerView;
   private HashMap cache;
   /**
    * Wraps the subclass callback. Every outcome resets loading, the swipe indicator and the filter
    * spinner. On failure, an API error dialog appears and the subclass callback is skipped; the
    * error view is shown only for a fresh search, so an append that fails keeps the rows already
    * shown.
    */
   private final UserFetcher userFetcher = new UserFetcher() {
      @Override
      public void fetch(boolean append, String word, List<Long> userIds, ResultCallback callback) {
         fetchUsersFor(SearchListFragment.this, userIds, new ResultCallback() {
            @Override
            public void onResult(boolean success, List<Long> leaveUserIds) {
               setLoading(false);
               SwipeRefreshLayout layout = getSwipeRefreshLayout();
               if (layout != null) {
                  layout.setRefreshing(false);
               }
               View progressView = getFilterProgressView();
               if (progressView != null) {
                  progressView.setVisibility(View.GONE);
               }
               if (!success) {
                  AlertDialog.Builder builder = ErrorDialogBuilder.createApiErrorDialog(getContext(), null);
                  if (builder != null) {
                     builder.show();
                  }
                  if (!append) {
                     setErrorState(true);
                  }
                  return;
               }
               if (callback != null) {
                  callback.onResult(success, leaveUserIds);
               }
               // Checked after the subclass has added its rows. No rows, or just one such as the
               // mail list's header, shows the not-found message and stops paging.
               if (getItems().isEmpty() || getItems().size() <= getPageSize()) {
                  setEmptyState(true, true);
               }
               // The word is recorded only on success, so onResume retries a failed search while
               // the activity's text still differs.
               setWord(word);
               ArrayAdapter<T> currentAdapter = getAdapter();
               if (currentAdapter != null) {
                  currentAdapter.notifyDataSetChanged();
               }
            }
         });
      }
   };
   /**
    * Profiles keyed by user id, shared with subclasses and their adapters. fetchUsers fills it
    * with non-left users, and only swipe refresh clears it.
    */
   private final Map<Long, UserProfile> userCache = new LinkedHashMap<>();
   /**
    * Rows currently shown; subclasses keep it in step with the adapter.
    */
   private List<T> items = new ArrayList<>();
   /**
    * The retry button runs a fresh search with the current text and keeps the cached profiles.
    */
   private View.OnClickListener footerClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
         SearchListFragment<T, U> fragment = SearchListFragment.this;
         MessageSearchActivity activity = fragment.getMessageSearchActivity();
         searchFor(fragment, activity != null ? activity.getSearchText() : null, false, false);
      }
   };

   static {
      new Companion();
   }

   // Resets the list unless appending; words shorter than two characters are not searched
   private final void runSearch(String word, boolean append, boolean clearUsers) {
      // Without a current user the call does nothing at all.
      UserProfile currentUser = UserSession.getCurrentUser();
      if (currentUser != null) {
         this.loading = true;
         setEmptyState(false, false);
         setErrorState(false);
         // Stops any profile load in flight, and the subclass's own work, so that stale results do
         // not land in the reset list.
         cancelLoader();
         if (clearUsers) {
            this.userCache.clear();
         }
         if (!append) {
            // A fresh search resets the results, offset, adapter and items together. Leaving any
            // of them out would mix old rows or an old offset into the new search.
            clearResults();
            this.offset = 0;
            ArrayAdapter<T> adapter1 = this.adapter;
            if (adapter1 != null) {
               adapter1.clear();
            }
            this.items.clear();
            ArrayAdapter<T> adapter2 = this.adapter;
            if (adapter2 != null) {
               adapter2.notifyDataSetChanged();
            }
            SwipeRefreshLayout layout = getSwipeRefreshLayout();
            // The filter spinner is shown only when the swipe indicator is not already spinning.
            if (layout == null || !layout.isRefreshing()) {
               View progressView = getFilterProgressView();
               if (progressView != null) {
                  progressView.setVisibility(View.VISIBLE);
               }
            }
            ViewGroup footerView = this.footerView;
            if (footerView != null) {
               View itemView = footerView.findViewById(R.id.progressBar);
               if (itemView != null) {
                  itemView.setVisibility(View.GONE);
               }
            }
         }
         // Example: "a" or "  " falls through to the empty view with the too-short message, and
         // setEmptyState(true, false) also clears loading.
         if (word != null && !StringUtils.isBlank(word) && word.length() >= 2) {
            startSearch(word, currentUser, append);
            return;
         }
         setEmptyState(true, false);
      }
   }

   private final void setupListView() {
      if (!this.isAdded()) {
         return;
      }
      // The footer spinner is inflated without a parent and stays hidden until
      // setProgressHidden(false).
      View view = LayoutInflater.from(requireContext()).inflate(R.layout.view_list_footer_progress, null);
      ViewGroup group = (ViewGroup)(view instanceof ViewGroup ? view : null);
      this.footerView = group;
      if (group != null) {
         View itemView = group.findViewById(R.id.progressBar);
         if (itemView != null) {
            itemView.setVisibility(View.GONE);
         }
      }
      ListView listView = getListView();
      if (listView != null) {
         // The footer is added as a non-selectable row before setAdapter, an order that older
         // ListView versions require.
         listView.addFooterView(this.footerView, null, false);
      }
      ListView listView1 = getListView();
      if (listView1 != null) {
         listView1.setAdapter(createAdapter());
      }
      ListView listView2 = getListView();
      if (listView2 != null) {
         listView2.setOnItemClickListener(createItemClickListener());
      }
      ListView listView3 = getListView();
      if (listView3 != null) {
         listView3.setOnScrollListener(new ScrollListener());
      }
      View retryView = getRetryView();
      if (retryView != null) {
         retryView.setOnClickListener(this.footerClickListener);
      }
      SwipeRefreshLayout layout = getSwipeRefreshLayout();
      if (layout != null) {
         layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
               // A pull during a running search only stops the indicator. Otherwise it reruns the
               // search from scratch and clears the profile cache.
               if (isLoading()) {
                  SwipeRefreshLayout refreshLayout = getSwipeRefreshLayout();
                  if (refreshLayout != null) {
                     refreshLayout.setRefreshing(false);
                  }
                  return;
               }
               SearchListFragment<T, U> fragment = SearchListFragment.this;
               MessageSearchActivity activity = fragment.getMessageSearchActivity();
               searchFor(fragment, activity != null ? activity.getSearchText() : null, false, true);
            }
         });
      }
   }

   /**
    * These static bridges are used by the anonymous fetcher, scroll, click and refresh listeners.
    */
   public static final void fetchUsersFor(SearchListFragment $this, List userIds, ResultCallback callback) {
      $this.fetchUsers(userIds, callback);
   }

   public static final void searchFor(SearchListFragment $this, String word, boolean append, boolean clearUsers) {
      $this.runSearch(word, append, clearUsers);
   }

   // Loads the given users; users who left are reported back instead of being cached
   private final void fetchUsers(List<Long> userIds, ResultCallback callback) {
      // When the fragment is detached, nothing is loaded and the callback is never called, so
      // loading stays set.
      if (!this.isAdded()) {
         return;
      }
      // An empty id list reports success with no left users at once, without starting a loader.
      if (userIds.isEmpty()) {
         if (callback != null) {
            callback.onResult(true, CollectionsKt.emptyList());
         }
         return;
      }
      // restartLoader under the subclass's id replaces any load still running under that id.
      LoaderManager.getInstance(requireActivity())
            .restartLoader(getLoaderId(), null, new LoaderManager.LoaderCallbacks<UsersByIdLoader.Result>() {
         @Override
         public Loader<UsersByIdLoader.Result> onCreateLoader(int id, Bundle args) {
            FragmentActivity activity = requireActivity();
            ArrayList<Long> list = new ArrayList<>();
            list.addAll(userIds);
            ImageSize option = ImageSize.MEDIUM;
            return new UsersByIdLoader(activity, list, option, 1);
         }

         @Override
         public void onLoadFinished(Loader<UsersByIdLoader.Result> loader, UsersByIdLoader.Result result) {
            if (!isAdded()) {
               return;
            }
            // The loader is destroyed once its result is used, so the same result is not delivered
            // again.
            LoaderManager.getInstance(requireActivity()).destroyLoader(loader.getId());
            if (result != null && result.succeeded) {
               List<Long> leftUserIds = new ArrayList<>();
               for (UserProfile user : (Iterable<UserProfile>) result.users) {
                  // Users who left are reported to the caller instead of being cached, so the
                  // subclass can remove them.
                  if (user.isLeave()) {
                     leftUserIds.add(user.id);
                     continue;
                  }
                  getUserCache().put(user.id, user);
               }
               if (callback != null) {
                  callback.onResult(true, leftUserIds);
               }
               return;
            }
            // A null or failed result reports failure with no left users.
            if (callback != null) {
               callback.onResult(false, CollectionsKt.emptyList());
            }
         }

         @Override
         public void onLoaderReset(Loader<UsersByIdLoader.Result> loader) {}
      });
   }

   protected final U getService() {
      return this.service;
   }

   protected final Map<Long, UserProfile> getUserCache() {
      return this.userCache;
   }

   protected abstract void startSearch(String word, UserProfile currentUser, boolean append);

   protected final MessageSearchActivity getMessageSearchActivity() {
      FragmentActivity activity = getActivity();
      return (MessageSearchActivity)(activity instanceof MessageSearchActivity ? activity : null);
   }

   protected abstract View getFilterProgressView();

   protected abstract SwipeRefreshLayout getSwipeRefreshLayout();

   protected void clearResults() {}

   public final void refreshSearch(String word) {
      SwipeRefreshLayout layout = getSwipeRefreshLayout();
      if (layout != null) {
         layout.setRefreshing(false);
      }

      runSearch(word, false, false);
   }

   public final void scrollToTop() {
      ListView listView1 = getListView();
      if (listView1 != null) {
         listView1.smoothScrollToPosition(0);
      }
   }

   /**
    * With visible true, loading ends, paging is marked done and every spinner is hidden. The empty
    * view is shown or hidden (0 and 8 are View.VISIBLE and View.GONE), and its text is set either
    * way: notFound false gives the too-short-word message and true gives the no-results message.
    */
   protected final void setEmptyState(boolean visible, boolean notFound) {
      if (visible) {
         this.loading = false;
         this.progressHidden = true;
         ViewGroup footerView = this.footerView;
         if (footerView != null) {
            View itemView = footerView.findViewById(R.id.progressBar);
            if (itemView != null) {
               itemView.setVisibility(View.GONE);
            }

         }

         View progress1 = this.getFilterProgressView();
         if (progress1 != null) {
            progress1.setVisibility(View.GONE);
         }

         SwipeRefreshLayout layout = getSwipeRefreshLayout();
         if (layout != null) {
            layout.setRefreshing(false);
         }
      }

      TextView emptyView = getEmptyView();
      if (emptyView != null) {
         emptyView.setVisibility(visible ? 0 : 8);
         emptyView.setText(
            !notFound
               ? this.getString(R.string.message_search_empty_lack_of_length)
               : this.getString(R.string.message_search_empty_not_found)
         );
      }
   }

   /**
    * Makes the same state changes as setEmptyState, but for the error view that holds the retry
    * button.
    */
   protected final void setErrorState(boolean visible) {
      if (visible) {
         this.loading = false;
         this.progressHidden = true;
         ViewGroup footerView = this.footerView;
         if (footerView != null) {
            View itemView = footerView.findViewById(R.id.progressBar);
            if (itemView != null) {
               itemView.setVisibility(View.GONE);
            }

         }

         View progressView = this.getFilterProgressView();
         if (progressView != null) {
            progressView.setVisibility(View.GONE);
         }

         SwipeRefreshLayout layout = getSwipeRefreshLayout();
         if (layout != null) {
            layout.setRefreshing(false);
         }
      }

      View errorView = getErrorView();
      if (errorView != null) {
         errorView.setVisibility(visible ? 0 : 8);
      }
   }

   protected final void setLoading(boolean flag) {
      this.loading = flag;
   }

   protected final void setWord(String value) {
      this.word = value;
   }

   protected final void setAdapter(ArrayAdapter<T> value) {
      this.adapter = value;
   }

   protected final void setOffset(int value) {
      this.offset = value;
   }

   protected final void setService(U value) {
      this.service = value;
   }

   /**
    * Drives both the footer spinner and the flag that gates scroll paging; false shows the spinner
    * and allows the next page.
    */
   protected final void setProgressHidden(boolean flag) {
      if (flag) {
         ViewGroup footerView = this.footerView;
         if (footerView != null) {
            View itemView = footerView.findViewById(R.id.progressBar);
            if (itemView != null) {
               itemView.setVisibility(View.GONE);
            }
         }

         this.progressHidden = true;
      } else {
         ViewGroup footerView = this.footerView;
         if (footerView != null) {
            View itemView = footerView.findViewById(R.id.progressBar);
            if (itemView != null) {
               itemView.setVisibility(View.VISIBLE);
            }
         }

         this.progressHidden = false;
      }
   }

   /**
    * Clears the cache map when one has been set; onDestroyView calls it.
    */
   public void clearCache() {
      if (this.cache != null) {
         HashMap cache = this.cache;
         if (cache != null) {
            cache.clear();
         }
      }
   }

   protected abstract ListView getListView();

   /**
    * Destroying the loader drops its pending callbacks, so an earlier profile load cannot complete
    * into a new search.
    */
   protected void cancelLoader() {
      if (!this.isAdded()) {
         return;
      }

      androidx.loader.app.LoaderManager.getInstance(this.requireActivity()).destroyLoader(getLoaderId());
   }

   protected abstract int getLoaderId();

   protected abstract TextView getEmptyView();

   protected abstract View getRetryView();

   protected abstract View getErrorView();

   protected abstract int getPageSize();

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The root view is inflated and set up only once and is returned again when the view is
      // recreated, so the footer and listeners are not added twice.
      if (!this.viewCreated || this.rootView == null) {
         this.viewCreated = true;
         View rootView1 = inflater.inflate(getLayoutId(), container, false);
         this.rootView = (ViewGroup)(rootView1 instanceof ViewGroup ? rootView1 : null);
         this.setupListView();
      }

      return this.rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }

   @Override
   public void onResume() {
      super.onResume();
      MessageSearchActivity activity = this.getMessageSearchActivity();
      // Runs a fresh search when the activity's text differs from the last successful word.
      // Objects.equals treats two nulls as equal, so a null text with no prior search starts
      // nothing.
      if (!Objects.equals(this.word, activity != null ? activity.getSearchText() : null)) {
         MessageSearchActivity activity1 = this.getMessageSearchActivity();
         runSearch(activity1 != null ? activity1.getSearchText() : null, false, false);
      }
   }

   protected abstract int getLayoutId();

   protected abstract ArrayAdapter<T> createAdapter();

   protected abstract AdapterView.OnItemClickListener createItemClickListener();

   protected final boolean isProgressHidden() {
      return this.progressHidden;
   }

   protected final boolean isLoading() {
      return this.loading;
   }

   protected final String getWord() {
      return this.word;
   }

   protected final ArrayAdapter<T> getAdapter() {
      return this.adapter;
   }

   protected final int getOffset() {
      return this.offset;
   }

   protected final List<T> getItems() {
      return this.items;
   }

   protected final UserFetcher getUserFetcher() {
      return this.userFetcher;
   }

   protected final ViewGroup getRootView() {
      return this.rootView;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
