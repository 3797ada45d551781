package favorite;

import java.util.Date;

import app.model2.UserProfile;

/** A row of the favourite-user list: the user and the latest message exchanged with them. */
public class FavoriteUserInfo {
    private final long userId;
    private final UserProfile user;
    private final Date latestMessageDate;
    private final long latestSenderId;

    /**
     * latestSenderId is a primitive, so it holds a value even when latestMessageDate is null.
     */
    public FavoriteUserInfo(long userId, UserProfile user, Date latestMessageDate, long latestSenderId) {
        this.userId = userId;
        this.user = user;
        this.latestMessageDate = latestMessageDate;
        this.latestSenderId = latestSenderId;
    }

    public final long getUserId() {
        return userId;
    }

    public final UserProfile getUser() {
        return user;
    }

    /** Null when no message was exchanged. */
    public final Date getLatestMessageDate() {
        return latestMessageDate;
    }

    public final long getLatestSenderId() {
        return latestSenderId;
    }
}
