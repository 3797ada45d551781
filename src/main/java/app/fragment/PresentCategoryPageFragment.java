/*
 * Builds one page of the present picker. It reads a category and partner values from its
 * arguments, then renders the category's presents as a grid of square cells once the list has a
 * real width. Rendering is started from onResume, either at once or by registering a
 * GlobalLayoutWaiter on the list's layout pass, and listRendered makes it happen only once per
 * instance. PresentAdapter binds the rows and loads each icon through PresentSender. A tap goes
 * through PresentSelectionCallback, which hands the present to a PresentActionListener activity or
 * sends it directly with the partner values. Companion.newInstance writes the arguments that
 * readArguments reads back under the same keys.
 */
package app.fragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.PresentSender;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.garlero.util.app.CustomApplication;

import app.present2.PresentCategory;
import app.present2.PresentData;

import kotlin.Unit;

/**
 * Shows one present category's items as a four-column grid and sends the chosen present to the
 * partner. Arguments are read once, on the first onViewCreated.
 */
public final class PresentCategoryPageFragment extends Fragment {
    private HashMap cachedViews;

    /**
     * Does nothing while the map is null.
     */
    public void clearCachedViews() {
        HashMap views = this.cachedViews;
        if (views != null) {
            views.clear();
        }

    }

    private PresentCategory presentCategory;
    /**
     * The partner values are null unless the arguments held their keys. They are passed on as they
     * are when the activity does not handle the send itself.
     */
    private Long partnerUserId;
    private Integer partnerGenderType;
    private boolean isFromCall;
    private View errorRetryArea;
    private RecyclerView recyclerView;
    /**
     * Three once-only flags: viewInitialized guards onViewCreated, viewInflated guards inflation
     * and listRendered guards renderPresents.
     */
    private boolean viewInitialized;
    private boolean viewInflated;
    private boolean listRendered;
    /**
     * Kept across onDestroyView so that onCreateView can return the same root.
     */
    private ViewGroup rootView;

    /**
     * An absent key leaves its field at null or false. A PRESENT_CATEGORY value of another type is
     * ignored, so the category stays null and the retry area is shown instead.
     */
    private void readArguments() {
        // getArguments is null when the fragment was built without newInstance, and then every
        // field keeps its default.
        Bundle arguments = this.getArguments();if(arguments != null) {
           if(arguments.containsKey("PRESENT_CATEGORY")) {
               Serializable serializable = arguments.getSerializable("PRESENT_CATEGORY");
              if(serializable instanceof PresentCategory) {
                 this.presentCategory = (PresentCategory)serializable;
              }
           }

           if(arguments.containsKey("PARTNER_USER_ID")) {
               // getLong is boxed into a Long here, so the field becomes non-null only when the
               // key exists.
               this.partnerUserId = arguments.getLong("PARTNER_USER_ID");
           }

           if(arguments.containsKey("PARTNER_GENDER_TYPE")) {
              this.partnerGenderType = Integer.valueOf(arguments.getInt("PARTNER_GENDER_TYPE"));
           }

           if(arguments.containsKey("IS_AVAILABLE_RECEIVE_PRESENT")) {
              // The value is read but not kept.
              arguments.getBoolean("IS_AVAILABLE_RECEIVE_PRESENT");
           }

           if(arguments.containsKey("IS_FROM_CALL")) {
              this.isFromCall = arguments.getBoolean("IS_FROM_CALL");
           }
        }

    }

    private  void renderPresents() {
        // Set before any early return, so onResume never starts a second render, even when this
        // call draws nothing.
        this.listRendered = true;
        PresentCategory category = this.presentCategory;
        // A null or empty category shows the retry area, which carries the empty-list message set
        // in onViewCreated.
        if(category != null && category.getItemList().isEmpty() ^ true) {
           // Stopping here avoids calling requireActivity below, which throws when the fragment is
           // not attached.
           if(!this.isActivityAlive()) {
              return;
           }

           RecyclerView recycler = this.recyclerView;
           // For example, a width of 1081 gives width / 4 = 270 with the remainder dropped, so
           // each row is 270 pixels tall.
           int width = 0;
           // With no list, width stays 0 and every row would get height 0.
           if(recycler != null) {
              width = recycler.getWidth();
           }

           RecyclerView adapterTarget = this.recyclerView;
           if(adapterTarget != null) {
              FragmentActivity activity = this.requireActivity();
              Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
              List<PresentData> items = category.getItemList();
              // Four columns; each row is as tall as a column is wide.
              adapterTarget.setAdapter(new PresentCategoryPageFragment.PresentAdapter(activity, items, width / 4, new PresentCategoryPageFragment.PresentSelectionCallback()));
           }

           // The list field is read again before each use, so a null list only skips that one
           // step.
           recycler = this.recyclerView;
           if(recycler != null) {
              FragmentActivity layoutActivity = this.requireActivity();
              // 1 is vertical orientation and false is not reversed, so items fill rows of four
              // top to bottom.
              recycler.setLayoutManager(new GridLayoutManager(layoutActivity, 4, 1, false));
           }

        } else {
           View retryArea = this.errorRetryArea;
           if(retryArea != null) {
              // The grid is left without an adapter, and only the retry area shows.
              retryArea.setVisibility(View.VISIBLE);
           }
        }

    }

    /**
     * Guards against using a torn-down activity once the fragment is detached or the activity is
     * destroyed.
     */
    private boolean isActivityAlive() {
        Activity activity = this.getActivity();
        return activity != null && !activity.isDestroyed() && this.isAdded();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The root is kept across view destruction and returned again, so the fragment's view is
        // inflated only once. If the layout root is not a ViewGroup, null is returned and the next
        // call inflates again.
        if(!this.viewInflated || this.rootView == null) {
            this.viewInflated = true;
            View view =inflater.inflate(jp.garlero.R.layout.fragment_view_present_item_list, container, false);

            ViewGroup root = (ViewGroup)(view instanceof ViewGroup?view:null);
            this.rootView = root;
        }

        return (View)this.rootView;
    }

    /**
     * Only the cache map is cleared; rootView and the looked-up views stay for reuse.
     */
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCachedViews();
    }

    public void onResume() {
        super.onResume();
        // Only a resume that finds the list not yet rendered tries to render; once listRendered is
        // set, later resumes skip this.
        if(!this.listRendered) {
            RecyclerView recycler = this.recyclerView;
            // With no list found in onViewCreated, nothing renders on this resume.
            if(recycler != null) {
                // Rendering needs a real width, because row height is derived from it. Before the
                // first layout the width is 0, so rendering waits for a layout pass.
                if(recycler.getWidth() > 0) {
                    this.renderPresents();
                } else {
                    // The waiter is given the list and this fragment and runs on the list's next
                    // global layout pass.
                    recycler.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutWaiter(recycler, this));
                }

            }
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Runs once per instance; because rootView is reused, the views found here stay valid when
        // the view is recreated.
        if(!this.viewInitialized) {
            this.viewInitialized = true;
            // Arguments are read before the view lookups, so presentCategory is set before
            // onResume can render.
            this.readArguments();
            ViewGroup root = this.rootView;
            RecyclerView rv=null;
            if (root != null) {
                // findViewById returns null when the layout lacks the id; recyclerView then stays
                // null and rendering is skipped.
                rv = (RecyclerView) root.findViewById(jp.garlero.R.id.recyclerView);
            }

            this.recyclerView = rv;
            root = this.rootView;
            this.errorRetryArea = root != null?root.findViewById(jp.garlero.R.id.view_error_retry_area):null;
            root = this.rootView;
            if(root != null) {
                TextView messageView = (TextView) root.findViewById(jp.garlero.R.id.view_error_retry_area_text);
                if(messageView != null){
                    // The text comes from the application context, so it does not depend on the
                    // fragment being attached.
                    messageView.setText(CustomApplication.appContext.getString(jp.garlero.R.string.present_error_get_item_list_message_empty));
                }

            }

            root = this.rootView;
            if(root != null) {
                View retryButton = root.findViewById(jp.garlero.R.id.view_error_retry_area_retry);
                if(retryButton != null) {
                    // The retry area shows only the message and offers no retry action.
                    retryButton.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Static accessors that let the nested classes reach private members.
     */
    public static final boolean isFromCallOf(PresentCategoryPageFragment host) {
        return host.isFromCall;
    }

    public static final Integer partnerGenderTypeOf(PresentCategoryPageFragment host) {
        return host.partnerGenderType;
    }

    public static final Long partnerUserIdOf(PresentCategoryPageFragment host) {
        return host.partnerUserId;
    }

    public static final void renderPresentsFrom(PresentCategoryPageFragment host) {
        host.renderPresents();
    }

    public static final boolean isActivityAliveOf(PresentCategoryPageFragment host) {
        return host.isActivityAlive();
    }

    /**
     * Binds present items into fixed-height rows. A tap hands that row's PresentData to the click
     * listener.
     */
    public static final class PresentAdapter extends RecyclerView.Adapter<PresentAdapter.PresentViewHolder> {
        private final LayoutInflater inflater;
        private final ItemClickListener clickListener;
        private final List<PresentData> items;
        /**
         * Row height in pixels, width / 4 from renderPresents, applied to every row in
         * onCreateViewHolder.
         */
        private final int itemHeight;

        static {
            new AdapterMarker(null);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        private String formatCount(int count) {
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            // Adds grouping separators for the default locale, e.g. 12345 becomes "12,345" in
            // English.
            String formatted = String.format("%,d", Arrays.copyOf(new Object[]{Integer.valueOf(count)}, 1));
            Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(format, *args)");
            return formatted;
        }

        @Override
        public PresentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            // With a null parent the layout's own root params are dropped, so the row is given
            // full width (-1) and the derived height explicitly.
            View view=inflater.inflate(jp.garlero.R.layout.fragment_view_present_item_list_row, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(-1, itemHeight));
            Intrinsics.checkNotNullExpressionValue(view, "mLayoutInflater.inflate(…      )\n                }");
            return new PresentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PresentViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            // Holders are recycled, so every view is reset before binding; otherwise a row could
            // show the previous item's icon or count.
            holder.getRowView().setVisibility(View.VISIBLE);
            holder.getPresentIcon().setImageDrawable(null);
            holder.getPresentIcon().setVisibility(View.VISIBLE);
            holder.getPresentIconProgress().setVisibility(View.VISIBLE);
            holder.getPresentIconErrorView().setVisibility(View.GONE);
            holder.getCoinCountText().setText("");
            int count = this.items.size();
            // A position outside the list hides the row and drops its click handler, so a stale
            // item cannot be tapped.
            if (0 <= position ? count > position : false) {
                // The click handler captures data, and each rebind replaces the handler with one
                // for the new item.
                PresentData data = this.items.get(position);
                holder.getCoinCountText().setText(this.formatCount(data.getSpendCoinNum()));
                // The progress view and the error view passed here are the ones reset to visible
                // and gone above.
                PresentSender.INSTANCE.loadPresentImage(holder.getPresentIcon(), holder.getPresentIconProgress(), holder.getPresentIconErrorView(), data.getId(), null);
                holder.getRowView().setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        // The listener is read through the accessor at tap time; when it is null
                        // the tap does nothing.
                        ItemClickListener listener = PresentAdapter.clickListenerOf(PresentAdapter.this);
                        if (listener != null) {
                            listener.onItemClick(data);
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE, so the empty cell keeps its place in the grid.
                holder.getRowView().setVisibility(View.INVISIBLE);
                holder.getRowView().setOnClickListener(null);
            }

        }

        /**
         * Looks up the row's views once when the holder is created, so binding does no lookups.
         */
        public static final class PresentViewHolder extends RecyclerView.ViewHolder {
            private final TextView coinCountText;
            private final View rowView;
            private final View presentIconErrorView;
            private final ImageView presentIcon;
            private final ProgressBar presentIconProgress;

            public final TextView getCoinCountText() {
                return this.coinCountText;
            }

            public final View getRowView() {
                return this.rowView;
            }

            public final View getPresentIconErrorView() {
                return this.presentIconErrorView;
            }

            public final ImageView getPresentIcon() {
                return this.presentIcon;
            }

            public final ProgressBar getPresentIconProgress() {
                return this.presentIconProgress;
            }

            /**
             * The row layout must contain all four ids, because each lookup result is cast to its
             * view type.
             */
            public PresentViewHolder(View convertView) {
                super(convertView);
                Intrinsics.checkNotNullParameter(convertView, "convertView");
                this.rowView = convertView;
                View iconView = convertView.findViewById(jp.garlero.R.id.presentIcon);
                Intrinsics.checkNotNullExpressionValue(iconView, "convertView.findViewById(R.id.presentIcon)");
                this.presentIcon = (ImageView)iconView;
                View progressView = convertView.findViewById(jp.garlero.R.id.presentIconProgress);
                Intrinsics.checkNotNullExpressionValue(progressView, "convertView.findViewById(R.id.presentIconProgress)");
                this.presentIconProgress = (ProgressBar) progressView;
                View errorView = convertView.findViewById(jp.garlero.R.id.presentIconErrorView);
                Intrinsics.checkNotNullExpressionValue(errorView, "convertView.findViewById….id.presentIconErrorView)");
                // The error view stays a plain View, because only its visibility is ever changed.
                this.presentIconErrorView = errorView;
                View coinView = convertView.findViewById(jp.garlero.R.id.coinNumTv);
                Intrinsics.checkNotNullExpressionValue(coinView, "convertView.findViewById(R.id.coinNumTv)");
                this.coinCountText = (TextView) coinView;
            }
        }

        /**
         * Receives the PresentData of the tapped row.
         */
        public interface ItemClickListener {
            void onItemClick(PresentData presentData);
        }

        public static final class AdapterMarker  {
            private AdapterMarker() {
            }

             public AdapterMarker(DefaultConstructorMarker marker) {
                this();
            }
        }

        /**
         * Lets the row click handlers read the adapter's private listener.
         */
        public static final ItemClickListener clickListenerOf(PresentAdapter adapter) {
            return adapter.clickListener;
        }

        public PresentAdapter(Context context, List<PresentData> mItemList, int itemHeight, ItemClickListener onItemSelected) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(mItemList, "mItemList");
            // The list is kept by reference. Later changes to it are seen by getItemCount, but
            // nothing notifies the adapter.
            this.items = mItemList;
            this.itemHeight = itemHeight;
            this.clickListener = onItemSelected;
            // The inflater is taken from the given context once and reused for every row.
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Adapts a function into ItemClickListener. A null function makes taps do nothing.
         */
        public PresentAdapter(Context context, List<PresentData> itemList, int itemHeight, final kotlin.jvm.functions.Function1<? super PresentData, Unit> onItemSelected) {
            this(context, itemList, itemHeight, new ItemClickListener() {
                public void onItemClick(PresentData presentData) {
                    Intrinsics.checkNotNullParameter(presentData, "presentData");
                    if (onItemSelected != null) {
                        onItemSelected.invoke(presentData);
                    }

                }
            });


        }
    }

    /**
     * Handles a tapped present; does nothing once the fragment is detached or its activity is
     * destroyed.
     */
    private final class PresentSelectionCallback extends Lambda implements kotlin.jvm.functions.Function1 {
        /**
         * Arity 1: the function takes one argument, the tapped PresentData.
         */
        PresentSelectionCallback() {
            super(1);
        }

        /**
         * The untyped argument is cast, so anything other than a PresentData throws
         * ClassCastException.
         */
        public Object invoke(Object p1) {
            this.onSelected((PresentData)p1);
            return Unit.INSTANCE;
        }

        public final void onSelected(PresentData presentData) {
            Intrinsics.checkNotNullParameter(presentData, "presentData");
            if (!PresentCategoryPageFragment.isActivityAliveOf(PresentCategoryPageFragment.this)) {
                return;
            }

            // This runs only after the alive check, so the fragment is attached and
            // requireActivity does not throw.
            FragmentActivity activity = PresentCategoryPageFragment.this.requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
            Fragment parentFragment = PresentCategoryPageFragment.this.getParentFragment();
            View progressArea = null;
            // The progress area comes from the parent only when the parent is a
            // PresentCategoryFragment; otherwise null is passed on.
            PresentCategoryFragment categoryFragment = parentFragment instanceof PresentCategoryFragment ? (PresentCategoryFragment) parentFragment : null;
            if (categoryFragment != null) {
                progressArea = categoryFragment.getProgressViewInstance();
            }

            // An activity implementing PresentActionListener takes over the send. Any other
            // activity gets a direct send with the partner values, which may be null.
            if (activity instanceof PresentActionListener) {
                ((PresentActionListener)activity).onPresentSelected(presentData, progressArea);
            } else {
                PresentSender.INSTANCE.sendPresentRequest(activity, progressArea, PresentCategoryPageFragment.partnerUserIdOf(PresentCategoryPageFragment.this), PresentCategoryPageFragment.partnerGenderTypeOf(PresentCategoryPageFragment.this), presentData, PresentCategoryPageFragment.isFromCallOf(PresentCategoryPageFragment.this), null);
            }

        }
    }

    /**
     * Implemented by a hosting activity that sends selected presents itself.
     */
    public interface PresentActionListener {
        /**
         * view is the parent's progress area, or null when the parent is not a
         * PresentCategoryFragment.
         */
        void onPresentSelected(PresentData presentData, View view);

        ViewGroup getContainer();
    }

    /**
     * Holds newInstance; the static block below creates it when the class loads.
     */
    public static final Companion Companion;


    static {
        Companion = new Companion((DefaultConstructorMarker)null);
    }

    public static final class Companion extends Object {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A null partner id or gender type is left out of the bundle, so readArguments leaves that
         * field null. IS_FROM_CALL is always written. IS_AVAILABLE_RECEIVE_PRESENT is never
         * written here.
         */
        public final PresentCategoryPageFragment newInstance(PresentCategory presentCategory, Long partnerUserId, Integer partnerGenderType, boolean isFromCall) {
            Intrinsics.checkNotNullParameter(presentCategory, "presentCategory");
            Bundle bundle = new Bundle();
            // The category must be Serializable, or this cast throws.
            bundle.putSerializable("PRESENT_CATEGORY", (Serializable)presentCategory);
            if (partnerUserId != null) {
                bundle.putLong("PARTNER_USER_ID", partnerUserId.longValue());
            }

            if (partnerGenderType != null) {
                bundle.putInt("PARTNER_GENDER_TYPE", partnerGenderType.intValue());
            }

            bundle.putBoolean("IS_FROM_CALL", isFromCall);
            PresentCategoryPageFragment fragment = new PresentCategoryPageFragment();
            // The arguments are set before the fragment is attached, so readArguments sees these
            // values in onViewCreated.
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
