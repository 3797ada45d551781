/*
 * Shows received presents for one owner in a RecyclerView that fades in when new ones arrive and
 * fades out after a quiet spell. Factory.create checks the activity and the PresentSender rules,
 * sets a reversed one-column layout, and wires this adapter and its scroll listener to the view.
 * The PollListener from getMessageListener passes each batch to addMessages, which filters and
 * prepends the messages, shows the list and restarts a 2400 ms hide timer on a main-thread
 * handler. The fadingIn and fadingOut flags are shared by animateVisibility, the scroll listener
 * and the two reset methods, and keep one fade running at a time.
 */
package app.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import mail.MailMessage;
import messaging.MessageType;
import app.model.PeriodicRefresher;
import app.model.PresentSender;
import app.model.UserSession;
import app.model2.UserProfile;
import app.util.ProfileImageLoader;
import app.util2.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.BitmapUtil;

/**
 * プレゼント受信表示用RecyclerViewのAdapter
 *
 */
public final class PresentListAdapter extends RecyclerView.Adapter<PresentListAdapter.PresentViewHolder>
{
    /**
     * Lets the host block automatic visibility changes: isLocked stops new messages and scrolling
     * from bringing the list back, and isPinned stops the list from being hidden by the timer or a
     * fade-out.
     */
    public interface OverlayState
    {
        boolean isLocked();
        boolean isPinned();
    }

    // LayoutInflater
    private final LayoutInflater inflater;

    // 最後にアニメーションを実行したメッセージID
    private long lastAnimatedId = 0;

    // 取得されたメッセージ
    private final List<MailMessage> messages;

    // プレゼントを表示するRecyclerView
    private final WeakReference<RecyclerView> recyclerRef;

    // 配信者のIDセット
    private final long ownerId;

    // 表示するプロフィール画像Bitmap
    private final Bitmap placeholderBitmap;

    // コーラーの画像URL
    private final String imageUrl;

    // プレゼント配信者の名前
    private final String userName;

    /**
     * May be null, in which case the list is treated as neither locked nor pinned.
     */
    private final OverlayState scrollCallback;

    // メッセージハンドラ
    private final Handler handler;

    // 非表示用タスク
    private final java.lang.Runnable hideTask;

    // トレースフラグ(Animationの表示、非表示中のみ有効)
    private boolean fadingIn = false;
    /**
     * fadingIn and fadingOut are true only while the matching 300 ms alpha animation runs;
     * animateVisibility refuses to start while either is set, and the scroll listener and
     * addMessages read fadingOut to cut a running fade-out short.
     */
    private boolean fadingOut = false;

    // コンストラクタ
    public PresentListAdapter(Context context, WeakReference<RecyclerView> pRecyclerViewWR, long pOwnerId, Bitmap pPlaceholderBitmap, String pImageUrl, String pUserName, OverlayState pScrollCallback)
    {
        super();

        // Held weakly; every use fetches the view again and skips the work when it has been
        // collected.
        this.recyclerRef = pRecyclerViewWR;
        this.ownerId = pOwnerId;
        this.placeholderBitmap = pPlaceholderBitmap;
        this.imageUrl = pImageUrl;
        this.userName = pUserName;
        this.scrollCallback = pScrollCallback;
        this.inflater = LayoutInflater.from(context);
        this.messages = new ArrayList<>();
        // Bound to the main looper so the delayed hide always runs on the UI thread, where view
        // changes are allowed.
        this.handler = new Handler(Looper.getMainLooper());

        // Fades the list out; posted 2400 ms after new messages or the end of a scroll, and
        // removed again whenever new messages arrive or a scroll starts.
        hideTask = () ->
        {
            //指定時間経過したら非表示にする
            RecyclerView mRecyclerView = recyclerRef.get();

            if (mRecyclerView == null)
                return;

            animateVisibility(mRecyclerView, false);
        };
    }

    /**
     * メッセージ取得時のコールバック
     */
    private final @NonNull PeriodicRefresher.PollListener messageListener = messages ->
    {
        // The lambda parameter shadows the messages field and is the incoming batch; a poll with
        // nothing in it leaves the list and its visibility untouched.
        if (messages == null || messages.isEmpty())
            return;

        addMessages(messages);
    };

    /**
     * Builds a new listener on each call; Factory.create attaches one per RecyclerView.
     */
    private final @NonNull RecyclerView.OnScrollListener createScrollListener()
    {
        return new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                //スクロールが終わって一定時間経過したら非表示にする
                super.onScrollStateChanged(recyclerView, newState);

                // Any state other than idle (0) means the user is dragging or the list is still
                // settling.
                if (newState != 0)
                {
                    // Touching the list during a fade-out snaps it back to full visibility, unless
                    // the host has locked it.
                    if (fadingOut)
                    {
                        if (scrollCallback == null || !scrollCallback.isLocked())
                            showAndReset();
                    }

                    // No hide while the user is scrolling; the timer is started again once
                    // scrolling goes idle.
                    handler.removeCallbacks(hideTask);
                }
                else
                {
                    // On idle, schedule a hide 2400 ms later, unless a fade-out is already running
                    // or the list is pinned.
                    if (!fadingOut && (scrollCallback == null || !scrollCallback.isPinned()))
                        handler.postDelayed(hideTask, 2400);
                }
            }
        };
    }

    /**
     * viewをスライドイン表示する
     *
     * @param view
     */
    private void slideIn(View view)
    {
        //左からスライドイン表示する
        Animation animation = AnimationUtils.loadAnimation(CustomApplication.appContext, android.R.anim.slide_in_left);
        // Uses the platform slide-in-from-left animation, loaded with the application context and
        // applied to the row view.
        view.startAnimation(animation);
    }

    /**
     * ViewHolderにプロフィール画像をセットする
     *
     * @param holder Bind対象のViewHolder
     */
    private void bindImage(PresentViewHolder holder)
    {
        //ユーザ画像
        holder.getProfileImage().setVisibility(View.VISIBLE);

        // Avatar source, in priority order: the bitmap given at creation, else a load from
        // imageUrl with the progress spinner shown, else the default bitmap. For example, a null
        // bitmap with a non-null URL starts a ProfileImageLoader for this row.
        if (placeholderBitmap != null)
        {
            //初期化時に同時にセットされていたもの
            holder.getProfileImage().setImageBitmap(placeholderBitmap);
            holder.getProfileProgress().setVisibility(View.GONE);
        }
        else if (imageUrl != null)
        {
            //画像URLから読み込む
            holder.getProfileProgress().setVisibility(View.VISIBLE);

            ProfileImageLoader loader = new ProfileImageLoader(holder.getProfileImage(), imageUrl, holder.getProfileProgress());
            loader.load();
        }
        else
        {
            //デフォルトの画像
            holder.getProfileImage().setImageBitmap(BitmapUtil.getDefaultBitmap());
        }
    }

    /**
     * プレゼントアイコンをセットする
     *
     * @param holder Bind対象のViewHolder
     * @param pPresentUserId プレゼント送信者のユーザーId
     */
    private void bindBadge(PresentViewHolder holder, Long pPresentUserId)
    {
        // Rows are recycled, so the icon, error and progress views are reset to a plain visible
        // icon before PresentSender loads the present image into them.
        holder.getItemIcon().setVisibility(View.VISIBLE);
        holder.getItemIconError().setVisibility(View.GONE);
        holder.getItemIconProgress().setVisibility(View.GONE);

        PresentSender.INSTANCE.loadPresentImage(holder.getItemIcon(), holder.getItemIconProgress(), holder.getItemIconError(), pPresentUserId, null);
    }

    /**
     * 表示アニメーション
     * @param view View
     * @param visible 表示有無
     */
    private void animateVisibility(RecyclerView view, boolean visible)
    {
        // Only one fade runs at a time; a call made during either fade is dropped, not queued. The
        // checks that follow also drop a hide on a pinned list, and any request that would not
        // change the visibility.
        if (fadingIn || fadingOut)
            return;

        // 非表示にするケースでピン留めされていれば非表示にしない
        if (!visible && scrollCallback != null && scrollCallback.isPinned())
            return;

        // 表示するケースですでに表示済みなら状態を変更しない
        if (visible && view.getVisibility() == View.VISIBLE)
            return;

        // 非表示にするケースですでに非表示ならなにもしない
        if (!visible && view.getVisibility() != View.VISIBLE)
            return;

        // アニメーションフラグ(合わせて変更しないと、他のアニメーションをブロックする)
        if (visible)
            fadingIn = true;
        else
            fadingOut = true;

        // Worked values: showing fades alpha from 0 to 1 and ends VISIBLE; hiding fades from 1 to
        // 0 and ends GONE.
        float start = visible ? 0.0f : 1.0f;
        float end = visible ? 1.0f : 0.0f;

        int visibility = visible ? View.VISIBLE : View.GONE;

        // The view must be visible for the fade to be seen, even when fading in from GONE; the
        // final visibility is applied only when the animation ends.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(start);
        // A 300 ms fade; setListener replaces any listener that an earlier fade left on this
        // view's animator.
        view.animate().alpha(end).setDuration(300).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // Clearing the flag here is what lets the next animateVisibility call through.
                view.setVisibility(visibility);

                // アニメーションフラグを戻す
                if (visible)
                    fadingIn = false;
                else
                    fadingOut = false;
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // 表示するアイテム数をreturn
        return messages.size();
    }

    /**
     * メッセージリストを追加する
     *
     * @param messageEntityList メッセージリスト
     */
    public void addMessages(final List<? extends MailMessage> messageEntityList)
    {
        // A message is kept only if it is of PRESENT type, carries presentData, has ownerId as its
        // partner and has an id not already held. Each kept message goes to index 0, so adding the
        // batch [6, 7] to the list [5] gives [7, 6, 5].
        boolean isAdded = false;

        for (MailMessage messageEntity : messageEntityList)
        {
            if (messageEntity == null)
                continue;

            final Integer messageType = messageEntity.type;

            // プレゼント系の通知でカテゴリの合致するもの
            if (messageType == null || messageType != MessageType.PRESENT.getValue())
                continue;

            //コンテント設定のないもの
            if (messageEntity.presentData == null)
                continue;

            //ターゲットオーナーとの合致を確認
            if (messageEntity.getPartnerId() != ownerId)
                continue;

            // メッセージIDの重複チェック
            MailMessage foundMessageEntity = null;

            // A linear scan by id, using Objects.equals so null ids compare without throwing; ids
            // added earlier in the same batch are also found.
            for (final MailMessage msg : messages)
            {
                if (Objects.equals(msg.id, messageEntity.id))
                {
                    foundMessageEntity = msg;
                    break;
                }
            }

            // メッセージID重複がない場合新規追加
            if (foundMessageEntity == null)
            {
                isAdded = true;
                messages.add(0, messageEntity);
            }
        }

        //要素追加されていなければリターン
        if (!isAdded)
            return;

        //フェードインアニメーション
        RecyclerView view = recyclerRef.get();

        // Without a live view the messages are still stored, but no animation, timer or refresh
        // happens.
        if (view != null)
        {
            // A locked list stays as it is; otherwise a running fade-out is cut to fully shown, or
            // a hidden list fades in.
            if (scrollCallback == null || !scrollCallback.isLocked())
            {
                //表示アニメーションの表示
                if (fadingOut)
                    showAndReset();
                else
                    animateVisibility(view, true);
            }

            //既存のhideTaskを消して新しいhideTaskをセットする
            handler.removeCallbacks(hideTask);

            // The old hide was just removed, so the list now stays up for 2400 ms after the latest
            // arrival, unless it is pinned.
            if (scrollCallback == null || !scrollCallback.isPinned())
                handler.postDelayed(hideTask, 2400);

            // A full refresh because new rows were inserted at the front. The scroll to position 0
            // is then queued on the view so it runs after this change is handled.
            notifyDataSetChanged();

            //リストの表示を先頭にスクロール
            view.post(new ScrollToTopTask(view));
        }
    }

    /**
     * 表示状態をリセットする(即時非表示&リセット)
     */
    public void hideAndReset()
    {
        // Flags are cleared first so the next animateVisibility call is not blocked by a fade that
        // is being cancelled here.
        fadingIn = false;
        fadingOut = false;

        // Cancels any running fade, hides the view at once and restores alpha to 1 so a later
        // direct show is not left transparent. The view reference is fetched fresh before each
        // step.
        RecyclerView view = recyclerRef.get();

        if (view != null)
        {
            ViewPropertyAnimator animator = view.animate();

            if (animator != null)
                animator.cancel();
        }

        view = recyclerRef.get();

        if (view != null)
            view.setVisibility(View.GONE);

        view = recyclerRef.get();

        if (view != null)
            view.setAlpha(1.0f);
    }

    /**
     * 表示状態をリセットする(即時表示&リセット)
     */
    public void showAndReset()
    {
        // Same reset as hideAndReset, but ends fully opaque and VISIBLE; used to cut a fade-out
        // short.
        fadingIn = false;
        fadingOut = false;

        RecyclerView view = recyclerRef.get();

        if (view != null)
        {
            ViewPropertyAnimator animator = view.animate();

            if (animator != null)
                animator.cancel();
        }

        view = recyclerRef.get();

        if (view != null)
            view.setAlpha(1.0f);

        view = recyclerRef.get();

        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * メッセージ取得時のコールバックを取得する
     */
    public final PeriodicRefresher.PollListener getMessageListener()
    {
        // Returns the one listener created with the adapter.
        return messageListener;
    }

    /**
     * ViewHolderをBindする。実行のたびに内容は変わる
     *
     * @param holder ViewHolderオブジェクト
     * @param position リスト項目の位置
     */
    @Override
    public void onBindViewHolder(final PresentViewHolder holder, int position)
    {
        int mMessagesSize = messages.size();

        if (position < 0 || mMessagesSize <= position)
            holder.getRoot().setVisibility(View.INVISIBLE);

        MailMessage messageEntity = messages.get(position);

        // Rows sent by the signed-in user, matched against the cached profile id, hide the avatar,
        // spinner and name; rows from the other side show them. If no profile is cached, the
        // sender id is compared with null.
        Long userId = messageEntity.fromId;

        UserProfile cachedUser = UserSession.getCachedUser();

        if (Objects.equals(userId, cachedUser != null ? cachedUser.id : null))
        {
            //ユーザ画像
            holder.getProfileImage().setVisibility(View.GONE);
            holder.getProfileProgress().setVisibility(View.GONE);
            holder.getUserNameText().setVisibility(View.GONE);
        }
        else
        {
            bindImage(holder);
            // The name is hidden when userName is null or empty.
            holder.getUserNameText().setVisibility(this.userName == null || this.userName.length() == 0 ? View.GONE : View.VISIBLE);
            holder.getUserNameText().setText(this.userName);
        }

        //日付を設定
        holder.getCreatedDateText().setText(DateUtils.formatTime(messageEntity.getSentDate()));

        //プレゼント名を設定
        holder.getItemNameText().setText(messageEntity.presentData.getPresentName());

        //プレゼントのアイコン画像を設定
        bindBadge(holder, messageEntity.presentData != null ? messageEntity.presentData.getPresentId() : null);

        //リストの間隔を調整(先頭か末尾)
        holder.getTopSpace().setVisibility(position >= getItemCount() - 1 ? View.GONE : View.VISIBLE);

        //アニメーションを表示
        final Long messageId = messageEntity.id;

        // lastAnimatedId only grows, so a row slides in only when its id is higher than any bound
        // before. Example: with lastAnimatedId 7, binding id 9 animates and stores 9, and binding
        // id 8 afterwards does nothing.
        if (lastAnimatedId < messageId)
        {
            //新しいアイテムを追加するたびに左からスライドイン表示する
            slideIn(holder.itemView);
            lastAnimatedId = messageId;
        }
    }

    /**
     * 行のViewを生成してViewHolderを返す
     *
     * @param parent    親のViewGroup
     * @param viewType  Viewのタイプ
     * @return ViewHolderオブジェクト
     */
    @Override
    public PresentViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so layout params are built from it.
        final View view = inflater.inflate(R.layout.view_call_phone_present_list_row, parent, false);
        return new PresentViewHolder(view);
    }

    // ViewHolder表示
    public static final class PresentViewHolder extends RecyclerView.ViewHolder
    {
        private final View root;
        private final ImageView profileImage;
        private final ProgressBar profileProgress;
        private final TextView userNameText;
        private final TextView itemNameText;
        private final TextView createdDateText;
        private final ImageView itemIcon;
        private final View itemIconError;
        private final ProgressBar itemIconProgress;

        private final View topSpace;

        /**
         * Looks up each child view once per inflated row so that every bind reuses the references.
         */
        public PresentViewHolder(final View rootView)
        {
            super(rootView);

            root = rootView;
            profileImage = (ImageView) rootView.findViewById(R.id.profileIv);
            profileProgress = (ProgressBar) rootView.findViewById(R.id.profileImageProgress);
            userNameText = (TextView) rootView.findViewById(R.id.userNameTv);
            itemNameText = (TextView) rootView.findViewById(R.id.itemNameTv);
            createdDateText = (TextView) rootView.findViewById(R.id.createdDateTv);
            itemIcon = (ImageView) rootView.findViewById(R.id.itemIconIv);
            itemIconError = rootView.findViewById(R.id.itemIconErrorView);
            itemIconProgress = (ProgressBar) rootView.findViewById(R.id.itemIconProgress);
            topSpace = rootView.findViewById(R.id.topSpace);
        }

        public final TextView getCreatedDateText()
        {
            return createdDateText;
        }

        public final View getItemIconError()
        {
            return itemIconError;
        }

        public final ImageView getItemIcon()
        {
            return itemIcon;
        }

        public final ProgressBar getItemIconProgress()
        {
            return itemIconProgress;
        }

        public final TextView getItemNameText()
        {
            return itemNameText;
        }

        public final ProgressBar getProfileProgress()
        {
            return profileProgress;
        }

        public final ImageView getProfileImage()
        {
            return profileImage;
        }

        public final View getRoot()
        {
            return root;
        }

        public final View getTopSpace()
        {
            return topSpace;
        }

        public final TextView getUserNameText()
        {
            return userNameText;
        }
    }

    public static final class Factory
    {
        @Nullable
        public final PresentListAdapter create(AppCompatActivity context, RecyclerView recyclerView, Long pUserId, Integer callTime, Bitmap pPresentBitmap, String profileImageUrl,
                                               String pProfileName, OverlayState pScrollCallback)
        {
            // No adapter for a missing or destroyed activity; the list view is hidden and null
            // returned.
            if (context == null || context.isDestroyed())
            {
                if (recyclerView != null)
                    recyclerView.setVisibility(View.GONE);

                return null;
            }

            // Both PresentSender checks must return true, with a non-null user id, for an adapter
            // to be built; otherwise the view is hidden and null returned.
            final boolean isSendRestricted = PresentSender.INSTANCE.isSendRestricted(pUserId, callTime);
            final boolean canSend = PresentSender.INSTANCE.isSendRestrictedBy(pUserId, callTime);

            //プレゼントの送受信条件チェック
            if (pUserId == null || !isSendRestricted || !canSend)
            {
                //送受信条件外なので削除
                if (recyclerView != null)
                    recyclerView.setVisibility(View.GONE);

                return null;
            }

            if (recyclerView != null)
            {
                //逆順表示のレイアウトマネージャを設定する
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, 1);
                // A single-span vertical grid in reverse layout, so rows appear on screen in
                // flipped order relative to the adapter, with the newest message at position 0.
                layoutManager.setReverseLayout(true);
                recyclerView.setLayoutManager(layoutManager);
            }

            //アダプタ作成
            final PresentListAdapter adapter = new PresentListAdapter(context, new WeakReference<>(recyclerView), pUserId, pPresentBitmap, profileImageUrl, pProfileName, pScrollCallback);

            // With a null view the adapter is still returned, holding a weak reference to null,
            // and all its view work is skipped.
            if (recyclerView != null)
                recyclerView.setAdapter(adapter);

            //スクロール用リスナー追加
            if (recyclerView != null)
                recyclerView.addOnScrollListener(adapter.createScrollListener());

            return adapter;
        }

        /**
         * Private, so instances come only from FACTORY.
         */
        private Factory()
        {
        }
    }

    /**
     * コンパニオンオブジェクト
     */
    public static final Factory FACTORY = new Factory();
}
