/*
 * Models a stamp category as an id plus its stamps, built from JSON by a parser that uses
 * Stamp.parser for each list entry.
 */
package stamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.util2.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StampCategory implements Serializable {
    public static final StampCategoryParser parser = new StampCategoryParser();
    private final long categoryId;
    private final List<Stamp> stampList;

    public StampCategory(long j, List<Stamp> stampList) {
        this.categoryId = j;
        this.stampList = stampList;
    }

    public final long getCategoryId() {
        return this.categoryId;
    }

    /**
     * Returns the stored list itself, not a copy; when built by parse, it is a mutable ArrayList.
     */
    public final List<Stamp> getStampList() {
        return this.stampList;
    }

    public static final class StampCategoryParser {
        private StampCategoryParser() {
        }

        /**
         * "category_id" is required; when it is absent or JSON null, the result is null.
         * "stamp_list" is optional and gives an empty list when missing. Entries that Stamp.parser
         * rejects are dropped, so a list of three where one lacks an id gives a category with two
         * stamps. An entry that is not an object throws; the exception is logged and the whole
         * category becomes null.
         */
        public final StampCategory parse(JSONObject jsonObj) {
            Long l;
            Stamp stamp;
            try {
                if (!jsonObj.isNull("category_id")) {
                    l = Long.valueOf(jsonObj.getLong("category_id"));
                } else {
                    l = null;
                }
                JSONArray stampArray = null;
                if (!jsonObj.isNull("stamp_list")) {
                    stampArray = jsonObj.getJSONArray("stamp_list");
                }
                List<Stamp> stamps = new ArrayList<>();
                if (stampArray != null) {
                    int i = 0;
                    for (int length = stampArray.length(); i < length; i++) {
                        JSONObject stampJson = stampArray.getJSONObject(i);
                        if (stampJson != null) {
                            stamp = Stamp.parser.parse(stampJson);
                        } else {
                            stamp = null;
                        }
                        if (stamp != null) {
                            stamps.add(stamp);
                        }
                    }
                }
                if (l == null) {
                    return null;
                }
                return new StampCategory(l.longValue(), stamps);
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }
    }
}
