package mail;

import java.util.Date;

import org.json.JSONObject;

import app.model.UserSession;
import app.model.message.MediaMessage;
import app.model2.UserProfile;
import app.present2.MessageContent;
import app.util2.DateUtils;
import media.MediaType;
import messaging.MessageType;
import stamp.StampMessage;

/**
 * One chat message, as the API's "Message" object and a row of the messages table give it.
 */
public class MailMessage {
    public Long id;
    public Long fromId;
    public Long toId;
    public Integer type;
    private String message;
    public boolean isUnread;
    public boolean isDeleted;
    private Date created;
    public MediaMessage media;
    public MessageContent presentData;
    public StampMessage stampData;
    /** Ids an approval notice is about (sub image or profile image, sub movie, greeting mail). */
    public Long imageId;
    public Long movieId;
    public Long greetingMailId;
    public Object extra;

    public MailMessage(Long id, Long fromId, Long toId, Integer type, String message, boolean isUnread,
            boolean isDeleted, Date created, MediaMessage media, MessageContent presentData, StampMessage stampData) {
        this.id = id;
        this.fromId = fromId;
        this.toId = toId;
        this.type = type;
        this.message = message;
        this.isUnread = isUnread;
        this.isDeleted = isDeleted;
        this.created = created;
        this.media = media;
        this.presentData = presentData;
        this.stampData = stampData;
    }

    /** The other user of the conversation: the receiver when the current user sent it, else the sender. */
    public long getPartnerId() {
        // With no cached user, the sender is taken as the partner.
        UserProfile user = UserSession.getCachedUser();
        Long myId = user != null ? user.id : null;
        // With my id 10, a message from 10 to 20 and one from 20 to 10 both give 20.
        Long partnerId = myId != null && myId.equals(fromId) ? toId : fromId;
        // 0 when the chosen id is missing.
        return partnerId != null ? partnerId : 0L;
    }

    /** The raw message text. */
    public String getText() {
        return message;
    }

    /**
     * The text a list shows for this message: the media label (with the partner's name when one
     * is given) for a media message, otherwise the raw text.
     */
    public String getText(String partnerName) {
        // For a media message the text itself is not shown; the label comes from its media type.
        if (MessageType.isMediaMessageType(type)) {
            return MediaType.Companion.fromMessageType(MessageType.valueOf(type)).getMailHeaderLabel(partnerName);
        }
        return message;
    }

    public Date getSentDate() {
        return created;
    }

    /** The creation time as the messages table stores it (Asia/Tokyo "yyyy-MM-dd HH:mm:ss"). */
    public String getCreatedAt() {
        return created != null ? DateUtils.formatTokyo(created, "yyyy-MM-dd HH:mm:ss") : null;
    }

    /**
     * Parses an API message object: id, from_id, to_id, type, message, un_read, is_deleted,
     * created, image_id, movie_id, greeting_mail_id and the optional media_data, present_data and
     * stamp_data objects. Returns null when id, from_id, to_id or type is missing or parsing fails.
     */
    public static MailMessage fromJson(JSONObject json) {
        try {
            // isNull is true for a missing key and for JSON null, so either one rejects the
            // message.
            if (json.isNull("id") || json.isNull("from_id") || json.isNull("to_id") || json.isNull("type")) {
                return null;
            }
            JSONObject mediaJson = json.optJSONObject("media_data");
            JSONObject presentJson = json.optJSONObject("present_data");
            JSONObject stampJson = json.optJSONObject("stamp_data");
            MailMessage mailMessage = new MailMessage(
                    json.getLong("id"),
                    json.getLong("from_id"),
                    json.getLong("to_id"),
                    json.getInt("type"),
                    json.isNull("message") ? null : json.optString("message"),
                    json.optInt("un_read", 0) == 1 || json.optBoolean("un_read", false),
                    json.optInt("is_deleted", 0) == 1 || json.optBoolean("is_deleted", false),
                    DateUtils.parseTokyoDateTime(json.optString("created", null)),
                    mediaJson != null ? MediaMessage.Companion.fromJson(mediaJson) : null,
                    presentJson != null ? MessageContent.parser.parse(presentJson) : null,
                    stampJson != null ? StampMessage.parser.parse(stampJson) : null);
            // isNull guards each getLong, so a missing or null id stays null instead of failing
            // the whole message.
            mailMessage.imageId = json.isNull("image_id") ? null : json.getLong("image_id");
            mailMessage.movieId = json.isNull("movie_id") ? null : json.getLong("movie_id");
            mailMessage.greetingMailId = json.isNull("greeting_mail_id") ? null : json.getLong("greeting_mail_id");
            return mailMessage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
