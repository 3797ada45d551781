/*
 * Shows the messages with one partner that match a search word, reading them from a local
 * MessageRepository 20 rows at a time into a list with a match-count header and a footer progress
 * bar. Each search takes a page, finds senders missing from usersById, and loads their profiles
 * with a loader. A callback then drops messages of users who have left, deletes those users'
 * stored messages, and appends highlighted copies of new messages to both messages and the
 * adapter. The fields loading, finished and loadedCount are shared by search, the scroll listener,
 * swipe refresh and the retry button to decide whether another page may load and from which
 * offset. onCreate reads the intent extras and builds the list, header and footer before the first
 * search, because the search paths update those views.
 */
package jp.garlero.ui.activity.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.messagesearch.MessageSearchDetailAdapter;

import app.base.BaseActivity;

import app.database.MessageRepository;

import app.dialog.ErrorDialogBuilder;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.loader.UsersByIdLoader;

import mail.MailMessage;

import app.model2.UserProfile;

import app.model3.ImageSize;

import screen.ScreenType;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.garlero.R;
import jp.garlero.service.MailListManager;

public final class MessageSearchDetailActivity extends BaseActivity {

 /**
  * Holds createIntent; the null argument fills the marker parameter of the public constructor.
  */
 public static final IntentFactory intentFactory = new IntentFactory(null);

 /**
  * Filled lazily by _$_findCachedViewById; a null lookup is stored too, so a missing view stays
  * null.
  */
 private HashMap viewCache;
 /**
  * Highlighted copies already shown, kept beside the adapter's items; used to skip duplicate ids
  * and to test for an empty result.
  */
 private List<MailMessage> messages = new ArrayList();
 private MessageRepository messageDao;
 private MessageSearchDetailAdapter adapter;
 private String searchWord;
 /**
  * The header is only added when this is above zero; the extra defaults to 0.
  */
 private Integer matchedNum;
 /**
  * Is -1 when the intent has no partner_id, which makes search show the retry area instead of
  * querying.
  */
 private Long partnerId;
 private ViewGroup footerView;
 /**
  * Handed to the adapter and filled from the "user" extra and by loadUsers; senders already
  * present here are not loaded again.
  */
 private final Map<Long, UserProfile> usersById = new LinkedHashMap();
 /**
  * True from prepareSearch until the callback runs or the retry area is shown; while set, scroll
  * paging and swipe refresh are ignored.
  */
 private boolean loading;
 /**
  * Set after a page shorter than 10 rows or when the retry area is shown; it stops the scroll
  * listener from asking for more.
  */
 private boolean finished;
 /**
  * Offset of the next page; reset to 0 for a full reload.
  */
 private int loadedCount;

 private final boolean isFinished() {
  return this.finished;
 }

 private final boolean isLoading() {
  return this.loading;
 }

 // Loads the profiles of the given users; users who have left are reported back to the callback.
 private final void loadUsers(List<Long> list, SearchCallback searchCallback) {
  // With no ids the callback runs at once with success and no left users, and no loader starts.
  if (list.isEmpty()) {
   if (searchCallback != null) {
    searchCallback.onResult(true, CollectionsKt.emptyList());
    return;
   }
   return;
  }
  // Loader id 19 is restarted, so any earlier loader with that id is replaced.
  LoaderManager.getInstance(MessageSearchDetailActivity.this).restartLoader(19, null, new LoaderManager.LoaderCallbacks<UsersByIdLoader.Result>() {
   @Override
   public Loader<UsersByIdLoader.Result> onCreateLoader(int id, Bundle bundle) {
    // The ids are copied into a fresh list handed to the loader.
    ArrayList<Long> userIds = new ArrayList<>();
    userIds.addAll(list);
    return new UsersByIdLoader(MessageSearchDetailActivity.this, userIds, ImageSize.MEDIUM, 1);
   }

   @Override
   public void onLoadFinished(Loader<UsersByIdLoader.Result> loader, UsersByIdLoader.Result result) {
    Intrinsics.checkParameterIsNotNull(loader, "loader");
    // Once the activity is destroyed, the result is dropped and the callback is not called.
    if (MessageSearchDetailActivity.this.isDestroyed()) {
     return;
    }
    // The loader is destroyed after its result arrives, so a finished result is not kept and
    // delivered again.
    LoaderManager.getInstance(MessageSearchDetailActivity.this).destroyLoader(loader.getId());
    if (result != null && result.succeeded) {
     ArrayList arrayList = new ArrayList();
     // Users who have left are only collected for the callback; every other profile is stored
     // under its id. For example, profiles 5 (left) and 7 report [5] and cache 7.
     for (UserProfile userProfile : result.users) {
      if (userProfile.isLeave()) {
       arrayList.add(userProfile.id);
      } else {
       Map map = MessageSearchDetailActivity.this.usersById;
       Long userId = userProfile.id;
       Intrinsics.checkExpressionValueIsNotNull(userId, "it.id");
       Intrinsics.checkExpressionValueIsNotNull(userProfile, "it");
       map.put(userId, userProfile);
      }
     }
     SearchCallback callback = searchCallback;
     if (callback != null) {
      callback.onResult(true, arrayList);
      return;
     }
     return;
    }
    // A null or failed result is reported as failure with an empty id list.
    SearchCallback callback = searchCallback;
    if (callback != null) {
     callback.onResult(false, CollectionsKt.emptyList());
    }
   }

   @Override
   public void onLoaderReset(Loader<UsersByIdLoader.Result> loader) {
    Intrinsics.checkParameterIsNotNull(loader, "loader");
   }
  });
 }

 /**
  * Marks a load in progress and hides the retry area. When isFromPtrView is true (the
  * scroll-paging path), the offset and loaded rows are kept so the page appends. Otherwise both
  * list stores are cleared and the offset is reset. The full-screen progress view is shown only if
  * the swipe spinner is not already showing.
  */
 private final void prepareSearch(boolean isFromPtrView) {
  this.loading = true;
  setErrorRetryVisible(false);
  if (!isFromPtrView) {
   this.loadedCount = 0;
   MessageSearchDetailAdapter messageSearchDetailAdapter = this.adapter;
   if (messageSearchDetailAdapter != null) {
    messageSearchDetailAdapter.clear();
   }
   this.messages.clear();
   MessageSearchDetailAdapter messageSearchDetailAdapter2 = this.adapter;
   if (messageSearchDetailAdapter2 != null) {
    messageSearchDetailAdapter2.notifyDataSetChanged();
   }
   SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) _$_findCachedViewById(R.id.swipeLayout);
   Intrinsics.checkExpressionValueIsNotNull(swipeLayout, "swipeLayout");
   if (!swipeLayout.isRefreshing()) {
    View progressFilterView = _$_findCachedViewById(R.id.progressFilterView);
    Intrinsics.checkExpressionValueIsNotNull(progressFilterView, "progressFilterView");
    progressFilterView.setVisibility(View.VISIBLE);
   }
   ViewGroup viewGroup = this.footerView;
   if (viewGroup != null) {
    View progressBar = viewGroup.findViewById(R.id.progressBar);
    if (progressBar != null) {
     progressBar.setVisibility(View.GONE);
    }
   }
  }
 }

 private final View createHeaderView(String word, Integer matchedNum) {
  // Returns null for a null or blank word or a count of zero or less. For example, word "ab" with
  // count 3 gives a header whose text formats both values.
  if (word == null || StringsKt.isBlank(word) || matchedNum == null || matchedNum.intValue() <= 0) {
   return null;
  }
  View inflate = LayoutInflater.from(this).inflate(R.layout.activity_message_search_detail_row_header, null);
  TextView textView = (TextView) inflate.findViewById(R.id.messageNumTv);
  if (textView != null) {
   textView.setText(getString(R.string.message_search_detail_header_text, word, matchedNum));
  }
  return inflate;
 }

 /**
  * Does nothing until onCreate has set messageDao. A search needs a non-blank word of at least two
  * characters and a positive partner id; otherwise the retry area is shown. Showing it also clears
  * the loading flag that prepareSearch set.
  */
 private final void search(String word, Long partnerId, boolean isFromPtrView, boolean hasRetry) {
  MessageRepository messageRepository = this.messageDao;
  if (messageRepository != null) {
   prepareSearch(isFromPtrView);
   if (word != null && !StringsKt.isBlank(word) && word.length() >= 2 && partnerId != null && partnerId.longValue() > 0) {
    if (hasRetry) {
     // forget the cached partner so that its profile is loaded again
     this.usersById.remove(partnerId);
    }
    // Takes up to 20 rows starting at loadedCount; after two full pages the offset is 40.
    List matchedMessages = CollectionsKt.toMutableList(messageRepository.searchMessages(partnerId.longValue(), word, 20, this.loadedCount));
    ArrayList arrayList = new ArrayList();
    Iterator it = matchedMessages.iterator();
    while (it.hasNext()) {
     MailMessage mailMessage = (MailMessage) it.next();
     // Only unknown senders are queued for loading. When all senders are cached, loadUsers gets an
     // empty list and the callback runs immediately.
     if (this.usersById.get(mailMessage.fromId) == null) {
      Long fromId = mailMessage.fromId;
      Intrinsics.checkExpressionValueIsNotNull(fromId, "it.fromId");
      arrayList.add(fromId);
     }
    }
    loadUsers(arrayList, createSearchCallback(word, isFromPtrView, messageRepository, matchedMessages));
    return;
   }
   setErrorRetryVisible(true);
  }
 }

 /**
  * Passing true hides the footer bar and sets finished, which ends paging. Passing false shows the
  * bar and allows further pages.
  */
 private final void setProgressVisible(boolean isVisible) {
  if (isVisible) {
   ViewGroup viewGroup = this.footerView;
   if (viewGroup != null) {
    View progressBar = viewGroup.findViewById(R.id.progressBar);
    if (progressBar != null) {
     progressBar.setVisibility(View.GONE);
    }
   }
   this.finished = true;
  } else {
   ViewGroup viewGroup2 = this.footerView;
   if (viewGroup2 != null) {
    View progressBar2 = viewGroup2.findViewById(R.id.progressBar);
    if (progressBar2 != null) {
     progressBar2.setVisibility(View.VISIBLE);
    }
   }
   this.finished = false;
  }
 }

 /**
  * Showing the retry area also ends loading, marks the list finished and hides all three progress
  * indicators. Hiding it leaves those untouched.
  */
 private final void setErrorRetryVisible(boolean isVisible) {
  if (isVisible) {
   this.loading = false;
   this.finished = true;
   ViewGroup viewGroup = this.footerView;
   if (viewGroup != null) {
    View progressBar = viewGroup.findViewById(R.id.progressBar);
    if (progressBar != null) {
     progressBar.setVisibility(View.GONE);
    }
   }
   _$_findCachedViewById(R.id.progressFilterView).setVisibility(View.GONE);
   SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) _$_findCachedViewById(R.id.swipeLayout);
   Intrinsics.checkExpressionValueIsNotNull(swipeLayout, "swipeLayout");
   swipeLayout.setRefreshing(false);
  }
  View findViewById = findViewById(R.id.view_error_retry_area);
  if (findViewById != null) {
   // 0 and 8 are View.VISIBLE and View.GONE.
   findViewById.setVisibility(isVisible ? 0 : 8);
  }
 }

 /**
  * Header and footer are added before setAdapter, which ListView required on older platform
  * versions. The footer is added as a non-selectable row with its progress bar hidden.
  */
 private final void setupListView() {
  updateHeaderName();
  View createHeaderView = createHeaderView(this.searchWord, this.matchedNum);
  if (createHeaderView != null) {
   ((ListView) _$_findCachedViewById(R.id.listView)).addHeaderView(createHeaderView);
  }
  View popupView = LayoutInflater.from(this).inflate(R.layout.view_list_footer_progress, null);
  ViewGroup viewGroup = popupView instanceof ViewGroup ? (ViewGroup) popupView : null;
  this.footerView = viewGroup;
  if (viewGroup != null) {
   View progressBar = viewGroup.findViewById(R.id.progressBar);
   if (progressBar != null) {
    progressBar.setVisibility(View.GONE);
   }
  }
  ((ListView) _$_findCachedViewById(R.id.listView)).addFooterView(this.footerView, null, false);
   MessageSearchDetailAdapter callback = new MessageSearchDetailAdapter(this, 0, this.usersById);
  this.adapter = callback;
  ListView listView = (ListView) _$_findCachedViewById(R.id.listView);
  Intrinsics.checkExpressionValueIsNotNull(listView, "listView");
  listView.setAdapter(this.adapter);
  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   @Override
   public final void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
    // Positions count header rows, so with one header, position 0 is the header and position 1 is
    // adapter item 0.
    if (position - listView.getHeaderViewsCount() < 0) {
     return;
    }
    int count = listView.getCount();
    int countWithoutHeaders = count - listView.getHeaderViewsCount();
    // Rejects footer taps. For example, with 1 header, 5 items and 1 footer, count is 7 and
    // countWithoutHeaders is 6, so position 6 (the footer) is above 5 and returns.
    if (position > countWithoutHeaders - listView.getFooterViewsCount()) {
     return;
    }
    MessageSearchDetailAdapter messageSearchDetailAdapter = MessageSearchDetailActivity.this.adapter;
    if (messageSearchDetailAdapter != null) {
     MailMessage mailMessage = messageSearchDetailAdapter.getItem(position - listView.getHeaderViewsCount());
     if (mailMessage != null) {
      // When the partner's profile is known, it is put into MailListManager's message cache before
      // the detail screen opens. That screen gets the message id minus one and the search word.
      UserProfile userProfile = MessageSearchDetailActivity.this.usersById.get(Long.valueOf(mailMessage.getPartnerId()));
      if (userProfile != null) {
       MailListManager mailListDataService = MailListManager.getInstance(MessageSearchDetailActivity.this);
       Intrinsics.checkExpressionValueIsNotNull(mailListDataService, "MailListDataService.getInstance(this)");
       Map users = mailListDataService.getMessageCache();
       Intrinsics.checkExpressionValueIsNotNull(users, "MailListDataService.getInstance(this).users");
       users.put(userProfile.id, userProfile);
      }
      MessageSearchDetailActivity messageSearchDetailActivity = MessageSearchDetailActivity.this;
      messageSearchDetailActivity.startActivity(jp.garlero.ui.activity.mail.MailDetailActivity.createIntentWithHighlight(messageSearchDetailActivity, Long.valueOf(mailMessage.getPartnerId()), false, mailMessage.id.longValue() - 1, MessageSearchDetailActivity.this.searchWord));
     }
    }
   }
  });
  ((ListView) _$_findCachedViewById(R.id.listView)).setOnScrollListener(new EndlessScrollListener());
  View findViewById = findViewById(R.id.view_error_retry_area_retry);
  if (findViewById != null) {
   // Retry runs a full reload with hasRetry set, which drops the cached partner so its profile is
   // loaded again.
   findViewById.setOnClickListener(new View.OnClickListener() {
    @Override
    public final void onClick(View view) {
     search(searchWord, partnerId, false, true);
    }
   });
  }
  ((SwipeRefreshLayout) _$_findCachedViewById(R.id.swipeLayout)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
   @Override
   public final void onRefresh() {
    // A pull while a load is running only stops the spinner; otherwise the whole list is reloaded
    // from offset 0.
    if (MessageSearchDetailActivity.this.isLoading()) {
     SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) _$_findCachedViewById(R.id.swipeLayout);
     Intrinsics.checkExpressionValueIsNotNull(swipeLayout, "swipeLayout");
     swipeLayout.setRefreshing(false);
     return;
    }
    search(searchWord, partnerId, false, true);
   }
  });
 }

 /**
  * Prefers the cached profile of partnerId: user id 1 shows the username alone, and others show
  * name and age. Without a profile it falls back to the partner_name extra, and otherwise hides
  * the view but keeps its space. It runs before the first search, so only the "user" extra can
  * supply the profile here.
  */
 private final void updateHeaderName() {
  String name = getIntent().getStringExtra("partner_name");
  UserProfile userProfile = null;
  Long id = this.partnerId;
  if (id != null) {
   userProfile = this.usersById.get(Long.valueOf(id.longValue()));
  }
  if (userProfile != null) {
   AppCompatTextView appCompatTextView = (AppCompatTextView) _$_findCachedViewById(R.id.userNameTv);
   Intrinsics.checkExpressionValueIsNotNull(appCompatTextView, "userNameTv");
   Long userId = userProfile.id;
   appCompatTextView.setText((userId != null && userId.longValue() == 1) ? userProfile.username : getString(R.string.name_and_age_format, new Object[]{userProfile.username, Integer.valueOf(userProfile.getAge())}));
  } else if (name != null) {
   AppCompatTextView appCompatTextView2 = (AppCompatTextView) _$_findCachedViewById(R.id.userNameTv);
   Intrinsics.checkExpressionValueIsNotNull(appCompatTextView2, "userNameTv");
   appCompatTextView2.setText(name);
  } else {
   AppCompatTextView appCompatTextView3 = (AppCompatTextView) _$_findCachedViewById(R.id.userNameTv);
   Intrinsics.checkExpressionValueIsNotNull(appCompatTextView3, "userNameTv");
   appCompatTextView3.setVisibility(View.INVISIBLE);
  }
 }

 /**
  * Builds the handler that finishes a search: it clears the loading state, reports failure, or
  * merges the page in list into the shown results.
  */
 private final SearchCallback createSearchCallback(String word, boolean isFromPtrView, MessageRepository messageRepository, List<? extends MailMessage> list) {
  return new SearchCallback() {
   @Override
   public void onResult(boolean succeeded, List<Long> leaveUserIds) {
    Intrinsics.checkParameterIsNotNull(leaveUserIds, "leaveUserIds");
    // Loading and both spinners are cleared first, so every outcome ends the load.
    MessageSearchDetailActivity.this.loading = false;
    SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) _$_findCachedViewById(R.id.swipeLayout);
    Intrinsics.checkExpressionValueIsNotNull(swipeLayout, "swipeLayout");
    swipeLayout.setRefreshing(false);
    View progressFilterView = _$_findCachedViewById(R.id.progressFilterView);
    Intrinsics.checkExpressionValueIsNotNull(progressFilterView, "progressFilterView");
    progressFilterView.setVisibility(View.GONE);
    if (!succeeded) {
     AlertDialog.Builder createNetworkErrorDialog = ErrorDialogBuilder.createNetworkErrorDialog(MessageSearchDetailActivity.this, null);
     if (createNetworkErrorDialog != null) {
      createNetworkErrorDialog.show();
     }
     // A failed page load keeps the list and the finished flag, so scrolling to the end can
     // request that page again. A failed full load shows the retry area.
     if (!isFromPtrView) {
      setErrorRetryVisible(true);
      return;
     }
     return;
    }
    MessageSearchDetailActivity messageSearchDetailActivity = MessageSearchDetailActivity.this;
    // The offset grows by every row fetched, before rows of left users are removed; a page of 20
    // at offset 0 moves it to 20.
    messageSearchDetailActivity.loadedCount = MessageSearchDetailActivity.this.loadedCount + list.size();
    // a page shorter than 10 means there is nothing more to load
    setProgressVisible(list.size() < 10);
           // drop stored and found messages of users who have left
           for (Long leaveUserId : leaveUserIds) {
            // The loop walks indices from the end, so a removal does not shift rows not yet
            // checked; with 3 rows it visits 2, 1, 0.
            messageRepository.deleteMessagesWithPartner(leaveUserId.longValue());
            int size = list.size() - 1;
            if (size >= 0) {
             int index = size;
             while (true) {
              Long fromId = ((MailMessage) list.get(index)).fromId;
              if (fromId != null && leaveUserId.longValue() == fromId.longValue()) {
               list.remove(index);
              }
              if (index == 0) {
               break;
              }
              index--;
             }
            }
           }
     // Each row is checked against every shown message by id, and duplicates are skipped.
     for (MailMessage mailMessage : list) {
      Iterator it2 = MessageSearchDetailActivity.this.messages.iterator();
      boolean alreadyAdded = false;
      while (true) {
       if (!it2.hasNext()) {
        break;
       }
       Long existingId = ((MailMessage) it2.next()).id;
       if (Intrinsics.areEqual(mailMessage.id, existingId)) {
        alreadyAdded = true;
        break;
       }
      }
      if (alreadyAdded) {
       continue;
      } else {
       Long messageId = mailMessage.id;
       Long fromId = mailMessage.fromId;
       Long toId = mailMessage.toId;
       Integer type = mailMessage.type;
       MessageSearchActivity.Companion companion = MessageSearchActivity.companion;
       String rawMessage = mailMessage.getText();
       Intrinsics.checkExpressionValueIsNotNull(rawMessage, "it.getText()");
       // The copy keeps every field but replaces the text with the highlighted version in the
       // highlight color; extra is set separately after construction.
       MailMessage copy = new MailMessage(messageId, fromId, toId, type, companion.highlightMatches(rawMessage, word, ContextCompat.getColor(MessageSearchDetailActivity.this, R.color.text_highlight_color)), mailMessage.isUnread, mailMessage.isDeleted, mailMessage.getSentDate(), mailMessage.media, mailMessage.presentData, mailMessage.stampData);
       copy.extra = mailMessage.extra;
       MessageSearchDetailActivity.this.messages.add(copy);
       MessageSearchDetailAdapter messageSearchDetailAdapter = MessageSearchDetailActivity.this.adapter;
       if (messageSearchDetailAdapter != null) {
        messageSearchDetailAdapter.add(copy);
       }
      }
     }
    // An empty result after filtering shows the retry area, which also marks the list finished.
    if (MessageSearchDetailActivity.this.messages.isEmpty()) {
     setErrorRetryVisible(true);
    }
    MessageSearchDetailAdapter messageSearchDetailAdapter2 = MessageSearchDetailActivity.this.adapter;
    if (messageSearchDetailAdapter2 != null) {
     messageSearchDetailAdapter2.notifyDataSetChanged();
    }
   }
  };
 }

 /**
  * Looks a view up once by id and serves it from viewCache afterwards.
  */
 public View _$_findCachedViewById(int viewId) {
  if (this.viewCache == null) {
   this.viewCache = new HashMap();
  }
  View hashMap = (View) this.viewCache.get(viewId);
  if (hashMap == null) {
   hashMap = findViewById(viewId);
   this.viewCache.put(viewId, hashMap);
  }
  return hashMap;
 }

 @Override
 protected int getTargetType() {
  // The screen reports ScreenType.NOT_DEFINED.
  return ScreenType.NOT_DEFINED.getValue();
 }

 public final void onClickBackBtn(View view) {
  Intrinsics.checkParameterIsNotNull(view, "view");
  onBackPressed();
 }

 /**
  * Tapping the title bar scrolls the list to the top.
  */
 public final void onClickHeaderView(View view) {
  Intrinsics.checkParameterIsNotNull(view, "view");
  ((ListView) _$_findCachedViewById(R.id.listView)).smoothScrollToPosition(0);
 }

 @Override
 protected void onCreate(Bundle bundle) {
  super.onCreate(bundle);
  // When redirected is set after super.onCreate, no layout is built and no search runs.
  if (redirected) {
   return;
  }
  setContentView(R.layout.activity_message_search_detail);
  this.messageDao = new MessageRepository(this);
  this.searchWord = getIntent().getStringExtra("search_word");
  this.matchedNum = Integer.valueOf(getIntent().getIntExtra("matched_num", 0));
  // Missing extras give a count of 0 and a partner id of -1.
  this.partnerId = Long.valueOf(getIntent().getLongExtra("partner_id", -1));
  Serializable serializableExtra = getIntent().getSerializableExtra("user");
  // An extra that is not a UserProfile is ignored; a valid one seeds usersById so it need not be
  // loaded.
  if (!(serializableExtra instanceof UserProfile)) {
   serializableExtra = null;
  }

  UserProfile userProfile = (UserProfile) serializableExtra;
  if (userProfile != null) {
   Map<Long, UserProfile> map = this.usersById;
   Long id = userProfile.id;
   Intrinsics.checkExpressionValueIsNotNull(id, "user.id");
   map.put(id, userProfile);
  }
  // The views must exist before search, because prepareSearch and the callback touch the footer,
  // swipe layout and progress view.
  setupListView();
  search(this.searchWord, this.partnerId, false, false);
 }

 /**
  * Loads the next page when the end of the list comes into view.
  */
 public final class EndlessScrollListener implements AbsListView.OnScrollListener {
  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
   SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) _$_findCachedViewById(R.id.swipeLayout);
   Intrinsics.checkExpressionValueIsNotNull(swipeLayout, "swipeLayout");
   if (swipeLayout.isRefreshing()) {
    return;
   }
   // totalItemCount includes the header and footer rows. With first 10, visible 12 and total 22,
   // the sum reaches 22 and the next page loads, unless a refresh, a load or the finished state
   // blocks it.
   if (totalItemCount > 0 && !MessageSearchDetailActivity.this.messages.isEmpty() && firstVisibleItem + visibleItemCount >= totalItemCount && !MessageSearchDetailActivity.this.isLoading() && !MessageSearchDetailActivity.this.isFinished()) {
    MessageSearchDetailActivity.this.search(MessageSearchDetailActivity.this.searchWord, MessageSearchDetailActivity.this.partnerId, true, false);
   }
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int scrollState) {
  }
 }

 /**
  * Receives whether profile loading succeeded and the ids of users who have left; on failure the
  * list is empty.
  */
 public interface SearchCallback {
  void onResult(boolean succeeded, List<Long> leaveUserIds);
 }

 public static final class IntentFactory {
  private IntentFactory() {
  }

  public IntentFactory(DefaultConstructorMarker marker) {
   this();
  }

  /**
   * Writes the extras that onCreate reads under the same keys; the "user" extra is added only for
   * a non-null profile.
   */
  public final Intent createIntent(Context context, String searchWord, int matchedNum, long partnerId, String partnerName, UserProfile userProfile) {
   Intrinsics.checkParameterIsNotNull(context, "context");
   Intent intent = new Intent(context, MessageSearchDetailActivity.class);
   intent.putExtra("search_word", searchWord);
   intent.putExtra("matched_num", matchedNum);
   intent.putExtra("partner_id", partnerId);
   intent.putExtra("partner_name", partnerName);
   if (userProfile != null) {
    intent.putExtra("user", userProfile);
   }
   return intent;
  }
 }
}
