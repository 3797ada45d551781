package message;

import java.util.Date;

/**
 * The latest message with one partner: a row of the latest_messages table (message_id, message,
 * modified, from_id, type), with the partner's unread count.
 */
public class LatestMessage {
    public Long partnerId;
    public Long messageId;
    public String message;
    public Date sentAt;
    public Long senderId;
    public Integer messageType;
    /**
     * The constructor does not set this, so it stays 0 until the caller fills it.
     */
    public int unreadCount;

    /**
     * The boxed fields accept null for columns the row leaves empty.
     */
    public LatestMessage(Long partnerId, Long messageId, String message, Date sentAt, Long senderId, Integer messageType) {
        this.partnerId = partnerId;
        this.messageId = messageId;
        this.message = message;
        this.sentAt = sentAt;
        this.senderId = senderId;
        this.messageType = messageType;
    }
}
