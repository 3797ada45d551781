/*
 * Fetches the mission list from mission/get_mission_list and converts the JSON reply into a
 * MissionList holding an optional event mission, an optional daily mission and the full list,
 * parsed through Mission.parse and Mission.parseList. loadInBackground posts an empty parameter
 * set and passes any non-empty reply to parseMissionList; exceptions, empty replies, parse errors
 * and a false result flag all end in a MissionList with success=false and all mission fields null.
 */
package app.mission;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.loader.BaseLoader;
import app.network.ApiClient;
import mission.Mission;

public class GetMissionListLoader extends BaseLoader<GetMissionListLoader.MissionList> {
    public class MissionList {
        public boolean success ;
        public Mission eventMission ;
        public Mission dailyMission ;
        public ArrayList<Mission> totalMissions ;
        public MissionList(boolean success , Mission eventMission , Mission dailyMission , ArrayList<Mission> totalMissions ) {
            this.success = success ;
            this.eventMission = eventMission ;
            this.dailyMission = dailyMission ;
            this.totalMissions = totalMissions ;
        }
    }
    public GetMissionListLoader(Context context) {
        super(context);
    }
    private MissionList parseMissionList(String result) {
        try {
            JSONObject resultJson = new JSONObject(result) ;
            boolean resultValue = resultJson.getBoolean("result") ;
            // A false result flag returns before any mission parsing, so callers must check
            // success before reading the mission fields.
            if(!resultValue) {
                return new MissionList(false , null , null , null) ;
            }
            Mission eventMission = null ;
            // event_mission and daily_mission are optional and stay null when absent, but
            // total_mission_list is required: without it getJSONArray throws and the whole reply
            // is reported as a failure.
            if(resultJson.has("event_mission")) {
                eventMission = Mission.parse(resultJson.getJSONObject("event_mission")) ;
            }
            Mission dailyMission = null ;
            if(resultJson.has("daily_mission")) {
                dailyMission = Mission.parse(resultJson.getJSONObject("daily_mission")) ;
            }
            ArrayList<Mission> totalMission = Mission.parseList(resultJson.getJSONArray("total_mission_list")) ;
            return new MissionList(true , eventMission , dailyMission ,totalMission) ;
        }
        catch (Exception e) {
        }
        return new MissionList(false , null , null , null);
    }

    @Override
    public MissionList loadInBackground() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>() ;
            String missionListResult = ApiClient.post("mission/get_mission_list" , params , this.getContext()) ;
            if(TextUtils.isEmpty(missionListResult))
                return new MissionList(false , null , null , null) ;
            return parseMissionList(missionListResult) ;
        }
        catch(Exception e) {
        }
        return new MissionList(false , null , null , null);
    }
}
