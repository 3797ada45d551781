/*
 * Searches mail conversations by keyword and lists matching partners ten at a time in the list
 * that SearchListFragment manages. A fresh search runs SearchMailTask on the thread pool, stores
 * its (partner id, match count) pairs in results, and then shows a page. An append skips the task
 * and reads the next slice at the current offset. Each page reads the latest message per partner
 * from MessageRepository and asks the base class to load any partner profiles not yet cached. In
 * the callback it drops partners who left, advances the offset and adds one MESSAGE row per
 * partner, with a HEADER row on top on a fresh search.
 */
package app.ui.search;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.database.MessageRepository;
import app.model2.UserProfile;
import app.ui.messagesearch.SearchMailAdapter;
import app.ui.messagesearch.SearchMailAdapter.SearchMailEntity;
import app.ui.messagesearch.SearchMailAdapter.SearchMailEntity.SearchMailMessageEntity;
import app.ui.messagesearch.SearchMailAdapter.ViewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.garlero.R;
import jp.garlero.ui.activity.mail.MessageSearchDetailActivity;

import message.LatestMessage;

import task.SearchMailTask;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class MailSearchFragment extends SearchListFragment<SearchMailEntity, MessageRepository> {
   /**
    * Running keyword search, kept so cancelLoader can cancel it; the task's listener clears it
    * when the search finishes.
    */
   private SearchMailTask searchTask;
   private HashMap mailCache;
   /**
    * Every match from the last search as (partner user id, match count), in task order. offset
    * indexes into it, and its size is the total the adapter shows. Each fresh search replaces it
    * rather than merging.
    */
   private List<Pair<Long, Integer>> results = new ArrayList<>();

   /**
    * These static accessors let the anonymous task listener and the adapter's count provider reach
    * the private fields and the paging method.
    */
   public static final List getResults(MailSearchFragment $this) {
      return $this.results;
   }

   public static final void appendPage(MailSearchFragment $this, UserProfile currentUser, boolean isAppendOnly, String keyword) {
      $this.appendResults(currentUser, isAppendOnly, keyword);
   }

   public static final void setResults(MailSearchFragment $this, List value) {
      $this.results = value;
   }

   public static final void setSearchTask(MailSearchFragment $this, SearchMailTask value) {
      $this.searchTask = value;
   }

   // Shows the next page of up to ten conversations, skipping partners who left
   private final void appendResults(UserProfile currentUser, boolean isAppendOnly, String keyword) {
      // The fragment may already be detached when this runs after the search task, and
      // getMailService would throw in requireContext without this guard.
      if (!this.isAdded()) {
         return;
      }

      int size = this.results.size();
      int offset = getOffset();
      List<Pair<Long, Integer>> pageList;
      // Takes a slice of at most ten entries from offset. Example: 25 results at offset 20 give
      // subList(20, 25), five entries, and offset 0 gives entries 0 to 9. An offset outside the
      // list gives an empty page. The slice is a view of results, so removals from it later shrink
      // results as well.
      if (offset < 0 || size <= offset) {
         pageList = new ArrayList<>();
      } else {
         pageList = this.results.subList(this.getOffset(), Math.min(this.getOffset() + 10, this.results.size()));
      }

      // The keys keep page order and drop duplicate partner ids, and only the key set is used.
      // Partners missing from the user cache are queued for profile loading.
      Map<Long, Object> latestMessageMap = new LinkedHashMap<>();
      List<Long> unknownUserIds = new ArrayList<>();
      for (Pair<Long, Integer> pair : pageList) {
         latestMessageMap.put(pair.getFirst(), null);
         if (getUserCache().get(pair.getFirst()) == null) {
            unknownUserIds.add(pair.getFirst());
         }
      }

      Map<Long, LatestMessage> latestMessages;
      // The repository is queried on the calling thread, and only when the page has partners. An
      // empty page gets an empty map but still goes through the fetcher, so the loading state is
      // still reset.
      if (!latestMessageMap.keySet().isEmpty()) {
         MessageRepository repository = this.getMailService();
         Long userId = currentUser.id;
         latestMessages = repository.getLatestMessagesByPartners(userId, CollectionsKt.toList(latestMessageMap.keySet()));
      } else {
         latestMessages = MapsKt.emptyMap();
      }

      final List<Pair<Long, Integer>> page = pageList;
      final Map<Long, LatestMessage> messages = latestMessages;
      ResultCallback callback = new ResultCallback() {
         @Override
         public void onResult(boolean success, List<Long> leaveUserIds) {
            // The profile load is asynchronous, so the fragment may be detached by the time this
            // callback runs.
            if (!MailSearchFragment.this.isAdded()) {
               return;
            }

            SearchListFragment fragment = MailSearchFragment.this;
            // A page shorter than ten means the end of results was reached, so the footer spinner
            // is hidden and scroll paging stops. The size is measured before left partners are
            // removed.
            MailSearchFragment.this.setProgressHidden(page.size() < 10);

            // For each partner that the profile load reported as left, the stored messages are
            // deleted and that partner's first pair is removed from the page, and so from results.
            Iterator<Long> iterator = leaveUserIds.iterator();
            while (iterator.hasNext()) {
               long userId = iterator.next().longValue();
               getMailService().deleteMessagesWithPartner(userId);
               int endIndex = page.size();
               for (int i = 0; i < endIndex; i++) {
                  if (userId == page.get(i).getFirst().longValue()) {
                     page.remove(i);
                     break;
                  }
               }
            }

            // The offset moves by the page size after left users are removed from results, so
            // the entries that shift into their places are read next.
            fragment.setOffset(fragment.getOffset() + page.size());

            // Partners with no latest message get no row. For the others, the current MESSAGE rows
            // are scanned by user id so that a partner who is already listed is not added again.
            for (Pair<Long, Integer> pair : page) {
               LatestMessage latestMessage = messages.get(pair.getFirst());
               if (latestMessage != null) {
                  List<SearchMailEntity> messageItems = new ArrayList<>();
                  for (SearchMailEntity entity : MailSearchFragment.this.getItems()) {
                     if (entity.getType() == ViewType.MESSAGE) {
                        messageItems.add(entity);
                     }
                  }
                  List<SearchMailMessageEntity> messageEntities = new ArrayList<>();
                  for (SearchMailEntity entity : messageItems) {
                     SearchMailMessageEntity messageEntity = entity.getMessage();
                     if (messageEntity != null) {
                        messageEntities.add(messageEntity);
                     }
                  }
                  boolean alreadyShown = false;
                  for (SearchMailMessageEntity messageEntity : messageEntities) {
                     if (pair.getFirst().longValue() == messageEntity.getUserId()) {
                        alreadyShown = true;
                        break;
                     }
                  }
                  if (!alreadyShown) {
                     SearchMailEntity entity = new SearchMailEntity(ViewType.MESSAGE,
                           new SearchMailMessageEntity(pair.getFirst().longValue(), latestMessage,
                           pair.getSecond().intValue()));
                     // Each new row is added to both items and the adapter so the two lists stay
                     // in step.
                     MailSearchFragment.this.getItems().add(entity);
                     ArrayAdapter<SearchMailEntity> adapter = MailSearchFragment.this.getAdapter();
                     if (adapter != null) {
                        adapter.add(entity);
                     }
                  }
               }
            }

            // On a fresh search, the header row goes at index 0 of both items and the adapter,
            // above the first page.
            if (!isAppendOnly) {
               SearchMailEntity header = new SearchMailEntity(ViewType.HEADER, null);
               MailSearchFragment.this.getItems().add(0, header);
               ArrayAdapter<SearchMailEntity> adapter = MailSearchFragment.this.getAdapter();
               if (adapter != null) {
                  adapter.insert(header, 0);
               }
            }
         }
      };
      // Profiles are loaded only for partners not yet cached. The base fetcher resets the loading
      // indicators and handles errors before it calls this callback, and it skips the callback on
      // failure.
      getUserFetcher().fetch(isAppendOnly, keyword, unknownUserIds, callback);
   }

   @Override
   protected void startSearch(String word, UserProfile currentUser, boolean append) {
      if (!this.isAdded()) {
         return;
      }

      // A fresh search runs the task and shows a page when it finishes. An append only reads the
      // next slice of the stored results.
      if (!append) {
         (this.searchTask = new SearchMailTask(this.getMailService(), word, new SearchMailTask.Listener() {
            @Override
            public void onSearchFinished(SearchMailTask.Result result) {
               MailSearchFragment fragment = MailSearchFragment.this;
               List<Pair<Long, Integer>> matches;
               List mutableMatches;
               // A missing result or match list becomes an empty list, which gives an empty page
               // and then the not-found state. The copy is mutable because pages later remove left
               // partners through their sublists.
               if (result == null || (matches = result.getMatches()) == null
                     || (mutableMatches = CollectionsKt.toMutableList(matches)) == null) {
                  mutableMatches = new ArrayList<>();
               }
               setResults(fragment, mutableMatches);
               appendPage(MailSearchFragment.this, currentUser, append, word);
               setSearchTask(MailSearchFragment.this, null);
            }
         })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
      } else {
         this.appendResults(currentUser, append, word);
      }
   }

   @Override
   protected View getFilterProgressView() {
      // This getter and the other view getters below return null until onCreateView has inflated
      // the root view.
      ViewGroup group = this.getRootView();
      return group != null ? group.findViewById(R.id.progressFilterView) : null;
   }

   @Override
   protected SwipeRefreshLayout getSwipeRefreshLayout() {
      ViewGroup group = this.getRootView();
      return group != null ? (SwipeRefreshLayout) group.findViewById(R.id.swipeLayout) : null;
   }

   @Override
   protected void clearResults() {
      super.clearResults();
      // Drops the stored matches so the next fresh search starts from an empty list.
      this.results.clear();
   }

   /**
    * Creates the repository on first use and stores it in the base class. The fragment must be
    * attached, because requireContext throws otherwise.
    */
   protected MessageRepository getMailService() {
      MessageRepository repository = this.getService();
      if (repository == null) {
         repository = new MessageRepository(this.requireContext());
         this.setService(repository);
      }

      return repository;
   }

   @Override
   public void clearCache() {
      // Clears the mail cache map when one has been set.
      if (this.mailCache != null) {
         HashMap cache = this.mailCache;
         if (cache != null) {
            cache.clear();
         }
      }
   }

   @Override
   protected ListView getListView() {
      ViewGroup group = this.getRootView();
      return group != null ? (ListView) group.findViewById(R.id.listView) : null;
   }

   @Override
   protected void cancelLoader() {
      super.cancelLoader();
      // The base class has already destroyed the user loader. The search task is then cancelled
      // with interruption and forgotten.
      if (!this.isAdded()) {
         return;
      }

      AsyncTask task = this.searchTask;
      if (task != null) {
         task.cancel(true);
      }

      this.searchTask = null;
   }

   @Override
   protected int getLoaderId() {
      // Id under which the base class restarts and destroys the user profile loader.
      return 122;
   }

   @Override
   protected TextView getEmptyView() {
      ViewGroup group = this.getRootView();
      return group != null ? (TextView) group.findViewById(R.id.emptyView) : null;
   }

   @Override
   protected View getRetryView() {
      ViewGroup group = this.getRootView();
      return group != null ? group.findViewById(R.id.view_error_retry_area_retry) : null;
   }

   @Override
   protected View getErrorView() {
      ViewGroup group = this.getRootView();
      return group != null ? group.findViewById(R.id.view_error_retry_area) : null;
   }

   @Override
   protected int getPageSize() {
      // The base class treats a list of at most one item (the header alone) as empty. It also
      // pages on scroll only when the list holds more than one row.
      return 1;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }

   @Override
   protected int getLayoutId() {
      return R.layout.fragment_message_search_mail;
   }

   @Override
   protected ArrayAdapter<SearchMailEntity> createAdapter() {
      // The adapter is built once and kept in the base class, so later calls, including the click
      // listener's, return the same adapter that backs the list.
      ArrayAdapter<SearchMailEntity> adapter = this.getAdapter();
      if (adapter == null) {
         FragmentActivity activity = this.requireActivity();
         Map<Long, UserProfile> userCache = this.getUserCache();
         SearchMailAdapter.MatchCountProvider matchCountProvider = new SearchMailAdapter.MatchCountProvider() {
            @Override
            public int getMatchCount() {
               // The total shown by the adapter is the number of partners in the stored results,
               // read again on each call.
               return MailSearchFragment.getResults(MailSearchFragment.this).size();
            }
         };
         adapter = new SearchMailAdapter(activity, 0, userCache, matchCountProvider);
         this.setAdapter(adapter);
      }

      return adapter;
   }

   @Override
   protected AdapterView.OnItemClickListener createItemClickListener() {
      return new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> adapterView, View itemView, int index, long rowId) {
            if (!isAdded()) {
               return;
            }

            ListView listView = getListView();
            // ListView positions include header views, so the index is shifted by the header
            // count. It is then checked against the range that excludes the footer spinner, so a
            // tap on the footer does nothing.
            if (listView != null &&
                index - listView.getHeaderViewsCount() >= 0 && index - listView.getHeaderViewsCount() < listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount()) {
               SearchMailEntity item = MailSearchFragment.this.createAdapter().getItem(index - listView.getHeaderViewsCount());
               if (item != null) {
                  // Only MESSAGE rows open the detail screen, and the header row is ignored.
                  if (item.getType() != ViewType.MESSAGE) {
                     return;
                  }

                  SearchMailMessageEntity messageEntity = item.getMessage();
                  if (messageEntity != null) {
                     Fragment fragment = MailSearchFragment.this;
                     MessageSearchDetailActivity.IntentFactory companion = MessageSearchDetailActivity.intentFactory;
                     Context context = fragment.requireContext();
                     String word = MailSearchFragment.this.getWord();
                     int matchedNum = messageEntity.getMatchedNum();
                     long userId = messageEntity.getUserId();
                     // The partner's profile may be missing from the cache, and then a null
                     // username is passed.
                     UserProfile user = MailSearchFragment.this.getUserCache().get(messageEntity.getUserId());
                     fragment.startActivity(
                        companion.createIntent(
                           context, word, matchedNum, userId, user != null ? user.username : null, MailSearchFragment.this.getUserCache().get(Long.valueOf(messageEntity.getUserId()))
                        )
                     );
                  }
               }

            }
         }
      };
   }
}
