/*
 * Shows one stamp category as a four-column grid and sends the stamp the user taps. newInstance
 * packs the category and an optional partner id into the fragment arguments. onCreateView unpacks
 * them into fields before it builds the RecyclerView and adapter, and the adapter reads
 * stampCategory on every bind and count. updateCategory swaps the category and redraws the grid. A
 * tap goes through sendStamp, which finds the host's store bridge and send listener by type and
 * passes both to StampListCache.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;

import app.database.LatestSentStampStore;
import app.model.StampListCache;

import jp.garlero.R;

import stamp.Stamp;
import stamp.StampCategory;

/**
 * One page of the stamp list: the stamps of one category in a grid; a tapped stamp is sent to the
 * partner through StampListCache.sendStamp. The host activity (StampHost) gives the message store
 * bridge and, if it listens, hears the send result.
 */
public final class StampCategoryPageFragment extends Fragment {

    /**
     * Callers create pages through Companion.newInstance rather than the constructor, so the
     * category and partner id travel in the arguments and survive when the fragment is recreated.
     */
    public static final Companion Companion = new Companion();

    private static final int COLUMN_COUNT = 4;

    private StampCategory stampCategory;
    /**
     * Null when no partner id was passed; a Long rather than a long, so that absence reaches
     * StampListCache.sendStamp as null.
     */
    private Long partnerUserId;
    /**
     * Null until onCreateView runs; updateCategory checks it, so a category set before the view
     * exists is simply shown once the grid is built.
     */
    private StampAdapter adapter;

    /** Implemented by the screen that shows the stamp list. */
    public interface StampHost {
        /** The bridge to the message store, which also builds the latest-sent tab. */
        LatestSentStampStore getLoadCategoriesParam();

        /** The group the stamp list is shown in. */
        ViewGroup getStampContainer();
    }

    public static final class Companion {
        private Companion() {
        }

        public final StampCategoryPageFragment newInstance(StampCategory stampCategory, Long userId) {
            StampCategoryPageFragment fragment = new StampCategoryPageFragment();
            Bundle args = new Bundle();
            args.putSerializable("STAMP_CATEGORY", stampCategory);
            // The id key is written only for a non-null id, because the Bundle stores a primitive
            // long; onCreateView uses containsKey to tell when it is absent.
            if (userId != null) {
                args.putLong("PARTNER_USER_ID", userId);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            Serializable category = args.getSerializable("STAMP_CATEGORY");
            // instanceof also rejects a missing or null entry and leaves stampCategory untouched;
            // with no category the adapter reports zero items.
            if (category instanceof StampCategory) {
                stampCategory = (StampCategory) category;
            }
            if (args.containsKey("PARTNER_USER_ID")) {
                partnerUserId = args.getLong("PARTNER_USER_ID");
            }
        }
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        // With COLUMN_COUNT of 4, for example, 10 stamps fill two full rows and a third row of
        // two.
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), COLUMN_COUNT));
        adapter = new StampAdapter();
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /** The category changed (e.g. the latest-sent tab after a send): the grid is redrawn. */
    public void updateCategory(StampCategory category) {
        this.stampCategory = category;
        if (adapter != null) {
            // The whole grid is rebound because the new category's list may differ in length and
            // order from the old one.
            adapter.notifyDataSetChanged();
        }
    }

    private void sendStamp(Stamp stamp) {
        FragmentActivity activity = getActivity();
        // A tap that arrives after the fragment is detached has no activity to send through, so it
        // is dropped.
        if (activity == null) {
            return;
        }
        // Both collaborators are optional: a host that is not a StampHost passes a null store, and
        // one that does not implement SendResultListener passes a null listener.
        LatestSentStampStore latestSentStampStore = activity instanceof StampHost ? ((StampHost) activity).getLoadCategoriesParam() : null;
        StampListCache.SendResultListener listener = activity instanceof StampListCache.SendResultListener
                ? (StampListCache.SendResultListener) activity : null;
        StampListCache.INSTANCE.sendStamp(activity, partnerUserId, stamp, latestSentStampStore, listener);
    }

    private final class StampAdapter extends RecyclerView.Adapter<StampViewHolder> {
        @NonNull
        @Override
        public StampViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stamp_list_row, parent, false);
            return new StampViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StampViewHolder holder, int position) {
            // Relies on stampCategory being non-null; getItemCount returns zero when it is null,
            // so no bind happens then.
            final Stamp stamp = stampCategory.getStampList().get(position);
            StampListCache.INSTANCE.loadStampImage(holder.imageView, holder.progressBar, null, stamp.getId(), null);
            // The click listener is set again on every bind, so a recycled row sends the stamp now
            // at its position and not the one it showed before.
            holder.itemView.setOnClickListener(v -> sendStamp(stamp));
        }

        @Override
        public int getItemCount() {
            return stampCategory != null ? stampCategory.getStampList().size() : 0;
        }
    }

    private static final class StampViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final ProgressBar progressBar;

        StampViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.stampIv);
            progressBar = itemView.findViewById(R.id.stampProgress);
        }
    }
}
