/*
 * Models a stamp identified only by a numeric id, with a parser that builds one from a JSON
 * object.
 */
package stamp;

import java.io.Serializable;

import app.util2.Logger;

import org.json.JSONObject;

public final class Stamp implements Serializable {
    public static final StampParser parser = new StampParser();
    private final long id;

    public Stamp(long j) {
        this.id = j;
    }

    public final long getId() {
        return this.id;
    }

    public static final class StampParser {
        private StampParser() {
        }

        /**
         * Returns null when "id" is absent or JSON null. Any exception, such as a value getLong
         * cannot read, is logged and also yields null.
         */
        public final Stamp parse(JSONObject jsonObj) {
            try {
                Long l = null;
                if (!jsonObj.isNull("id")) {
                    l = Long.valueOf(jsonObj.getLong("id"));
                }
                if (l == null) {
                    return null;
                }
                return new Stamp(l.longValue());
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }
    }
}
