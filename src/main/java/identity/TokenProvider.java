/*
 * Gives a token both as an immediately available, possibly null value and as an asynchronous Task,
 * and lets callers register listeners.
 */
package identity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {

  interface Listener {
  }

  @Nullable
  String getToken();

  @NonNull
  Task<String> getTokenTask();

  void addListener(Listener listener);
}
