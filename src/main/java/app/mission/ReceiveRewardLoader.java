/*
 * Claims the reward for one mission by posting its id, type and an optional date to
 * mission/receive_reward_mission and converting the JSON reply into a RewardResult. The mission
 * fields are set once in the constructor and read by loadInBackground, which builds the
 * parameters, makes the call and delegates to parseRewardResult. success only records whether a
 * reply was received and parsed; result and resultCode carry the server's verdict.
 */
package app.mission;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.loader.BaseLoader;
import app.network.ApiClient;
import mission.Mission;

public class ReceiveRewardLoader extends BaseLoader<ReceiveRewardLoader.RewardResult> {
    private Long missionId ;
    private Integer missionType ;
    private String date ;
    public class RewardResult {
        public boolean success ;
        public boolean result ;
        public int resultCode ;
        public Mission nextMission ;
        public int pointNum ;
        public RewardResult(boolean success , boolean result , int resultCode , Mission nextMission , int pointNum) {
            this.success = success ;
            this.result = result ;
            this.resultCode = resultCode ;
            this.nextMission = nextMission ;
            this.pointNum = pointNum ;
        }
    }
    /**
     * Delegates with a null date, which makes loadInBackground leave the date parameter out of the
     * request.
     */
    public ReceiveRewardLoader(Context context , Long missionId , int missionType) {
        this(context , missionId , missionType , null) ;
    }
    public ReceiveRewardLoader(Context context , Long missionId , int missionType , String date) {
        super(context);
        this.missionId = missionId ;
        this.missionType = missionType ;
        this.date = date ;
    }
    private RewardResult parseRewardResult(String result) {
        try {
            JSONObject rewardResultJson = new JSONObject(result) ;
            boolean resultValue = rewardResultJson.getBoolean("result") ;
            // result and result_code are required and a missing one turns the reply into a
            // failure, while next_mission and point_num are optional, defaulting to null and 0;
            // e.g. {"result":true,"result_code":0} parses to (true, true, 0, null, 0).
            int result_code = rewardResultJson.getInt("result_code") ;
            Mission nextMission = null ;
            if(rewardResultJson.has("next_mission")) {
                nextMission = Mission.parse(rewardResultJson.getJSONObject("next_mission")) ;
            }
            int pointNum = 0 ;
            if(rewardResultJson.has("point_num"))
                pointNum = rewardResultJson.getInt("point_num") ;
            return new RewardResult(true , resultValue , result_code , nextMission , pointNum) ;
        }
        catch(Exception e) {
        }
        return new RewardResult(false , false, 0 , null , 0) ;
    }

    @Override
    public RewardResult loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>() ;
            // missionId is a boxed Long and must be non-null here; a null id throws, which the
            // catch below turns into a failed RewardResult.
            params.add(new BasicNameValuePair("mission_id" , this.missionId.toString())) ;
            params.add(new BasicNameValuePair("mission_type" , this.missionType.toString())) ;
            if(this.date != null)
                params.add(new BasicNameValuePair("date" , this.date)) ;
            String result_json = ApiClient.post("mission/receive_reward_mission" , params , this.getContext()) ;
            if(TextUtils.isEmpty(result_json))
                return new RewardResult(false , false, 0 , null , 0) ;
            return parseRewardResult(result_json) ;
        }
        catch(Exception e) {
        }
        return new RewardResult(false , false, 0 , null , 0);
    }
}
