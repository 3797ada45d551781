/*
 * Declares an asynchronous source of an identifier and of a Firebase installation token, each
 * delivered as a Task.
 */
package app.auth;

import androidx.annotation.NonNull;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

public interface TokenSource {

    @NonNull
    Task<String> getId();

    @NonNull
    Task<InstallationTokenResult> getToken(boolean isForce);

}
