package mission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;

/**
 * One mission row, or a mission period (event/daily) that holds its rows in missions between
 * startDate and endDate. Keys: id, title, detail, message, reward_num, goal_num, progress,
 * achieved (goal reached), rewarded (reward received), and for a period start_date, end_date
 * ("yyyy-MM-dd HH:mm:ss", Asia/Tokyo) and mission_list.
 */
public class Mission implements Serializable {
    public long id;
    public String title;
    public String detail;
    public String message;
    /**
     * point holds reward_num, the reward for reaching goal.
     */
    public int point;
    public int goal;
    public int progress;
    public boolean achieved;
    public boolean received;
    public Date startDate;
    public Date endDate;
    /**
     * The list is empty, never null, when mission_list is absent.
     */
    public ArrayList<Mission> missions = new ArrayList<>();

    public static Mission parse(JSONObject json) throws JSONException {
        Mission mission = new Mission();
        mission.id = json.optLong("id");
        // A key that is absent or JSON null leaves the field null instead of setting a string.
        mission.title = json.isNull("title") ? null : json.optString("title");
        mission.detail = json.isNull("detail") ? null : json.optString("detail");
        mission.message = json.isNull("message") ? null : json.optString("message");
        mission.point = json.optInt("reward_num");
        mission.goal = json.optInt("goal_num");
        mission.progress = json.optInt("progress");
        // Both a boolean and a number are accepted, and a number above 0 counts as true. For
        // example, 1 gives true and 0 gives false.
        mission.achieved = json.optBoolean("achieved", json.optInt("achieved") > 0);
        // received comes from "rewarded", meaning the reward was taken.
        mission.received = json.optBoolean("rewarded", json.optInt("rewarded") > 0);
        mission.startDate = json.isNull("start_date") ? null : DateUtils.parseTokyoDateTime(json.getString("start_date"));
        mission.endDate = json.isNull("end_date") ? null : DateUtils.parseTokyoDateTime(json.getString("end_date"));
        // has() is also true for a JSON null, and getJSONArray then throws, so the whole parse
        // fails.
        if (json.has("mission_list")) {
            mission.missions = parseList(json.getJSONArray("mission_list"));
        }
        return mission;
    }

    /**
     * One unreadable entry throws, and the whole list is lost.
     */
    public static ArrayList<Mission> parseList(JSONArray array) throws JSONException {
        ArrayList<Mission> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parse(array.getJSONObject(i)));
        }
        return list;
    }
}
