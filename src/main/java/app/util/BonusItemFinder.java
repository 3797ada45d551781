package app.util;

import java.util.ArrayList;

import app.model2.Country;

public class BonusItemFinder {

    /**
     * Returns the first entry whose id is 13, or null; a null list or a null id is caught and
     * gives null.
     */
    public static Country findBeginnerBonusItem(ArrayList<Country> items) {
        try {
            for (Country coupon : items) {
                if (coupon.id.longValue() == 13) {
                    return coupon;
                }
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public static Country findItemById(ArrayList<Country> items, Long targetId) {
        try {
            for (Country coupon : items) {
                // Compares with equals, so a null targetId never matches, and an entry with a null
                // id ends the search with null.
                if (coupon.id.equals(targetId)) {
                    return coupon;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
