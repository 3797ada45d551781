/*
 * Describes one present by id, name and coin cost, as a Serializable value type with field-based
 * equality, hashing and string form. The shared parser builds it from a JSON object and returns
 * null unless all three fields are present.
 */
package app.present2;

import kotlin.jvm.internal.Intrinsics;

import app.util2.Logger;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * プレゼントデータ
 * プレゼントの情報（ID、名前、コイン数）
 */
public final class PresentData implements Serializable {

    private final long id;
    private final String name;
    private final int spendCoinNum;

    public PresentData(long id, String name, int spendCoinNum) {
        this.id = id;
        this.name = name;
        this.spendCoinNum = spendCoinNum;
    }

    public final long getId() {
        return id;
    }

    public final int getSpendCoinNum() {
        return spendCoinNum;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PresentData)) return false;
        PresentData that = (PresentData) other;
        return id == that.id
                && Intrinsics.areEqual(name, that.name)
                && spendCoinNum == that.spendCoinNum;
    }

    @Override
    public int hashCode() {
        // Worked example: id 5, name null and cost 10 gives 31 * 5 + 0 = 155, then 31 * 155 + 10 =
        // 4815.
        int result = Long.hashCode(id);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + spendCoinNum;
        return result;
    }

    @Override
    public String toString() {
        return "PresentData(id=" + id + ", name=" + name + ", spendCoinNum=" + spendCoinNum + ")";
    }

    /**
     * JSONパーサー
     */
    public static final PresentDataParser parser = new PresentDataParser();

    public static final class PresentDataParser {

        private PresentDataParser() {
        }

        public final PresentData parse(JSONObject jsonObj) {
            try {
                Long id = null;
                if (!jsonObj.isNull("id")) {
                    id = jsonObj.getLong("id");
                }

                String name = null;
                if (!jsonObj.isNull("name")) {
                    name = jsonObj.getString("name");
                }

                Integer spendCoinNum = null;
                if (!jsonObj.isNull("spend_coin_num")) {
                    // getInt throws for a value that cannot be converted to an int, and the
                    // exception ends in the catch, giving null.
                    spendCoinNum = jsonObj.getInt("spend_coin_num");
                }

                // Missing or JSON-null keys leave their local null, and any single null field
                // makes the parse return null; PresentCategory's parser then drops that item.
                if (id != null && name != null && spendCoinNum != null) {
                    return new PresentData(id, name, spendCoinNum);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }
    }
}
