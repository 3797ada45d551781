/*
 * Shows a full-panel preview of media about to be sent, either an already-stored item (showMedia)
 * or a local draft (showDraft), by inflating a layout into this LinearLayout. Both entry points go
 * through bindContents, which sizes the content area, wires the close and send buttons and the
 * save-permanently checkbox, and fills per-slot view arrays for three permanent-media slots.
 * updateSlots then redraws those slots from load state and items and pre-selects a radio button;
 * it depends on bindContents having filled the arrays first, since null entries are skipped
 * silently. Every debounced click and the checkbox share one clickEnabled flag, so any one tap
 * blocks all the others for 500 ms. removePreview empties the view and the id-to-view cache before
 * the next show.
 */
package jp.garlero.ui.customview.mediamessage;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import jp.garlero.R;

import app.model.message.MediaItem;
import app.model.message.MediaThumbnail;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import media.MediaType;


/**
 * メディア送信のプレビュー画面に使われる。
 */
public final class MediaMessagePreviewView extends LinearLayout {

    static {
        // Companion has no members; this block only builds an instance and does not keep it.
        new Companion(null);
    }

    /**
     * Callbacks raised by the preview; every call is made on tap, after the shared 500 ms debounce
     * check has passed.
     */
    public interface PreviewListener {

        /**
         * 送信ボタンタップ。
         *
         * @param activity activity
         * @param draft 送信するメディアのラベル
         * @param permanentMediaId 永続メディアID (下書きの場合はnull)
         * @param mediaType メディアタイプ
         * @param shouldSavePermanent 永続メディアとして保存するか
         * @param slotIndex 選択中のスロット番号 (未選択なら-1)
         * @param partnerId 送信先ID
         * @param startValue 開始値
         * @param endValue 終了値
         */
        void onSend(@NotNull AppCompatActivity activity, @Nullable String draft, @Nullable Long permanentMediaId,
                    @NotNull MediaType mediaType, boolean shouldSavePermanent, int slotIndex,
                    long partnerId, @Nullable Integer startValue, @Nullable Integer endValue);

        /**
         * プレビューのメディアタップ。
         *
         * @param activity activity
         * @param mediaItem media
         */
        void onMediaClick(@NotNull AppCompatActivity activity, @NotNull MediaItem mediaItem);

        /**
         * 下書きのサムネイルタップ。
         *
         * @param context context
         * @param mediaThumbnail selected
         * @param startValue 開始値
         * @param endValue 終了値
         */
        void onDraftClick(@NotNull Context context, @NotNull MediaThumbnail mediaThumbnail,
                          @Nullable Integer startValue, @Nullable Integer endValue);

        /**
         * 永続メディアタップ。
         *
         * @param context context
         * @param permanentMedia タップされたスロットのメディア
         */
        void onPermanentMediaClick(@NotNull Context context, @Nullable MediaItem permanentMedia);

        /**
         * ×ボタンタップ。
         *
         * @param height コンテンツ領域の高さ
         */
        void onClose(int height);

        /**
         * 永続メディアの取得失敗時のリトライ。
         *
         * @param activity activity
         */
        void onRetry(@NotNull AppCompatActivity activity);

    }

    // 連続クリック防止用フラグ
    private boolean clickEnabled = true;

    /**
     * Resolved in bindContents; stays null before a show, so getCheckedSlotNum returns -1 and
     * setInitialRadioCheck does nothing.
     */
    @Nullable
    private RadioGroup slotGroup;

    /**
     * Held so that triggerClose can fire the same debounced close handler that a real tap would.
     */
    @Nullable
    private ImageButton closeButton;

    /**
     * Index 0..2 maps to the layout slots suffixed 1..3; a null entry marks an empty slot, which
     * setInitialRadioCheck may pre-select.
     */
    private final MediaItem[] selectedMedia = new MediaItem[3];

    /**
     * Slot arrays are filled by bindContents from ids named by suffix 1..3; updateSlots
     * null-checks each entry, so slots missing from the layout are skipped.
     */
    private RelativeLayout[] permanentContainers = new RelativeLayout[3];

    private View[] emptyViews = new View[3];

    private View[] progressViews = new View[3];

    private View[] errorViews = new View[3];

    /**
     * Read when a close, send, retry or permanent-slot tap happens, so setListener after a show
     * changes those callbacks; the preview-thumbnail taps keep the listener passed to the show
     * call.
     */
    @Nullable
    private PreviewListener listener;

    /**
     * Memoises findViewById per resource id; a lookup that found nothing is stored as null and
     * searched again next time.
     */
    public View findCachedView(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(resId);
        if (view == null) {
            view = findViewById(resId);
            this.viewCache.put(resId, view);
        }
        return view;
    }
    /**
     * Raw map keyed by boxed resource id; created lazily and cleared by removePreview so stale
     * views from an earlier inflate are not returned.
     */
    private HashMap viewCache;

    /**
     * タッチイベントを消費し、下層のビューが操作されないようにする
     */
    static final class ConsumeTouchListener implements View.OnTouchListener{
        /**
         * Shared single instance, since the listener holds no state.
         */
        static final ConsumeTouchListener instance = new ConsumeTouchListener();
        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true marks the touch as handled, so it does not reach views behind the
            // preview root.
            return true;
        }
    }

    /**
     * Only this constructor checks context for null; the two-argument form reaches it with
     * defStyle 0.
     */
    public MediaMessagePreviewView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
    }
    /**
     * Calls the one-argument super directly and skips the null check.
     */
    public MediaMessagePreviewView(Context context) {
        super(context);
    }
    public MediaMessagePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Nullable
    public final PreviewListener getListener() {
        return listener;
    }

    /**
     * Replaces the listener used by slot, close, send and retry handlers; it has no effect on
     * thumbnail handlers already built in showMedia or showDraft.
     */
    public final void setListener( @Nullable PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * 送信済みメディアのプレビューを表示する
     */
    public final void showMedia(@NotNull final AppCompatActivity activity, final long id, @NotNull final MediaItem mediaItem,
                                final int height, @Nullable final PreviewListener listener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(mediaItem, "media");
        // The anonymous handler below captures the listener parameter, not this field, because the
        // local name shadows the field.
        this.listener = listener;
        // Inflates into this view itself, so a second show without removePreview adds another copy
        // while the cache still returns the first.
        View.inflate(this.getContext(), R.layout.view_media_message_preview, this);
        // The media URL is sent as the label and the item id as permanentMediaId, so bindContents
        // hides the save checkbox, shows the already-saved text, and shouldSavePermanent stays
        // false.
        this.bindContents(activity, findCachedView(R.id.myRootView), mediaItem.getUrl(), mediaItem.getId(), mediaItem.getType(), id, height, null, null);
        RelativeLayout container = (RelativeLayout) findCachedView(R.id.myRootView).findViewById(R.id.mediaPreviewContainer);
        MediaMessageThumbnailView thumbnail = MediaMessageThumbnailView.Companion.createThumbnail(
                this.getContext(),
                mediaItem.getThumbUrl(),
                mediaItem.getType(),
                mediaItem.getDuration(),
                false,
                MediaMessageThumbnailView.ThumbnailType.PREVIEW,
                false, false, null,
                this.debounceClick(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        if ( listener != null) {
                            listener.onMediaClick(activity, mediaItem);
                        }

                    }
                }));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height, with the height
        // argument passed as the thumbnail's size.
        thumbnail.setRootLayoutParams(-1, -2);
        thumbnail.setThumbnailLayoutParams(-1, -2, null, height, null, null);
        container.addView((View) thumbnail, new LayoutParams(-1, -2));
    }

    /**
     * 下書きメディアのプレビューを表示する
     *
     * @param activity activity
     * @param id id
     * @param MediaThumbnailBindInfo 表示する下書きメディア
     * @param height コンテンツ領域の高さ
     * @param startValue 開始値
     * @param endValue 終了値
     * @param listener event listener
     */
    public final void showDraft(@NotNull final AppCompatActivity activity, final long id, @NotNull final MediaThumbnail MediaThumbnailBindInfo,
                                int height, @Nullable Integer startValue, @Nullable Integer endValue,
                                @Nullable final PreviewListener listener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(MediaThumbnailBindInfo, "media");
        // Same flow as showMedia, but permanentMediaId is null, which makes the save checkbox
        // visible and lets onSend report it.
        this.listener = listener;
        View.inflate(this.getContext(), R.layout.view_media_message_preview, this);
        // startValue and endValue are passed through untouched to onSend and, below, to
        // onDraftClick.
        this.bindContents(activity, findCachedView(R.id.myRootView), MediaThumbnailBindInfo.getLabel(), null, MediaThumbnailBindInfo.getMediaType(), id, height,
                startValue, endValue);
        RelativeLayout mediaPreviewContainer = (RelativeLayout) findCachedView(R.id.myRootView).findViewById(R.id.mediaPreviewContainer);
        MediaMessageThumbnailView thumbnail = MediaMessageThumbnailView.Companion.createBitmapThumbnail(this.getContext(),
                MediaThumbnailBindInfo.getBitmap(), MediaThumbnailBindInfo.getMediaType(), MediaThumbnailBindInfo.getCount(),
                MediaMessageThumbnailView.ThumbnailType.PREVIEW,
                false,
                this.debounceClick(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // Uses the listener captured from this call, not the field.
                        PreviewListener caller = listener;
                        if (caller != null) {
                            Context context = getContext();
                            Intrinsics.checkNotNullExpressionValue(context, "context");
                            caller.onDraftClick(context, MediaThumbnailBindInfo, startValue, endValue);
                        }
                    }
                }));
        thumbnail.setRootLayoutParams(-1, -2);
        thumbnail.setThumbnailLayoutParams(-1, -2, null, height, null, null);
        mediaPreviewContainer.addView((View) thumbnail, new LayoutParams(-1, -2));
    }

    /**
     * プレビューを取り除く。次の show で新しく inflate した側を引けるようキャッシュも空にする
     */
    public final void removePreview() {
        // Clearing the cache after removing the views keeps findCachedView from returning detached
        // views once the layout is inflated again.
        removeAllViews();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * 閉じるボタンのクリックを実行する
     */
    public final void triggerClose() {
        // performClick goes through the debounced handler, so this is ignored within 500 ms of
        // another click, and does nothing before a show.
        if (this.closeButton != null) {
            this.closeButton.performClick();
        }
    }

    /**
     * 永続メディアの各スロットの表示を更新する
     */
    public final void updateSlots(@NotNull final AppCompatActivity activity, boolean loaded, boolean success,
                                  @Nullable MediaItem mediaItem0, @Nullable MediaItem mediaItem1, @Nullable MediaItem mediaItem2) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Stored before drawing so that thumbnail taps can later read the slot contents by index.
        this.selectedMedia[0] = mediaItem0;
        this.selectedMedia[1] = mediaItem1;
        this.selectedMedia[2] = mediaItem2;
        // Each slot is first cleared (thumbnail removed, all four views hidden) and then exactly
        // one view is shown, so repeated calls never leave an old state visible.
        for (int i = 0; i < 3; ++i) {
            final int slotIndex = i;
            MediaItem media = selectedMedia[i];
            RelativeLayout container = this.permanentContainers[i];
            if (container != null) {
                container.removeAllViews();
            }
            container = this.permanentContainers[i];
            if (container != null) {
                container.setVisibility(View.GONE);
            }

            View slotView = this.emptyViews[i];
            if (slotView != null) {
                slotView.setVisibility(View.GONE);
            }

            slotView = this.errorViews[i];
            if (slotView != null) {
                slotView.setVisibility(View.GONE);
            }

            slotView = this.progressViews[i];
            if (slotView != null) {
                slotView.setVisibility(View.GONE);
            }

            // State order: not loaded shows the spinner; loaded but failed shows the error view;
            // loaded with a usable item shows its thumbnail; otherwise the slot shows its empty
            // view.
            if (!loaded) {
                slotView = this.progressViews[i];
                if (slotView != null) {
                    slotView.setVisibility(View.VISIBLE);
                }
            } else if (!success) {
                slotView = this.errorViews[i];
                if (slotView != null) {
                    slotView.setVisibility(View.VISIBLE);
                }

                slotView = this.errorViews[i];
                if (slotView != null) {
                    // Replaces any earlier retry handler on this slot's error view.
                    slotView.setOnClickListener(this.debounceClick((new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // First redraws all three slots as loading with no items, and only
                            // then asks the listener to fetch again.
                            MediaMessagePreviewView.this.updateSlots(activity, false, false, (MediaItem) null, (MediaItem) null, (MediaItem) null);
                            PreviewListener caller = MediaMessagePreviewView.this.getListener();
                            if (caller != null) {
                                caller.onRetry(activity);
                            }

                        }
                    })));
                }
            } else if (media != null && media.getType() != MediaType.UNKNOWN) {
                // UNKNOWN-type items fall through to the empty view, but because they are non-null
                // setInitialRadioCheck does not treat their slot as free.
                MediaMessageThumbnailView thumbnail =
                        MediaMessageThumbnailView.Companion.createThumbnail( this.getContext(),
                        media.getThumbUrl(), media.getType(), media.getDuration(), false, MediaMessageThumbnailView.ThumbnailType.PERMANENT, false, false, null,
                        this.debounceClick((new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                PreviewListener caller = listener;
                                if (caller != null) {
                                    Context context = getContext();
                                    Intrinsics.checkNotNullExpressionValue(context, "context");
                                    // Reads the array at tap time rather than the item captured
                                    // when the thumbnail was built.
                                    caller.onPermanentMediaClick(context,  selectedMedia[slotIndex]);
                                }

                            }
                        })));
                // The permanent thumbnail fills its slot container in both directions, unlike the
                // preview thumbnail, which wraps its height.
                thumbnail.setRootLayoutParams(-1, -1);
                thumbnail.setThumbnailLayoutParams(-1, -1, null, null, null, null);
                container = this.permanentContainers[i];
                if (container != null) {
                    container.addView((View) thumbnail, new RelativeLayout.LayoutParams(-1, -1));
                }

                container = this.permanentContainers[i];
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
            } else {
                slotView = this.emptyViews[i];
                if (slotView != null) {
                    slotView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Runs in every state; in the loading state all items are null, so slot 1 is checked if
        // nothing was checked before.
        this.setInitialRadioCheck(this.selectedMedia);
    }

    /**
     * 共通部分 (閉じる・送信ボタン、永続保存チェックボックス、スロット) を設定する
     *
     * @param activity activity
     * @param root プレビューのルートビュー
     * @param label 送信するメディアのラベル
     * @param permanentMediaId 永続メディアID (下書きの場合はnull)
     * @param type メディアタイプ
     * @param id id
     * @param height コンテンツ領域の高さ
     * @param startValue 開始値
     * @param endValue 終了値
     */
    private final void bindContents(AppCompatActivity activity, View root, String label, Long permanentMediaId, MediaType type, long id, int height, Integer startValue, Integer endValue) {
        LinearLayout contentsContainer = (LinearLayout) this.findCachedView(R.id.contentsContainer);
        Intrinsics.checkNotNullExpressionValue(contentsContainer, "contentsContainer");
        // Fixes the content area to the height passed in; the same value is reported back through
        // onClose.
        contentsContainer.getLayoutParams().height = height;
        // The root swallows touches so the screen under the preview cannot be operated while it is
        // shown.
        root.setOnTouchListener((OnTouchListener) ConsumeTouchListener.instance);
        this.slotGroup = (RadioGroup) root.findViewById(R.id.radioGroup);
        this.closeButton = (ImageButton) root.findViewById(R.id.closeBtn);
        if (this.closeButton != null) {
            // Close reads the listener field at tap time and reports the height given to this
            // bind.
            this.closeButton.setOnClickListener(this.debounceClick((new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    PreviewListener caller = listener;
                    if (caller != null) {
                        caller.onClose(height);
                        return;
                    }
                }
            })));
        }

        root.findViewById(R.id.sendBtn).setOnClickListener(debounceClick((new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PreviewListener caller = listener;
                if (caller != null) {
                    // shouldSavePermanent is true only for a draft (null permanentMediaId) with
                    // the checkbox ticked; the slot number is read when tapped, so a later radio
                    // change is included.
                    caller.onSend(activity, label,
                            permanentMediaId,
                            type,
                            permanentMediaId == null &&  ((CheckBox) root.findViewById(R.id.shouldSavePermanentCheckbox)).isChecked() ? true : false,
                            MediaMessagePreviewView.this.getCheckedSlotNum(),
                            id, startValue, endValue );
                }

            }
        })));
        ((CheckBox) root.findViewById(R.id.shouldSavePermanentCheckbox)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (new CompoundButton.OnCheckedChangeListener() {
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Shares the debounce flag with every click handler, so toggling the checkbox also
                // blocks taps elsewhere for 500 ms.
                if (!MediaMessagePreviewView.this.clickEnabled) {
                    return;
                }

                MediaMessagePreviewView.this.clickEnabled = false;
                Intrinsics.checkNotNullExpressionValue(compoundButton, "compoundButton");
                // The checkbox is disabled too, so it cannot be toggled again until the delayed
                // runnable re-enables it.
                compoundButton.setEnabled(false);
                View slotsContainer = root.findViewById(R.id.slotsContainer);
                Intrinsics.checkNotNullExpressionValue(slotsContainer, "slotsContainer");
                // The slot picker is only shown while saving as permanent is chosen.
                if (isChecked) {
                    slotsContainer.setVisibility(View.VISIBLE);
                } else {
                     slotsContainer.setVisibility(View.GONE);
                }

                (new Handler()).postDelayed(new Runnable() {
                    // Restores both the shared flag and the checkbox after the delay on the
                    // thread's looper.
                    public final void run() {
                        MediaMessagePreviewView.this.clickEnabled = true;
                        CompoundButton button = compoundButton;
                        Intrinsics.checkNotNullExpressionValue(button, "compoundButton");
                        button.setEnabled(true);
                    }
                }, 500L);
            }
        }));
        // Exactly one of the checkbox and the already-saved text is visible, chosen by whether
        // permanentMediaId is null.
        View targetView = root.findViewById(R.id.shouldSavePermanentCheckbox);
        Intrinsics.checkNotNullExpressionValue(targetView, "rootView.findViewById<Ch\u2026uldSavePermanentCheckbox)");
        ((CheckBox) targetView).setVisibility(permanentMediaId == null ? View.VISIBLE : View.GONE);
        targetView = root.findViewById(R.id.alreadySavedPermanentTv);
        Intrinsics.checkNotNullExpressionValue(targetView, "rootView.findViewById<Te\u2026.alreadySavedPermanentTv)");
        ((TextView) targetView).setVisibility(permanentMediaId != null ? View.VISIBLE : View.GONE);
        int i = 0;

        // Looks up ids by name, e.g. i = 1 gives permanentMedia2, emptyView2, errorView2 and
        // progress2, stored at index 1.
        for(byte slotCount = 3; i < slotCount; ++i) {
            int layoutId = i + 1;
            View permanentView = root.findViewById(this.resolveViewId("permanentMedia"+ layoutId));
            // A permanent view that is not a RelativeLayout is not stored, leaving that array
            // entry as it was.
            if (permanentView instanceof RelativeLayout) {
                this.permanentContainers[i] = (RelativeLayout) permanentView;
            }

            this.emptyViews[i] = root.findViewById(this.resolveViewId("emptyView" + layoutId));
            this.errorViews[i] = root.findViewById(this.resolveViewId("errorView" + layoutId));
            this.progressViews[i] = root.findViewById(this.resolveViewId("progress" + layoutId));
        }

        TextView consumeNumTv = (TextView) root.findViewById(R.id.consumeNumTv);
        consumeNumTv.setVisibility(View.VISIBLE);
        // Shows the consume point count of the media type, formatted with the common_star_num
        // string.
        consumeNumTv.setText(consumeNumTv.getContext().getString(R.string.common_star_num, new Object[] {type.getConsumePointNum()}));
    }

    // クリック後 500ms は他のクリックを無視する
    private final android.view.View.OnClickListener debounceClick(@Nullable android.view.View.OnClickListener clickListener) {
        // A null listener yields null, so the target view gets no click handler at all.
        return clickListener == null ? null : (android.view.View.OnClickListener) (new 
                 android.view.View.OnClickListener() {
            public final void onClick(View v) {
                if (!MediaMessagePreviewView.this.clickEnabled) {
                    return;
                }

                // The flag is cleared before running the wrapped handler, so a nested performClick
                // from inside it is ignored.
                MediaMessagePreviewView.this.clickEnabled = false;
                clickListener.onClick(v);
                (new Handler()).postDelayed((new Runnable() {
                    public final void run() {
                        // The 500 ms timer starts after the wrapped handler returns.
                        MediaMessagePreviewView.this.clickEnabled = true;
                    }
                }), 500L);
            }
        });
    }

    // 選択中のスロット番号 (1始まり)、未選択なら -1
    private final int getCheckedSlotNum() {
        int i = 0;

        // Compares the checked id with radioButtonSlot1..3; e.g. radioButtonSlot2 checked returns
        // 2.
        for(byte slotCount = 3; i < slotCount; ++i) {
            if (this.slotGroup != null) {
                int checked = this.slotGroup.getCheckedRadioButtonId();
                if (checked == this.resolveViewId("radioButtonSlot" + (i + 1))) return (i + 1);
            }
        }

        // Reached when no slot button is checked, when another id is checked, or before
        // bindContents has set the group.
        return -1;
    }

    private final int resolveViewId(final String radioButtonSlot){
        final Resources resources = getResources();
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // Resolves an id by its name in this app's package through Resources.getIdentifier.
        return resources.getIdentifier(radioButtonSlot, "id", context.getPackageName());
    }

    // 未選択の場合、最初の空きスロットを選択する
    private final void setInitialRadioCheck(MediaItem[] selectedMedia) {
        int firstSlot;
        if (this.slotGroup != null) {
            // RadioGroup reports -1 when no button is checked, which is the only case that goes on
            // to pick a slot.
            firstSlot = slotGroup.getCheckedRadioButtonId();
        } else {
            // Without a group, 0 makes the check below return at once.
            firstSlot = 0;
        }

        if (firstSlot >= 0) {
            return;
        }

        int i = 0;

        for(int length = selectedMedia.length;  i < length; ++i) {
            // Picks the first null item; e.g. items {A, null, null} check radioButtonSlot2. If all
            // three are set, nothing is checked.
            if (selectedMedia[i] == null) {
                RadioGroup group = this.slotGroup;
                if (group != null) {
                    group.check(this.resolveViewId("radioButtonSlot" + (i + 1)));
                }

                return;
            }
        }

    }

    /**
     * Has no state or methods; only the private constructor and the marker constructor that calls
     * it.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
