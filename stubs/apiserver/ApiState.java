/*
 * Stand-in for the app's API server: the in-memory state and one answer per path the app posts
 * to (see ApiServer). Users, tokens, messages, board posts, footprints, blocks, reports, calls,
 * points and coins live here; the seed (other users, the official account, prefectures, products,
 * the beginner-bonus campaign, prices, stamps, presents, missions, tutorials, login bonus) is read from stubs/apiserver/seed.json.
 */
package apiserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class ApiState {

    /** Numbers the app reads back from the server: status of server info, call states. */
    public static final int STATUS_NORMAL = 0, STATUS_MAINTENANCE = 1, STATUS_OUTDATED_CLIENT = 2;
    public static final int CALL_WAITING = 0, CALL_AWARE = 1, CALL_SUCCESS = 2, CALL_RING_OFF = 3, CALL_TIMEOUT = 4;

    public static class User {
        public long id;
        public String name, idfa, token, birthday, pr = "", created;
        public int gender, points, coins, ageVerificationStatus, penalty;
        public long prefectureId, imageId = -1;
        public boolean standby, callPermit = true, videoPermit = true, purchased, official;
        public String greetingTemplate;
        /** The greeting mail's id and review status as the app reads them: 0 not set, 1 in review, 2 approved, 3 unapproved. */
        public long greetingId = -1;
        public int greetingStatus;
        /** The favourite users (favorite/*) and the account's test-mode setting (setting/get_app_settings). */
        public final Set<Long> favorites = new java.util.LinkedHashSet<>();
        public boolean testMode;
        public JSONObject profile = new JSONObject();
        public final Set<Long> blocked = new HashSet<>(), greeted = new HashSet<>();
        public final Set<Long> rewardedTutorials = new HashSet<>(), rewardedMissions = new HashSet<>();
        public final List<JSONObject> subImages = new ArrayList<>(), subMovies = new ArrayList<>();
        public String lastBonusDate;
        public int bonusCount;
        /** The push token the user's device registered (push/update_id_android; cleared by push/delete_id_android). */
        public String pushToken;
        /** The call push permission and hours (push/update_voip_push_permission; answered in user/show and login). */
        public boolean voipPush;
        public Integer voipStartHour, voipEndHour;

        int age() {
            return Period.between(LocalDate.parse(birthday), LocalDate.now(TOKYO)).getYears();
        }
    }

    static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");

    public String host;
    /** Server-side switches a test or the start sets: maintenance, emergency maintenance, store review
     *  (sent as available_board_message, which the app stores as its in-review flag), oldest version served. */
    public boolean maintenance, emergencyMaintenance, inReview = true;
    public String minimumVersion = "0";

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final List<JSONObject> messages = new ArrayList<>(), boardMessages = new ArrayList<>();
    /** Media uploaded for media mail: id, owner, type (media type), url, thumb_url, seconds, position (slot, 1-based, 0 none). */
    public final List<JSONObject> media = new ArrayList<>();
    public final List<JSONObject> footprints = new ArrayList<>(), reports = new ArrayList<>();
    public final Map<Long, JSONObject> calls = new LinkedHashMap<>();
    /** The purchase tokens of the Play purchases granted (product/send_android_payment), each once. */
    public final Set<String> purchaseTokens = new HashSet<>();
    /** The paths posted, in order. */
    public final List<String> log = new ArrayList<>();
    final JSONObject seed;
    private long nextId = 1000;
    private final Random random = new Random();

    public ApiState() throws JSONException {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("garlero.stub.seed", "stubs/apiserver/seed.json"))), "UTF-8"));
            JSONArray seedUsers = seed.getJSONArray("users");
            for (int i = 0; i < seedUsers.length(); i++) {
                JSONObject s = seedUsers.getJSONObject(i);
                User u = newUser(s.getString("name"), s.getInt("gender_type"), s.getString("birthday"), s.getLong("prefecture_id"), null);
                u.pr = s.optString("pr", "");
                u.standby = s.optBoolean("standby_call_phone", false);
                u.points = s.optInt("point_num", 0);
                u.created = s.optString("created", u.created);
                u.official = s.optBoolean("official", false); // no search finds the official account
                if (s.has("id")) { // a fixed id: the official account's 1, which inquiries and support mail go to
                    users.remove(u.id);
                    u.id = s.getLong("id");
                    users.put(u.id, u);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub seed: " + e, e);
        }
    }

    public User newUser(String name, int gender, String birthday, long prefectureId, String idfa) {
        User u = new User();
        u.id = ++nextId;
        u.name = name;
        u.gender = gender;
        u.birthday = birthday;
        u.prefectureId = prefectureId;
        u.idfa = idfa;
        u.token = String.format("%010d", Math.abs(random.nextLong()) % 10000000000L);
        u.points = seed.optInt("initial_point_num", 0);
        u.created = now();
        users.put(u.id, u);
        return u;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(TOKYO));
        return f.format(new Date());
    }

    User byToken(String token) {
        for (User u : users.values()) if (token != null && token.equals(u.token)) return u;
        return null;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", true).put("result_code", 200);
    }

    static JSONObject fail(int resultCode) throws JSONException {
        return new JSONObject().put("result", false).put("result_code", resultCode);
    }

    static JSONObject error(int errorCode) throws JSONException {
        return new JSONObject().put("result", false).put("error_code", errorCode);
    }

    public JSONObject userJson(User u) throws JSONException {
        JSONObject urls = new JSONObject();
        if (u.imageId >= 0) {
            for (String size : new String[]{"400", "120", "60"}) urls.put(size, "https://" + host + "/images/" + u.imageId + "_" + size + ".png");
        }
        return new JSONObject().put("id", u.id).put("username", u.name).put("birthday", u.birthday)
                .put("gender_type", u.gender).put("created", u.created).put("last_login", u.created)
                .put("point_num", u.points).put("coin_num", u.coins).put("prefecture_id", u.prefectureId)
                .put("image_id", u.imageId >= 0 ? u.imageId : JSONObject.NULL).put("image_url_list", urls.length() > 0 ? urls : JSONObject.NULL)
                .put("Profile", u.profile).put("pr", u.pr).put("status", 1)
                .put("call_phone_permit", u.callPermit).put("video_call_permit", u.videoPermit)
                .put("standby_call_phone", u.standby)
                .put("sub_image_list", ApiServer.array(u.subImages)).put("sub_movie_list", ApiServer.array(u.subMovies));
    }

    /** The paths that are posted before login, with an empty token. */
    private static final Set<String> OPEN = new HashSet<>(java.util.Arrays.asList(
            "server/informations_android", "data/get_prefectures", "user/exist_idfa", "user/login_with_idfa",
            "user/create", "user/login_with_token"));

    public synchronized Object answer(ApiServer.Request r) throws JSONException {
        log.add(r.path);
        User me = byToken(r.token);
        if (!OPEN.contains(r.path)) {
            if (me == null) return fail(401);
            if (emergencyMaintenance) {
                return error(41021).put("emergency_maintenance_data", new JSONObject().put("title", "緊急メンテナンス")
                        .put("message", "ただいま緊急メンテナンス中です").put("image_url", "").put("store_url", "https://" + host + "/store"));
            }
            if (me.penalty != 0) return error(me.penalty);
        }
        switch (r.path) {
            case "server/informations_android": return serverInfo(r);
            case "data/get_prefectures": return seed.getJSONArray("prefectures");
            case "user/exist_idfa": {
                User u = byIdfa(r.str("idfa"));
                return new JSONObject().put("result", u != null).put("banned", u != null && u.penalty == 41001);
            }
            case "user/login_with_idfa": {
                User u = byIdfa(r.str("idfa"));
                return u == null ? fail(404) : login(u).put("user_token", u.token);
            }
            case "user/create": return create(r);
            case "user/login_with_token": {
                for (User u : users.values()) {
                    if (u.name.equals(r.str("user_name")) && u.token.equals(r.str("user_token"))) return login(u);
                }
                return fail(404);
            }
        }
        return Handlers.answer(this, me, r);
    }

    private User byIdfa(String idfa) {
        for (User u : users.values()) if (idfa != null && idfa.equals(u.idfa)) return u;
        return null;
    }

    private JSONObject serverInfo(ApiServer.Request r) throws JSONException {
        int status = maintenance ? STATUS_MAINTENANCE
                : compareVersions(r.str("app_version"), minimumVersion) < 0 ? STATUS_OUTDATED_CLIENT : STATUS_NORMAL;
        JSONObject urls = new JSONObject();
        for (String key : new String[]{"faq_url_male", "faq_url_female", "enquete_url"}) {
            urls.put(key, "https://" + host + "/web/" + key);
        }
        // A web purchase page is offered only when the seed names one (its path here); without it the app's
        // store is its in-app one (StoreActivity), as with the shipped seed.
        if (seed.has("web_view_purchase_url")) urls.put("web_view_purchase_url", "https://" + host + seed.getString("web_view_purchase_url"));
        return ok().put("status", status).put("domain_name", host).put("url_list", urls)
                .put("message", status == STATUS_OUTDATED_CLIENT ? "新しいバージョンをインストールしてください" : "")
                .put("url", "https://" + host + "/store").put("latest_version", minimumVersion)
                .put("available_chat", true).put("available_board_message", inReview).put("login_count", 1)
                .put("send_greeting_message_limit", 0).put("media_message_consume_point_num", seed.getJSONObject("media_message_consume_point_num"));
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseOr0(x[i]) : 0, q = i < y.length ? parseOr0(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parseOr0(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject create(ApiServer.Request r) throws JSONException {
        String name = r.str("name"), birthday = r.str("birthday"), idfa = r.str("idfa");
        if (name == null || name.isEmpty() || birthday == null || idfa == null || r.str("gender_type") == null
                || r.num("prefecture_id", -1) < 0) {
            return fail(400);
        }
        User u = newUser(name, (int) r.num("gender_type", 1), birthday, r.num("prefecture_id", 0), idfa);
        if (u.age() < 18) u.penalty = 41003;
        return ok().put("user_token", u.token).put("user", userJson(u)).put("needs_age_verification", false);
    }

    JSONObject login(User u) throws JSONException {
        return ok().put("user", userJson(u).put("favorite_ids", ApiServer.array(u.favorites))).put("is_purchased", u.purchased)
                .put("greeting_message", greeting(u)).put("is_voip_push_permission", u.voipPush)
                .putOpt("voip_push_receive_start_hour", u.voipStartHour).putOpt("voip_push_receive_end_hour", u.voipEndHour)
                .put("age_verification_status", u.ageVerificationStatus).put("coin_num", u.coins);
    }

    /** The user's greeting mail as the app reads "greeting_message": id, message, status. */
    static JSONObject greeting(User u) throws JSONException {
        return new JSONObject().put("id", u.greetingId).put("message", u.greetingTemplate == null ? "" : u.greetingTemplate)
                .put("status", u.greetingStatus);
    }

    public long nextId() {
        return ++nextId;
    }
}
