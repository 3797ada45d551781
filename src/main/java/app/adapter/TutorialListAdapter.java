/*
 * Draws each achievement as a row in a list dialog, with icon, title, progress bar, progress text,
 * action label and a divider, reusing rows through a TutorialRowHolder stored in the row view's
 * tag. A row is in one of three states, checked in this order: rewarded (disabled, no tap
 * handler), achieved (blinking, tappable, checked) and not yet achieved (tappable, unchecked).
 * Taps on tappable rows go to the optional OnRowActionListener with the row position and its
 * Achievement. The divider also depends on the following item, so a row's look is not fixed by its
 * own item alone.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.model2.Achievement;
import app.util.TransitionHelper;

import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.customview.CheckableLinearLayout;
import jp.garlero.util.app.CustomApplication;

public final class TutorialListAdapter extends ArrayAdapter<Achievement> {

    @Nullable
    private final OnRowActionListener listener;

    public TutorialListAdapter(@NonNull final Context context, final int resource,
                               @NonNull final List<Achievement> tutorialList,
                               @Nullable final OnRowActionListener listener) {
        super(context, resource, tutorialList);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, final View v, @NonNull final ViewGroup parent) {
        final View view;
        // A passed-in view is reused only if its tag holds a TutorialRowHolder; otherwise a new
        // row is inflated and given a holder tag, so the instanceof check below always passes.
        if (v == null || v.getTag() == null || (!(v.getTag() instanceof TutorialRowHolder))) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_tutorial_list_row, null);
            view.setTag(new TutorialRowHolder(view));
        } else {
            view = v;
        }
        Object tag = view.getTag();
        if (tag instanceof TutorialRowHolder) {
            Achievement tutorial = getItem(position);
            // A null item returns the row without binding, so a reused row keeps whatever it
            // showed before.
            if (tutorial == null) {return view;}
            TutorialRowHolder holder = (TutorialRowHolder) tag;
            holder.getTitle().setText(tutorial.getTitle());
            // Icon tier by reward: 10 or less uses the first image, 11 to 25 the second, above 25
            // the third; for example a reward of 25 gets the second image and 26 gets the third.
            holder.getIcon().setImageDrawable(ContextCompat.getDrawable(
                    CustomApplication.appContext,
                    tutorial.getRewardNum() <= 10 ? R.drawable.mission_point_image1 :
                            tutorial.getRewardNum() <= 25 ? R.drawable.mission_point_image2 :
                                    R.drawable.mission_point_image3));
            holder.getRowMain().setEnabled(!tutorial.isRewarded() && tutorial.isAchieved());
            // Rewarded takes precedence over achieved, so a row that is both shows the rewarded
            // label.
            holder.getButtonText().setText(tutorial.isRewarded() ?
                    getContext().getString(R.string.tutorial_list_dialog_row_btn_rewarded) :
                    tutorial.isAchieved() ?
                            getContext().getString(R.string.tutorial_list_dialog_row_btn_achieved) :
                            getContext().getString(R.string.tutorial_list_dialog_row_btn_show_detail));
            holder.getButtonIcon().setVisibility(tutorial.isRewarded() || tutorial.isAchieved() ? View.VISIBLE : View.GONE);

            // Rewarded or achieved rows show the goal as progress whatever the stored value; for
            // example goal 5 with stored progress 3 shows 5 against 5 once achieved, and 3 against
            // 5 before.
            int progress = tutorial.isRewarded() || tutorial.isAchieved() ? tutorial.getGoalNum() : tutorial.getProgress();
            holder.getProgressText().setText(
                    getContext().getString(
                            R.string.tutorial_list_dialog_row_btn_with_progress, progress, tutorial.getGoalNum()));
            holder.getProgressBar().setMax(tutorial.getGoalNum());
            holder.getProgressBar().setProgress(progress);

            holder.getTextOnProgress().setText(getContext().getString(
                    R.string.tutorial_list_dialog_row_title, tutorial.getRewardNum()));

            // The border is shown only when the next row has the same rewarded state
            Achievement next = position < getCount() - 1 ? getItem(position + 1) : null;
            // The last row has no next item, so its divider is always hidden; rows rewarded,
            // rewarded, not rewarded show a divider under the first row only.
            holder.getBorder().setVisibility(
                    next != null && tutorial.isRewarded() == next.isRewarded() ? View.VISIBLE : View.GONE
            );

            // Each state sets enabled flags, tap handler and animation explicitly, because a
            // reused row may still carry the settings of another state.
            if (tutorial.isRewarded()) {
                holder.getRowMainView().setEnabled(false);
                holder.getRowMain().setEnabled(false);
                // Removing the handler stops a reused row that was tappable from still reporting
                // taps once its item is rewarded.
                holder.getRowMainView().setOnClickListener(null);
                holder.getRowMain().clearAnimation();
            } else {
                if (tutorial.isAchieved()) {
                    // Blinking runs on the body button returned by getRowMain, the same view that
                    // is checked below.
                    TransitionHelper.effects.startBlinking(holder.getRowMain());

                    holder.getRowMainView().setEnabled(true);
                    holder.getRowMain().setEnabled(true);
                    holder.getRowMainView().setOnClickListener(v1 -> {
                        if (listener != null) {listener.onRowAction(position, tutorial);}
                    });
                    holder.getRowMain().setChecked(true);
                    // Returns early so the setChecked(false) at the end does not undo the checked
                    // state set just above.
                    return view;
                } else {
                    holder.getRowMain().clearAnimation();
                    holder.getRowMainView().setEnabled(true);
                    holder.getRowMain().setEnabled(true);
                    holder.getRowMainView().setOnClickListener(v1 -> {
                        if (listener != null) {listener.onRowAction(position, tutorial);}
                    });
                }
            }
            // Reached only by rewarded and not-yet-achieved rows, which both end up unchecked.
            holder.getRowMain().setChecked(false);
        }
        return view;
    }

    public interface OnRowActionListener {
        void onRowAction(final int position, final Achievement tutorial);
    }

    /**
     * Caches the row's views, found once by id when the row is inflated.
     */
    public static final class TutorialRowHolder {
        @NonNull
        private final View rowMain;
        @NonNull
        private final ImageView icon;
        @NonNull
        private final TextView title;
        @NonNull
        private final CheckableLinearLayout bodyButton;
        @NonNull
        private final TextView buttonText;
        @NonNull
        private final ImageView buttonIcon;
        @NonNull
        private final TextView progressText;
        @NonNull
        private final ProgressBar progressBar;
        @NonNull
        private final TextView textOnProgress;
        @NonNull
        private final View border;

        public TutorialRowHolder(@NonNull final View convertView) {
            rowMain = convertView.findViewById(R.id.tutorial_list_row_main);
            icon = convertView.findViewById(R.id.iconImage);
            title = convertView.findViewById(R.id.tutorial_list_row_title);
            bodyButton = convertView.findViewById(R.id.tutorial_list_row_body_btn);
            buttonText = convertView.findViewById(R.id.tutorial_list_row_button_text);
            buttonIcon = convertView.findViewById(R.id.tutorial_list_row_button_icon);
            progressText = convertView.findViewById(R.id.tutorial_list_row_body_progress_text);
            progressBar = convertView.findViewById(R.id.tutorial_list_row_progress);
            textOnProgress = convertView.findViewById(R.id.tutorial_list_row_text_on_progress);
            border = convertView.findViewById(R.id.border);
        }

        /**
         * Returns the body button layout, not rowMain; this is the view that is enabled, checked
         * and animated, while getRowMainView returns the view that takes taps.
         */
        @NonNull
        public CheckableLinearLayout getRowMain() {
            return bodyButton;
        }

        @NonNull
        public TextView getProgressText() {
            return progressText;
        }

        @NonNull
        public View getBorder() {
            return border;
        }

        @NonNull
        public ImageView getButtonIcon() {
            return buttonIcon;
        }

        @NonNull
        public TextView getButtonText() {
            return buttonText;
        }

        @NonNull
        public ImageView getIcon() {
            return icon;
        }

        @NonNull
        public View getRowMainView() {
            return rowMain;
        }

        @NonNull
        public ProgressBar getProgressBar() {
            return progressBar;
        }

        @NonNull
        public TextView getTextOnProgress() {
            return textOnProgress;
        }

        @NonNull
        public TextView getTitle() {
            return title;
        }
    }
}
