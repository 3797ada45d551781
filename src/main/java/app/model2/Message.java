/*
 * Message entry that is either parsed from JSON, together with its author's profile, or created by
 * createNendRectangle with only its type set. Parsing needs a BoardMessage object with id, message
 * and created, or fromJson returns null.
 */
package app.model2;

import app.util2.DateUtils;

import java.util.Date;

import jp.garlero.util.app.AdMediationPrefs;

import org.json.JSONObject;

public class Message {

	public Long id;
	public UserProfile user;
	public String message;
	public Date created;
	public MessageType type;

	private Message() {
	}

	public static Message createNendRectangle() {
		Message message = new Message();

		AdMediationPrefs.AdMediationStatus count = AdMediationPrefs.instance.getRectangleMediation();

		message.type = MessageType.TYPE_NEND_RECTANGLE;

		return message;
	}

	public static Message fromJson(JSONObject json) {
		try {
			Message user = new Message();
			JSONObject w = json.getJSONObject("BoardMessage");
			user.id = w.getLong("id");
			user.message = w.getString("message");
			user.created = DateUtils.parseTokyoDateTime(w.getString("created"));

			user.type = MessageType.TYPE_BOARD_MESSAGE;

			// User is optional; when it is absent, user stays null and the message is still
			// returned.
			if (json.has("User")) {
				user.user = UserProfile.fromJson(json.getJSONObject("User"));
			}
			return user;
		} catch (Exception e) {
		}
		return null;
	}

	public enum MessageType {
		TYPE_BOARD_MESSAGE,
		TYPE_NEND_RECTANGLE,
		TYPE_APP_LOVIN_MAX_RECTANGLE,
		TYPE_BEGINNER_BONUS,
		TYPE_DAILY_BONUS,
		TYPE_BANNER;
	}

}
