package app.util2;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    public static final Companion Companion = new Companion(null);
    public static final class Companion {
        private Companion() {
        }

        /**
         * The parameter is ignored; this constructor only delegates to the private one.
         */
        public Companion(a9.g_2 marker) {
            this();
        }

        //boolean 値の取得：JSON 上では boolean 型と int型 で送られているため、それらに対応させた上でnull だと null を返すようにしたい
        public final Boolean getBooleanOrNull(JSONObject jsonObj, String key) throws JSONException {
            a9.l_2.f(jsonObj, "jsonObj");
            a9.l_2.f(key, "key");
            Boolean result;
            if (!jsonObj.isNull(key)) {
                boolean value;
                try {
                    value = jsonObj.getBoolean(key);
                } catch (JSONException e) {
                    // Throws JSONException when the value is neither a boolean nor an int.
                    value = jsonObj.getInt(key) > 0;
                }
                result = value;
            } else {
                result = null;
            }
            return result;
        }
    }
}
