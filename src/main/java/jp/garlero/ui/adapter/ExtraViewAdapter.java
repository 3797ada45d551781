/*
 * Supplies a RecyclerView with ready-made extra views, such as bonus and tutorial panels, in the
 * order given by a list of view types. getItemViewType turns each list entry into its int code.
 * onCreateViewHolder maps that code back through ExtraViewType and wraps the matching view passed
 * to the constructor. Binding does nothing because those views arrive already built.
 */
package jp.garlero.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * ボーナスやチュートリアルなどの追加Viewを表示するadapter
 */
public final class ExtraViewAdapter extends RecyclerView.Adapter<ExtraViewAdapter.ExtraViewHolder> {
    /**
     * 表示対象のView一覧
     */
    private final List<ExtraViewType> items;

    /**
     * Each of these three views is shown for its matching type; any of them may be null, and an
     * empty FrameLayout then takes its place.
     */
    private final View beginnerBonusView;

    private final View loginBonusView;

    private final View tutorialView;

    @SuppressWarnings("unchecked")
    public ExtraViewAdapter(final List<? extends ExtraViewType> viewTypeList,
                            final View beginnerBonusView,
                            final View loginBonusView,
                            final View tutorialView) {
        super();
        // The caller's list is kept by reference, not copied, so its size at call time decides
        // getItemCount; the unchecked cast only drops the wildcard for storage.
        this.items = (List<ExtraViewType>) viewTypeList;
        this.beginnerBonusView = beginnerBonusView;
        this.loginBonusView = loginBonusView;
        this.tutorialView = tutorialView;
    }

    /**
     * Left empty because each holder already holds a complete view chosen in onCreateViewHolder,
     * so nothing per position needs filling in.
     */
    @Override
    public void onBindViewHolder(final ExtraViewHolder holder, final int position) { }

    @NonNull
    @Override
    public ExtraViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                              final int viewType) {
        View root = null;
        // Unknown codes fall back to TUTORIAL: code 1 gives LOGIN_BONUS, while code 7 gives
        // TUTORIAL.
        final ExtraViewType type = ExtraViewType.Companion.fromType(viewType);
        switch (type) {
            case BEGINNER_BONUS:
                root = beginnerBonusView;
                break;
            case LOGIN_BONUS:
                root = loginBonusView;
                break;
            case TUTORIAL:
                root = tutorialView;
                break;
        }

        // A null supplied view is replaced by an empty FrameLayout so the holder always wraps a
        // non-null view.
        if (root == null) {
            root = new FrameLayout(parent.getContext());
        }

        return new ExtraViewHolder(root);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Positions outside the list get the base class default type instead of throwing.
        if (0 <= position && position < items.size()) {
            return items.get(position).getType();
        }
        return super.getItemViewType(position);
    }

    public static final class ExtraViewHolder extends RecyclerView.ViewHolder {
        /**
         * RootView
         */
        private final View rootView;

        public ExtraViewHolder(final View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        /**
         * Holders are equal when their root views are equal, with identity as the shortcut;
         * hashCode follows the same rule, so equal holders hash alike.
         */
        @Override
        public boolean equals(final Object o) {
            if (this != o) {
                if (o instanceof ExtraViewHolder) {
                    final ExtraViewHolder other = (ExtraViewHolder) o;
                    if (Objects.equals(rootView, other.rootView)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return rootView != null ? rootView.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "ViewHolder(rootView=" + rootView + ")";
        }
    }

    public enum ExtraViewType {
        BEGINNER_BONUS(0),
        LOGIN_BONUS(1),
        TUTORIAL(2);

        public static final ExtraViewTypeCompanion Companion = new ExtraViewTypeCompanion();

        private final int type;

        ExtraViewType(final int type) {
            this.type = type;
        }

        public final int getType() {
            return type;
        }

        public static final class ExtraViewTypeCompanion {
            private ExtraViewTypeCompanion() {}

            /**
             * Linear scan over the constants; any code without a match, negative ones included,
             * yields TUTORIAL.
             */
            public final ExtraViewType fromType(final int type) {
                return Arrays.stream(values())
                        .filter(viewType -> viewType.getType() == type)
                        .findAny()
                        .orElse(TUTORIAL);
            }
        }
    }
}
