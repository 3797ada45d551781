/*
 * Keeps the local store of favorite user ids in step with a server, through loaders tied to a
 * FragmentActivity: it adds or deletes one user, uploads the newest local ids in bulk, runs a
 * server-side auto delete, and applies id diffs. Two static pieces of state coordinate these
 * calls: pendingUserIds blocks a second request for a user whose request is still running, and
 * busy blocks every single-user request while auto delete runs. Each loader result follows the
 * same path: drop it if the activity is destroyed, destroy the loader, clear the pending or busy
 * mark, write the server ids to the dao, show an error dialog on failure, then call the callback.
 * Diff syncs run on one background thread and report back on the main looper.
 */
package jp.garlero.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.AddFavoriteUsersLoader;
import app.loader.DeleteFavoriteUserLoader;

import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.garlero.R;
import jp.garlero.ui.activity.FavoriteUserListActivity;
import jp.garlero.util.app.CustomApplication;

import app.util2.InquiryMailer;
import app.util2.Logger;

import kotlin.collections.CollectionsKt;

import app.database.FavoriteUserDao;

/**
 * All state lives in static fields, so every caller shares the same guards; the synchronized
 * instance methods all lock on INSTANCE.
 */
public final class FavoriteUserManager {

    /**
     * This is the only instance, since the constructor is private.
     */
    public static final FavoriteUserManager INSTANCE = new FavoriteUserManager();

    /**
     * There is one worker thread, so queued diff syncs run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Ids of users whose insert or delete request is still running
    private static final List<Long> pendingUserIds = new ArrayList<>();

    // Set while the auto delete request is running
    private static boolean busy;

    private FavoriteUserManager() {
    }

    /**
     * Bit 8 of mask means no retry count was given, and 0 replaces whatever value was passed;
     * marker is ignored. For example, refreshFavoriteUsers passes mask 8, so the fetch always
     * starts at retryCount 0.
     */
    public static void refreshFavoriteUsers$default(FavoriteUserManager favoriteUserManager, FragmentActivity activity, FavoriteUserDao dao, IdListCallback callback, int retryCount, int mask, Object marker) {
        if ((mask & 8) != 0) {
            retryCount = 0;
        }
        favoriteUserManager.fetchFavoriteUserList(activity, dao, callback, retryCount);
    }

    /**
     * A null list means there is nothing to sync, so done runs at once on the caller's thread.
     * Otherwise the diff runs on the executor and done runs later on the main thread.
     */
    public final void syncFavoriteUserIdsInBackground(final FavoriteUserDao dao, final List<Long> list, final DoneCallback done) {
        if (list == null) {
            if (done != null) {
                done.onDone();
                return;
            }
            return;
        }
        // If the executor refuses the task, the error is logged and done still runs, so the caller
        // is not left waiting for a completion that will never come.
        try {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    INSTANCE.applyUserIdDiff(dao, list, done);
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
            if (done != null) {
                done.onDone();
            }
        }
    }

    /**
     * Bit 4 of mask drops the done callback, which is how syncFavoriteUserIdsQuietly runs without
     * one.
     */
    public static void syncFavoriteUserIdsInBackground$default(FavoriteUserManager favoriteUserManager, FavoriteUserDao dao, List list, DoneCallback done, int mask, Object marker) {
        if ((mask & 4) != 0) {
            done = null;
        }
        favoriteUserManager.syncFavoriteUserIdsInBackground(dao, list, done);
    }

    // Brings the stored favorite user ids in line with the ids from the server
    private final synchronized void applyUserIdDiff(FavoriteUserDao dao, List<Long> serverFavoriteUserIds, final DoneCallback done) {
        // The local ids are read on the worker thread, under the INSTANCE lock.
        ArrayList<Long> alreadyInsertedUserIds = dao.getFavoriteUserIds();
        ArrayList removedUserIds = new ArrayList();
        // Removed ids are those stored locally but absent from the server list.
        for (Long userId : alreadyInsertedUserIds) {
            if (!serverFavoriteUserIds.contains(userId)) {
                removedUserIds.add(userId);
            }
        }
        ArrayList addedUserIds = new ArrayList();
        // Added ids are those on the server but not stored locally. For example, local [1,2,3] and
        // server [2,3,4] give removed [1] and added [4].
        for (Long userId : serverFavoriteUserIds) {
            if (!alreadyInsertedUserIds.contains(userId.longValue())) {
                addedUserIds.add(userId);
            }
        }
        // Both lists go to the dao in a single call, even when both are empty.
        dao.updateFavorites(addedUserIds, removedUserIds);
        // Done is posted to the main looper so that the callback can touch the UI. It is posted
        // even when nothing changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if (done != null) {
                    done.onDone();
                }
            }
        });
    }

    /**
     * Uploads the newest local ids to the server and hands the ids the server returns to the
     * callback. On failure it shows a blocking dialog whose retry button calls this method again
     * with retryCount one higher.
     */
    public final void fetchFavoriteUserList(final FragmentActivity activity, final FavoriteUserDao dao, final IdListCallback callback, final int retryCount) {
        // Only the 1000 most recent ids are sent.
        final ArrayList<Long> favoriteUserListOrderByLatest = dao.getLatestFavoriteUserIds(1000);
        // With nothing stored locally, no request is made and the callback gets an empty list at
        // once.
        if (favoriteUserListOrderByLatest.isEmpty()) {
            if (callback != null) {
                callback.onIdsLoaded(CollectionsKt.emptyList());
                return;
            }
            return;
        }
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        // Because the loader id is fixed, restartLoader replaces any earlier loader with this id,
        // so a retry supersedes the previous request instead of running beside it.
        loaderManager.restartLoader(144, null, new LoaderManager.LoaderCallbacks<AddFavoriteUsersLoader.AddFavoriteUsersResult>() {
            @Override
            public void onLoadFinished(Loader<AddFavoriteUsersLoader.AddFavoriteUsersResult> loader, AddFavoriteUsersLoader.AddFavoriteUsersResult data) {
                // If the activity is gone, the result is dropped and the callback is never called.
                if (activity.isDestroyed()) {
                    return;
                }
                // Destroying the finished loader stops LoaderManager from delivering its kept
                // result again when the activity reattaches.
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                if (data == null || !data.isSuccess()) {
                    final String title = CustomApplication.appContext.getString(R.string.common_title_error);
                    // Result code 400 picks the message ending in with_other_error. Null data or
                    // any other code picks the plain one; for example, code 500 gives the plain
                    // message.
                    final String message = (data == null || data.getResultCode() != 400) ? CustomApplication.appContext.getString(R.string.migrate_favorite_user_table_to_server_error_message_in_add_all_favorite_list) : CustomApplication.appContext.getString(R.string.migrate_favorite_user_table_to_server_error_message_in_add_all_favorite_list_with_other_error);
                    final String retryLabel = CustomApplication.appContext.getString(R.string.button_common_retry);
                    final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Each retry adds one to the count. Starting from 0, the fourth
                            // failure (retryCount 3) is the first to offer the inquire button.
                            FavoriteUserManager.INSTANCE.fetchFavoriteUserList(activity, dao, callback, retryCount + 1);
                        }
                    };
                    AlertDialog.Builder confirmDialog;
                    // After repeated failures the user can also send an inquiry
                    if (retryCount > 2) {
                        final String inquireLabel = CustomApplication.appContext.getString(R.string.button_common_inquire);
                        confirmDialog = new ConfirmDialog(activity, title, message, retryLabel, inquireLabel, retryListener, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // After the inquiry is sent, the same dialog is rebuilt and
                                // reshown, with this listener as its inquire action again, so the
                                // user stays on it until they tap retry.
                                InquiryMailer.sendInquiry(activity);
                                new ConfirmDialog(activity, title, message, retryLabel, inquireLabel, retryListener, this).setCancelable(false).show();
                            }
                        });
                    } else {
                        confirmDialog = new ConfirmDialogBuilder(activity, title, message, retryLabel, retryListener);
                    }
                    // The dialog cannot be cancelled, so the flow only continues through a button,
                    // and the callback waits for a retry to succeed.
                    confirmDialog.setCancelable(false).show();
                    return;
                }
                // The callback gets the ids returned by the server, not the list that was sent.
                if (callback != null) {
                    callback.onIdsLoaded(data.getIds());
                }
            }

            @Override
            public Loader<AddFavoriteUsersLoader.AddFavoriteUsersResult> onCreateLoader(int id, Bundle args) {
                // The loader uploads the local list captured before restartLoader was called.
                return new AddFavoriteUsersLoader(activity, favoriteUserListOrderByLatest, true);
            }

            @Override
            public void onLoaderReset(Loader<AddFavoriteUsersLoader.AddFavoriteUsersResult> loader) {
            }
        });
    }

    public final boolean hasPendingUserIds() {
        return !pendingUserIds.isEmpty();
    }

    /**
     * The id is boxed so that List.contains compares Long values with equals.
     */
    public final boolean isPendingUserId(long userId) {
        return pendingUserIds.contains(Long.valueOf(userId));
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Asks the server to perform an auto delete and, on success, replaces the local ids with the
     * list the server returns. The request is refused with a toast while any single-user request
     * is pending or another auto delete is running.
     */
    public final synchronized void startAutoDelete(final FragmentActivity activity, final FavoriteUserDao dao, final AutoDeleteCallback callback) {
        if (hasPendingUserIds() || isBusy()) {
            Toast.makeText(activity, CustomApplication.appContext.getString(R.string.update_favorite_user_error_message_in_auto_delete_with_any_user_loading), Toast.LENGTH_LONG).show();
            return;
        }
        // Busy is set before the loader starts, so insertFavoriteUser and deleteFavoriteUser calls
        // made meanwhile return without doing anything.
        busy = true;
        if (callback != null) {
            callback.onStarted();
        }
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        loaderManager.restartLoader(146, null, new LoaderManager.LoaderCallbacks<DeleteFavoriteUserLoader.DeleteFavoriteUserResult>() {
            @Override
            public void onLoadFinished(Loader<DeleteFavoriteUserLoader.DeleteFavoriteUserResult> loader, DeleteFavoriteUserLoader.DeleteFavoriteUserResult data) {
                if (activity.isDestroyed()) {
                    // Unlike the other loaders, this one clears busy even when the activity is
                    // destroyed, so a later screen can start auto delete again.
                    FavoriteUserManager.setBusy(FavoriteUserManager.INSTANCE, false);
                    return;
                }
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                // Busy is cleared before the retry dialog appears, so the retry button's call to
                // startAutoDelete passes the guard.
                FavoriteUserManager.setBusy(FavoriteUserManager.INSTANCE, false);
                boolean updated = false;
                // If the server succeeds but the local write throws, updated stays false. The
                // dialog then gets failedUpdateDb true and shows the database message.
                if (data != null && data.isSuccess()) {
                    try {
                        dao.replaceUserIds(data.getIds());
                        updated = true;
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
                if (!updated) {
                    // The second argument is true only when the server succeeded, so it marks a
                    // failed local write rather than a failed request.
                    FavoriteUserManager.INSTANCE.showRetryDialog(activity, data != null && data.isSuccess(), data != null ? Integer.valueOf(data.getResultCode()) : null, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            FavoriteUserManager.INSTANCE.startAutoDelete(activity, dao, callback);
                        }
                    });
                }
                if (callback != null) {
                    // The callback runs even after the error dialog is shown, and it gets the
                    // server ids whenever data is not null, even on failure.
                    callback.onFinished(updated, data != null ? data.getIds() : null);
                }
            }

            @Override
            public Loader<DeleteFavoriteUserLoader.DeleteFavoriteUserResult> onCreateLoader(int id, Bundle args) {
                // No user id is given for auto delete.
                return new DeleteFavoriteUserLoader(activity, null, true);
            }

            @Override
            public void onLoaderReset(Loader<DeleteFavoriteUserLoader.DeleteFavoriteUserResult> loader) {
                // A reset also clears busy, so a loader torn down before it finishes cannot leave
                // auto delete blocked.
                FavoriteUserManager.setBusy(FavoriteUserManager.INSTANCE, false);
            }
        });
    }

    /**
     * failedUpdateDb picks the database message. Otherwise a result code of 500 picks the
     * other-error message, and any other code, or null as when no data came back, picks the
     * network error message. Cancel has no listener, so it only closes the dialog.
     */
    private final void showRetryDialog(FragmentActivity activity, boolean failedUpdateDb, Integer resultCode, DialogInterface.OnClickListener listener) {
        Context context;
        int messageId;
        if (failedUpdateDb) {
            context = CustomApplication.appContext;
            messageId = R.string.update_favorite_user_error_message_in_auto_delete_with_failed_update_db;
        } else {
            context = CustomApplication.appContext;
            messageId = (resultCode != null && resultCode.intValue() == 500) ? R.string.update_favorite_user_error_message_in_auto_delete_with_other_error : R.string.dialog_common_message_network_err;
        }
        String string = context.getString(messageId);
        new ConfirmDialog(activity, CustomApplication.appContext.getString(R.string.common_title_error), string, CustomApplication.appContext.getString(R.string.button_common_retry), CustomApplication.appContext.getString(R.string.dialog_common_cancel), listener, null).show();
    }

    /**
     * Asks the server to remove one favorite, then stores the full id list the server returns.
     * Calls for an id that is already pending, or made while auto delete is busy, are silently
     * ignored.
     */
    public final synchronized void deleteFavoriteUser(final FragmentActivity activity, final FavoriteUserDao dao, final long userId, final String userName, final AutoDeleteCallback callback) {
        if (isPendingUserId(userId) || isBusy()) {
            return;
        }
        // The id is marked pending before the request, and it is unmarked when the loader finishes
        // or resets.
        pendingUserIds.add(Long.valueOf(userId));
        if (callback != null) {
            callback.onStarted();
        }
        // The loader id is the user id cast to int plus 500000000, for example 42 becomes
        // 500000042. Insert and delete for the same user share this id, but the pending check
        // keeps them from overlapping.
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        // One loader per user id
        loaderManager.restartLoader(((int) userId) + 500000000, null, new LoaderManager.LoaderCallbacks<DeleteFavoriteUserLoader.DeleteFavoriteUserResult>() {
            @Override
            public void onLoadFinished(Loader<DeleteFavoriteUserLoader.DeleteFavoriteUserResult> loader, DeleteFavoriteUserLoader.DeleteFavoriteUserResult data) {
                // When the activity is destroyed, this returns before unmarking the id, so only
                // onLoaderReset clears it.
                if (activity.isDestroyed()) {
                    return;
                }
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                // The id is unmarked before the dialog and the callback, so the user can be acted
                // on again right away.
                FavoriteUserManager.getPendingUserIds(FavoriteUserManager.INSTANCE).remove(Long.valueOf(userId));
                boolean updated = false;
                if (data != null && data.isSuccess()) {
                    try {
                        // On success the server's whole list replaces the local ids, not just the
                        // one deleted row.
                        dao.replaceUserIds(data.getIds());
                        updated = true;
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
                if (!updated) {
                    // Unlike auto delete, a failed delete only shows an OK dialog and offers no
                    // retry.
                    FavoriteUserManager.INSTANCE.showDeleteErrorDialog(activity, userId, userName, data != null && data.isSuccess(), data != null ? Integer.valueOf(data.getResultCode()) : null);
                }
                if (callback != null) {
                    callback.onFinished(updated, data != null ? data.getIds() : null);
                }
            }

            @Override
            public Loader<DeleteFavoriteUserLoader.DeleteFavoriteUserResult> onCreateLoader(int id, Bundle args) {
                // The loader gets this user's id and false as its last argument.
                return new DeleteFavoriteUserLoader(activity, userId, false);
            }

            @Override
            public void onLoaderReset(Loader<DeleteFavoriteUserLoader.DeleteFavoriteUserResult> loader) {
                // A reset unmarks the id, which covers loaders destroyed along with their
                // activity.
                FavoriteUserManager.getPendingUserIds(FavoriteUserManager.INSTANCE).remove(Long.valueOf(userId));
            }
        });
    }

    /**
     * The message comes from a three-by-three choice. A null or empty name picks the nameless
     * strings, user 1 picks the support strings, and any other user picks the strings that include
     * the name. Within each group the order is a failed database write, then result code 500, then
     * the plain message. For example, a non-empty name, user 7 and null data give the plain
     * message with the name.
     */
    private final void showDeleteErrorDialog(FragmentActivity activity, long userId, String userName, boolean failedUpdateDb, Integer resultCode) {
        String string;
        boolean otherError = resultCode != null && resultCode.intValue() == 500;
        if (userName == null || userName.length() == 0) {
            Context context;
            int messageId;
            if (failedUpdateDb) {
                context = CustomApplication.appContext;
                messageId = R.string.update_favorite_user_error_message_in_delete_without_user_name_with_failed_update_db;
            } else if (otherError) {
                context = CustomApplication.appContext;
                messageId = R.string.update_favorite_user_error_message_in_delete_without_user_name_with_other_error;
            } else {
                context = CustomApplication.appContext;
                messageId = R.string.update_favorite_user_error_message_in_delete_without_user_name;
            }
            string = context.getString(messageId);
        } else if (userId == 1) {
            // User 1 is the support account
            Context context = CustomApplication.appContext;
            if (failedUpdateDb) {
                string = context.getString(R.string.update_favorite_user_error_message_in_delete_with_support_name_with_failed_update_db, userName);
            } else if (otherError) {
                string = context.getString(R.string.update_favorite_user_error_message_in_delete_with_support_name_with_other_error, userName);
            } else {
                string = context.getString(R.string.update_favorite_user_error_message_in_delete_with_support_name, userName);
            }
        } else {
            Context context = CustomApplication.appContext;
            if (failedUpdateDb) {
                string = context.getString(R.string.update_favorite_user_error_message_in_delete_with_failed_update_db, userName);
            } else if (otherError) {
                string = context.getString(R.string.update_favorite_user_error_message_in_delete_with_other_error, userName);
            } else {
                string = context.getString(R.string.update_favorite_user_error_message_in_delete, userName);
            }
        }
        // The dialog has no title and a single OK button whose null listener only closes it.
        new ConfirmDialogBuilder(activity, null, string, CustomApplication.appContext.getString(R.string.dialog_common_ok), null).show();
    }

    /**
     * Adds one favorite on the server, then inserts it locally. It does nothing for a pending id
     * or while auto delete is busy. When the local count has reached the limit, it shows the limit
     * dialog without making any request.
     */
    public final synchronized void insertFavoriteUser(final FragmentActivity activity, final FavoriteUserDao dao, final long userId, final String userName, final InsertCallback callback) {
        if (isPendingUserId(userId) || isBusy()) {
            return;
        }
        // For example, 1000 stored ids show the limit dialog, while 999 go ahead with the request.
        if (dao.getFavoriteUserIds().size() >= 1000) {
            buildAndShowOverThresholdDialog(activity, userId, userName);
            return;
        }
        pendingUserIds.add(Long.valueOf(userId));
        if (callback != null) {
            callback.onStarted();
        }
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        // One loader per user id
        loaderManager.restartLoader(((int) userId) + 500000000, null, new LoaderManager.LoaderCallbacks<AddFavoriteUsersLoader.AddFavoriteUsersResult>() {
            @Override
            public void onLoadFinished(Loader<AddFavoriteUsersLoader.AddFavoriteUsersResult> loader, AddFavoriteUsersLoader.AddFavoriteUsersResult data) {
                if (activity.isDestroyed()) {
                    return;
                }
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                FavoriteUserManager favoriteUserManager = FavoriteUserManager.INSTANCE;
                // The id is unmarked before any dialog or callback, as in deleteFavoriteUser.
                FavoriteUserManager.getPendingUserIds(favoriteUserManager).remove(Long.valueOf(userId));
                // 40001: over the favorite limit; sync the server's ids and show the limit dialog
                if ((data != null && data.isSuccess()) || data == null || data.getResultCode() != 40001) {
                    // Success alone is not enough: the user's row must also be inserted locally
                    // afterwards. Otherwise the error dialog is shown and the callback gets false.
                    boolean inserted = data != null && data.isSuccess() && dao.addFavorite(userId) > 0L;
                    // This branch is reached for null data, any success, or a failure whose code
                    // is not 40001. failedUpdateDb is true only when the server succeeded but
                    // addFavorite returned 0 or less.
                    if (!inserted) {
                        favoriteUserManager.showInsertErrorDialog(activity, userId, userName, data != null && data.isSuccess(), data != null ? Integer.valueOf(data.getResultCode()) : null);
                    }
                    if (callback != null) {
                        callback.onFinished(inserted);
                        return;
                    }
                    return;
                }
                // For the limit case, the server ids are applied locally first. The dialog and
                // onFinished(false) run on the main thread only after that diff is done, or at
                // once if the server sent no ids.
                favoriteUserManager.syncFavoriteUserIdsInBackground(dao, data.getIds(), new FavoriteUserManager.DoneCallback() {
                    @Override
                    public void onDone() {
                        FavoriteUserManager.INSTANCE.buildAndShowOverThresholdDialog(activity, userId, userName);
                        if (callback != null) {
                            callback.onFinished(false);
                        }
                    }
                });
            }

            @Override
            public Loader<AddFavoriteUsersLoader.AddFavoriteUsersResult> onCreateLoader(int id, Bundle args) {
                // The loader receives a single-element list holding this user id, with false as
                // its last argument.
                return new AddFavoriteUsersLoader(activity, CollectionsKt.listOf(userId), false);
            }

            @Override
            public void onLoaderReset(Loader<AddFavoriteUsersLoader.AddFavoriteUsersResult> loader) {
                // A reset unmarks the id, so a torn-down loader does not block later requests for
                // this user.
                FavoriteUserManager.getPendingUserIds(FavoriteUserManager.INSTANCE).remove(Long.valueOf(userId));
            }
        });
    }

    /**
     * The title has three cases, like the error dialogs: no name, the support user 1, or any other
     * named user. The message is formatted with the 1000 limit and the title of the list screen.
     * The button opens FavoriteUserListActivity so the user can remove favorites.
     */
    private final void buildAndShowOverThresholdDialog(final FragmentActivity activity, long userId, String userName) {
        String string;
        if (userName == null || userName.length() == 0) {
            string = CustomApplication.appContext.getString(R.string.update_favorite_user_error_title_over_threshold_in_insert_without_user_name);
        } else {
            Context context = CustomApplication.appContext;
            if (userId == 1) {
                string = context.getString(R.string.update_favorite_user_error_title_over_threshold_in_insert_with_support_name, userName);
            } else {
                string = context.getString(R.string.update_favorite_user_error_title_over_threshold_in_insert, userName);
            }
        }
        String listTitle = CustomApplication.appContext.getString(R.string.activity_favorite_user_list_title);
        new ConfirmDialogBuilder(activity, string, CustomApplication.appContext.getString(R.string.update_favorite_user_error_message_over_threshold_in_insert, 1000, listTitle), CustomApplication.appContext.getString(R.string.update_favorite_user_error_btn_label_over_threshold_in_insert, listTitle), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                activity.startActivity(new Intent(activity, FavoriteUserListActivity.class));
            }
        }).show();
    }

    /**
     * Follows the same three-by-three choice as showDeleteErrorDialog, except that the other-error
     * case is result code 400 here, not 500. For example, a failure with code 500 shows the plain
     * insert message.
     */
    private final void showInsertErrorDialog(FragmentActivity activity, long userId, String userName, boolean failedUpdateDb, Integer resultCode) {
        String string;
        boolean otherError = resultCode != null && resultCode.intValue() == 400;
        if (userName == null || userName.length() == 0) {
            Context context;
            int messageId;
            if (failedUpdateDb) {
                context = CustomApplication.appContext;
                messageId = R.string.update_favorite_user_error_message_in_insert_without_user_name_with_failed_update_db;
            } else if (otherError) {
                context = CustomApplication.appContext;
                messageId = R.string.update_favorite_user_error_message_in_insert_without_user_name_with_other_error;
            } else {
                context = CustomApplication.appContext;
                messageId = R.string.update_favorite_user_error_message_in_insert_without_user_name;
            }
            string = context.getString(messageId);
        } else if (userId == 1) {
            // User 1 is the support account
            Context context = CustomApplication.appContext;
            if (failedUpdateDb) {
                string = context.getString(R.string.update_favorite_user_error_message_in_insert_with_support_name_with_failed_update_db, userName);
            } else if (otherError) {
                string = context.getString(R.string.update_favorite_user_error_message_in_insert_with_support_name_with_other_error, userName);
            } else {
                string = context.getString(R.string.update_favorite_user_error_message_in_insert_with_support_name, userName);
            }
        } else {
            Context context = CustomApplication.appContext;
            if (failedUpdateDb) {
                string = context.getString(R.string.update_favorite_user_error_message_in_insert_with_failed_update_db, userName);
            } else if (otherError) {
                string = context.getString(R.string.update_favorite_user_error_message_in_insert_with_other_error, userName);
            } else {
                string = context.getString(R.string.update_favorite_user_error_message_in_insert, userName);
            }
        }
        new ConfirmDialogBuilder(activity, null, string, CustomApplication.appContext.getString(R.string.dialog_common_ok), null).show();
    }

    /**
     * Returns the live shared list, not a copy, and ignores its argument. The loader callbacks
     * unmark ids through it, which reopens the guards.
     */
    public static final List<Long> getPendingUserIds(FavoriteUserManager favoriteUserManager) {
        return pendingUserIds;
    }

    /**
     * Ignores the instance argument and writes the shared static flag.
     */
    public static final void setBusy(FavoriteUserManager favoriteUserManager, boolean value) {
        busy = value;
    }

    /**
     * Mask 8 makes the fetch start with retryCount 0.
     */
    public final void refreshFavoriteUsers(FragmentActivity activity, FavoriteUserDao dao, IdListCallback callback) {
        refreshFavoriteUsers$default(this, activity, dao, callback, 0, 8, null);
    }

    /**
     * Mask 4 drops the done callback, so the sync finishes with no notification.
     */
    public final void syncFavoriteUserIdsQuietly(FavoriteUserDao dao, List<Long> list) {
        syncFavoriteUserIdsInBackground$default(this, dao, list, null, 4, null);
    }

    /**
     * onStarted runs synchronously, and only after the guards pass. onFinished runs only while the
     * activity is alive, and its ids are null when the loader returned no data.
     */
    public interface AutoDeleteCallback {
        void onFinished(boolean success, List<Long> ids);

        void onStarted();
    }

    /**
     * Runs on the main thread after a diff is applied, or at once on the caller's thread when the
     * list is null or scheduling failed.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Receives an empty list when nothing is stored locally, and the server's ids on success. It
     * is not called for a failure until a retry succeeds.
     */
    public interface IdListCallback {
        void onIdsLoaded(List<Long> ids);
    }

    /**
     * onFinished(true) means the server accepted the user and the local row was inserted. Every
     * other outcome, the limit case included, reports false.
     */
    public interface InsertCallback {
        void onFinished(boolean success);

        void onStarted();
    }
}
