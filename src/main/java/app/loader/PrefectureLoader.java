/*
 * Fetches the prefecture list by posting an empty parameter list and parsing the reply as a bare
 * JSON array of Country objects. An empty reply or any exception gives success false with a null
 * list.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import app.model2.Country;
import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.json.JSONArray;

public class PrefectureLoader extends BaseLoader<PrefectureLoader.PrefectureResult> {
	public PrefectureLoader(Context context, Long checkTime) {
		super(context);
	}

	public class PrefectureResult {
		public boolean success;
		public ArrayList<Country> prefectures;
		
		public PrefectureResult(boolean success, ArrayList<Country> prefectures){
			this.success = success;
			this.prefectures = prefectures;
		}	
	}
	
	private PrefectureResult parseResponse(String json){
		try {
			// The reply must be a top-level array, not an object with a result flag, so there is
			// no server failure flag to check; a reply that is an object makes this constructor
			// throw, which gives failure.
			JSONArray prefectureArray = new JSONArray(json);

			ArrayList<Country> prefectures = new ArrayList<Country>();
			for(int i=0; i<prefectureArray.length(); i++){
				Country prefecture = Country.fromJson(prefectureArray.getJSONObject(i));
				// Entries for which Country.fromJson returns null are dropped; an empty array
				// gives success true with an empty list.
				if(prefecture != null)
					prefectures.add(prefecture);
			}
			
			return new PrefectureResult(true, prefectures);
		} catch (Exception e) {
			return new PrefectureResult(false, null);
		}
	}

	@Override
	public PrefectureResult loadInBackground() {
		try{
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			String responseJson = ApiClient.post("data/get_prefectures", params, getContext());
			if(TextUtils.isEmpty(responseJson)){
				return new PrefectureResult(false, null);
			} else {
				return parseResponse(responseJson);
			}
		} catch (Exception e) {
			return new PrefectureResult(false, null);
		}
	}
}
