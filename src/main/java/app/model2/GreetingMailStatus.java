package app.model2;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.UserSession;

/**
 * The user's greeting mail: its id, its text and where it stands in review. The current one is
 * kept on the cached user ("greeting_message" of the user object), so it is stored with the user.
 */
public class GreetingMailStatus {

    /**
     * The declaration order is the server's status code, since fromJsonObject indexes values() by
     * status. Reordering these changes parsing.
     */
    public enum PermissionState {
        NON_SET,
        IN_REVIEW,
        APPROVAL,
        UNAPPROVAL
    }

    /** The state a greeting is saved in: in review, or approved at once. */
    public enum ReviewState {
        IN_REVIEW,
        APPROVAL
    }

    public static final GreetingMailStore store = new GreetingMailStore();

    private long id;
    private String text;
    private PermissionState permissionState;
    private String reason;

    public GreetingMailStatus(long id, String text, ReviewState state) {
        // States are mapped by name, so every ReviewState name must also exist in PermissionState,
        // or valueOf throws.
        this(id, text, PermissionState.valueOf(state.name()));
    }

    private GreetingMailStatus(long id, String text, PermissionState permissionState) {
        this.id = id;
        this.text = text;
        this.permissionState = permissionState;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public PermissionState getPermissionState() {
        return permissionState;
    }

    public void setPermissionState(PermissionState permissionState) {
        this.permissionState = permissionState;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /** Builds statuses from the server's "greeting_message" and gives the current one. */
    public static final class GreetingFactory {
        private GreetingFactory() {
        }

        public static GreetingMailStatus getCurrent() {
            return store.load();
        }

        public static void setCurrent(GreetingMailStatus status) {
            store.save(status);
        }

        /** The first entry of the list; an empty list (or a non-object entry) gives the default. */
        public static GreetingMailStatus fromJsonArray(JSONArray array) {
            // optJSONObject(0) returns null for an empty array or a non-object entry.
            JSONObject first = array.optJSONObject(0);
            return first != null ? fromJsonObject(first) : createDefault();
        }

        /** Keys: id, message, status (0 not set, 1 in review, 2 approved, 3 unapproved), reason. */
        public static GreetingMailStatus fromJsonObject(JSONObject json) {
            int status = json.optInt("status", 0);
            PermissionState[] states = PermissionState.values();
            GreetingMailStatus greeting = new GreetingMailStatus(json.optLong("id", -1L),
                    json.isNull("message") ? "" : json.optString("message"),
                    status >= 0 && status < states.length ? states[status] : PermissionState.NON_SET);
            greeting.reason = json.isNull("reason") ? null : json.optString("reason");
            return greeting;
        }

        public static GreetingMailStatus createDefault() {
            // This equals what fromJsonObject builds from an object with no keys.
            return new GreetingMailStatus(-1L, "", PermissionState.NON_SET);
        }
    }

    /** Reads and writes the current status on the cached user. */
    public static final class GreetingMailStore {
        private GreetingMailStore() {
        }

        /** The cached user's status, or the default when there is no user or no status. */
        public GreetingMailStatus load() {
            UserProfile user = UserSession.getCachedUser();
            if (user == null || user.greetingMessage == null) {
                return GreetingFactory.createDefault();
            }
            return user.greetingMessage;
        }

        public void save(GreetingMailStatus status) {
            UserProfile user = UserSession.getCachedUser();
            if (user != null) {
                // With no cached user the status is dropped, and load then gives the default.
                user.greetingMessage = status;
                UserSession.saveUser(user);
            }
        }
    }
}
