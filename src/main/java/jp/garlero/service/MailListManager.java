/*
 * Loads, caches and edits the mail-list page for each folder. loadMails reads up to 10 latest
 * messages from MessageRepository and collects the partners missing from userCache.
 * loadMissingMessages fetches those partners through a LoaderManager loader, and its callback runs
 * applyLoadedMessages. That method drops partners who have left, removes duplicates on a paging
 * load, inserts the header and ad rows, and stores the page through setPageItems, which notifies
 * the single MailServiceListener. The read, remove and favorite methods then change the stored
 * page and the repositories in place.
 */
package jp.garlero.service;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.FavoriteUserDao;
import app.database.MailFolderStore;
import app.database.MessageRepository;
import app.loader.UsersByIdLoader;
import app.model.UserSession;
import app.model2.UserProfile;
import app.model3.ImageSize;

import folder.MailFolder;

import message.LatestMessage;

import java.util.ArrayList;
import java.util.HashMap;

import jp.garlero.ui.adapter.FolderPagerAdapter;
import jp.garlero.ui.customview.MailListFilterView;
import jp.garlero.util.app.AdMediationPrefs;
import jp.garlero.util.app.CustomApplication;

/**
 * Process-wide singleton holding the list items per folder, the user-profile cache by partner id,
 * and the filter and sort state shared by every mail-list screen.
 */
public class MailListManager {

    private static MailListManager sInstance;
    /**
     * instanceCount is static and survives reset(), so a rebuilt manager always gets a version
     * higher than any earlier one.
     */
    private static int instanceCount = 0;
    private int version;

    private boolean filterApplied = false;
    private MailListFilterView.FilterType filter = MailListFilterView.FilterType.NONE;
    private MailListFilterView.OrderType sortOrder = MailListFilterView.OrderType.NEW;

    private FavoriteUserDao favoriteStore;
    private MessageRepository mailRepository;

    private MailFolderStore folderStore;

    /**
     * The current folder. getFilter, isFavoriteFolder, markAllAsRead, markAsRead and
     * removeMessages all act on it rather than on a folder argument.
     */
    private int folderId = FolderPagerAdapter.MailFolder.ALL.getFolderId();

    /**
     * Keyed by folder id. Each entry is the list last stored by setPageItems, with header and ad
     * rows included.
     */
    private HashMap<Integer, ArrayList<ListItem>> pageItems = new HashMap<Integer, ArrayList<ListItem>>();

    /**
     * Maps a partner id to a profile. loadMissingMessages fills it, clearCache empties it,
     * removeMessages trims it, and getMessageCache hands it out live.
     */
    private HashMap<Long, UserProfile> userCache = new HashMap<Long, UserProfile>();

    /**
     * At most one listener. Every notification is skipped while it is null.
     */
    private MailServiceListener listener;

    private MailListManager(Context context) {
        version = ++instanceCount;
        folderStore = new MailFolderStore(context);
        mailRepository = new MessageRepository(context);
        favoriteStore = new FavoriteUserDao(context);

        // 広告をセット
        setFolders(folderStore.getFolders(-1));
    }

    /**
     * Only the first call's context is used to build the stores; later contexts are ignored until
     * reset() clears the instance.
     */
    public static MailListManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MailListManager(context);
        }
        return sInstance;
    }

    public static void reset() {
        sInstance = null;
    }

    public void setFolders(ArrayList<MailFolder> folders) {
    }

    /**
     * With no ids to fetch, the callback gets success and an empty list at once, with no loader
     * started. Otherwise the loader id is 40,000,000 + folder, so each folder has one slot, and a
     * restart replaces any load still running for that folder.
     */
    private void loadMissingMessages(final ArrayList<Long> userIds, final int folder, final int offset, final AppCompatActivity activity,  final IdsLoadCallback callback) {
        if (userIds.size() > 0) {
            LoaderManager.getInstance(activity)
                    .restartLoader(100000 * 400 + folder, null, new LoaderManager.LoaderCallbacks<UsersByIdLoader.Result>() {

                        @NonNull
                        @Override
                        public Loader<UsersByIdLoader.Result> onCreateLoader(int id, @Nullable Bundle args) {
                            // Asks for the missing partners with MEDIUM images, the 120-pixel
                            // size.
                            return new UsersByIdLoader(activity, userIds, ImageSize.MEDIUM, 1);
                        }

                        @Override
                        public void onLoadFinished(@NonNull Loader<UsersByIdLoader.Result> loader, UsersByIdLoader.Result result) {
                            // The loader is destroyed as soon as it delivers, so a later restart
                            // starts a fresh load instead of redelivering this result.
                            LoaderManager.getInstance(activity).destroyLoader(loader.getId());

                            // On failure the listener gets reportError=true, and the caller gets
                            // an empty outdated list, so no items are removed.
                            if (!result.succeeded) {
                                if (listener != null) {
                                    listener.onPageLoading(folder, true, offset);
                                }

                                callback.onIdsLoaded(false, new ArrayList<>());
                                return;
                            }

                            // Users who have left are reported back as outdated and kept out of
                            // the cache. Every other user is cached so later reloads skip fetching
                            // them.
                            ArrayList<Long> outdatedIds = new ArrayList<>();
                            for (UserProfile user : result.users) {
                                if(user.isLeave()) { // 退会ユーザーのIDを集める
                                    outdatedIds.add(user.id);
                                } else {
                                    // ユーザー情報をストア
                                    userCache.put(user.id, user);
                                }
                            }

                            // Success, together with the ids of partners who have left, lets
                            // applyLoadedMessages delete those partners' messages.
                            callback.onIdsLoaded(true, outdatedIds);
                        }

                        @Override
                        public void onLoaderReset(@NonNull Loader<UsersByIdLoader.Result> loader) {

                        }
                    });
        } else {
            // Only the empty branch checks callback for null; loadMails always passes one.
            if (callback != null) {
                callback.onIdsLoaded(true, new ArrayList<>());
            }
        }
    }


    /**
     * Runs after the profile fetch. removeOutdated is the fetch's success flag passed in by
     * loadMails. Both removal loops drop only the first matching item for each id.
     */
    private void applyLoadedMessages(final ArrayList<ListItem> items, final boolean moreLoading, final int folder, final boolean removeOutdated, final ArrayList<Long> outdatedIds) {
        // For each partner who has left, every stored message with them is deleted from the
        // repository first, and then their row is dropped from the new batch.
        for (Long deleteUserId : outdatedIds) {
            mailRepository.deleteMessagesWithPartner(deleteUserId);

            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);

                // Skips header and ad rows, which carry no message.
                if (item == null || item.type != ItemType.MESSAGE || item.message == null) {
                    continue;
                }

                // Long.equals compares values, so ids boxed in different places still match.
                if (item.message.partnerId.equals(deleteUserId)) { // 退会ユーザーのメッセージは削除する
                    items.remove(i);
                    break;
                }
            }
        }

        // 重複したメッセージを削除
        if (moreLoading) {
            // On a paging load, a partner already on the stored page may come back in the next
            // batch. The new row is dropped so each partner shows once. For example, stored [5, 8]
            // and batch [8, 9] leave the batch as [9].
            ArrayList<Long> ids = new ArrayList<Long>();

            for (ListItem item : getPageItems(folder)) {
                if (item.type != ItemType.MESSAGE)
                    continue;

                if (item.message == null)
                    continue;

                ids.add(item.message.partnerId);
            }

            ArrayList<Long> insertIds = new ArrayList<Long>();

            for (ListItem item : items) {
                if (item.type != ItemType.MESSAGE)
                    continue;

                if (item.message == null)
                    continue;

                insertIds.add(item.message.partnerId);
            }

            ArrayList<Long> duplicateIds = new ArrayList<Long>();

            // メッセージが重複しているIDを取得
            for (Long insertId : insertIds) {
                if (ids.contains(insertId)) {
                    duplicateIds.add(insertId);
                }
            }

            // 重複しているメッセージを削除
            for (Long duplicateId : duplicateIds) {

                for (int j = 0; j < items.size(); j++) {
                    ListItem item = items.get(j);

                    if (item == null || item.type != ItemType.MESSAGE || item.message == null) {
                        continue;
                    }

                    if (item.message.partnerId.equals(duplicateId)) {
                        items.remove(j);
                        break;
                    }
                }
            }
        }

        // Counts the ad rows inserted below. Subtracting it from the size gives the number of
        // message rows reported to the listener.
        int messageCount = 0;

        if (moreLoading) {
            // Batch of 8 messages: an ad is appended, giving 9 items, and 9 - 1 = 8 new messages
            // are reported.
            if (items.size() > 5 && !CustomApplication.isSupported()) {
                items.add(ListItem.newNendAd());
                messageCount++;
            }

            // The new batch, with any ad, is appended to the page's existing list. Only the
            // batch's messages are counted.
            ArrayList<ListItem> listItems = getPageItems(folder);
            // Changes the stored list in place; setPageItems then puts the same list object back.
            listItems.addAll(items);
            setPageItems(folder, listItems, items.size() - messageCount, removeOutdated);
        } else {
            // First page of 10 messages: the trailing ad makes 11 items, the ad at index 1 makes
            // 12, and the header makes 13. The reported count is 13 - 2 - 1 = 10. The trailing ad
            // is added before the index-1 insert, so the "> 5" test counts messages only.
            if (!items.isEmpty() && !CustomApplication.isSupported()) {
                // The outer isEmpty test is needed because add(1, ...) on an empty list throws
                // IndexOutOfBoundsException. With one message, the insert at index 1 appends, and
                // the header then gives [header, message, ad].
                if (items.size() > 5) {
                    items.add(ListItem.newNendAd()); // 広告を追加
                    messageCount++;
                }

                // After the header goes in at index 0, this ad ends up at index 2, just below the
                // first message.
                items.add(1, ListItem.newNendAd());
                messageCount++;
            }

            // The header is always at index 0, even on an empty page. It is excluded from the
            // count by the extra "- 1".
            items.add(0, ListItem.newHeader()); // ヘッダーを追加
            setPageItems(folder, items, items.size() - messageCount - 1, removeOutdated);
        }
    }

    /**
     * Replaces the page's whole list. removeMessages passes -1 as messageCount.
     */
    public void setPageItems(int page, ArrayList<ListItem> items, int messageCount, boolean removeOutdated) {
        // Replaces any earlier list for the page. Callers that pass the stored list back, such as
        // the paging path and removeMessages, keep the same object.
        pageItems.put(page, items);

        if (listener != null) {
            listener.onPageUpdated(page, messageCount, removeOutdated);
        }
    }

    /**
     * With a null activity the order is only stored, and it takes effect on the next reload.
     */
    public void setSortOrder(MailListFilterView.OrderType sortOrder, int page, AppCompatActivity activity) {
        this.sortOrder = sortOrder;

        if (activity != null) {
            // page is passed to loadMails as its folder argument, and the load starts fresh from
            // offset 0.
            loadMails(page, false, 0, activity);
        }
    }

    /**
     * Same as setSortOrder, for the filter: with a null activity it is only stored.
     */
    public void applyFilter(MailListFilterView.FilterType filter, AppCompatActivity activity) {
        this.filter = filter;

        if (activity != null) {
            // Reloads the current folder, starting from offset 0.
            loadMails(getFolderId(), false, 0, activity);
        }
    }

    /**
     * Only items of the current folder are zeroed in memory. Cached lists of other folders keep
     * their old counts until reloaded.
     */
    public void markAllAsRead() {
        // 未読メールを全て既読にする
        mailRepository.markAllAsRead();

        // getPageItems gives null for a folder never stored, so this needs an earlier load of the
        // current folder.
        for (ListItem item : getPageItems(getFolderId())) {
            if (item.type != ItemType.MESSAGE) {
                continue;
            }

            if (item.message == null) {
                continue;
            }

            item.message.unreadCount = 0;
        }
    }

    public void markAsRead(ArrayList<Long> userIds, boolean starred) {
        for (long userId : userIds) {
            // Every matching row of the current folder's page is updated, and the repository call
            // repeats for each matching row.
            for (ListItem item : getPageItems(getFolderId())) {
                if (item.type != ItemType.MESSAGE) {
                    continue;
                }

                if (item.message == null) {
                    continue;
                }

                // partnerId is unboxed here, so this compares values, not Long references.
                if (item.message.partnerId != userId) {
                    continue;
                }

                // starred switches the repository call to marking that partner's messages unread
                // instead of read.
                if (starred) {
                    mailRepository.markPartnerMessagesUnread(userId);
                } else {
                    mailRepository.markReadWithPartner(userId);
                }

                int count = 0;

                // A starred partner's unread count becomes countReceivedFrom for that partner. An
                // unstarred one gets 0.
                if (starred) {
                    // Requires UserSession.getCachedUser() to be non-null.
                    count = mailRepository.countReceivedFrom(UserSession.getCachedUser().id, userId);
                }

                item.message.unreadCount = count;
            }
        }
    }


    /**
     * The page argument is passed on as the offset. With moreLoading false the query still starts
     * at 0, and the value only reaches onPageLoading.
     */
    public void setFolder(int id, int page, AppCompatActivity activity) {
        // The id is stored before loading, so isFavoriteFolder and getFilter already see the new
        // folder during loadMails.
        this.folderId = id;

        if (activity != null) {
            loadMails(id, false, page, activity);
        }
    }

    public void resetFilters(int page, AppCompatActivity activity) {
        // Restores the three values isAnyFilterOn compares against, then reloads with page passed
        // as the folder argument.
        this.filterApplied = false;
        this.filter = MailListFilterView.FilterType.NONE;
        this.sortOrder = MailListFilterView.OrderType.NEW;

        if (activity != null) {
            loadMails(page, false, 0, activity);
        }
    }

    public void clearCache() {
        // After this, the next loadMails refetches the profile of every partner on the page, since
        // none is cached.
        userCache.clear();
    }

    public void removeMessages(ArrayList<Long> userIds) {
        // 1L boxes to Long, so remove(Object) takes out the value 1 and not index 1. This changes
        // the caller's list.
        userIds.remove(1L); // ID 1 は対象外

        for (long userId : userIds) {
            int deleteIndex = -1;

            // Finds only the first matching row in the current folder's page, comparing ids by
            // value.
            for (int i = 0; i < getPageItems(getFolderId()).size(); i++) {
                ListItem item = getPageItems(getFolderId()).get(i);

                if (item == null || item.type != ItemType.MESSAGE || item.message == null) {
                    continue;
                }

                if (item.message.partnerId.longValue() == userId) {
                    deleteIndex = i;
                    break;
                }
            }

            // Repository messages are deleted only for partners found in the current folder's
            // page. The listener is told removeOutdated=true with count -1.
            if (deleteIndex >= 0) {
                ArrayList<ListItem> items = getPageItems(getFolderId());
                items.remove(deleteIndex);
                // The listener is notified once for each partner removed.
                setPageItems(getFolderId(), items, -1, true);

                // userId autoboxes to Long, so it matches the cache key.
                userCache.remove(userId);

                mailRepository.deleteMessagesWithPartner(userId);
            }
        }
    }

    /**
     * A fresh load (moreLoading false) always queries from offset 0 and first tells the listener
     * the page is cleared. Pages are 10 messages.
     */
    public void loadMails(final int folder, final boolean moreLoading, final int offset, final AppCompatActivity activity) {
        if (listener != null) {
            listener.onPageLoading(folder, false, offset);
        }

        if (!moreLoading) {
            if (listener != null) {
                listener.onPageCleared(folder);
            }
        }

        ArrayList<LatestMessage> messages = new ArrayList<>();

        // When the current folder is the favorite folder and no favorites exist, the query is
        // skipped. The page then ends up holding only the header, with a count of 0. The favorite
        // test uses the folderId field, not the folder argument.
        if (!isFavoriteFolder() || !favoriteStore.getFavoriteUserIds().isEmpty()) {
            // Passes the current user id, a page size of 10, an offset of 0 on a fresh load, the
            // favorite ids only in the favorite folder, and then the filter, sort order and
            // folder.
            messages = mailRepository.listFilteredLatestMessages(UserSession.getCachedUser().id, 10, moreLoading ? offset : 0, isFavoriteFolder() ? favoriteStore.getFavoriteUserIds() : new ArrayList<Long>(), getFilter(), getSortOrder(), Integer.valueOf(folder));
        }

        final ArrayList<Long> userIds = new ArrayList<Long>();
        final ArrayList<ListItem> items = new ArrayList<ListItem>();

        // Every message becomes an item. Only partners missing from the cache are fetched.
        for (LatestMessage message : messages) { // キャッシュにないユーザーのIDを集める
            // A partner is fetched only when not cached. A cached profile is reused on every later
            // load until clearCache or removeMessages drops it.
            if (userCache.get(message.partnerId) == null) {
                userIds.add(message.partnerId);
            }

            items.add(new ListItem(message, ItemType.MESSAGE));
        }

        // The lambda captures items, so applyLoadedMessages edits and stores this same list once
        // the loader finishes, which may be after loadMails has returned.
        loadMissingMessages(userIds, folder, offset, activity, (success, outdatedIds) -> applyLoadedMessages(items, moreLoading, folder, success, outdatedIds));
    }

    public int getFolderId() {
        return folderId;
    }

    /**
     * Changes each time the manager is rebuilt after reset() or new mail is stored, so lists built
     * before know to reload.
     */
    public int getVersion() {
        return version;
    }

    /** New mail was stored: the lists reload when next shown. */
    public void bumpVersion() {
        // Shares the static counter with the constructor, so versions stay unique across resets.
        version = ++instanceCount;
    }

    /**
     * Derived only from the current folder. The filter field does not affect the result.
     */
    public MailListFilterView.FilterType getFilter() {
        return getFolderId() == FolderPagerAdapter.MailFolder.ALREADY_WINKED_OR_MAILED_CALLED.getFolderId() ? MailListFilterView.FilterType.ALREADY_WINKED_OR_MAILED_OR_CALLED : MailListFilterView.FilterType.NONE;
    }

    public boolean isFavoriteFolder() {
        return getFolderId() == FolderPagerAdapter.MailFolder.FAVORITE.getFolderId();
    }

    public long getLastId() {
        // Asks the repository on every call; nothing is cached here.
        return mailRepository.getMaxMessageId();
    }

    public int getMailCount(int folder) {
        // The favorite list and the filter come from the current folder, while the folder argument
        // selects the count, the same split as in loadMails.
        return mailRepository.countLatestMessages(UserSession.getCachedUser().id, isFavoriteFolder() ? favoriteStore.getFavoriteUserIds() : new ArrayList<Long>(), getFilter(), folder);
    }

    /**
     * Null for a page that has never been set.
     */
    public ArrayList<ListItem> getPageItems(int page) {
        return pageItems.get(page);
    }

    public MailListFilterView.OrderType getSortOrder() {
        return sortOrder;
    }

    /**
     * Returns the live map, so callers' changes affect the manager's cache.
     */
    public HashMap<Long, UserProfile> getMessageCache() {
        return userCache;
    }

    /**
     * True when any of filterApplied, filter or sortOrder differs from its value after
     * resetFilters.
     */
    public boolean isAnyFilterOn() {
        return filterApplied || filter != MailListFilterView.FilterType.NONE || sortOrder != MailListFilterView.OrderType.NEW;
    }

    public boolean isFavorite(long userId) {
        // Reads the favorite ids from the store on every call; contains autoboxes userId to Long.
        return favoriteStore.getFavoriteUserIds().contains(userId);
    }

    /**
     * Wraps the callback so that a null callback is allowed.
     */
    public void addFavorite(FragmentActivity activity, long userId, String userHandle, FavoriteUserManager.InsertCallback callback) {
        FavoriteUserManager.INSTANCE.insertFavoriteUser(activity,
                favoriteStore, userId, userHandle,
                new FavoriteUserManager.InsertCallback() {
                    @Override
                    public void onStarted() {
                        if (callback != null) {
                            callback.onStarted();
                        }
                    }

                    @Override
                    public void onFinished(boolean success) {
                        if (callback != null) {
                            callback.onFinished(success);
                        }
                    }
                });
    }

    public void removeFavorite(FragmentActivity activity, long userId, String userHandle, FavoriteUserManager.AutoDeleteCallback callback) {
        // Unlike addFavorite, the callback is passed on as it is, without a wrapper.
        FavoriteUserManager.INSTANCE.deleteFavoriteUser(activity, favoriteStore, userId, userHandle, callback);
    }

    public void setListener(MailServiceListener listener) {
        // Replaces any previous listener; passing null stops all notifications.
        this.listener = listener;
    }

    /**
     * The list code treats every type other than MESSAGE as a row without a message.
     */
    public enum ItemType {
        HEADER,
        MESSAGE,
        RECTANGLE_AD_NEND,
        RECTANGLE_AD_APP_LOVIN_MAX,
    }

    /**
     * Called once per load. A success flag of false always comes with an empty list.
     */
    public interface IdsLoadCallback {

        void onIdsLoaded(boolean success, ArrayList<Long> outdatedIds);
    }

    /**
     * On a fresh load the order is onPageLoading, then onPageCleared, then onPageUpdated once the
     * profiles arrive. A failed fetch adds a second onPageLoading with reportError true before the
     * update.
     */
    public interface MailServiceListener {

        void onPageLoading(int page, boolean reportError, int offset);

        /**
         * messageCount excludes header and ad rows. It is -1 after removeMessages.
         */
        void onPageUpdated(int page, int messageCount, boolean removeOutdated);

        void onPageCleared(int page);
    }

    /**
     * message is non-null only for MESSAGE items. Header and ad rows carry null.
     */
    public static class ListItem {

        public LatestMessage message;
        public ItemType type;

        public ListItem(LatestMessage message, ItemType type) {
            this.message = message;
            this.type = type;
        }

        /**
         * Always gives an ad row of type RECTANGLE_AD_NEND with no message.
         */
        public static ListItem newNendAd() {
            AdMediationPrefs.instance.getRectangleMediation();
            ItemType type = ItemType.RECTANGLE_AD_NEND;
            return new ListItem(null, type);
        }

        public static ListItem newHeader() {
            return new ListItem(null, ItemType.HEADER);
        }

    }

}
