/*
 * Shop product parsed from JSON. It needs an id, store product id, point count, price and
 * beginner-bonus flag, and returns null when any of these is missing, negative or unparsable.
 * Optional keys are read into locals before construction. Only pointNum, description and
 * beginnerBonus are kept on the object, and price goes to the base class.
 */
package app.model2;

import app.util2.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopProduct extends Product {
    public String description;
    public boolean beginnerBonus;
    public int pointNum;

    public ShopProduct(long id, Integer projectId, String productId, int pointNum, Integer defaultPointNum, String description, Integer bonusPoint, Integer pointWithoutBonus, int price, boolean beginnerBonus, String adjustEventToken, boolean isDeleted, Date created, Date modified) {
        // price is passed as the base coinNum, so getCoinNum returns the price, while pointNum
        // holds the point count.
        super(id, productId, price);
        this.pointNum = pointNum;
        this.description = description;
        this.beginnerBonus = beginnerBonus;
    }

    public static ShopProduct fromJson(JSONObject json) {
        try {
            long id = json.getLong("id");
            String productId = json.getString("google_play_product_id");
            int pointNum = json.getInt("point_num");
            int price = json.getInt("price");

            // The flag may arrive as a boolean or a number. If getBoolean throws, any value above
            // zero counts as true, so 1 gives true and 0 gives false. A missing or null key leaves
            // it null, which is rejected below.
            Boolean beginnerBonus = null;
            if(!json.isNull("is_beginner_bonus")) {
                try {
                    beginnerBonus = json.getBoolean("is_beginner_bonus");
                } catch (JSONException e) {
                    beginnerBonus = json.getInt("is_beginner_bonus") > 0;
                }
            }

            // A missing required key has already thrown by this point. This check rejects values
            // that parsed but are negative or empty, or a flag that was absent.
            if (id < 0 || productId.isEmpty() || pointNum < 0 || price < 0 || beginnerBonus == null) {
                return null;
            }

            Integer projectId = null;
            if(!json.isNull("project_id")) {
                projectId = json.optInt("project_id", -1);
            }

            Integer defaultPointNum = null;
            if(!json.isNull("default_point_num")) {
                defaultPointNum = json.optInt("default_point_num", -1);
            }

            String description = null;
            if(!json.isNull("description")) {
                description = json.optString("description", "");
            }

            Integer bonusPoint = null;
            // bonus_point counts only when above zero, so 0 or a negative value leaves bonusPoint
            // null and pointWithoutBonus null as well.
            if(!json.isNull("bonus_point") && json.optInt("bonus_point", -1) > 0) {
                bonusPoint = json.optInt("bonus_point", -1);
            }

            String adjustEventToken = null;
            if(!json.isNull("adjust_event_token")) {
                adjustEventToken = json.optString("adjust_event_token", "");
            }

            boolean isDeleted = false;
            if(!json.isNull("is_deleted")) {
                try {
                    isDeleted = json.getBoolean("is_deleted");
                } catch (JSONException e) {
                    isDeleted = json.getInt("is_deleted") > 0;
                }
            }

            Date created = null;
            if(!json.isNull("created")) {
                created = DateUtils.parseTokyoDateTime(json.optString("created", ""));
            }

            Date modified = null;
            if(!json.isNull("modified")) {
                modified = DateUtils.parseTokyoDateTime(json.optString("modified", ""));
            }

            // Example: point_num 120 with bonus_point 20 gives pointWithoutBonus 100.
            Integer pointWithoutBonus = null;
            if(bonusPoint != null) {
                pointWithoutBonus = pointNum - bonusPoint;
            }

            return new ShopProduct(id, projectId, productId, pointNum, defaultPointNum, description, bonusPoint, pointWithoutBonus, price, beginnerBonus, adjustEventToken, isDeleted, created, modified);
        } catch(Exception e) {
            return null;
        }
    }
}
