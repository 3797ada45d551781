/*
 * Menu with a title, url, id and list of MenuButton entries, built by fromJson from keys that may
 * each be missing or null.
 */
package app.model2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu {
	
	public String title;

	public String url;

	/**
	 * Starts as an empty list, so a menu without button_elements has no buttons rather than a null
	 * list.
	 */
	public ArrayList<MenuButton> buttons = new ArrayList<MenuButton>();

	public Integer id;

	public Menu(String title, String url, ArrayList<MenuButton> buttons, Integer id) {
		this.title = title;
		this.url = url;
		this.buttons = buttons;
		this.id = id;
	}

	public Menu() { }

	public static Menu fromJson(JSONObject json) {
		try {
			Menu menu = new Menu();
			
			if(!json.isNull("title")) {
				menu.title = json.getString("title");
			}

			if(!json.isNull("url")) {
				menu.url = json.getString("url");
			}
			
			if(!json.isNull("id")) {
				menu.id = json.getInt("id");
			}
			
			if(!json.isNull("button_elements")) {
				JSONArray jsonButtons = json.getJSONArray("button_elements");
				
				ArrayList<MenuButton> buttons = new ArrayList<MenuButton>();
				// Buttons for which MenuButton.fromJson returns null are skipped, so the list can
				// be shorter than the array. An element that is not an object throws, and the
				// whole menu becomes null.
				for (int i=0; i<jsonButtons.length(); i++) {
					MenuButton p = MenuButton.fromJson(jsonButtons.getJSONObject(i));
					if (p != null) {
						buttons.add(p);
					}
				}
				menu.buttons = buttons;
			}
			
			
			return menu;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
