/*
 * Lists one user's board posts page by page in a ListView. Each page comes from a restarted loader
 * that asks for PAGE_SIZE posts after lastId. The scroll listener starts the next load once the
 * last row is visible. The loading and lastPage flags keep loads from overlapping or running past
 * the end. On the user's own history, a long press asks for confirmation and then runs a delete
 * loader. When that loader succeeds, the row is removed and BoardFragment.ownPostDeleted is set.
 */
package jp.garlero.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.UserListAdapter;
import app.board.BoardFragment;
import app.base.BaseActivity;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.loader.DeletePersonalBoardMessageLoader;
import app.loader.PersonalBoardMessageLoader;
import app.model2.BoardMessage;
import app.model2.UserProfile;

import jp.garlero.R;

import screen.ScreenType;

/**
 * All board posts of one user (board/get_personal_board_message/), 20 a page, the next page
 * loaded at the end of the list. On the own history a long press deletes a post
 * (board/delete_personal_board_message/).
 */
public class BoardMessageHistoryActivity extends BaseActivity {

    /**
     * Posts asked for per page; a page with fewer posts than this marks the end of the history.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Separate loader ids let a delete run without restarting or replacing a history load in
     * progress.
     */
    private static final int LOADER_ID_HISTORY = 1;
    private static final int LOADER_ID_DELETE = 2;

    private UserProfile user;
    private boolean otherUser;
    private UserListAdapter adapter;
    private ListView listView;
    private View emptyView;
    /**
     * Paging cursor: null asks for the first page, and after each page it holds the result's
     * lastId.
     */
    private Long lastId = null;
    /**
     * True while a history load is in flight, so scroll events do not start a second one.
     */
    private boolean loading = false;
    /**
     * Once true, no further pages are requested; a short page, a null lastId or a failed load sets
     * it.
     */
    private boolean lastPage = false;

    /** @param otherUser true when the posts are another user's (no deleting). */
    public static Intent createIntent(Activity activity, UserProfile user, boolean otherUser) {
        Intent intent = new Intent(activity, BoardMessageHistoryActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("other_user", otherUser);
        return intent;
    }

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has set redirected, no layout, listeners or loads are set up.
        if (redirected) return;

        setContentView(R.layout.activity_board_message_history);

        user = (UserProfile) getIntent().getSerializableExtra("user");
        // A missing extra defaults to true, which shows the history read-only with no long-press
        // delete.
        otherUser = getIntent().getBooleanExtra("other_user", true);

        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.emptyView);
        adapter = new UserListAdapter(this, R.layout.fragment_board_row, user);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 rows, the first visible at 15 and 5 visible, 15 + 5 >= 20
                // starts the next page. The totalItemCount > 0 test keeps the empty list from
                // firing, since onCreate starts the first load itself.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && !loading && !lastPage) {
                    loadHistory();
                }
            }
        });
        if (!otherUser) {
            listView.setOnItemLongClickListener((parent, view, position, id) -> {
                BoardMessage message = adapter.getItem(position);
                if (message != null) {
                    confirmDelete(message);
                }
                // The long press is consumed even when no item was found at that position.
                return true;
            });
        }
        loadHistory();
    }

    private void loadHistory() {
        // Set before restartLoader so scroll callbacks during the request see a load already
        // running.
        loading = true;
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_HISTORY, null,
                new LoaderManager.LoaderCallbacks<PersonalBoardMessageLoader.PersonalBoardMessageResult>() {
                    @NonNull
                    @Override
                    public Loader<PersonalBoardMessageLoader.PersonalBoardMessageResult> onCreateLoader(int id, @Nullable Bundle args) {
                        // lastId is read when the loader is created, so each restart asks for the
                        // page after the last one received.
                        return new PersonalBoardMessageLoader(BoardMessageHistoryActivity.this, user.id, PAGE_SIZE, lastId);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<PersonalBoardMessageLoader.PersonalBoardMessageResult> loader,
                                               PersonalBoardMessageLoader.PersonalBoardMessageResult result) {
                        // The finished loader is destroyed so its result is handled once and the
                        // next restart builds a new loader with the current lastId.
                        LoaderManager.getInstance(BoardMessageHistoryActivity.this).destroyLoader(loader.getId());
                        loading = false;
                        // The activity may have been destroyed during the request; its views are
                        // then left alone.
                        if (isDestroyed()) {
                            return;
                        }
                        if (!result.success) {
                            // After a failure paging stops, so reaching the end of the list again
                            // does not issue another request behind the error dialog.
                            lastPage = true;
                            ErrorDialogBuilder.createNetworkErrorDialog(BoardMessageHistoryActivity.this, null).show();
                            return;
                        }
                        adapter.addAll(result.boardMessages);
                        lastId = result.lastId;
                        // Example: 20 posts with a non-null lastId keep paging; 12 posts, or a
                        // null lastId, end it.
                        lastPage = result.boardMessages.size() < PAGE_SIZE || result.lastId == null;
                        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<PersonalBoardMessageLoader.PersonalBoardMessageResult> loader) {
                    }
                });
    }

    private void confirmDelete(final BoardMessage message) {
        new ConfirmDialogBuilder(this, getString(R.string.activity_template_delete), null,
                getString(R.string.activity_template_delete), (dialog, which) -> deleteMessage(message)).show();
    }

    private void deleteMessage(final BoardMessage message) {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_DELETE, null,
                new LoaderManager.LoaderCallbacks<DeletePersonalBoardMessageLoader.DeletePersonalBoardMessageResult>() {
                    @NonNull
                    @Override
                    public Loader<DeletePersonalBoardMessageLoader.DeletePersonalBoardMessageResult> onCreateLoader(int id, @Nullable Bundle args) {
                        // The id comes from the long-pressed message captured by confirmDelete.
                        return new DeletePersonalBoardMessageLoader(BoardMessageHistoryActivity.this, message.id);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<DeletePersonalBoardMessageLoader.DeletePersonalBoardMessageResult> loader,
                                               DeletePersonalBoardMessageLoader.DeletePersonalBoardMessageResult result) {
                        LoaderManager.getInstance(BoardMessageHistoryActivity.this).destroyLoader(loader.getId());
                        if (isDestroyed()) {
                            return;
                        }
                        if (!result.success) {
                            ErrorDialogBuilder.createNetworkErrorDialog(BoardMessageHistoryActivity.this, null).show();
                            return;
                        }
                        // The row is removed only after the server reports success; a failed
                        // delete leaves the list and the flag unchanged.
                        adapter.remove(message);
                        BoardFragment.ownPostDeleted = true;
                        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<DeletePersonalBoardMessageLoader.DeletePersonalBoardMessageResult> loader) {
                    }
                });
    }

    public void onClickBackBtn(View view) {
        finish();
    }
}
