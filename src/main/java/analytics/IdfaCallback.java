package analytics;

import androidx.annotation.NonNull;

/** Receives the advertising id; "" when there is none. */
public interface IdfaCallback {
    /**
     * Called once per request; the shown facade passes "" at once.
     */
    void onResult(@NonNull String idfa);
}
