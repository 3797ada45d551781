/*
 * Reads a board message from the object under the BoardMessage key and parses created as a Tokyo
 * date-time. A missing id, message or created, or any parse error, makes fromJson return null.
 */
package app.model2;

import app.util2.DateUtils;

import java.util.Date;

import org.json.JSONObject;

public class BoardMessage {

	public enum BoardMessageType {
		TYPE_BOARD_MESSAGE;
	}
	
	public Long id;	
	public String message;
	public Date created;
	public BoardMessageType type;


	private BoardMessage() {
	}
	
	public static BoardMessage fromJson(JSONObject json) {
		try {
			BoardMessage bm = new BoardMessage();
			JSONObject w = json.getJSONObject("BoardMessage");
			bm.id = w.getLong("id");
			bm.message = w.getString("message");
			bm.created = DateUtils.parseTokyoDateTime(w.getString("created"));
			
			bm.type = BoardMessageType.TYPE_BOARD_MESSAGE;
			
			return bm;
		} catch (Exception e) {}
		return null;
	}
	
}
