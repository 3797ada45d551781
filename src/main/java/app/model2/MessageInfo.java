/*
 * Reads message metadata from JSON, keeping from_id and the created time parsed as Tokyo
 * date-time.
 */
package app.model2;

import app.util2.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfo {
	
	public UserProfile user;
	public Long fromId;
	public Date created;

	private MessageInfo() {		
	}
	
	public static MessageInfo fromJson(JSONObject json) {
		try {
			MessageInfo user = new MessageInfo();
			long id = json.getLong("id");
			user.fromId = json.getLong("from_id");
			long toId = json.getLong("to_id");
			user.created = DateUtils.parseTokyoDateTime(json.getString("created"));
			return user;
		} catch (JSONException e) {
			e.printStackTrace();
			return new MessageInfo();
		}
	}
	
}
