/*
 * An ArrayAdapter of rows for the message search results. Each SearchMailEntity is either the
 * header or a message row. getItemViewType maps it to its ViewType ordinal, so a recycled view
 * only comes back to a row of the same kind. Message rows look the partner up in the shared user
 * cache when drawn, so a profile that arrives later shows after the list redraws. The header
 * number is pulled from MatchCountProvider on each draw rather than stored.
 */
package app.ui.messagesearch;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import app.model2.UserProfile;
import app.util.ProfileImageLoader;
import app.util2.DateUtils;

import jp.garlero.R;

import message.LatestMessage;

/**
 * The partners whose messages match the search word: a header with the number of matching
 * partners, then one row per partner with the latest message exchanged. Profiles come from the
 * fragment's user cache, which is filled as they load.
 */
public final class SearchMailAdapter extends ArrayAdapter<SearchMailAdapter.SearchMailEntity> {

    /**
     * Held by reference as given, so entries the owner adds later are seen by the next getView.
     */
    private final Map<Long, UserProfile> userCache;
    private final MatchCountProvider matchCountProvider;

    public enum ViewType {
        HEADER,
        MESSAGE
    }

    /** The number of matching partners, read when the header is drawn. */
    public interface MatchCountProvider {
        int getMatchCount();
    }

    public SearchMailAdapter(Activity activity, int resource, Map<Long, UserProfile> userCache,
                             MatchCountProvider matchCountProvider) {
        super(activity, resource);
        this.userCache = userCache;
        this.matchCountProvider = matchCountProvider;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, one per ViewType constant. Adding a constant changes this count and the
        // ordinals that getItemViewType returns.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Requires that every item is non-null and has a type, or this throws.
        return getItem(position).getType().ordinal();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        SearchMailEntity item = getItem(position);
        if (item.getType() == ViewType.HEADER) {
            // A recycled header view is reused without checks; getItemViewType ensures it always
            // comes from the header layout.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.activity_message_search_detail_row_header, parent, false);
            ((TextView) view.findViewById(R.id.messageNumTv)).setText(String.valueOf(matchCountProvider.getMatchCount()));
            return view;
        }

        View view = convertView;
        MessageSearchDetailAdapter.ViewHolder holder;
        // The tag check keeps a view without a holder from being cast. In that case the row layout
        // is inflated and the holder is attached once.
        if (view != null && view.getTag() instanceof MessageSearchDetailAdapter.ViewHolder) {
            holder = (MessageSearchDetailAdapter.ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.activity_message_search_detail_row, parent, false);
            holder = new MessageSearchDetailAdapter.ViewHolder(view);
            view.setTag(holder);
        }
        // Message rows require a non-null message entity and a non-null latest message.
        SearchMailEntity.SearchMailMessageEntity message = item.getMessage();
        LatestMessage latestMessage = message.getLatestMessage();
        UserProfile user = userCache.get(message.getUserId());
        // Without a cached profile, every partner-specific view is cleared or hidden, so a
        // recycled row never shows the previous partner's data.
        if (user != null) {
            holder.getProfileImage().setVisibility(View.VISIBLE);
            holder.getLastLoginView().setVisibility(View.VISIBLE);
            new ProfileImageLoader(holder.getProfileImage(), user, holder.getProgressBar()).load();
            holder.getUserNameText().setText(user.username);
            holder.getLastLoginView().setData(user.lastLogin);
            holder.getCallPhoneIcon().setVisibility(user.callPhonePermit ? View.VISIBLE : View.GONE);
            holder.getVideoCallIcon().setVisibility(user.videoCallPermit ? View.VISIBLE : View.GONE);
        } else {
            // INVISIBLE, unlike GONE, keeps the image and last-login space, so the row layout
            // keeps its size until the profile is cached.
            holder.getProfileImage().setVisibility(View.INVISIBLE);
            holder.getUserNameText().setText(null);
            holder.getLastLoginView().setVisibility(View.INVISIBLE);
            holder.getCallPhoneIcon().setVisibility(View.GONE);
            holder.getVideoCallIcon().setVisibility(View.GONE);
        }
        holder.getMessageText().setText(latestMessage.message);
        // A null send time clears the date text. Otherwise DateUtils formats it with "yyyy/M/d" as
        // its date pattern.
        holder.getCreatedDateText().setText(latestMessage.sentAt != null
                ? DateUtils.formatTimeOrRelative(latestMessage.sentAt, "yyyy/M/d") : null);
        return view;
    }

    /** A row of the list: the header, or a partner's message row. */
    public static final class SearchMailEntity {
        private final ViewType type;
        private final SearchMailMessageEntity message;

        public SearchMailEntity(ViewType type, SearchMailMessageEntity message) {
            this.type = type;
            this.message = message;
        }

        public ViewType getType() {
            return type;
        }

        public SearchMailMessageEntity getMessage() {
            return message;
        }

        /** A partner with matching messages: its latest message and the number of matches. */
        public static final class SearchMailMessageEntity {
            private final long userId;
            private final LatestMessage latestMessage;
            private final int matchedNum;

            public SearchMailMessageEntity(long userId, LatestMessage latestMessage, int matchedNum) {
                this.userId = userId;
                this.latestMessage = latestMessage;
                this.matchedNum = matchedNum;
            }

            public long getUserId() {
                return userId;
            }

            public LatestMessage getLatestMessage() {
                return latestMessage;
            }

            public int getMatchedNum() {
                return matchedNum;
            }
        }
    }
}
