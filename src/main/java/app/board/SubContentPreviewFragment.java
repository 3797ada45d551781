/*
 * Shows one sub-content item full screen inside the my-page activity and lets the user delete it
 * or upload a replacement. The item can be an existing image or movie described by a SubContent, a
 * Bitmap handed over through a static field, or a local movie with a trim range. The Factory
 * writes these inputs into the arguments, and onActivityCreated then reads them once, looks up the
 * views, decides which buttons are shown, binds the click handlers and starts the preview. Deletes
 * and uploads run through LoaderManager loaders. Their callbacks update the cached UserProfile and
 * the activity's SubContentGrid, then close the fragment through onContentChanged. A movie upload
 * is first trimmed by MediaChooser, and listener classes post the trimming and sending progress to
 * the main thread, where dialogs show it.
 */
package app.board;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.network.ApiClient;

import com.jsibbold.zoomage.ZoomageView;

import com.daasuu.mp4compose.composer.Mp4Composer;

import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.dialog.OkCancelDialogBuilder;

import java.util.HashMap;
import java.util.Objects;

import jp.garlero.R;
import jp.garlero.ui.activity.MyPageActivity;
import jp.garlero.ui.customview.CustomFullscreenVideoLayout;
import jp.garlero.ui.customview.RangeVideoView;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.GlideUtil;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import app.loader.DeleteImageLoader;
import app.loader.UploadImageLoader;

import app.model.CallPermitManager;
import app.model.SubContentGrid;
import app.model.UserSession;

import app.model2.SubContent;
import app.model2.UserProfile;

import app.movie.content.DeleteMovieLoader;
import app.movie.content.UploadSubMovieLoader;

import app.util.MediaChooser;
import utils.PlaybackSettings;
import app.util.ProgressDialogs;

/**
 * サブコンテンツ画像プレビュー用のフラグメント<br>
 * サブコンテンツ画像を画面サイズいっぱいに表示すると共に、削除を実行する
 */
public final class SubContentPreviewFragment extends Fragment implements MyPageActivity.BackHandler {

    /** プレビューするサブコンテンツ情報 */
    private SubContent subContent;

    /** 編集後に保存する動画のパス */
    private String movieUri;

    /** 編集後の動画開始位置(秒指定) */
    private Integer movieStartSec;

    /** 編集後の動画終了位置(秒指定) */
    private Integer movieEndSec;

    /** 画像格納用ビットマップ */
    private static Bitmap cachedBitmap;

    /** Factory */
    public static final Factory factory = new Factory();

    /** ルートとなるViewGroup */
    private ViewGroup rootView;

    /** 画像削除ボタンのView */
    private View deleteButtonView;

    /** 画像アップロードボタンのView */
    private View uploadButtonView;

    /** 拡大縮小可能な画像表示ビュー */
    private ZoomageView imageView;

    /** 動画表示ビュー */
    private RangeVideoView videoView;

    /** エラー表示ビュー */
    private View errorView;

    /** 読み込み中のProgressBarView */
    private ProgressBar progressBar;

    /** キャンセルボタン */
    private ImageButton cancelButton;

    /** リプレイコンテナ */
    private View replayContainer;

    /** リプレイボタン */
    private ImageButton replayButton;

    /** ProgressDialog */
    private ProgressDialog progressDialog;

    /** ProgressAlert */
    private AlertDialog alertDialog;

    /** 多重タップ防止用フラグ */
    private boolean isInteractive = true;

    /** 音声再生用フラグ */
    private boolean isAutoPlay = true;

    /** キャッシュ */
    private HashMap viewCache;

    /** ライフサイクルでの再処理防止フラグ */
    private boolean isInitialized;
    /**
     * Used with rootView so that onCreateView inflates the layout only once for each instance and
     * hands back the same root on any later call.
     */
    private boolean isInflated;

    /** Handler */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** ProgressListenerの使いまわし */
    private final UploadProgressListener progressListener = new UploadProgressListener(this);

    /**
     * キャッシュするBitmapのセッター
     */
    public static void setCachedBitmap(Bitmap bitmap) {
        // The field is static, so every instance of the fragment shares the bitmap and it outlives
        // any one of them. The Factory sets it before creating a fragment and onContentChanged
        // sets it back to null; passing null here just clears it.
        cachedBitmap = bitmap;
    }

    /**
     * 多重クリック防止のwrapper処理
     * <br>{@code clickListener}をラップし、連続タップを防止するクロージャを返す
     *
     * @param clickListener タップ時の処理
     * @return ラップされたタップ時の処理
     */
    private Function0<Unit> wrapOnce(final Function0<Unit> clickListener) {
        // Every returned closure reads and writes the same isInteractive field. A tap on any bound
        // button therefore blocks taps on all the others for 500 ms after the wrapped action runs,
        // not only repeats of the same button.
        return new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // A second tap that arrives while the flag is false, for example 200 ms after the
                // first one, returns here without calling the listener.
                if (!isInteractive) {
                    return Unit.INSTANCE; // 既に実行中のときは無視する
                }
                // The flag is cleared before the listener runs, so any wrapped action the listener
                // itself triggers is ignored as well.
                isInteractive = false;
                clickListener.invoke();

                // The no-argument Handler binds to the looper of the calling thread, which is the
                // UI thread for a click. The flag comes back 500 ms after the listener returns,
                // whether or not the work it started, such as a loader, has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isInteractive = true;
                    }
                }, 500L);
                return Unit.INSTANCE;
            }
        };
    }

    /**
     * 呼び出し可能なサブコンテンツ画像を削除
     *
     * @param subContent 削除する対象
     */
    private void deleteImage(final SubContent subContent) {
        // An item without an image id has nothing to delete on the server, so the method returns
        // before any progress dialog is shown.
        if (subContent.getImageId() == null) {
            return;
        }
        if (!isAttached()) {
            return; // コンテキストを保持していないので対象外
        }

        // dismissProgress closes this dialog in onLoadFinished once the delete result arrives.
        showProgress();

        // The id is unboxed only after the null check above, so the anonymous loader callback
        // captures a fixed primitive value.
        final long imageId = subContent.getImageId();

        // restartLoader replaces any loader already registered under this id, so a repeated delete
        // starts a new request instead of receiving an older result.
        LoaderManager.getInstance(requireActivity()).restartLoader(67, null,
                new LoaderManager.LoaderCallbacks<DeleteImageLoader.DeleteImageResult>() {
                    @NonNull
                    @Override
                    public Loader<DeleteImageLoader.DeleteImageResult> onCreateLoader(int id, Bundle args) {
                        return new DeleteImageLoader(requireActivity(), imageId);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<DeleteImageLoader.DeleteImageResult> loader,
                            DeleteImageLoader.DeleteImageResult result) {
                        // A result can arrive after the fragment has left its activity. Returning
                        // here stops requireActivity from throwing and skips all UI work.
                        if (!isAttached()) {
                            return;
                        }
                        // Loader終了処理
                        LoaderManager.getInstance(requireActivity()).destroyLoader(loader.getId());
                        // プログレスダイアログ終了
                        SubContentPreviewFragment.this.dismissProgress();

                        // A null result and a result with success false are handled the same way:
                        // a network error dialog appears, the grid is not touched and the preview
                        // stays open.
                        if (result == null || !result.success) {
                            android.app.AlertDialog.Builder builder = ErrorDialogBuilder
                                    .createNetworkErrorDialog(requireActivity(), null);
                            if (builder != null) {
                                builder.show();
                            }
                            return;
                        }

                        // The grid is updated only when the host is a MyPageActivity. Any other
                        // host skips that step but still sees the toast and the preview closing.
                        MyPageActivity activity = (MyPageActivity) ((requireActivity() instanceof MyPageActivity)
                                ? requireActivity() : null);
                        if (activity != null) {
                            SubContentGrid manager = activity.getSubContentManager();
                            if (manager != null) {
                                // removeContent receives the same SubContent instance that was
                                // passed in through the arguments.
                                manager.removeContent(subContent);
                            }
                        }
                        // 削除成功トースト表示
                        Toast.makeText(requireActivity(), R.string.sub_content_preview_toast_complete_delete,
                                Toast.LENGTH_SHORT).show();

                        // The preview closes only after the grid reflects the deletion.
                        SubContentPreviewFragment.this.onContentChanged();
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<DeleteImageLoader.DeleteImageResult> loader) {
                        /* NOP */
                    }
                });
    }

    /**
     * 呼び出し可能なサブコンテンツ動画を削除
     *
     * @param subContent 削除する対象
     */
    private void deleteMovie(final SubContent subContent) {
        // Works like deleteImage but is keyed by the movie id and uses its own loader id. On
        // success it also edits and saves the cached user profile before updating the grid.
        if (subContent.getMovieId() == null) {
            return;
        }
        if (!isAttached()) {
            return; // コンテキストを保持していないので対象外
        }

        showProgress();

        final long movieId = subContent.getMovieId();

        // The movie delete uses a loader id separate from the image delete, so the two kinds of
        // request never replace each other's loader.
        LoaderManager.getInstance(requireActivity()).restartLoader(125, null,
                new LoaderManager.LoaderCallbacks<DeleteMovieLoader.DeleteMovieResult>() {
                    @NonNull
                    @Override
                    public Loader<DeleteMovieLoader.DeleteMovieResult> onCreateLoader(int id, Bundle args) {
                        return new DeleteMovieLoader(requireActivity(), movieId);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<DeleteMovieLoader.DeleteMovieResult> loader,
                            DeleteMovieLoader.DeleteMovieResult result) {
                        // Same guard as in the image delete: results that arrive after detaching
                        // are dropped without touching any UI.
                        if (!isAttached()) {
                            return;
                        }
                        // Loader終了処理
                        LoaderManager.getInstance(requireActivity()).destroyLoader(loader.getId());

                        // プログレスダイアログ終了
                        SubContentPreviewFragment.this.dismissProgress();

                        // 失敗時はエラー表示して終了
                        boolean cancelable = false;
                        // These are the defaults for the failure path: the generic network message
                        // and a dialog the user cannot cancel. The branches below change them for
                        // each result code.
                        String message = getString(R.string.dialog_common_message_network_err);

                        // errCode stays null when there is no result, and a null code falls
                        // through to the generic branch.
                        Integer errCode = (result != null) ? result.getResultCode() : null;
                        DialogInterface.OnClickListener listener = null;

                        // Success needs both a result and its succeeded flag; everything else
                        // takes the failure path below.
                        boolean success = (result != null) && result.getSucceeded();

                        if (!success) {
                            // 通常のエラー処理
                            if (errCode != null && errCode == 40301) {
                                // 対象ムービーの所有者でない場合はエラー表示後に閉じる
                                message = getString(R.string.sub_content_preview_error_delete_movie_not_own_content);
                                // For result code 40301 the dialog stays non-cancelable and its
                                // button runs onContentChanged, so the preview closes once the
                                // message is acknowledged.
                                listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onContentChanged(); // 閉じる
                                    }
                                };
                            } else if (errCode != null && errCode == 50000) {
                                // Code 50000 only swaps in a different message. The dialog can be
                                // dismissed and the preview stays open.
                                message = getString(R.string.sub_content_preview_error_delete_internal);
                                cancelable = true;
                            } else {
                                // Any other failure, including a null result, shows the default
                                // network message in a dialog the user can cancel.
                                cancelable = true;
                            }

                            // listener is null for every code except 40301, so in those cases
                            // dismissing the dialog leaves the fragment as it was.
                            new ErrorDialogBuilder(requireActivity(),
                                    getString(R.string.dialog_common_title_err),
                                    message, listener)
                                    .setCancelable(cancelable)
                                    .show();
                            return;
                        }

                        // ユーザマスタのキャッシュを更新
                        UserProfile cachedUser = UserSession.getCachedUser();
                        // The cached profile is edited before the grid so both lists agree. The
                        // first entry with the same movie id and the same type is removed, and the
                        // loop stops there, so shifted indexes and the size read at loop start are
                        // never used after the removal.
                        if (cachedUser != null) {
                            // This local shadows the movieId captured from deleteMovie. Both come
                            // from subContent.getMovieId(), which was checked for null before the
                            // loader started.
                            final long movieId = subContent.getMovieId();
                            for (int i = 0, size = cachedUser.subContentList.size(); i < size; i++) {
                                // Objects.equals compares the list entry's boxed id with this
                                // value after autoboxing, so an entry whose movie id is null never
                                // matches.
                                if (Objects.equals(cachedUser.subContentList.get(i).getMovieId(),
                                        movieId) && cachedUser.subContentList.get(i).getType()
                                        == subContent.getType()) {
                                    // The entry is removed by index, and the break right after it
                                    // keeps the loop from reading past the changed list.
                                    cachedUser.subContentList.remove(i);
                                    break;
                                }
                            }
                        }
                        if (cachedUser != null) {
                            // The profile is saved even when no entry matched, which just stores
                            // it unchanged.
                            UserSession.saveUser(cachedUser);
                        }

                        // マイページの画面更新
                        MyPageActivity activity = (MyPageActivity) ((requireActivity() instanceof MyPageActivity)
                                ? requireActivity() : null);
                        // As in the image delete, the grid is updated only when the host is a
                        // MyPageActivity that has a grid manager.
                        if (activity != null) {
                            SubContentGrid grid = activity.getSubContentManager();
                            if (grid != null) {
                                grid.removeContent(subContent);
                            }
                        }
                        // 削除成功トースト表示
                        Toast.makeText(requireActivity(), R.string.sub_content_preview_toast_complete_delete,
                                Toast.LENGTH_SHORT).show();

                        // The preview closes after the profile, the grid and the toast have all
                        // been updated.
                        SubContentPreviewFragment.this.onContentChanged();
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<DeleteMovieLoader.DeleteMovieResult> loader) {
                        /* NOP */
                    }
                });
    }

    /**
     * プログレスダイアログを閉じます
     */
    private void dismissProgress() {
        // Nothing happens while the fragment is detached, and that includes resetting the field
        // below.
        if (!isAttached()) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Setting the field to null makes the next showProgress create a new dialog instead of
        // reusing this one.
        progressDialog = null;
    }

    /**
     * プログレスアラートを閉じます
     */
    private void dismissAlert() {
        // Unlike dismissProgress this has no attach check. Clearing the field makes the next
        // showUpdateProgress build a new percentage dialog.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    /**
     * 引数を読み込み、プレビュー画面表示に必要な処理を実行
     */
    private void readArguments() {
        // Without arguments all four fields keep their null defaults, so hasPreviewSource then
        // depends only on the static bitmap.
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        // The type check means a value of another class stored under this key is ignored, and
        // subContent stays null.
        if (arguments.containsKey("old_sub_content")
                && (arguments.getSerializable("old_sub_content") instanceof SubContent)) {
            subContent = ((SubContent) arguments.getSerializable("old_sub_content"));
        }
        // These keys match the ones the Factory writes. Any key that is absent leaves its field
        // null.
        if (arguments.containsKey("new_movie_uri")) {
            movieUri = arguments.getString("new_movie_uri");
        }
        if (arguments.containsKey("new_movie_start_sec")) {
            // The -1 fallback applies only if the key holds something other than an int. The
            // Factory writes the key only for a non-null second, so a start second that was not
            // given stays null, not -1.
            movieStartSec = arguments.getInt("new_movie_start_sec", -1);
        }
        if (arguments.containsKey("new_movie_end_sec")) {
            movieEndSec = arguments.getInt("new_movie_end_sec", -1);
        }
    }

    /**
     * 閲覧のみモードかどうか判定します
     *
     * @return true:画像プレビューのみ表示 false:アップロードモード
     */
    private boolean isImagePreviewOnly() {
        // Preview-only means an existing item with nothing new to upload: subContent is set, there
        // is no movie URI and there is no usable bitmap. An item opened with newInstance gives
        // true. Opening with newInstanceWithBitmap and a live bitmap gives false even when
        // subContent is also set.
        return (subContent != null) && ((movieUri == null) || movieUri.isEmpty())
                && (cachedBitmap == null || (cachedBitmap.isRecycled()));
    }

    /**
     * フラグメントに関連付いたActivity・Contextが有効か判定します
     *
     * @return true: 有効(更に書き続けてOK) / false: 無効(更新しない)
     */
    private boolean isAttached() {
        Activity activity = getActivity();
        // All three checks are made before callbacks that may run late use requireActivity or
        // resources. The activity may be gone or destroyed, or the fragment may already have been
        // removed from it.
        return activity != null && !activity.isDestroyed() && isAdded();
    }

    /**
     * ボタン押下時の処理
     * <br>[データ保存] or [キャンセル] のボタン押下時に親Activity側に戻ります
     */
    private void goBack() {
        // This handles the cancel button. Without an attached activity there is nothing to send
        // the back press to.
        if (!isAttached()) {
            return; // コンテキストを保持していないので対象外
        }

        // The fragment does not remove itself here. The activity's back press is triggered and the
        // activity's back handling decides what closes.
        ComponentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * ボタン押下時の処理
     * <br>[削除] ボタン押下時に実行されます
     */
    private void confirmDelete() {
        // This runs from the delete button through wrapOnce, so a second tap within 500 ms never
        // opens a second confirmation.
        if (!isAttached()) {
            return; // コンテキストを保持していないので対象外
        }

        // Delete is offered only in preview-only mode. With new content waiting to upload, the
        // call returns without a dialog.
        if (!isImagePreviewOnly()) {
            return;
        }

        // サブコンテンツ画像を呼び出し可能な状態なら、削除確認ダイアログを表示
        if (subContent != null) {
            // DeleteClickListener chooses deleteImage or deleteMovie by the item's type when OK is
            // pressed. The cancel button has no listener and only closes the dialog.
            new OkCancelDialogBuilder(requireActivity(),
                    getString(R.string.sub_content_preview_confirm_delete_title),
                    getString(R.string.sub_content_preview_confirm_delete_message),
                    new DeleteClickListener(subContent, this),
                    null)
                    .show();
        }
    }

    /**
     * リプレイ処理の実行
     */
    private void resumeMovie() {
        // The replay overlay is hidden first in every case, even when nothing ends up being
        // played.
        if (replayContainer != null) {
            replayContainer.setVisibility(View.GONE);
        }
        // Only a stored movie is restarted here. A local movie being edited is set to loop in
        // PreparedListener and never shows the replay overlay.
        if ((subContent != null) && (subContent.getType() == SubContent.ContentType.MOVIE)
                && (((movieUri == null) || movieUri.isEmpty()))) {
            if (videoView != null && !videoView.isPlaying()) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // isAutoPlay also works as the mute flag: true means muted. Each tap on a playing
                // video in TouchListener flips it, so a resume keeps the user's last choice.
                if (isAutoPlay) {
                    videoView.mute();
                } else {
                    videoView.unmute();
                }
                videoView.start();
            }
        }
    }

    /**
     * アップロード開始
     */
    private void upload() {
        // With a SubContent the upload replaces that item: an image sends the static bitmap, and a
        // movie is trimmed first, after which TrimmedPathCallback uploads the trimmed file.
        // Without a SubContent the new movie or bitmap is uploaded as new content.
        if (subContent != null) {
            switch (subContent.getType()) {
                case IMAGE:
                    // An IMAGE item with no cached bitmap does nothing when the button is tapped.
                    if (cachedBitmap != null) {
                        uploadBitmap(cachedBitmap, subContent);
                    }
                    break;
                case MOVIE:
                    // Trimming needs the URI and both seconds. If the Factory was not given a
                    // start or end second, the tap does nothing.
                    if ((movieUri != null) && (movieStartSec != null) && (movieEndSec != null)) {
                        composeMovie(movieUri, movieStartSec, movieEndSec,
                                new TrimmedPathCallback(subContent, this));
                    }
                    break;
                default:
                    // NOP
                    break;
            }
        } else if (((movieUri != null) && !movieUri.isEmpty())) {
            // 動画アップロードの場合
            if ((movieUri != null) && (movieStartSec != null) && (movieEndSec != null)) {
                // A new movie has no SubContent, so the upload passes null together with the
                // fragment's single progressListener.
                composeMovie(movieUri, movieStartSec, movieEndSec, new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String path) {
                        updateMovie(path, null, progressListener);
                        return Unit.INSTANCE;
                    }
                });
            }
        } else if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            // Without an item or movie, only a bitmap that has not been recycled is uploaded, and
            // it is uploaded as new content.
            uploadBitmap(cachedBitmap, null);
        }
    }

    /**
     * キャッシュした画像を読み込み表示
     */
    private void showImage() {
        // Used when the static bitmap is the preview source. Showing it does not clear or change
        // the static field.
        if (imageView != null) {
            imageView.setImageBitmap(cachedBitmap);
        }
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 画像Urlを取得して、サブコンテンツ画像を読み込み表示
     *
     * @param url 画像取得Url
     */
    private void loadImage(String url, String thumbUrl) {
        // A stored image goes through GlideUtil, which is given the full URL, the thumbnail URL
        // and the progress and error views together with the image view.
        if (!isAttached()) {
            return; // コンテキストを保持していないので対象外
        }

        // 画像なのでGlideを利用する
        if (imageView != null) {
            // Glideを利用して画像取得+読み込み
            GlideUtil.loadImage(requireActivity(), url, thumbUrl, imageView, progressBar, errorView, null, null);

            // The image view becomes visible right after the load is requested, without waiting
            // for the load to finish.
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 動画の再生
     */
    private void playMovie(String url, Integer startSec, Integer endSec) {
        // The spinner stays on until PreparedListener or the error listener hides it. Any replay
        // overlay left from an earlier run is hidden.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (replayContainer != null) {
            replayContainer.setVisibility(View.GONE);
        }
        if (videoView != null) {
            Uri uri = Uri.parse(url);
            // An IOException from setVideoURI is rethrown as an unchecked exception, so it is not
            // routed through the error listener set below.
            try { videoView.setVideoURI(uri); } catch (java.io.IOException e) { throw new RuntimeException(e); }
            // The listeners below are bound to this local reference, so they keep using the same
            // view instance.
            final RangeVideoView videoView = this.videoView; // ローカル変数に移す

            videoView.setOnPreparedListener(new PreparedListener(videoView, this, url, startSec, endSec));
            videoView.setOnCompletionListener(new CompletionListener(videoView, this, url, startSec, endSec));

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Any player error ends loading: the replay overlay and the spinner are hidden
                    // and the error view is shown. Returning true tells MediaPlayer the error was
                    // handled, so the completion listener is not called for it.
                    if (replayContainer != null) {
                        replayContainer.setVisibility(View.GONE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (errorView != null) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
            // 通話中かどうかをチェックして再生可否を返す
            videoView.setCustomFullscreenVideoListener(new CustomFullscreenVideoLayout.PlaybackGuard() {
                @Override
                public Pair<Boolean, String> checkPlayback() {
                    // Playback is refused while CallPermitManager holds a call id. The pair holds
                    // the allow flag first and, when playback is refused, the message to show.
                    boolean isCallingNow = CallPermitManager.getInstance().hasCallId();
                    String message = isCallingNow ? getString(
                            R.string.activity_call_phone_now_calling_error) : null;
                    return TuplesKt.to(!isCallingNow, message);
                }
            });
            // These two refs are the state TouchListener shares across one gesture: whether the
            // finger has moved past the touch slop, and where it first went down.
            final Ref.BooleanRef touchActive = new Ref.BooleanRef();
            touchActive.element = false;
            final Ref.ObjectRef<Point> pointRef = new Ref.ObjectRef<>();
            pointRef.element = null;

            videoView.setOnOverwriteTouchListener(new TouchListener(videoView, touchActive, pointRef, this,
                    url, startSec, endSec));
            // The video view is shown before the player is prepared. The spinner above covers the
            // time until it is ready.
            videoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 自身が保持している情報から表示可能なプレビューを読み込みます
     */
    private void loadPreview() {
        // Sources are tried in a fixed order: a local movie URI, then the static bitmap, then the
        // item's own media. An item opened together with a new movie therefore shows the new
        // movie, not the stored one.
        if (movieUri != null && !movieUri.isEmpty()) {
            playMovie(movieUri, movieStartSec, movieEndSec);
        } else if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            showImage();
        } else if (subContent != null) {
            switch (subContent.getType()) {
                case IMAGE:
                    loadImage(subContent.getUrl(), subContent.getThumbUrl());
                    break;
                case MOVIE:
                    String url;
                    // A stored movie uses its streaming URL when there is one and otherwise its
                    // plain URL. No trim range applies, so it plays in full.
                    if (!TextUtils.isEmpty(subContent.getStreamingUrl())) {
                        url = Uri.parse(subContent.getStreamingUrl()).toString();
                    } else {
                        url = Uri.parse(subContent.getUrl()).toString();
                    }
                    playMovie(url, null, null);
                    break;
                default:
                    // NOP
                    break;
            }
        }
    }

    /**
     * 各ボタンに対するClickListenerをセットする
     */
    private void bindButtons() {
        /* ********************************************** */
        /* [削除] ボタン押下時の処理                            */
        /* ********************************************** */
        if (isImagePreviewOnly() && (deleteButtonView != null)) {
            // Delete is wired only in preview-only mode, which matches the visibility set in
            // onActivityCreated.
            deleteButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 多重クリックを押せないようにする
                    wrapOnce(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            confirmDelete();
                            return Unit.INSTANCE;
                        }
                    }).invoke();
                }
            });
        }

        /* ********************************************** */
        /* [アップロード] or [保存] ボタン押下時の処理           */
        /* ********************************************** */
        if (uploadButtonView != null) {
            // The upload button is bound in every mode. In preview-only mode it is invisible, and
            // invisible views receive no taps.
            uploadButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 多重クリックを押せないようにする
                    wrapOnce(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            upload();
                            return Unit.INSTANCE;
                        }
                    }).invoke();
                }
            });
        }

        /* ********************************************** */
        /* [キャンセル] ボタン押下時の処理                       */
        /* ********************************************** */
        if (cancelButton != null) {
            // Cancel goes through goBack, which hands the back press to the activity.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 多重クリックを押せないようにする
                    wrapOnce(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            goBack();
                            return Unit.INSTANCE;
                        }
                    }).invoke();
                }
            });
        }

        /* ********************************************** */
        /* [リプレイ] ボタン押下時の処理                       */
        /* ********************************************** */
        if (replayButton != null) {
            // Replay restarts a stored movie through resumeMovie and hides the overlay that
            // CompletionListener showed.
            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 多重クリックを押せないようにする
                    wrapOnce(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            resumeMovie();
                            return Unit.INSTANCE;
                        }
                    }).invoke();
                }
            });
        }
    }

    /**
     * エラーハンドルを試みます
     * @param errCode サーバレスポンス
     * @param type 編集したコンテンツの種類
     * @return true: 処理されたのでエラーメッセージ表示不要
     */
    private boolean handleRestrictedError(Integer errCode, SubContent.ContentType type) {
        // Only code 41011 is handled here. Any other code, including null, returns false so the
        // caller shows its own error.
        if ((errCode != null) && errCode == 41011) {
            // 制限がかかっている場合ダイアログで通知してから処理終了
            String message = "";
            switch (type) {
                case IMAGE:
                    message = getString(R.string.my_page_upload_image_restricted_message);
                    break;
                case MOVIE:
                    message = getString(R.string.my_page_upload_sub_movie_restricted_message);
                    break;
                default:
                    // NOP
                    break;
            }
            android.app.AlertDialog.Builder builder = ErrorDialogBuilder.createErrorDialog(requireActivity(),
                    null, message, null);
            if (builder != null) {
                builder.show();
            }
            // True is returned even when the builder was null and no dialog appeared, so the
            // caller skips its own dialog either way.
            return true;
        }
        return false;
    }

    /**
     * 更新失敗したことをアラート表示します
     *
     * @param errCode    エラーコード
     * @param retryClick 再試行ボタンの動作
     */
    private void showUploadError(Integer errCode, Function0<Unit> retryClick) {
        // These are the defaults for a null code or a code not listed below: the network message,
        // a single OK button and no listener.
        String message = getString(R.string.dialog_common_message_network_err);
        String ok = getString(R.string.dialog_common_ok);
        String cancel = "";
        DialogInterface.OnClickListener listener = null;

        // Codes 40001, 40300, 40301 and 40400 each choose their own message, and OK closes the
        // preview through onContentChanged.
        if ((errCode != null) && errCode == 40001) {
            message = getString(R.string.sub_content_preview_error_upload_movie_over_movie_seconds);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onContentChanged(); // 閉じる
                }
            };
        } else if ((errCode != null) && errCode == 40300) {
            // The limit message is formatted with the constant 10.
            message = getString(R.string.sub_content_preview_error_upload_movie_over_limit, 10);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onContentChanged(); // 閉じる
                }
            };
        } else if ((errCode != null) && errCode == 40301) {
            message = getString(R.string.sub_content_preview_error_upload_movie_not_own_content);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onContentChanged(); // 閉じる
                }
            };
        } else if ((errCode != null) && errCode == 40400) {
            message = getString(R.string.sub_content_preview_error_upload_movie_invalid_id);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onContentChanged(); // 閉じる
                }
            };
        } else if ((errCode != null) && errCode == 40000) {
            // Codes 40000 and 50000 add a cancel label and make OK run retryClick. The two
            // listener classes used here behave the same way.
            message = getString(R.string.sub_content_preview_error_upload_movie_crashed_data);
            ok = getString(R.string.button_common_retry);
            cancel = getString(R.string.button_common_cancel);
            listener = new RetryClickListener(retryClick);
        } else if ((errCode != null) && errCode == 50000) {
            message = getString(R.string.sub_content_preview_error_upload_internal);
            ok = getString(R.string.button_common_retry);
            cancel = getString(R.string.button_common_cancel);
            // A non-empty cancel label is what switches the dialog below from a one-button
            // ConfirmDialogBuilder to a two-button ConfirmDialog. Both are made non-cancelable.
            listener = new RetryCancelListener(retryClick);
        }

        ((cancel.length() == 0)
                ? new ConfirmDialogBuilder(requireActivity(), getString(R.string.my_page_update_failure),
                message, ok, listener)
                : new ConfirmDialog(requireActivity(), getString(R.string.my_page_update_failure),
                message, ok, cancel, listener, null))
                .setCancelable(false).show();
    }

    /**
     * 更新実行中のプログレス表示を更新
     *
     * @param fileProgress   読み込みの進捗[0, 1]
     * @param uploadProgress 送信の進捗[0, 1]
     */
    private void showUpdateProgress(double fileProgress, double uploadProgress) {
        if (!isAttached()) {
            return;
        }

        // Reading and sending each count for half of the 100. Each half is truncated on its own,
        // so fileProgress 1 and uploadProgress 0.37 give 50 + 18 = 68, and 0.999 for both give 49
        // + 49 = 98.
        int percent = (int) (fileProgress * 50) + (int) (uploadProgress * 50);
        String message = getString(R.string.sub_content_preview_upload_progress,
                percent, 100);
        // The dialog is created once and afterwards only its message changes, so repeated progress
        // events never stack dialogs.
        if (alertDialog != null) {
            if (alertDialog != null) {
                alertDialog.setMessage(message);
            }
        } else {
            // The dialog is built so it cannot be cancelled or closed by an outside touch, so only
            // dismissAlert closes it.
            alertDialog = new AlertDialog.Builder(requireActivity()).setMessage(message).create();
            if (alertDialog != null) {
                alertDialog.setCancelable(false);
            }
            if (alertDialog != null) {
                alertDialog.setCanceledOnTouchOutside(false);
            }
            if (alertDialog != null) {
                alertDialog.show();
            }
        }
    }

    /**
     * プログレス表示
     */
    private void showProgress() {
        // Posted progress can run after the fragment has detached, so nothing is shown then.
        if (!isAttached()) {
            return;
        }
        // The dialog is reused until dismissProgress clears the field, so two calls in a row show
        // a single dialog.
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createDialog(requireActivity(),
                    getString(R.string.progress_dialog_updating_now), false);
        }
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * 動画を編集します
     *
     * @param path     編集する動画の場所
     * @param startSec 開始位置(ミリ秒)
     * @param endSec   終了位置(ミリ秒)
     * @param callback 編集処理終了時に呼び出される処理
     */
    private void composeMovie(final String path, final int startSec,
            final int endSec, final Function1<String, Unit> callback) {
        // This is called again unchanged by both retry paths, so it must depend only on its
        // arguments and the fragment's attach state.
        if (!isAttached()) {
            return;
        }

        // MediaChooser provides both the temporary output path and the trimming call.
        MediaChooser chooser = new MediaChooser(requireActivity());
        final String outputPath = chooser.getTempVideoPath();
        // An empty input path or a missing output path shows a file error and stops before any
        // progress dialog is created.
        if (path.length() == 0 || (outputPath == null) || (outputPath.length() == 0)) {
            ErrorDialogBuilder builder = new ErrorDialogBuilder(requireActivity(),
                    getString(R.string.trimming_movie_activity_error_file_title),
                    getString(R.string.trimming_movie_activity_error_file_message), null);
            android.app.AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }

        // プログレスダイアログの作成
        AlertDialog dialog = new AlertDialog.Builder(requireActivity()).setMessage(
                getString(R.string.trimming_movie_activity_composing_now, 0, 100)).create();
        // This trimming dialog is kept apart from alertDialog and progressDialog.
        // ComposeProgressListener holds it and updates or dismisses it from posted runnables.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // ローカルインスタンスを作成
        ComposeProgressListener progressListener = new ComposeProgressListener(this, dialog, callback, outputPath,
                path, startSec, endSec);

        // Any start result other than TRUE, including null, dismisses the dialog and offers a
        // retry that calls composeMovie again with the same path, range and callback.
        Boolean started = chooser.compressVideo(path, outputPath, startSec, endSec, progressListener);
        if (!Boolean.TRUE.equals(started)) {
            dialog.dismiss();
            ConfirmDialog errDialog = new ConfirmDialog(requireActivity(),
                    getString(R.string.trimming_movie_activity_error_compose_title),
                    getString(R.string.trimming_movie_activity_error_compose_message),
                    getString(R.string.button_common_retry), getString(R.string.button_common_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            composeMovie(path, startSec, endSec, callback);
                        }
                    }, null);
            errDialog.show();
        }
    }

    /**
     * 画像保存用Bitmapをサーバーにアップロードします
     *
     * @param bitmap アップロード対象のビットマップ
     */
    private void uploadBitmap(Bitmap bitmap, SubContent oldContent) {
        // Uses the plain progress dialog rather than the percentage one. UploadLoaderCallbacks
        // closes it and updates the grid, and a null oldContent makes the upload add a new image.
        if (!isAttached()) {
            return; // コンテキストを保持していないので対象外
        }
        // プログレスダイアログ表示
        showProgress();

        // マイページ画像アップロードAPIの呼び出し
        LoaderManager.getInstance(requireActivity()).restartLoader(8, null,
                new UploadLoaderCallbacks(this, bitmap, oldContent));
    }

    /**
     * 動画保存用ファイルをサーバーへアップロードします
     * <p>
     * アップロード後、アプリのキャッシュ(サブコンテンツ一覧, UserSession)の更新を実施します
     *
     * @param path 動画ファイルのパス
     * @param subContent 対象がない場合は{@code null}
     */
    private void updateMovie(String path, SubContent subContent,
            final ApiClient.ProgressListener listener) {
        // Starts the percentage dialog at 0%. The listener, normally the shared
        // UploadProgressListener, moves it forward, and UpdateLoaderCallbacks closes it with
        // dismissAlert.
        if (!isAttached()) {
            return; // コンテキストを保持していないので対象外
        }

        // プログレス表示
        showUpdateProgress(0, 0);

        // マイページ動画アップロードAPIの呼び出し
        LoaderManager.getInstance(requireActivity()).restartLoader(127, null,
                new UpdateLoaderCallbacks(this, path, subContent, listener));
    }

    /**
     * Closes the preview: clears the static bitmap, marks the video view destroyed and removes the
     * fragment with a slide animation. commitAllowingStateLoss lets this run from loader callbacks
     * and dialog clicks even after the activity has saved its state.
     */
    @Override
    public void onContentChanged() {
        // The bitmap is static and shared by every instance, so clearing it here also clears it
        // for any other preview that still points to it.
        // It is not recycled, since the view may still draw it during the exit animation and the
        // caller may still use it.
        cachedBitmap = null;

        if (videoView != null) {
            videoView.markDestroyed();
        }

        // Without a fragment manager nothing is removed, but the bitmap and the video view have
        // already been reset.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            if (transaction != null) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_right).remove(this).commitAllowingStateLoss();
            }
        }
    }

    /**
     * 戻るボタン押下時に独自処理します
     *
     * @return 戻る処理を実行 true: 処理実行済 false: 無処理
     */
    @Override
    public boolean handleBackPressed() {
        // アタッチされていなければ無処理
        if (!isAttached()) {
            // Returning false while detached lets the activity handle the back press itself.
            return false;
        }

        // フラグメントを閉じる
        onContentChanged();
        // While attached, back always closes the preview, even if an upload is still running.
        return true;
    }

    /**
     * フラグメント生成時処理
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views are looked up here rather than in onCreateView, because this runs once the
        // activity and the inflated rootView both exist.
        super.onActivityCreated(savedInstanceState);

        // The flag stays set on the same instance, so a second call never re-reads the arguments
        // or rebinds the views and listeners.
        if (isInitialized) {
            return; // 既に初期化済
        }
        isInitialized = true;

        readArguments();

        // 対象がない場合はエラー
        if (!hasPreviewSource()) {
            // With no source the fragment removes itself at once. The toast is skipped if the
            // activity is already gone.
            if (isAttached()) {
                Toast.makeText(requireActivity(), R.string.sub_content_preview_toast_error_invalid_params,
                        Toast.LENGTH_LONG).show();
            }
            onContentChanged();
            return;
        }

        // rootView is null only when inflation produced something other than a ViewGroup. In that
        // case every view field stays null and the null checks elsewhere leave the screen without
        // actions.
        deleteButtonView = (rootView != null) ? rootView.findViewById(R.id.previewDeleteImageBtn) : null;
        uploadButtonView = (rootView != null) ? rootView.findViewById(R.id.previewUploadImageBtn) : null;
        imageView = (rootView != null) ? (ZoomageView) rootView.findViewById(R.id.previewZoomableImageView) : null;
        videoView = (rootView != null) ? (RangeVideoView) rootView.findViewById(R.id.previewFullscreenVideoView) : null;
        errorView = (rootView != null) ? rootView.findViewById(R.id.previewErrorView) : null;
        progressBar = (rootView != null) ? (ProgressBar) rootView.findViewById(R.id.previewProgress) : null;
        cancelButton = (rootView != null) ? (ImageButton) rootView.findViewById(R.id.previewCancelBtn) : null;
        replayContainer = (rootView != null) ? rootView.findViewById(R.id.replayButtonContainer) : null;
        replayButton = (rootView != null) ? (ImageButton) rootView.findViewById(R.id.replayButton) : null;

        // 閲覧のみモードの場合は、削除ボタンを表示
        if (isImagePreviewOnly()) {
            // In preview-only mode delete is shown and upload is made invisible, so it still takes
            // up its place in the layout.
            if (deleteButtonView != null) {
                deleteButtonView.setVisibility(View.VISIBLE);
            }
            if (uploadButtonView != null) {
                uploadButtonView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Both branches set the same state, upload visible and delete invisible, whether or
            // not an existing item is being replaced.
            if (subContent != null) {
                if (deleteButtonView != null) {
                    deleteButtonView.setVisibility(View.INVISIBLE);
                }
                if (uploadButtonView != null) {
                    uploadButtonView.setVisibility(View.VISIBLE);
                }
            } else {
                if (deleteButtonView != null) {
                    deleteButtonView.setVisibility(View.INVISIBLE);
                }
                if (uploadButtonView != null) {
                    uploadButtonView.setVisibility(View.VISIBLE);
                }
            }
        }

        // 各ボタンのClickリスナセット
        bindButtons();

        // 表示
        loadPreview();
    }

    /**
     * プレビュー表示のためのViewを作成
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return ルートView
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        // The result of super is not used. The view returned is always the stored rootView.
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated once per instance and the same rootView is returned afterwards,
        // so views and listeners set in onActivityCreated remain when the view is destroyed and
        // created again.
        if (!isInflated || (rootView == null)) {
            isInflated = true;
            View view = inflater.inflate(R.layout.fragment_my_page_sub_content_preview, container, false);
            // If the root is not a ViewGroup, rootView stays null. The next call then inflates
            // again, and this call returns null.
            rootView = (view instanceof ViewGroup) ? (ViewGroup) view : null;
        }
        return rootView;
    }

    /**
     * フラグメントのレイアウトを解除した場合に呼び出されます
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the view cache is cleared. rootView and the view fields are kept so onCreateView
        // can reuse them.
        clearViewCache();
    }

    /**
     * フラグメントへのフォーカスが失われた際に呼び出されます
     */
    @Override
    public void onPause() {
        super.onPause();

        // Only movie previews need anything here: a new movie URI, or an item of type MOVIE.
        if ((movieUri == null || movieUri.isEmpty())
                && (subContent == null || (subContent.getType() != SubContent.ContentType.MOVIE))) {
            return;
        }

        // Pauses only while playing, so a finished or already stopped video is left as it is.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * フラグメントへのフォーカスが再開した際に呼び出されます
     */
    @Override
    public void onResume() {
        super.onResume();
        // Any exception thrown inside this block is caught and ignored.
        try {
            // 動画以外は無処理
            if ((movieUri == null || movieUri.isEmpty())
                    && (subContent == null || (subContent.getType() != SubContent.ContentType.MOVIE))) {
                return;
            }
            // Restarts only a video whose playback is active, and then only for a local movie, a
            // video not yet finished, or when replay is enabled. A finished stored movie with
            // replay off stays on the replay overlay.
            if (videoView != null && videoView.isPlaybackActive()) {
                if ((movieUri != null && !movieUri.isEmpty())
                        || ((videoView != null) && !videoView.isPlaybackCompleted())
                        || PlaybackSettings.INSTANCE.isReplayEnabled()) {
                    // リプレイ処理
                    if (replayContainer != null) {
                        replayContainer.setVisibility(View.GONE);
                    }
                    if (videoView != null) {
                        videoView.start();
                    }
                }
            }
        } catch (Exception e) {
            /* NOP */
        }
    }

    /**
     * Viewキャッシュをクリアします
     */
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * 表示すべきコンテンツの存在有無をチェックします
     *
     * @return true: 表示可能 false: 無処理(コンテンツが存在しない)
     */
    private boolean hasPreviewSource() {
        // Any one source is enough, and the bitmap counts only while it is not recycled. Because
        // && binds tighter than ||, a null bitmap is never dereferenced.
        return (subContent != null)
                || ((movieUri != null) && !movieUri.isEmpty())
                || (cachedBitmap != null) && !cachedBitmap.isRecycled();
    }

    /**
     * 削除確認ダイアログのOK押下時処理
     */
    static final class DeleteClickListener implements DialogInterface.OnClickListener {
        /**
         * The item is captured when the dialog is created, so the delete targets the same item the
         * user confirmed.
         */
        final SubContent subContent;
        final SubContentPreviewFragment fragment;

        DeleteClickListener(SubContent subContent, SubContentPreviewFragment fragment) {
            this.subContent = subContent;
            this.fragment = fragment;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Dispatches on the item's type. Types other than IMAGE and MOVIE do nothing.
            switch (subContent.getType()) {
                case IMAGE:
                    fragment.deleteImage(subContent);
                    break;
                case MOVIE:
                    fragment.deleteMovie(subContent);
                    break;
                default:
                    // NOP
                    break;
            }
        }
    }

    /**
     * 動画編集後のパスを受け取りアップロードするCallbackです
     */
    static final class TrimmedPathCallback implements Function1<String, Unit> {
        final SubContent subContent;
        final SubContentPreviewFragment fragment;

        TrimmedPathCallback(SubContent subContent, SubContentPreviewFragment fragment) {
            this.subContent = subContent;
            this.fragment = fragment;
        }

        @Override
        public Unit invoke(String trimmedPath) {
            // Uploads the trimmed file as the replacement for the captured item, reusing the
            // fragment's single UploadProgressListener.
            fragment.updateMovie(trimmedPath, subContent, fragment.progressListener);
            return Unit.INSTANCE;
        }
    }

    /**
     * ファクトリクラス
     */
    public final static class Factory {

        /**
         * The constructor is private, so the public static factory field is the only instance.
         */
        private Factory() {
        }

        /**
         * 画像表示用のFragment生成
         * <br>サブコンテンツオブジェクトを引数に指定する
         *
         * @param subContent 画像取得元サブコンテンツオブジェクト
         * @return フラグメントインスタンス
         */
        public SubContentPreviewFragment newInstance(SubContent subContent) {
            // Returns null for a null item instead of a fragment, so callers must check the
            // result.
            if (subContent == null) {
                return null;
            }
            Bundle args = new Bundle();
            args.putSerializable("old_sub_content", subContent);

            SubContentPreviewFragment fragment = new SubContentPreviewFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * bitmap画像表示用のFragment生成
         * <br>画像・サブコンテンツオブジェクトの片方を引数に指定する
         *
         * @param subContent 画像取得元サブコンテンツオブジェクト
         * @param bitmap     表示するBitmap画像
         * @return フラグメントインスタンス
         */
        public SubContentPreviewFragment newInstanceWithBitmap(SubContent subContent, Bitmap bitmap) {
            // 表示するオブジェクトがない場合はエラー
            if (subContent == null && bitmap == null) {
                return null;
            }
            // The bitmap goes into the static field, not the Bundle, so it takes effect at once
            // and is overwritten by the next factory call. Passing a null bitmap together with an
            // item clears any bitmap left from before.
            setCachedBitmap(bitmap);
            Bundle args = new Bundle();
            if (subContent != null) {
                args.putSerializable("old_sub_content", subContent);
            }
            SubContentPreviewFragment fragment = new SubContentPreviewFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * 動画表示用のFragment生成
         * <br>動画srcと開始・終了位置を引数で指定する
         *
         * @param subContent 取得元以外の動画のSubContentオブジェクト
         * @param movieUri   動画のURI
         * @param startSec   動画開始位置(秒指定)
         * @param endSec     動画終了位置(秒指定)
         * @return フラグメントインスタンス
         */
        public SubContentPreviewFragment newMovieInstance(SubContent subContent, String movieUri,
                Integer startSec, Integer endSec) {
            // Needs at least an item or a non-empty URI. The trim seconds are stored only when
            // given, and an empty URI is never written.
            if (subContent == null && ((movieUri == null) || movieUri.isEmpty())) {
                return null;
            }
            Bundle args = new Bundle();
            if (subContent != null) {
                args.putSerializable("old_sub_content", subContent);
            }
            if (movieUri != null && !movieUri.isEmpty()) {
                args.putString("new_movie_uri", movieUri);
            }
            if (startSec != null) {
                args.putInt("new_movie_start_sec", startSec);
            }
            if (endSec != null) {
                args.putInt("new_movie_end_sec", endSec);
            }
            SubContentPreviewFragment fragment = new SubContentPreviewFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * 動画編集処理のListenerクラス
     * <p>
     * 表示中にだけ処理を実行するようにする
     */
    public static final class ComposeProgressListener implements Mp4Composer.Listener {
        /**
         * Holds everything a retry needs, so ComposeRetryClickListener can call composeMovie again
         * with the same input, range and callback.
         */
        final SubContentPreviewFragment fragment;
        final AlertDialog dialog;
        final Function1<String, Unit> callback;
        final String outputPath;
        final String path;
        final int startSec;
        final int endSec;

        ComposeProgressListener(SubContentPreviewFragment fragment, AlertDialog dialog,
                Function1<String, Unit> callback, String outputPath,
                String path, int startSec, int endSec) {
            this.fragment = fragment;
            this.dialog = dialog;
            this.callback = callback;
            this.outputPath = outputPath;
            this.path = path;
            this.startSec = startSec;
            this.endSec = endSec;
        }

        /**
         * Written-time events and cancel events are ignored. Only progress, completion and failure
         * affect the UI.
         */
        @Override
        public void onCurrentWrittenVideoTime(long l) {
        }

        @Override
        public void onProgress(final double progress) {
            // Each composer event is posted to mainHandler, so all dialog and view changes run on
            // the main looper.
            fragment.mainHandler.post(new ComposeProgressRunnable(this, progress));
        }

        @Override
        public void onCanceled() {
        }

        @Override
        public void onCompleted() {
            // Completion is handled in ComposeDoneRunnable, which checks the attach state before
            // uploading.
            fragment.mainHandler.post(new ComposeDoneRunnable(this));
        }

        @Override
        public void onFailed(Exception ex) {
            // The exception is not used. Every failure leads to the same retry dialog.
            fragment.mainHandler.post(new ComposeErrorRunnable(this));
        }
    }

    /**
     * サーバーアップロードのListenerクラス
     */
    public static final class UploadProgressListener implements ApiClient.ProgressListener {
        /**
         * One instance is created per fragment and reused for every movie upload and its retries.
         */
        final SubContentPreviewFragment fragment;

        UploadProgressListener(SubContentPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReadComplete() {
            // Finished reading maps to fileProgress 1 and upload 0, which shows 50%.
            fragment.mainHandler.post(new ProgressZeroRunnable(this));
        }

        @Override
        public void onReadProgress(final double progress) {
            // Read progress fills the first half, so 0.4 shows 20%.
            fragment.mainHandler.post(new PrimaryProgressRunnable(this, progress));
        }

        @Override
        public void onComplete() {
            // Completion shows 100% just before the loader result closes the dialog.
            fragment.mainHandler.post(new ProgressFullRunnable(this));
        }

        @Override
        public void onWriteProgress(final double progress) {
            // Write progress fills the second half on top of a full read, so 0.5 shows 50 + 25 =
            // 75%.
            fragment.mainHandler.post(new SecondaryProgressRunnable(this, progress));
        }
    }

    /**
     * Dialog表示
     */
    static final class ProgressZeroRunnable implements Runnable {
        final UploadProgressListener listener;

        ProgressZeroRunnable(UploadProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            // Runs on the main looper. showUpdateProgress returns by itself if the fragment is
            // detached.
            listener.fragment.showUpdateProgress(1, 0);
        }
    }

    /**
     * Dialog表示
     */
    static final class PrimaryProgressRunnable implements Runnable {
        final UploadProgressListener listener;
        final double progress;

        PrimaryProgressRunnable(UploadProgressListener listener, double progress) {
            this.listener = listener;
            this.progress = progress;
        }

        @Override
        public final void run() {
            // Sending has not started yet at this point, so the upload part stays at 0.
            listener.fragment.showUpdateProgress(progress, 0);
        }
    }

    /**
     * アップロード完了
     */
    static final class ProgressFullRunnable implements Runnable {
        final UploadProgressListener listener;

        ProgressFullRunnable(UploadProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            // Both halves are full, which shows 100 of 100.
            listener.fragment.showUpdateProgress(1, 1);
        }
    }

    /**
     * Dialog表示
     */
    static final class SecondaryProgressRunnable implements Runnable {
        final UploadProgressListener listener;
        final double progress;

        SecondaryProgressRunnable(UploadProgressListener listener, double progress) {
            this.listener = listener;
            this.progress = progress;
        }

        @Override
        public final void run() {
            // Reading is treated as finished, so the value shown starts at 50% and grows toward
            // 100%.
            listener.fragment.showUpdateProgress(1, progress);
        }
    }

    /**
     * 動画の再アップロード
     */
    static final class UpdateRetryAction implements Function0<Unit> {
        final UpdateLoaderCallbacks callbacks;

        UpdateRetryAction(UpdateLoaderCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public final Unit invoke() {
            // Retries with the same file path, item and listener that the failed attempt used,
            // which restarts the loader under the same id.
            callbacks.fragment.updateMovie(callbacks.path, callbacks.subContent, callbacks.listener);
            return Unit.INSTANCE;
        }
    }

    /**
     * エンコード完了
     */
    static final class ComposeDoneRunnable implements Runnable {
        final ComposeProgressListener listener;

        ComposeDoneRunnable(ComposeProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            // If the fragment has detached by the time trimming finishes, the dialog is left as it
            // is and the callback is not run, so nothing is uploaded.
            if (!listener.fragment.isAttached()) {
                return;
            }
            listener.dialog.dismiss();
            if (listener.callback != null) {
                // Passes the output path, not the source path, so the trimmed file is the one
                // uploaded.
                listener.callback.invoke(listener.outputPath);
            }
        }
    }

    /**
     * 編集進捗の表示更新
     */
    static final class ComposeProgressRunnable implements Runnable {
        final ComposeProgressListener listener;
        final double progress;

        ComposeProgressRunnable(ComposeProgressListener listener, double progress) {
            this.listener = listener;
            this.progress = progress;
        }

        @Override
        public final void run() {
            if (!listener.fragment.isAttached()) {
                return;
            }
            // progress is a fraction, so 0.456 shows 45 of 100 after int truncation.
            listener.dialog.setMessage(listener.fragment.getString(R.string.trimming_movie_activity_composing_now,
                    (int) (progress * 100), 100));
        }
    }

    /**
     * Dialog表示
     */
    static final class ComposeErrorRunnable implements Runnable {
        final ComposeProgressListener listener;

        ComposeErrorRunnable(ComposeProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            if (!listener.fragment.isAttached()) {
                return;
            }
            // Replaces the progress dialog with a retry dialog. Its cancel button has no listener.
            listener.dialog.dismiss();
            ConfirmDialog errDialog = new ConfirmDialog(listener.fragment.requireActivity(),
                    listener.fragment.getString(R.string.trimming_movie_activity_error_compose_title),
                    listener.fragment.getString(R.string.trimming_movie_activity_error_compose_message),
                    listener.fragment.getString(R.string.button_common_retry),
                    listener.fragment.getString(R.string.button_common_cancel),
                    new ComposeRetryClickListener(this), null);
            errDialog.show();
        }
    }

    /**
     * 動画編集の再試行
     */
    static final class ComposeRetryClickListener implements DialogInterface.OnClickListener {
        final ComposeErrorRunnable errorRunnable;

        ComposeRetryClickListener(ComposeErrorRunnable errorRunnable) {
            this.errorRunnable = errorRunnable;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Calls composeMovie again with the stored source, range and callback, so a successful
            // retry continues into the same upload.
            errorRunnable.listener.fragment.composeMovie(errorRunnable.listener.path,
                    errorRunnable.listener.startSec, errorRunnable.listener.endSec, errorRunnable.listener.callback);
        }
    }

    /**
     * 画像アップロード結果の処理
     */
    public static final class UploadLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<UploadImageLoader.UploadImageResult> {
        final SubContentPreviewFragment fragment;
        final Bitmap bitmap;
        final SubContent subContent;

        UploadLoaderCallbacks(SubContentPreviewFragment fragment, Bitmap bitmap, SubContent subContent) {
            this.fragment = fragment;
            this.bitmap = bitmap;
            this.subContent = subContent;
        }

        @NonNull
        @Override
        public Loader<UploadImageLoader.UploadImageResult> onCreateLoader(int id, Bundle args) {
            // The constant 2 and the item's image id go to UploadImageLoader. A null item sends a
            // null id.
            return new UploadImageLoader(fragment.requireActivity(), bitmap, 2,
                    (subContent != null) ? subContent.getImageId() : null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<UploadImageLoader.UploadImageResult> loader,
                UploadImageLoader.UploadImageResult result) {
            // A late result after detaching is dropped, and the progress dialog and loader are
            // left as they are.
            if (!fragment.isAttached()) {
                return;
            }
            // Loader終了処理
            LoaderManager.getInstance(fragment.requireActivity()).destroyLoader(loader.getId());

            // プログレスダイアログ終了
            fragment.dismissProgress();

            // 成功時は画像更新
            if (result != null && result.success) {
                // 画像更新に成功したら親Activityのマイページ画面を更新
                MyPageActivity activity = (MyPageActivity) ((fragment.requireActivity() instanceof MyPageActivity)
                        ? fragment.requireActivity() : null);
                if (activity != null) {
                    SubContent subImage = result.subImage;
                    if (subImage != null) {
                        // An item with a positive image id is replaced in place in the grid.
                        // Otherwise, including a null item or an id of 0, the new image fills an
                        // empty slot.
                        if ((subContent != null) && (subContent.getImageId() != null)
                                && (subContent.getImageId() > 0)) {
                            SubContentGrid manager = activity.getSubContentManager();
                            if (manager != null) {
                                manager.replaceContent(subContent, subImage);
                            }
                        } else {
                            SubContentGrid manager = activity.getSubContentManager();
                            if (manager != null) {
                                manager.fillEmptySlot(subImage);
                            }
                        }
                    }
                }

                // 更新成功トースト表示
                Toast.makeText(fragment.requireActivity(), R.string.sub_content_preview_toast_complete_update,
                        Toast.LENGTH_SHORT).show();

                // The preview closes only on success. Failures keep it open behind the error
                // dialog.
                fragment.onContentChanged();
            } else {
                // The restricted case shows its own dialog and returns. Any other failure offers a
                // retry that calls uploadBitmap again with the same bitmap and item.
                if (fragment.handleRestrictedError(
                        (result != null) ? result.errorCode : null,
                        SubContent.ContentType.IMAGE)) {
                    return;
                }
                new ConfirmDialog(fragment.requireActivity(),
                        fragment.getString(R.string.my_page_update_failure),
                        fragment.getString(R.string.dialog_common_message_network_err),
                        fragment.getString(R.string.button_common_retry),
                        fragment.getString(R.string.button_common_cancel),
                        new UploadRetryClickListener(this), null)
                        .setCancelable(false).show();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<UploadImageLoader.UploadImageResult> loader) {
            /* NOP */
        }
    }

    /**
     * 画像アップロードの再試行
     */
    static final class UploadRetryClickListener implements DialogInterface.OnClickListener {
        final UploadLoaderCallbacks loaderCallbacks;

        UploadRetryClickListener(UploadLoaderCallbacks loaderCallbacks) {
            this.loaderCallbacks = loaderCallbacks;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Runs the same upload again, which shows the progress dialog and restarts the loader.
            loaderCallbacks.fragment.uploadBitmap(loaderCallbacks.bitmap, loaderCallbacks.subContent);
        }
    }

    /**
     * 動画アップロード結果の処理
     */
    public static final class UpdateLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<UploadSubMovieLoader.UploadSubMovieResult> {
        final SubContentPreviewFragment fragment;
        final String path;
        final SubContent subContent;
        final ApiClient.ProgressListener listener;

        UpdateLoaderCallbacks(SubContentPreviewFragment fragment, String path, SubContent subContent,
                ApiClient.ProgressListener listener) {
            this.fragment = fragment;
            this.path = path;
            this.subContent = subContent;
            this.listener = listener;
        }

        @NonNull
        @Override
        public Loader<UploadSubMovieLoader.UploadSubMovieResult> onCreateLoader(int id, Bundle args) {
            // Sends the sub-movie id, not the movie id, of the item being replaced, or null for a
            // new movie.
            return new UploadSubMovieLoader(fragment.requireActivity(), path,
                    (subContent != null) ? subContent.getSubMovieId() : null, listener);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<UploadSubMovieLoader.UploadSubMovieResult> loader,
                UploadSubMovieLoader.UploadSubMovieResult result) {
            // A late result after detaching is dropped, and the percentage dialog stays open.
            if (!fragment.isAttached()) {
                return;
            }
            // Loader終了処理
            LoaderManager.getInstance(fragment.requireActivity()).destroyLoader(loader.getId());

            // アラート表示を終了
            fragment.dismissAlert();

            // 成功時は画像更新
            if (result != null && result.getSucceeded()) {
                // ユーザマスタのキャッシュを更新
                UserProfile cachedUser = UserSession.getCachedUser();
                if (cachedUser != null) {
                    SubContent newContent = result.getSubContent();
                    if (newContent != null) {
                        // Replacement is keyed on a positive sub-movie id, both in the cached
                        // profile and in the grid. A missing or non-positive id appends to the
                        // profile and fills an empty grid slot.
                        if ((subContent != null) && (subContent.getSubMovieId() != null)
                                && (subContent.getSubMovieId() > 0)) {
                            // If no entry matches, the list is left as it is.
                            int insertIndex = -1;
                            // Matches by type and sub-movie id. The first match is swapped in
                            // place, so the list keeps its order.
                            for (int i = 0, size = cachedUser.subContentList.size(); i < size; i++) {
                                if ((cachedUser.subContentList.get(i).getType() == subContent.getType())
                                        && Objects.equals(cachedUser.subContentList.get(i).getSubMovieId(),
                                        subContent.getSubMovieId())) {
                                    insertIndex = i;
                                    break;
                                }
                            }
                            if (insertIndex >= 0) {
                                cachedUser.subContentList.remove(insertIndex);
                                cachedUser.subContentList.add(insertIndex, newContent);
                            }
                        } else {
                            // A new movie is appended to the end of the cached list.
                            cachedUser.subContentList.add(newContent);
                        }
                    }
                }
                if (cachedUser != null) {
                    // The profile is saved on every success, even when neither branch changed the
                    // list.
                    UserSession.saveUser(cachedUser);
                }

                MyPageActivity activity = (MyPageActivity) ((fragment.requireActivity() instanceof MyPageActivity)
                        ? fragment.requireActivity() : null);
                if (activity != null) {
                    SubContent updatedContent = result.getSubContent();
                    if (updatedContent != null) {
                        if ((subContent != null) && (subContent.getSubMovieId() != null)
                                && (subContent.getSubMovieId() > 0)) {
                            // ここですでに入っていたサブムービを差し替える
                            SubContentGrid manager = activity.getSubContentManager();
                            if (manager != null) {
                                // The grid is given the old item instance and the item returned by
                                // the server.
                                manager.replaceContent(subContent, updatedContent);
                            }
                        } else {
                            // ここをさしこみの場所とする
                            SubContentGrid manager = activity.getSubContentManager();
                            if (manager != null) {
                                manager.fillEmptySlot(updatedContent);
                            }
                        }
                    }
                }

                // 更新成功トースト表示
                Toast.makeText(fragment.requireActivity(), R.string.sub_content_preview_toast_complete_update,
                        Toast.LENGTH_SHORT).show();

                fragment.onContentChanged();
            } else {
                // The restricted check reads getErrorCode, while showUploadError below reads
                // getResultCode; these are two different fields of the result.
                if (fragment.handleRestrictedError(
                        (result != null) ? Integer.valueOf(result.getErrorCode()) : null,
                        SubContent.ContentType.MOVIE)) {
                    return;
                }

                // Passing UpdateRetryAction lets codes 40000 and 50000 retry the same upload from
                // the dialog.
                fragment.showUploadError(
                        (result != null) ? result.getResultCode() : null,
                        new UpdateRetryAction(this));
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<UploadSubMovieLoader.UploadSubMovieResult> loader) {
            /* NOP */
        }
    }

    /**
     * 再試行
     */
    static final class RetryCancelListener implements DialogInterface.OnClickListener {
        final Function0<Unit> action;

        RetryCancelListener(Function0<Unit> action) {
            this.action = action;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // With a null action the button only closes the dialog.
            if (action != null) {
                action.invoke();
            }
        }
    }

    /**
     * 再試行
     */
    static final class RetryClickListener implements DialogInterface.OnClickListener {
        final Function0<Unit> action;

        RetryClickListener(Function0<Unit> action) {
            this.action = action;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Same behavior as RetryCancelListener: the stored action runs if there is one.
            if (action != null) {
                action.invoke();
            }
        }
    }

    /**
     * TouchListener生成
     */
    static final class TouchListener implements Function2<View, MotionEvent, Boolean> {
        final RangeVideoView videoView;
        final Ref.BooleanRef touchActive;
        final Ref.ObjectRef<Point> pointRef;
        final SubContentPreviewFragment fragment;

        TouchListener(RangeVideoView videoView, Ref.BooleanRef touchActive, Ref.ObjectRef<Point> pointRef,
                SubContentPreviewFragment fragment, String url, Integer startSec, Integer endSec) {
            this.videoView = videoView;
            this.touchActive = touchActive;
            this.pointRef = pointRef;
            this.fragment = fragment;
        }

        @Override
        public Boolean invoke(View v, MotionEvent event) {
            // A null event gives a null action, and the method then falls through to return false.
            Integer action = (event != null) ? event.getActionMasked() : null;
            if ((action != null) && (action == MotionEvent.ACTION_DOWN)) {
                // A new gesture resets the drag flag and records the raw screen point. Returning
                // true reports the down event as consumed.
                touchActive.element = false;
                pointRef.element = new Point((int) event.getRawX(), (int) event.getRawY());
                return true;
            } else if ((action != null) && (action == MotionEvent.ACTION_MOVE)) {
                // タッチ開始位置からの移動量が所定値を超えたらドラッグとみなす
                if (touchActive.element) {
                    // After the movement has passed the slop, further moves in the same gesture
                    // are ignored.
                    return false; // ドラッグキャンセル状態で無視とする
                }

                Point start = pointRef.element;
                if (start != null) {
                    // The distance uses raw screen coordinates, so view scrolling does not change
                    // it. Moving from (100, 100) to (106, 108) gives 10 px, and a distance above
                    // the scaled touch slop marks the gesture as a drag.
                    double distance = Math.sqrt(Math.pow(event.getRawX() - start.x, 2.0)
                            + Math.pow(event.getRawY() - start.y, 2.0));
                    // The slop is read from the application context on every move event.
                    ViewConfiguration configuration = ViewConfiguration
                            .get(CustomApplication.appContext);
                    if (distance > configuration.getScaledTouchSlop()) {
                        // スクロールとみなすためにタッチをかきけす
                        touchActive.element = true;
                    }
                }
                return false;
            } else if ((action != null) && (action == MotionEvent.ACTION_UP)) {
                // A gesture that became a drag never changes playback on release.
                if (touchActive.element) {
                    // スクロール中であれば動画制御しない
                    return false;
                }
                // Taps are ignored until the video reports active playback.
                if (!videoView.isPlaybackActive()) {
                    return false;
                }
                // While isPlaying() is false a tap only starts playback, and only if the replay overlay is
                // not showing.
                if (!videoView.isPlaying()) {
                    // リプレイ表示中でなければ再生
                    if (fragment.replayContainer == null
                            || fragment.replayContainer.getVisibility() != View.VISIBLE) {
                        videoView.start();
                    }
                    return true;
                }
                // A tap while playing both toggles the controls overlay and flips mute, so one tap
                // shows the controls and changes the sound together.
                if (!videoView.isOverlayVisible()) {
                    videoView.showControls();
                } else {
                    videoView.scheduleHide();
                }
                // ミュート状態を反転させる
                fragment.isAutoPlay = !fragment.isAutoPlay;
                if (fragment.isAutoPlay) {
                    videoView.mute();
                } else {
                    videoView.unmute();
                }
                return true;
            } else if ((action != null) && (action == MotionEvent.ACTION_CANCEL)) {
                // A cancelled gesture does not change playback. The next down event resets the
                // shared state.
                return false;
            }
            if (action != null) {
                action.intValue();
                return false;
            }
            return false;
        }
    }

    /**
     * MediaPlayerの動画終了時処理
     */
    static final class CompletionListener implements MediaPlayer.OnCompletionListener {
        final RangeVideoView videoView;
        final SubContentPreviewFragment fragment;

        CompletionListener(RangeVideoView videoView, SubContentPreviewFragment fragment,
                String url, Integer startSec, Integer endSec) {
            this.videoView = videoView;
            this.fragment = fragment;
        }

        @Override
        public final void onCompletion(MediaPlayer mp) {
            // 編集中の動画はループ再生するので無処理
            if (fragment.movieUri != null && !fragment.movieUri.isEmpty()) {
                return;
            }
            // The replay setting decides between restarting at once and showing the replay
            // overlay, whose button calls resumeMovie.
            if (PlaybackSettings.INSTANCE.isReplayEnabled()) {
                // リプレイが有効なら自動再生
                videoView.start();
            } else if (fragment.replayContainer != null) {
                // リプレイが無効なら明示的にリプレイ画面を表示
                fragment.replayContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * MediaPlayerの準備完了時処理
     */
    static final class PreparedListener implements MediaPlayer.OnPreparedListener {
        final RangeVideoView videoView;
        final SubContentPreviewFragment fragment;
        final Integer startSec;
        final Integer endSec;

        PreparedListener(RangeVideoView videoView, SubContentPreviewFragment fragment,
                String url, Integer startSec, Integer endSec) {
            this.videoView = videoView;
            this.fragment = fragment;
            this.startSec = startSec;
            this.endSec = endSec;
        }

        @Override
        public final void onPrepared(MediaPlayer mp) {
            // 動画読み込み完了なのでプログレス非表示
            if (fragment.progressBar != null) {
                // Preparing is done, so the spinner shown by playMovie is hidden.
                fragment.progressBar.setVisibility(View.GONE);
            }

            // 編集中の動画はループ再生
            if (!TextUtils.isEmpty(fragment.movieUri)) {
                videoView.setLooping(true);
            }

            // ミュート設定を反映
            if (fragment.isAutoPlay) {
                // The mute state follows isAutoPlay, which starts as true, so a video begins muted
                // until the user taps it.
                videoView.mute();
            } else {
                videoView.unmute();
            }

            videoView.showControls();

            // A range is applied only for a local movie with trim seconds. Stored movies pass null
            // and play in full.
            if (startSec != null) {
                videoView.setStartPosition(startSec);
            }
            if (endSec != null) {
                videoView.setEndPosition(endSec);
            }
            // Playback starts as soon as preparation finishes, with no tap needed.
            videoView.start();
        }
    }
}
