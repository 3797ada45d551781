package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model2.MessageInfo;
import app.model2.UserProfile;
import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FootprintLoader extends BaseLoader<FootprintLoader.FootprintResult> {

	public class FootprintResult{
		public boolean success;
		
		public List<MessageInfo> footprints;
		public FootprintResult(boolean success, List<MessageInfo> footprints){
			this.success = success;
			this.footprints = footprints;
		}
	}
	
	private static final Integer needsImage = 0;
	
	private FootprintResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			boolean resultOK = responseObj.optBoolean("result", false);
			if(!resultOK){
				// Failure returns an empty list, never null.
				return new FootprintResult(false, new ArrayList<MessageInfo>());
			} else {

				JSONArray users = responseObj.getJSONArray("User");
				List<UserProfile> parsedUsers = new ArrayList<UserProfile>();
				for(int i=0; i<users.length(); i++){
					UserProfile user = UserProfile.fromJson(users.getJSONObject(i));
					
					parsedUsers.add(user);
				}

				
				JSONArray footprintList = responseObj.getJSONArray("FootPrint");
				List<MessageInfo> parsedFootprints = new ArrayList<MessageInfo>();
				for(int i=0; i<footprintList.length(); i++){
					MessageInfo footprint = MessageInfo.fromJson(footprintList.getJSONObject(i));
					// Footprints are matched to users by fromId. There is no break, so if several
					// profiles match, the last one wins.
					for(UserProfile profile : parsedUsers){
						if(profile.id.equals(footprint.fromId)){
							footprint.user = profile;
						}
					}

					// ユーザー情報が見つからない足あとはスキップ
					if(footprint.user != null){
						parsedFootprints.add(footprint);
					}
				}
				return new FootprintResult(true, parsedFootprints);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new FootprintResult(false, new ArrayList<MessageInfo>());
		}
	}
	
	private Integer offset;
	
	public FootprintLoader(Context context, Integer offset){
		super(context);
		this.offset = offset;
	}
	
	@Override
	public FootprintResult loadInBackground() {
		ArrayList<NameValuePair> params;
		params = new ArrayList<NameValuePair>();
		
		// Pages hold up to 120 footprints. offset must be non-null. This method has no try, so
		// that exception and any from ApiClient.post propagate.
		params.add(new BasicNameValuePair("size", "120"));
		params.add(new BasicNameValuePair("offset", offset.toString()));
		// needs_image is always sent as "0".
		params.add(new BasicNameValuePair("needs_image", needsImage.toString()));
		String responseJson = ApiClient.post("foot_print/get_foot_prints/", params, getContext());
		return parseResponse(responseJson);
	}

}
