/*
 * Does one of two footprint calls, chosen by which constructor was used. With an Integer offset it
 * fetches a page of footprints and joins each one to its sender's profile. With a Long user id it
 * records a footprint on that user. loadInBackground checks offset first: the page path returns a
 * FootprintResult, and the add path returns a plain Result parsed by parseResponse.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.MessageInfo;
import app.model2.UserProfile;
import app.network.ApiClient;

/**
 * 足あとを残すAPI
 */
public class FootPrintLoader extends BaseLoader<FootPrintLoader.Result> {

    /**
     * Result has no fields; the flag is kept only by FootprintResult, in success.
     */
    public class Result {
        public Result(boolean succeeded){
        }
    }

	public class FootprintResult extends Result {
		public boolean success;
		
		public List<MessageInfo> footprints;
		public FootprintResult(boolean success, List<MessageInfo> footprints){
			super(success);
			this.success = success;
			this.footprints = footprints;
		}
	}
	
	private static final Integer needsImage = 0;
	
	private FootprintResult parseFootprints(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			// A missing or non-boolean result counts as false and gives an empty list.
			boolean resultOK = responseObj.optBoolean("result", false);
			if(!resultOK){
				return new FootprintResult(false, new ArrayList<MessageInfo>());
			} else {

				// All User entries are parsed first so that footprints can be matched against
				// them. A missing User or FootPrint array throws and ends in the failure result.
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
					// Each footprint scans every parsed user; if several share the sender's id,
					// the last one wins.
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
	
	/**
	 * Each constructor sets exactly one of offset and targetUserId, and the other stays null.
	 */
	private Integer offset;
	
	/** Loads a page of the own footprints (a FootprintResult). */
	public FootPrintLoader(Context context, Integer offset){
		super(context);
		this.offset = offset;
	}
	
    private Long targetUserId;

    public FootPrintLoader(Context context, Long targetUserId) {
        super(context);
        this.targetUserId = targetUserId;
    }

    /**
     * Returns Result(false) when the body cannot be parsed or has no boolean result.
     */
    private Result parseResponse(String responceText){
        try {
            JSONObject responseJson = new JSONObject(responceText);
            boolean result = responseJson.getBoolean("result");

            return new Result(result);
        } catch (Exception e){
            e.printStackTrace();
            return new Result(false);
        }
    }

    @Override
    public Result loadInBackground() {
		// A non-null offset selects the page fetch. Otherwise the add call runs, which needs
		// targetUserId to be non-null because toString is called on it.
		if (offset != null) {
		ArrayList<NameValuePair> params;
		params = new ArrayList<NameValuePair>();
		
		// Pages hold up to 120 footprints. Any exception from ApiClient.post propagates.
		params.add(new BasicNameValuePair("size", "120"));
		params.add(new BasicNameValuePair("offset", offset.toString()));
		params.add(new BasicNameValuePair("needs_image", needsImage.toString()));
		String responseJson = ApiClient.post("foot_print/get_foot_prints/", params, getContext());
		return parseFootprints(responseJson);
		}
        List<NameValuePair> args = new ArrayList<>();
        args.add(new BasicNameValuePair("to_id", targetUserId.toString()));
        String responseText = ApiClient.post("foot_print/add_foot_print/", args, getContext());
        return parseResponse(responseText);
    }
}
