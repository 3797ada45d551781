/*
 * Holds one menu entry as a public title and a public command, both read as strings from a JSON
 * object by fromJson, and left open to change after parsing.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuButton {
	
	public String title;

	public String command;

	/**
	 * Both keys are required. A missing one logs a stack trace and returns null, which Menu skips.
	 */
	public static MenuButton fromJson(JSONObject json) {
		try {
			MenuButton menu = new MenuButton();
			
			menu.title   = json.getString("title");
			menu.command = json.getString("command");
			
			return menu;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
