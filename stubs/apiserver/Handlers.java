/*
 * Stand-in for the app's API server: the answers to the paths that need a logged-in user
 * (profiles, search, mail, board, footprints, blocks and reports, favourites and settings, calls,
 * store, bonus, missions, tutorials, presents and stamps, push), computed from ApiState.
 */
package apiserver;

import apiserver.ApiState.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import media.MediaType;
import messaging.MessageType;

/**
 * Answers every path that needs a logged-in user by switching on the request path, reading and
 * changing the shared ApiState (users, messages, board posts, footprints, calls, media, purchase
 * tokens) and its seed JSON; a path it does not know gives null, which ApiServer sends as a 404
 * answer. ApiState.answer reaches it only for paths outside its open set, after the token has
 * matched a user and the maintenance and penalty checks have passed, and does so inside its
 * synchronized method. Every message these handlers create goes through message(), so mission and
 * tutorial progress counts it.
 */
final class Handlers {

    private Handlers() {
    }

    static Object answer(ApiState s, User me, ApiServer.Request r) throws JSONException {
        JSONObject seed = s.seed;
        User to = s.users.get(r.num("to_id", -1));
        switch (r.path) {
            // profiles
            case "user/show": {
                User u = r.str("userid") == null ? me : s.users.get(r.num("userid", -1));
                if (u == null) return ApiState.fail(404);
                JSONObject user = s.userJson(u);
                if (u == me) {
                    user.put("is_purchased", me.purchased).put("remove_ads", false).put("can_get_invitee_reward", false)
                            .put("needs_age_verification", false).put("age_verification_status", me.ageVerificationStatus)
                            .put("is_voip_push_permission", me.voipPush).put("greeting_message", ApiState.greeting(me))
                            .putOpt("voip_push_receive_start_hour", me.voipStartHour).putOpt("voip_push_receive_end_hour", me.voipEndHour)
                            .put("favorite_ids", ApiServer.array(me.favorites));
                }
                return ApiState.ok().put("user", user);
            }
            case "user/show_list": {
                JSONArray ids = r.body.optJSONArray("userids"), list = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    User u = s.users.get(ids.optLong(i));
                    if (u != null) list.put(s.userJson(u));
                }
                return ApiState.ok().put("Users", list);
            }
            case "user/edit": return edit(me, r);
            case "user/search_users": {
                List<User> found = search(s, me, r, "gendertype");
                int offset = (int) r.num("offset", 0), limit = (int) r.num("limit", 20);
                JSONArray list = new JSONArray();
                for (int i = offset; i < Math.min(found.size(), offset + limit); i++) list.put(s.userJson(found.get(i)));
                return ApiState.ok().put("user_list", list);
            }
            case "user/search_call_phone_users_id": {
                JSONArray ids = new JSONArray();
                for (User u : search(s, me, r, "gender_type")) if (u.standby) ids.put(u.id);
                return ApiState.ok().put("user_ids", ids);
            }
            case "user/update_idfa": me.idfa = r.str("idfa"); return ApiState.ok();
            case "user/leave": s.users.remove(me.id); return ApiState.ok();
            case "user/is_purchased": return ApiState.ok().put("is_purchased", me.purchased);
            case "user/age_verification":
                if (r.file == null) return ApiState.fail(400);
                me.ageVerificationStatus = 1;
                return ApiState.ok();
            case "images/upload_image": {
                if (r.file == null) return ApiState.fail(400);
                long id = s.nextId();
                String url = "https://" + s.host + "/images/" + id + ".png";
                if ("1".equals(r.str("type"))) {
                    me.imageId = id;
                    return ApiState.ok().put("image_id", id).put("image_url_list", new JSONObject().put("400", url).put("120", url).put("60", url));
                }
                JSONObject sub = new JSONObject().put("image_id", id).put("image_thumbnail_url", url).put("image_original_url", url)
                        .put("is_already_report", false).put("is_already_watched", false).put("is_approval", false);
                me.subImages.removeIf(o -> o.optLong("image_id") == r.num("sub_image_id", -2));
                me.subImages.add(sub);
                return ApiState.ok().put("image_id", id).put("sub_image", sub);
            }
            case "images/delete_image":
                return me.subImages.removeIf(o -> o.optLong("image_id") == r.num("image_id", -2)) ? ApiState.ok() : ApiState.fail(404);
            case "movie/upload_sub_movie": {
                if (r.file == null) return ApiState.fail(40000);
                if (me.subMovies.size() >= 10 && r.num("sub_movie_id", -1) < 0) return ApiState.fail(40300);
                long id = s.nextId();
                String url = "https://" + s.host + "/movies/" + id + ".mp4";
                JSONObject movie = new JSONObject().put("movie_id", id).put("thumbnail_url", url + ".png").put("original_url", url)
                        .put("seconds", 0).put("width", 0).put("height", 0).put("is_already_report", false).put("is_already_watched", false);
                me.subMovies.removeIf(o -> o.optLong("movie_id") == r.num("sub_movie_id", -2));
                me.subMovies.add(movie);
                return ApiState.ok().put("sub_movie", movie);
            }
            case "movie/delete_movie":
                return me.subMovies.removeIf(o -> o.optLong("movie_id") == r.num("movie_id", -2)) ? ApiState.ok() : ApiState.fail(40301);

            // mail
            case "chat/all_messages": {
                JSONArray list = new JSONArray();
                for (JSONObject m : s.messages) {
                    if (m.getLong("id") >= r.num("minimum_messageid", 0) && (m.getLong("from_id") == me.id || m.getLong("to_id") == me.id)) list.put(m);
                }
                return ApiState.ok().put("messages", list);
            }
            case "chat/send_message": {
                if (to == null) return ApiState.fail(404);
                if (to.blocked.contains(me.id)) return ApiState.fail(403);
                String text = r.str("message");
                if (text == null || text.isEmpty()) return ApiState.fail(400);
                return ApiState.ok().put("Message", message(s, me, to, MessageType.MESSAGE, text)).put("point_num", me.points);
            }
            case "chat/send_like":
                if (to == null || to.blocked.contains(me.id)) return ApiState.fail(404);
                return ApiState.ok().put("Message", message(s, me, to, MessageType.WINK, ""));
            case "chat/set_template_greeting_message": {
                String text = r.str("template_text");
                if (text == null || text.isEmpty()) return new JSONObject().put("template_message_id", -1);
                me.greetingTemplate = text;
                me.greetingId = s.nextId();
                me.greetingStatus = me.gender == 1 ? 2 : 1; // a man's greeting is approved at once, others' go to review
                return new JSONObject().put("template_message_id", me.greetingId);
            }
            case "chat/send_greeting_message": {
                if (to == null || to.blocked.contains(me.id)) return ApiState.error(40302);
                if (me.greetingTemplate == null || me.greetingStatus != 2) return ApiState.error(40301);
                if (me.greeted.contains(to.id)) return ApiState.error(40002);
                int cost = seed.getInt("greeting_point_num");
                if (me.points < cost) return ApiState.error(40001);
                me.points -= cost;
                me.greeted.add(to.id);
                return new JSONObject().put("result", true).put("Message", message(s, me, to, MessageType.GREETING_MAIL, me.greetingTemplate)).put("point_num", me.points);
            }
            case "chat/send_call_phone_request":
                if (to == null || to.blocked.contains(me.id)) return ApiState.fail(404);
                return ApiState.ok().put("Message", message(s, me, to, "2".equals(r.str("type")) ? MessageType.VIDEO_CALL_REQUEST : MessageType.CALL_REQUEST, ""));

            // board
            case "board/board_messages": {
                JSONArray list = new JSONArray();
                for (int i = s.boardMessages.size() - 1; i >= 0; i--) {
                    JSONObject b = s.boardMessages.get(i);
                    User u = s.users.get(b.getLong("user_id"));
                    if (u == null || u.blocked.contains(me.id) || me.blocked.contains(u.id) || (u != me && !matches(u, r, "gendertype"))) continue;
                    list.put(new JSONObject().put("BoardMessage", board(b)).put("User", s.userJson(u)));
                }
                return ApiState.ok().put("BoardMessageList", page(list, r.num("offset", 0), r.num("limit", 10)));
            }
            case "board/get_personal_board_message": {
                long owner = r.num("user_id", me.id), last = r.num("lastId", Long.MAX_VALUE), lastId = 0;
                JSONArray list = new JSONArray();
                for (int i = s.boardMessages.size() - 1; i >= 0 && list.length() < r.num("limit", 10); i--) {
                    JSONObject b = s.boardMessages.get(i);
                    if (b.getLong("user_id") != owner || b.getLong("id") >= last) continue;
                    list.put(new JSONObject().put("BoardMessage", board(b)));
                    lastId = b.getLong("id");
                }
                return ApiState.ok().put("boardMessageList", list).put("lastId", lastId);
            }
            case "board/send_board_message": {
                String text = r.str("message");
                if (text == null || text.isEmpty()) return ApiState.fail(400);
                s.boardMessages.add(new JSONObject().put("id", s.nextId()).put("user_id", me.id).put("message", text).put("created", ApiState.now()));
                return ApiState.ok();
            }
            case "board/delete_personal_board_message":
                return s.boardMessages.removeIf(b -> b.optLong("user_id") == me.id
                        && (r.str("board_message_id") == null || b.optLong("id") == r.num("board_message_id", -1))) ? ApiState.ok() : ApiState.fail(404);
            case "template_board_message/get_template_board_message": return seed.getJSONArray("board_templates");
            case "data/template_messages": return ApiState.ok().put("template_list", seed.getJSONArray("message_templates"));

            // footprints, blocks, reports
            case "foot_print/add_foot_print":
                if (to == null) return ApiState.fail(404);
                s.footprints.add(new JSONObject().put("id", s.nextId()).put("from_id", me.id).put("to_id", to.id).put("created", ApiState.now()).put("read", false));
                return ApiState.ok();
            case "foot_print/get_foot_prints": {
                JSONArray prints = new JSONArray(), people = new JSONArray();
                for (int i = s.footprints.size() - 1; i >= 0; i--) {
                    JSONObject f = s.footprints.get(i);
                    if (f.getLong("to_id") != me.id) continue;
                    f.put("read", true);
                    prints.put(new JSONObject(f.toString()).put("read", JSONObject.NULL));
                    User u = s.users.get(f.getLong("from_id"));
                    if (u != null) people.put(s.userJson(u));
                }
                return ApiState.ok().put("FootPrint", page(prints, r.num("offset", 0), r.num("size", 100))).put("User", people);
            }
            case "foot_print/get_unread_foot_print_count": {
                int count = 0;
                for (JSONObject f : s.footprints) if (f.getLong("to_id") == me.id && !f.getBoolean("read")) count++;
                return ApiState.ok().put("count", count);
            }
            case "user/block": {
                User u = s.users.get(r.num("blockid", -1));
                if (u == null) return ApiState.fail(404);
                me.blocked.add(u.id);
                return ApiState.ok();
            }
            case "user/un_block":
                if ("true".equals(r.str("all"))) me.blocked.clear();
                else if (!me.blocked.remove(r.num("user_id", -1))) return ApiState.fail(404);
                return ApiState.ok();
            case "user/get_block_id_list": return ApiState.ok().put("user_ids", ApiServer.array(me.blocked));

            // favourites (up to 1000; an auto delete drops those who left or are blocked), settings
            case "favorite/add_favorite_users": {
                JSONArray ids = r.body.optJSONArray("user_ids");
                boolean all = r.body.optBoolean("is_add_all");
                java.util.Set<Long> added = new java.util.LinkedHashSet<>(me.favorites);
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (s.users.containsKey(ids.optLong(i)) && ids.optLong(i) != me.id) added.add(ids.optLong(i));
                    else if (!all) return ApiState.fail(400).put("favorite_ids", ApiServer.array(me.favorites));
                }
                if (ids == null || ids.length() == 0) return ApiState.fail(400).put("favorite_ids", ApiServer.array(me.favorites));
                if (added.size() > 1000) return ApiState.fail(40001).put("favorite_ids", ApiServer.array(me.favorites));
                me.favorites.addAll(added);
                return ApiState.ok().put("favorite_ids", ApiServer.array(me.favorites));
            }
            case "favorite/delete_favorite_user":
                if (r.body.optBoolean("is_auto_delete")) me.favorites.removeIf(id -> !s.users.containsKey(id) || me.blocked.contains(id));
                else if (!me.favorites.remove(r.num("user_id", -1))) return ApiState.fail(500).put("favorite_ids", ApiServer.array(me.favorites));
                return ApiState.ok().put("favorite_ids", ApiServer.array(me.favorites));
            case "setting/get_app_settings": return ApiState.ok().put("is_test_mode", me.testMode);
            case "report/user": case "report/user_content": case "board/report_board_message": {
                s.reports.add(new JSONObject(r.body.toString()).put("path", r.path).put("from_id", me.id));
                if ("1".equals(r.str("block_partner")) && s.users.containsKey(r.num("id", -1))) me.blocked.add(r.num("id", -1));
                return ApiState.ok();
            }

            // calls
            case "call_phone/call_phone": {
                if (to == null || to.blocked.contains(me.id)) return ApiState.error(404);
                boolean video = "2".equals(r.str("type"));
                if (!(video ? to.videoPermit : to.callPermit)) return ApiState.error(403);
                if (me.gender == 1 && me.points < seed.getJSONObject("call_point_num_per_minute").getInt(video ? "video" : "voice")) return ApiState.error(402);
                JSONObject call = new JSONObject().put("id", s.nextId()).put("from_id", me.id).put("to_id", to.id)
                        .put("type", video ? 2 : 1).put("status", ApiState.CALL_WAITING).put("seconds", 0);
                s.calls.put(call.getLong("id"), call);
                return callInfo(call).put("result", true).put("PartnerData", s.userJson(to));
            }
            case "call_phone/get_caller_info":
                for (JSONObject call : s.calls.values()) {
                    if (call.getLong("to_id") == me.id && call.getInt("status") <= ApiState.CALL_AWARE) {
                        User from = s.users.get(call.getLong("from_id"));
                        return callInfo(call).put("result", true).put("from_id", from.id).put("user_name", from.name)
                                .put("gender_type", from.gender).put("image_url_list", s.userJson(from).get("image_url_list"));
                    }
                }
                return new JSONObject().put("result", false);
            case "call_phone/get_call_phone_status": case "call_phone/update_call_status": case "call_phone/hang_up": {
                JSONObject call = s.calls.get(r.num("call_phone_id", -1));
                if (call == null) return ApiState.fail(404);
                int status = call.getInt("status");
                if (r.path.endsWith("update_call_status") && status == ApiState.CALL_WAITING) call.put("status", ApiState.CALL_AWARE);
                if (r.path.endsWith("hang_up") && status <= ApiState.CALL_AWARE) call.put("status", ApiState.CALL_RING_OFF);
                return ApiState.ok().put("status", call.getInt("status"));
            }
            case "call_phone/send_call_phone_log": {
                JSONObject call = s.calls.get(r.num("call_phone_id", -1));
                if (call == null) return ApiState.fail(404).put("point_num", me.points);
                call.put("status", ApiState.CALL_SUCCESS);
                // Each begun minute, at its rate (voice or video): a man pays it, a woman earns it, as the call screens say.
                long seconds = r.num("seconds", 0);
                int perMinute = seed.getJSONObject("call_point_num_per_minute").getInt(call.getInt("type") == 2 ? "video" : "voice");
                int minutes = (int) ((seconds + 59) / 60), charged = call.optInt("charged_minutes_" + me.id);
                int change = me.gender == 1 ? -Math.min(me.points, (minutes - charged) * perMinute) : (minutes - charged) * perMinute;
                me.points += change;
                call.put("seconds", seconds).put("charged_minutes_" + me.id, minutes);
                if ("1".equals(r.str("is_end"))) call.put("ended", true);
                return ApiState.ok().put("point_num", me.points).put("change_point_num", change);
            }
            case "call_phone/send_call_phone_report":
                return s.calls.containsKey(r.num("call_phone_id", -1)) ? ApiState.ok() : ApiState.fail(404);
            case "call_phone/standby_call_phone":
                me.standby = !"1".equals(r.str("is_end"));
                return ApiState.ok();
            case "call_phone/get_user_permit": {
                User u = s.users.get(r.num("user_id", -1));
                return u == null ? ApiState.fail(404) : ApiState.ok().put("call_phone_permit", u.callPermit).put("video_call_permit", u.videoPermit);
            }
            case "call_phone/update_user_permit":
                if ("2".equals(r.str("type"))) me.videoPermit = "1".equals(r.str("permit"));
                else me.callPermit = "1".equals(r.str("permit"));
                return ApiState.ok();

            // store: a purchase grants its product once Play's record of the order confirms it (stubs/playbilling)
            case "product/android_list": return ApiState.ok().put("Products", seed.getJSONArray("products"));
            case "product/coin_list": return ApiState.ok().put("Products", seed.getJSONArray("coin_products"));
            case "product/send_android_payment": return payment(s, me, r);
            case "product/get_beginner_bonus_campaign": {
                // Offered from the account's creation for time_limit_hours, until the user has purchased.
                JSONObject campaign = seed.getJSONObject("beginner_bonus");
                JSONObject product = find(seed.getJSONArray("products"), campaign.getLong("product_id"));
                long left = campaign.getInt("time_limit_hours") * 3600L - java.time.Duration.between(
                        java.time.LocalDateTime.parse(me.created.replace(' ', 'T')), java.time.LocalDateTime.now(ApiState.TOKYO)).getSeconds();
                if (me.purchased || left <= 0) return ApiState.ok().put("purchasable_beginner_bonus", false);
                return ApiState.ok().put("purchasable_beginner_bonus", true).put("time_limit_hours", campaign.getInt("time_limit_hours"))
                        .put("expiry_seconds", left).put("dialog_message", campaign.getJSONArray("dialog_message"))
                        .put("beginner_bonus_information", new JSONObject().put("price", product.getInt("price"))
                                .put("point_num", product.getInt("point_num")).put("google_play_product_id", product.getString("google_play_product_id")));
            }
            case "product/get_product_at_demand_purchase_dialog": return ApiState.ok();

            // login bonus: once a day (Tokyo)
            case "user/can_call_login_bonus": {
                boolean can = !LocalDate.now(ApiState.TOKYO).toString().equals(me.lastBonusDate);
                return ApiState.ok().put("result_code", can ? 200 : 2002).put("can_call_login_bonus", can)
                        .put("login_bonus_count", me.bonusCount).put("login_bonus_num", bonusTable(seed)).put("added_point_num", can ? -1 : 0);
            }
            case "user/call_login_bonus": {
                String today = LocalDate.now(ApiState.TOKYO).toString();
                if (today.equals(me.lastBonusDate)) return ApiState.ok().put("result_code", 409);
                JSONArray table = seed.getJSONArray("login_bonus");
                me.bonusCount = me.bonusCount % table.length() + 1;
                int bonus = table.getInt(me.bonusCount - 1);
                me.points += bonus;
                me.lastBonusDate = today;
                return ApiState.ok().put("updated_point_num", me.points).put("bonus_point_num", bonus).put("login_bonus_count", me.bonusCount)
                        .put("login_count", me.bonusCount).put("login_bonus_num", bonusTable(seed)).put("added_point_num", bonus)
                        .put("last_login_date", ApiState.now());
            }

            // missions and tutorials
            case "mission/get_mission_list": {
                JSONArray total = new JSONArray();
                JSONArray missions = seed.getJSONArray("missions");
                for (int i = 0; i < missions.length(); i++) total.put(mission(s, me, missions.getJSONObject(i)));
                return ApiState.ok().put("total_mission_list", total);
            }
            case "mission/check_achieved_mission": {
                JSONArray missions = seed.getJSONArray("missions");
                for (int i = 0; i < missions.length(); i++) {
                    JSONObject m = mission(s, me, missions.getJSONObject(i));
                    if (m.getBoolean("achieved") && !m.getBoolean("rewarded")) return ApiState.ok();
                }
                return new JSONObject().put("result", false);
            }
            case "mission/receive_reward_mission": {
                JSONObject m = find(seed.getJSONArray("missions"), r.num("mission_id", -1));
                if (m == null) return ApiState.fail(400);
                JSONObject state = mission(s, me, m);
                if (!state.getBoolean("achieved")) return ApiState.fail(400);
                if (!me.rewardedMissions.add(m.getLong("id"))) return ApiState.fail(409);
                me.points += m.getInt("reward_num");
                JSONObject next = find(seed.getJSONArray("missions"), m.getLong("id") + 1);
                JSONObject answer = ApiState.ok().put("point_num", me.points);
                return next == null ? answer : answer.put("next_mission", mission(s, me, next));
            }
            case "tutorial/get_tutorial_list": {
                JSONArray list = new JSONArray();
                JSONArray tutorials = seed.getJSONArray("tutorials");
                for (int i = 0; i < tutorials.length(); i++) list.put(tutorial(s, me, tutorials.getJSONObject(i)));
                return ApiState.ok().put("guidance_text", seed.getString("guidance_text")).put("tutorial_list", list);
            }
            case "tutorial/check_achieved_tutorial": {
                boolean achieved = false;
                JSONArray tutorials = seed.getJSONArray("tutorials");
                for (int i = 0; i < tutorials.length(); i++) {
                    JSONObject t = tutorial(s, me, tutorials.getJSONObject(i));
                    achieved |= t.getInt("progress") >= t.getInt("goal_num") && !t.getBoolean("rewarded");
                }
                return ApiState.ok().put("has_achieved_tutorial", achieved);
            }
            case "tutorial/get_tutorial_reward": {
                JSONObject t = find(seed.getJSONArray("tutorials"), r.num("id", -1));
                if (t == null) return ApiState.fail(400);
                JSONObject state = tutorial(s, me, t);
                if (state.getInt("progress") < t.getInt("goal_num")) return ApiState.fail(400);
                if (!me.rewardedTutorials.add(t.getLong("id"))) return ApiState.fail(409);
                me.points += t.getInt("reward_num");
                return ApiState.ok().put("point_num", me.points);
            }

            // presents (coins) and stamps (points)
            case "present/present_item_list": return ApiState.ok().put("present_item_category_list", seed.getJSONArray("present_categories"));
            case "present/send_present": {
                JSONObject item = null;
                JSONArray categories = seed.getJSONArray("present_categories");
                for (int i = 0; i < categories.length() && item == null; i++) item = find(categories.getJSONObject(i).getJSONArray("item_list"), r.num("item_id", -1));
                if (item == null) return ApiState.fail(400).put("update_coin_num", me.coins);
                if (to == null || to.blocked.contains(me.id)) return ApiState.fail(401).put("update_coin_num", me.coins);
                if (me.coins < item.getInt("spend_coin_num")) return ApiState.fail(402).put("update_coin_num", me.coins);
                me.coins -= item.getInt("spend_coin_num");
                JSONObject m = message(s, me, to, MessageType.PRESENT, item.getString("name"));
                m.put("present_data", new JSONObject().put("message_id", m.getLong("id")).put("present_id", item.getLong("id")).put("present_name", item.getString("name")));
                return ApiState.ok().put("update_coin_num", me.coins).put("Message", m);
            }
            case "stamp/get_stamp_list": return ApiState.ok().put("stamp_category_list", seed.getJSONArray("stamp_categories"));
            case "stamp/send_stamp": {
                long stampId = r.num("stamp_id", -1);
                boolean exists = false;
                JSONArray categories = seed.getJSONArray("stamp_categories");
                for (int i = 0; i < categories.length(); i++) exists |= find(categories.getJSONObject(i).getJSONArray("stamp_list"), stampId) != null;
                if (!exists) return ApiState.fail(400).put("update_point_num", me.points);
                if (to == null || to.blocked.contains(me.id)) return ApiState.fail(401).put("update_point_num", me.points);
                int cost = seed.getInt("stamp_point_num");
                if (me.points < cost) return ApiState.fail(402).put("update_point_num", me.points);
                me.points -= cost;
                JSONObject m = message(s, me, to, MessageType.STAMP, "");
                m.put("stamp_data", new JSONObject().put("message_id", m.getLong("id")).put("stamp_id", stampId));
                return ApiState.ok().put("update_point_num", me.points).put("Message", m);
            }

            // media mail: uploads kept per user (slots by position), sent for the stars of their kind
            case "media/upload_media": case "media/upload_media_from_url": {
                boolean fromUrl = r.path.endsWith("from_url");
                MediaType type = MediaType.Companion.fromValue((int) r.num("media_type", 0));
                if (type == MediaType.UNKNOWN || (fromUrl ? r.str("url") == null : r.file == null)) return ApiState.fail(400);
                long id = s.nextId(), position = r.num("position", 0);
                if (position > 0) s.media.removeIf(o -> o.optLong("owner") == me.id && o.optLong("position") == position);
                String url = fromUrl ? r.str("url") : "https://" + s.host + "/media/" + id + type.getExtension();
                JSONObject item = new JSONObject().put("id", id).put("owner", me.id).put("type", type.getValue()).put("url", url)
                        .put("thumb_url", url + ".png").put("seconds", r.num("seconds", 0)).put("position", position);
                s.media.add(item);
                return fromUrl ? ApiState.ok().put("media", item) : ApiState.ok().put("media_id", id);
            }
            case "media/get_remain_media_list": {
                JSONArray list = new JSONArray();
                for (JSONObject o : s.media) if (o.getLong("owner") == me.id && o.getLong("position") > 0) list.put(o);
                return ApiState.ok().put("remain_media_list", list);
            }
            case "media/send_media_message": {
                JSONObject item = find(ApiServer.array(s.media), r.num("media_id", -1));
                if (item == null || item.getLong("owner") != me.id) return ApiState.fail(400).put("update_point_num", me.points);
                if (to == null || to.blocked.contains(me.id)) return ApiState.fail(403).put("update_point_num", me.points);
                MediaType type = MediaType.Companion.fromValue(item.getInt("type"));
                int cost = seed.getJSONObject("media_message_consume_point_num").optInt(type.getFileName().replace(type.getExtension(), ""));
                if (me.points < cost) return ApiState.fail(401).put("update_point_num", me.points);
                me.points -= cost;
                MessageType kind = type == MediaType.IMAGE_MESSAGE ? MessageType.MEDIA_IMAGE : type == MediaType.MOVIE_MESSAGE ? MessageType.MEDIA_MOVIE : MessageType.MEDIA_SOUND;
                JSONObject m = message(s, me, to, kind, "");
                m.put("media_data", new JSONObject().put("message_id", m.getLong("id")).put("media_id", item.getLong("id"))
                        .put("media_type", type.getValue()).put("has_view_right", true).put("view_right_expiration_date", ApiState.now())
                        .put("url", item.getString("url")).put("thumb_url", item.getString("thumb_url")).put("seconds", item.getLong("seconds")));
                return ApiState.ok().put("update_point_num", me.points).put("Message", m);
            }
            case "media/get_media_url": case "media/get_view_right": {
                JSONObject m = find(ApiServer.array(s.messages), r.num("message_id", -1));
                if (m == null || !m.has("media_data") || (m.getLong("from_id") != me.id && m.getLong("to_id") != me.id)) return ApiState.fail(403);
                JSONObject media = m.getJSONObject("media_data");
                JSONObject answer = ApiState.ok().put("url", media.getString("url")).put("view_expiration_date", ApiState.now());
                if (r.path.endsWith("get_media_url")) return answer;
                if (m.getLong("from_id") == me.id || media.optBoolean("viewed_by_partner")) return answer.put("result_code", 201).put("update_point_num", JSONObject.NULL);
                MediaType type = MediaType.Companion.fromValue(media.getInt("media_type"));
                int cost = seed.getJSONObject("media_message_consume_point_num").optInt(type.getFileName().replace(type.getExtension(), ""));
                if (me.points < cost) return ApiState.fail(404).put("update_point_num", me.points);
                me.points -= cost;
                media.put("viewed_by_partner", true);
                return answer.put("update_point_num", me.points);
            }

            // news, banners, push
            case "news/get_news_url": return ApiState.ok().put("news", seed.getJSONArray("news"));
            case "banner/get_banner_information": return ApiState.ok().put("get_time", ApiState.now()).put("banners", new JSONArray());
            case "push/update_id_android": me.pushToken = r.body.getString("registration_id"); return ApiState.ok();
            case "push/delete_id_android": me.pushToken = null; return ApiState.ok();
            case "push/update_voip_push_permission":
                me.voipPush = "1".equals(r.str("permission"));
                if (r.str("start_hour") != null) me.voipStartHour = (int) r.num("start_hour", 0);
                if (r.str("end_hour") != null) me.voipEndHour = (int) r.num("end_hour", 24);
                return ApiState.ok();
            default: return null;
        }
    }

    private static JSONObject edit(User me, ApiServer.Request r) throws JSONException {
        JSONObject b = r.body;
        if (b.has("username")) {
            if (b.optString("username").isEmpty()) return ApiState.fail(400);
            me.name = b.getString("username");
        }
        if (b.has("pr")) me.pr = b.getString("pr");
        if (b.has("birthday")) me.birthday = b.getString("birthday");
        if (b.has("prefecture_id")) me.prefectureId = b.optLong("prefecture_id", 0);
        for (String key : new String[]{"use_time", "job", "style"}) {
            if (b.has(key)) {
                if (b.optString(key).isEmpty()) me.profile.remove(key);
                else me.profile.put(key, b.optInt(key));
            }
        }
        for (String key : new String[]{"personalities", "appeal_points", "charm_points"}) {
            if (b.has(key)) me.profile.put(key, b.getJSONArray(key));
        }
        return ApiState.ok();
    }

    /** Other users who match the filter fields the app sends, newest first, blocks left out. */
    private static List<User> search(ApiState s, User me, ApiServer.Request r, String genderKey) {
        List<User> found = new ArrayList<>();
        for (User u : s.users.values()) {
            if (u != me && !u.official && !me.blocked.contains(u.id) && !u.blocked.contains(me.id) && matches(u, r, genderKey)) found.add(0, u);
        }
        return found;
    }

    private static boolean matches(User u, ApiServer.Request r, String genderKey) {
        long gender = r.num(genderKey, 0), min = r.num("min_age", 0), max = r.num("max_age", 0);
        if (gender > 0 && u.gender != gender) return false;
        if (min > 0 && u.age() < min) return false;
        if (max > 0 && u.age() > max) return false;
        return !"1".equals(r.str("is_new_user_only"))
                || !LocalDate.parse(u.created.substring(0, 10)).isBefore(LocalDate.now(ApiState.TOKYO).minusDays(7));
    }

    static JSONObject message(ApiState s, User from, User to, MessageType type, String text) throws JSONException {
        JSONObject m = new JSONObject().put("id", s.nextId()).put("from_id", from.id).put("to_id", to.id)
                .put("type", type.getValue()).put("message", text).put("created", ApiState.now())
                .put("un_read", true).put("is_deleted", false);
        s.messages.add(m);
        return m;
    }

    private static JSONObject board(JSONObject b) throws JSONException {
        return new JSONObject().put("id", b.getLong("id")).put("message", b.getString("message")).put("created", b.getString("created"));
    }

    private static JSONArray page(JSONArray all, long offset, long limit) throws JSONException {
        JSONArray out = new JSONArray();
        for (long i = offset; i < Math.min(all.length(), offset + limit); i++) out.put(all.get((int) i));
        return out;
    }

    private static JSONObject callInfo(JSONObject call) throws JSONException {
        return new JSONObject().put("id", call.getLong("id")).put("type", call.getInt("type"))
                .put("zenlevik_api_key", "stub-" + call.getLong("id")).put("timeout_seconds", 55).put("retry_limit_num", 3);
    }

    private static JSONObject bonusTable(JSONObject seed) throws JSONException {
        JSONObject table = new JSONObject();
        JSONArray bonus = seed.getJSONArray("login_bonus");
        for (int i = 0; i < bonus.length(); i++) table.put(String.valueOf(i + 1), bonus.getInt(i));
        return table;
    }

    /**
     * A Play purchase sent by the app: the receipt (purchase token) must be a paid order of the product
     * (else 50030, receipt validation failed) and is granted once (again: 40901, already used); the
     * product's stars (type 1) or coins (type 2) from seed.json go to the sender.
     */
    private static JSONObject payment(ApiState s, User me, ApiServer.Request r) throws JSONException {
        String token = r.str("purchase_token"), productId = r.str("google_play_product_id");
        if (token == null || productId == null || !productId.equals(playbilling.ShadowBillingClientImpl.orderProduct(token))) {
            return ApiState.error(50030);
        }
        JSONObject star = null, coin = null;
        for (int i = 0; i < s.seed.getJSONArray("products").length(); i++) {
            JSONObject p = s.seed.getJSONArray("products").getJSONObject(i);
            if (productId.equals(p.getString("google_play_product_id"))) star = p;
        }
        for (int i = 0; i < s.seed.getJSONArray("coin_products").length(); i++) {
            JSONObject p = s.seed.getJSONArray("coin_products").getJSONObject(i);
            if (productId.equals(p.getString("product_id"))) coin = p;
        }
        if (star == null && coin == null) return ApiState.error(40400);
        if (!s.purchaseTokens.add(token)) return ApiState.error(40901);
        me.purchased = true;
        if (star != null) {
            me.points += star.getInt("point_num");
            return ApiState.ok().put("type", 1).put("updated_point_num", me.points).put("price", star.getInt("price"));
        }
        me.coins += coin.getInt("coin_num");
        return ApiState.ok().put("type", 2).put("updated_coin_num", me.coins).put("price", coin.getInt("price"));
    }

    static JSONObject find(JSONArray list, long id) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getLong("id") == id) return list.getJSONObject(i);
        return null;
    }

    /** A mission's progress counts what the user did: "messages" sent, "board" posts, "footprints" left. */
    private static JSONObject mission(ApiState s, User me, JSONObject m) throws JSONException {
        int progress = progress(s, me, m.getString("counts"));
        JSONObject out = new JSONObject(m.toString());
        out.remove("counts");
        return out.put("progress", progress).put("achieved", progress >= m.getInt("goal_num"))
                .put("rewarded", me.rewardedMissions.contains(m.getLong("id")));
    }

    private static JSONObject tutorial(ApiState s, User me, JSONObject t) throws JSONException {
        JSONObject out = new JSONObject(t.toString());
        out.remove("counts");
        return out.put("progress", Math.min(progress(s, me, t.getString("counts")), t.getInt("goal_num")))
                .put("rewarded", me.rewardedTutorials.contains(t.getLong("id")));
    }

    private static int progress(ApiState s, User me, String what) throws JSONException {
        int n = 0;
        switch (what) {
            case "messages": for (JSONObject m : s.messages) if (m.getLong("from_id") == me.id) n++; break;
            case "board": for (JSONObject b : s.boardMessages) if (b.getLong("user_id") == me.id) n++; break;
            case "footprints": for (JSONObject f : s.footprints) if (f.getLong("from_id") == me.id) n++; break;
            case "profile": n = me.pr.isEmpty() ? 0 : 1; break;
            default: break;
        }
        return n;
    }
}
