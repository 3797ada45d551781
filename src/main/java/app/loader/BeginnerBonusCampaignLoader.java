/*
 * Fetches the beginner bonus campaign in the background. loadInBackground posts os_type 2 to the
 * campaign endpoint and hands the raw reply to parseResponse. parseResponse pairs the server's
 * result flag with a BeginnerBonus built from the same response object.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import app.model2.BeginnerBonus;
import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BeginnerBonusCampaignLoader extends BaseLoader<BeginnerBonusCampaignLoader.BeginnerBonusCampaignResult> {
	public BeginnerBonusCampaignLoader(Context context) {
		super(context);
	}

	public class BeginnerBonusCampaignResult{
		public boolean success;
		public BeginnerBonus campaign;

		public BeginnerBonusCampaignResult(boolean success, BeginnerBonus campaign){
			this.success = success;
			this.campaign = campaign;
		}
	}

	/**
	 * If parsing throws, including when the result key is missing or the reply is empty, the
	 * exception is printed and the caller gets success false with a null campaign.
	 */
	private BeginnerBonusCampaignResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			boolean result = responseObj.getBoolean("result");
			// The campaign is read from the top-level object, not from a nested key, and it is
			// built even when result is false.
			BeginnerBonus banner = BeginnerBonus.fromJson(responseObj);

			return new BeginnerBonusCampaignResult(result, banner);
		} catch (Exception e) {
			e.printStackTrace();
			return new BeginnerBonusCampaignResult(false, null);
		}
	}

	@Override
	public BeginnerBonusCampaignResult loadInBackground() {
		ArrayList<NameValuePair> params;
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("os_type", "2"));

		// Exceptions from the post call are not caught here, and an empty reply is not checked; an
		// empty reply fails inside parseResponse instead.
		String responseJson = ApiClient.post("product/get_beginner_bonus_campaign/", params, getContext());
		return parseResponse(responseJson);
	}
}
