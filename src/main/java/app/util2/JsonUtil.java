/*
 * Kotlin-style companion holding a JSON helper that reads a boolean sent either as a JSON boolean
 * or as a number.
 */
package app.util2;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    public static final Companion Companion = new Companion(null);
    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        //boolean 値の取得：JSON 上では boolean 型と int型 で送られているため、それらに対応させた上でnull だと null を返すようにしたい
        public final Boolean getBooleanOrNull(JSONObject jsonObj, String key) throws JSONException {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonObj, "jsonObj");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
            Boolean result;
            // isNull is true both for a missing key and for JSON null, so both give null.
            if (!jsonObj.isNull(key)) {
                boolean value;
                try {
                    value = jsonObj.getBoolean(key);
                } catch (JSONException e) {
                    // Fallback for numbers: 1 gives true, while 0 and -1 give false; a value that
                    // is neither boolean nor number throws JSONException to the caller.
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
