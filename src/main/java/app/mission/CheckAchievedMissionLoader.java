/*
 * Asks the server whether a mission has been achieved by posting an empty parameter list to
 * mission/check_achieved_mission and turning the JSON reply into an AchievedResult.
 * loadInBackground makes the call and hands any non-empty reply to parseAchievedResult; every
 * failure path yields success=false, achieved=false instead of throwing.
 */
package app.mission;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.loader.BaseLoader;
import app.network.ApiClient;

public class CheckAchievedMissionLoader extends BaseLoader<CheckAchievedMissionLoader.AchievedResult> {
    public class AchievedResult {
        public boolean success ;
        public boolean achieved ;
        public AchievedResult(boolean success , boolean achieved ) {
            this.success = success ;
            this.achieved = achieved ;
        }
    }
    public CheckAchievedMissionLoader(Context context) {
        super(context);
    }
    private AchievedResult parseAchievedResult(String result) {
        try {
            JSONObject resultJson = new JSONObject(result) ;
            // success is true only when the reply parses as JSON with a boolean "result" key; e.g.
            // {"result":true} gives (true, true), while a malformed reply or a missing key falls
            // through to (false, false).
            return new AchievedResult(true , resultJson.getBoolean("result")) ;
        }
        catch (Exception e) {
        }
        return new AchievedResult(false , false) ;
    }

    @Override
    public AchievedResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>() ;
            String result_json = ApiClient.post("mission/check_achieved_mission" , params , this.getContext()) ;
            if(TextUtils.isEmpty(result_json))
                return new AchievedResult(false , false) ;
            return parseAchievedResult(result_json) ;
        }
        catch(Exception e) {
        }
        return new AchievedResult(false , false);
    }
}
