/*
 * Full-screen dialog with a transparent background that lists achievements in a ListView, with a
 * header showing the total reward count of all of them. The caller's list is sorted in place on
 * construction and then backs the TutorialListAdapter, so the dialog and the adapter share the
 * same objects. Tapping a row does nothing for a rewarded item. For an achieved item it claims the
 * reward through CustomApplication.tutorialManager and refreshes the list when that finishes;
 * otherwise it opens a TutorialDialog with the item's details. The ListView is clipped to a
 * rounded outline after its first layout.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import app.adapter.TutorialListAdapter;
import app.model.TutorialManager;
import app.model2.Achievement;

import java.util.Comparator;
import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TutorialListDialog extends Dialog {

    /**
     * This is the caller's own list, not a copy; it must be mutable because sortTutorials reorders
     * it in place.
     */
    private final List<Achievement> tutorials;

    private TutorialListAdapter adapter;
    private TextView titleView;
    private ListView listView;

    private ImageView closeButton;

    private final FragmentActivity activity;

    public TutorialListDialog(final FragmentActivity activity, final List<Achievement> tutorials) {
        super(activity);
        this.activity = activity;

        // ソート済のリストを使用する
        this.tutorials = tutorials;
        // Sorting runs before the adapter is built so rows first appear in sorted order; the order
        // is not recomputed after a claim.
        sortTutorials();

        // ダイアログの枠なしで設定
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // dialog_tutorial_list.xmlを読み込む
        setContentView(R.layout.dialog_tutorial_list);

        final Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // ダイアログの背景色を透明にしてViewのイメージに従う
        final Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            final ColorDrawable transparent = new ColorDrawable(
                    ContextCompat.getColor(CustomApplication.appContext, R.color.clear));
            dialogWindow.setBackgroundDrawable(transparent);
        }

        findViewById(R.id.tutorial_dialog_root);

        // UIセットアップ
        titleView = findViewById(R.id.tutorial_dialog_title_add_star_num);
        listView = findViewById(R.id.tutorial_dialog_list_view);
        closeButton = findViewById(R.id.tutorial_dialog_close_btn);

        // adapter→ListViewにセット
        adapter = new TutorialListAdapter(activity, 0, tutorials,
                (position, tutorial) -> {
                    // Each tap falls into one of three cases, checked in order: already rewarded,
                    // achieved but unclaimed, or still in progress.
                    if (tutorial.isRewarded()) {
                        return; // 既に受取りおわり
                    }
                    if (tutorial.isAchieved()) {
                        // 未受取りの場合は、報酬を付与して受取り済にする
                        CustomApplication.tutorialManager
                                         .claimTutorialReward(activity, tutorial, new TutorialManager.RewardCallback() {
                                             @Override
                                             public void onSuccess() {
                                                 // Both outcomes refresh the rows so the item's new
                                                 // or unchanged reward state is redrawn, while the
                                                 // list order stays as first sorted.
                                                 if (adapter != null) adapter.notifyDataSetChanged();
                                             }

                                             @Override
                                             public void onFailure() {
                                                 if (adapter != null) adapter.notifyDataSetChanged();
                                             }
                                         });
                    } else {
                        // The detail dialog's buttons need no extra action, so a listener with
                        // empty methods is passed.
                        final TutorialDialog.DialogListener l = new NoOpDialogListener();
                        TutorialDialog dialog;
                        final SpannableString detailString = buildDetailText(tutorial);
                        // Only multi-step goals use the progress form; for example, goal 5 with
                        // progress 2 passes both numbers, while goal 1 uses the plain constructor.
                        if (tutorial.getGoalNum() > 1) {
                            dialog = TutorialDialog.Companion.createWithBody(activity,
                                    tutorial.getTitle(), null, tutorial.getSubTitle(), detailString,
                                    CustomApplication.appContext.getString(R.string.dialog_common_ok),
                                    null, l, tutorial.getGoalNum(),
                                    tutorial.getProgress());
                        } else {
                            dialog = new TutorialDialog(activity,
                                    tutorial.getTitle(), null, tutorial.getSubTitle(), detailString,
                                    CustomApplication.appContext.getString(R.string.dialog_common_ok),
                                    null, l);
                        }

                        final TextView bodyText = dialog.getBodyText();
                        if (bodyText != null) {
                            // Adds no fixed spacing and multiplies the line height by 1.05 for the
                            // detail text.
                            bodyText.setLineSpacing(0, 1.05F);
                        }
                        dialog.show();
                    }
                });
        if (listView != null) listView.setAdapter(adapter);

        // 角丸をListViewに適用
        applyRoundedOutline();

        // ヘッダーのセットアップ
        updateHeader();
    }

    /**
     * 選択時のボタンで何もしないための空リスナー。
     */
    static final class NoOpDialogListener implements TutorialDialog.DialogListener {
        @Override public void onPositiveClick() { }
        @Override public void onNegativeClick() { }
    }

    /**
     * Formats the item's detail text and reward count into the detail body resource, then bolds
     * the first occurrence of each of the two sub-header strings. A sub-header that is not found
     * in the body is left unstyled. For example, a sub-header of length 4 found at index 10 is
     * bolded from 10 to 14.
     */
    private SpannableString buildDetailText(final Achievement tutorial) {
        final String detailBody =
                CustomApplication.appContext.getString(R.string.tutorial_list_dialog_detail_body,
                        tutorial.getDetail(), tutorial.getRewardNum());
        final String subHeader1 =
                CustomApplication.appContext.getString(R.string.tutorial_list_dialog_detail_body_sub_header1);
        final String subHeader2 =
                CustomApplication.appContext.getString(R.string.tutorial_list_dialog_detail_body_sub_header2);
        final SpannableString ss = new SpannableString(detailBody);
        // Case-sensitive search from index 0 that returns -1 when the sub-header is absent.
        int start = StringsKt.indexOf(detailBody, subHeader1, 0, false);
        if (start >= 0) {
            ss.setSpan(new StyleSpan(Typeface.BOLD), start, start + subHeader1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        start = StringsKt.indexOf(detailBody, subHeader2, 0, false);
        if (start >= 0) {
            ss.setSpan(new StyleSpan(Typeface.BOLD), start, start + subHeader2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }

    /**
     * dialogRadius分上方向に広げたListViewのoutlineを作成する
     * ClipToOutlineを使用してListViewのoutlineに描画をclip
     */
    private void applyRoundedOutline() {
        // getDimension converts the dimension resource to pixels, possibly with a fractional part.
        final float dialogRadius = CustomApplication.appContext.getResources()
                                                    .getDimension(R.dimen.dialog_rounded_corner_radius);
        if (listView != null) {
            final ViewTreeObserver vto = listView.getViewTreeObserver();
            if (vto != null) {
                // Waits for the first layout so the outline is set once the ListView is in place;
                // the listener removes itself so this runs only once.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final ListView lv = listView;
                        if (lv == null) return;
                        final ViewTreeObserver obs = lv.getViewTreeObserver();
                        // Calling removeOnGlobalLayoutListener on an observer that is no longer
                        // alive throws, so the work is skipped in that case.
                        if (obs == null || !obs.isAlive()) return;
                        final ListView lvRemove = listView;
                        if (lvRemove != null) {
                            final ViewTreeObserver obsObs = lvRemove.getViewTreeObserver();
                            if (obsObs != null) obsObs.removeOnGlobalLayoutListener(this);
                        }

                        final ListView lv2 = listView;
                        if (lv2 != null) {
                            lv2.setOutlineProvider(new ViewOutlineProvider() {
                                @Override
                                public void getOutline(final View view, final Outline outline) {
                                    if (view == null || outline == null) return;
                                    // The top edge sits ceil(radius) pixels above the view, so the
                                    // upper corners fall outside it and only the bottom corners
                                    // appear rounded; for example, a radius of 12.5 gives a top of
                                    // -13.
                                    outline.setRoundRect(0, (-(int) Math.ceil(dialogRadius)),
                                                         view.getWidth(), view.getHeight(),
                                                         dialogRadius);
                                }
                            });
                        }
                    }
                });
            }
        }
        // Clipping is turned on at once, and the rounded shape takes effect once the provider
        // above is installed.
        if (listView != null) listView.setClipToOutline(true);
    }

    private void updateHeader() {
        // Sums the reward numbers over every item, rewarded or not; for example, rewards of 3, 5
        // and 2 give 10.
        int totalStarNum = 0;
        for (final Achievement item : tutorials) {
            totalStarNum += item.getRewardNum();
        }
        if (titleView != null) {
            // The string resource is parsed as HTML so it can carry styling around the number.
            final Spanned titleText = HtmlCompat.fromHtml(CustomApplication.appContext.getString(R.string.tutorial_list_dialog_title_add_star_num, totalStarNum), 0);
            titleView.setText(titleText);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    dismiss();
                }
            });
        }
        if (closeButton != null) closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * The three comparators are chained so each one defers to the one it wraps: EfficiencyRatio
     * asks FallbackStar, which asks CompletedFirst, and each later key only breaks ties left by
     * the earlier one. Example: an unrewarded achieved item, an unrewarded item at 3/4, an
     * unrewarded item at 1/5 and a rewarded item end up in that order.
     */
    private void sortTutorials() {
        // 報酬未受取りを先に、その中で達成済を先に、最後に進捗率の高い順に並べる
        final List<Achievement> tutorials = this.tutorials;
        final CompletedFirstComparator completedFirst = new CompletedFirstComparator<>();
        final FallbackStarComparator fallbackStar = new FallbackStarComparator<>(completedFirst);
        final EfficiencyRatioComparator efficiencyRatio = new EfficiencyRatioComparator<>(fallbackStar);
        CollectionsKt.sortWith(tutorials, efficiencyRatio);
    }

    /**
     * Maps rewarded to 1 and unrewarded to 0 and sorts ascending, so unrewarded items come first;
     * the elements must be Achievement objects or the casts throw.
     */
    public static final class CompletedFirstComparator<T> implements Comparator<T> {
        @Override
        public final int compare(final T a, final T b) {
            // 報酬受取り済のものを後ろに並べる
            return ComparisonsKt.compareValues(Intrinsics.compare(((Achievement) a).isRewarded() ? 1 : 0, 0), Intrinsics.compare(((Achievement) b).isRewarded() ? 1 : 0, 0));
        }
    }

    public static final class FallbackStarComparator<T> implements Comparator<T> {
        /**
         * Comparator consulted first; any non-zero result it returns wins.
         */
        final Comparator delegate;

        public FallbackStarComparator(final Comparator delegate) {
            this.delegate = delegate;
        }

        @Override
        public final int compare(final T a, final T b) {
            int result = this.delegate.compare(a, b);
            if (result == 0) {
                // The arguments are swapped so an achieved item (1) sorts before an unachieved one
                // (0).
                result = ComparisonsKt.compareValues(Integer.valueOf(Intrinsics.compare(((Achievement) b).isAchieved() ? 1 : 0, 0)), Integer.valueOf(Intrinsics.compare(((Achievement) a).isAchieved() ? 1 : 0, 0)));
            }
            return result;
        }
    }

    public static final class EfficiencyRatioComparator<T> implements Comparator<T> {

        final Comparator delegate;

        public EfficiencyRatioComparator(final Comparator delegate) {
            this.delegate = delegate;
        }

        @Override
        public final int compare(final T a, final T b) {
            int result = this.delegate.compare(a, b);
            if (result == 0) {
                // Progress divided by goal as a double, with b before a so higher ratios come
                // first (for example, 0.75 before 0.2). A goal of 0 gives Infinity or NaN, which
                // Double.compareTo ranks above any number, so such items lead their group.
                final Double bb = ((double) ((Achievement) b).getProgress()) / ((double) ((Achievement) b).getGoalNum());
                final Double aa = ((double) ((Achievement) a).getProgress()) / ((double) ((Achievement) a).getGoalNum());
                result = ComparisonsKt.compareValues(bb, aa);
            }

            return result;
        }
    }
}
