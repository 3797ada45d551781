/*
 * Holds the beginner-bonus offer, with Gson names on its fields and a hand-written fromJson that
 * reads the same keys through org.json. Missing top-level values fall back to false or -1, and
 * price and point count come from a nested beginner_bonus_information object.
 */
package app.model2;

import app.util2.Logger;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeginnerBonus {

	@SerializedName("purchasable_beginner_bonus")
	public boolean purchasableBeginnerBonus = false;
	
	@SerializedName("time_limit_hours")
	public int timeLimitHours =-1;
	
	@SerializedName("expiry_seconds")
	public long expirySeconds = -1;


	@SerializedName("price")
	public int price = -1;

	@SerializedName("point_num")
	public int pointNum = -1;

	@SerializedName("dialog_message")
	public ArrayList<String> dialogMessages = new ArrayList<String>();


    public static BeginnerBonus fromJson(JSONObject json) {
		BeginnerBonus bb = new BeginnerBonus();

		boolean purchasableBeginnerBonus = json.optBoolean("purchasable_beginner_bonus", false);
		int timeLimitHours = json.optInt("time_limit_hours", -1);
		long expirySeconds = json.optLong("expiry_seconds", -1);

		ArrayList<String> dialogMessages = new ArrayList<String>();

		try {
			// dialog_message may be a single string or an array. A string becomes a one-element
			// list. An array is copied entry by entry with optString, so a null entry becomes an
			// empty string. Any other type leaves the list empty.
			if(json.has("dialog_message")) {
				Object msg = json.opt("dialog_message");
                if(msg instanceof String) {
                	dialogMessages.add((String) msg);
                } else if(msg instanceof JSONArray) {
                	for(int i=0; i < ((JSONArray) msg).length() ;i++ ) {
                		dialogMessages.add(((JSONArray) msg).optString(i, ""));
                	}
                }
			}
		} catch(Exception e) {
			Logger.logException(e);
		}

		// If the nested object is missing, getJSONObject throws. price and pointNum then keep
		// their -1 defaults, while the flags, limits and messages below are still set.
		try {
			JSONObject beginnerBonusInformation = json.getJSONObject("beginner_bonus_information");
			int price = beginnerBonusInformation.optInt("price", -1);
			int pointNum = beginnerBonusInformation.optInt("point_num", -1);
			String googlePlayProductId = beginnerBonusInformation.optString("google_play_product_id", "");

			bb.price = price;
			bb.pointNum = pointNum;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		bb.purchasableBeginnerBonus = purchasableBeginnerBonus;
		bb.timeLimitHours = timeLimitHours;
		bb.expirySeconds = expirySeconds;
		bb.dialogMessages = dialogMessages;
		return bb;
	}
	
}
