/*
 * Keeps the signed-in user's profile in a static field backed by Gson JSON under "user_data" in
 * the "postme_pref" preferences. loadProfile refreshes it from the server through a
 * UserProfileLoader. The user token and login date live in the same preferences file. Every
 * accessor reads through the shared static cache, which loads lazily from preferences and is
 * replaced by saveUser.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.UserProfileLoader;
import app.model2.UserProfile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.Date;

import jp.garlero.util.app.CustomApplication;

public class UserSession
{
  public interface UserSessionCallback {
    void onLoadStarted();
    void onProfileLoaded(boolean succeeded);
    void onLoadError();
  }

  /**
   * In-memory copy shared by all static accessors; null means not loaded yet or nothing stored,
   * and a null value sends the next read back to preferences.
   */
  private static UserProfile cachedUser = null;

  /**
   * With no stored JSON, getString returns null and Gson returns null for null input, so the cache
   * stays null and preferences are read again on the next call. A parse failure is caught and also
   * yields null.
   */
  public static UserProfile getCachedUser() {
    if (cachedUser == null) {
      SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
      try {
        String json = preferences.getString("user_data", null);
        cachedUser = new Gson().fromJson(json, UserProfile.class);
      } catch (Exception e) {
        cachedUser = null;
      }
    }
    return cachedUser;
  }

  public static UserProfile loadCachedUser() {
    if (cachedUser == null) {
      SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
      try {
        String json = preferences.getString("user_data", null);
        cachedUser = new Gson().fromJson(json, UserProfile.class);
      } catch (Exception e) {
        cachedUser = null;
      }
    }
    return cachedUser;
  }

  /**
   * Calls onLoadStarted before the load. Restarting loader id 18 discards any earlier result, so
   * each call fetches the profile again.
   */
  public static void loadProfile(final AppCompatActivity activity, final UserSessionCallback callback) {
    if (callback != null) {
      callback.onLoadStarted();
    }
    LoaderManager loaderManager = LoaderManager.getInstance(activity);
    loaderManager.restartLoader(18, null, new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult> (){
      public void onLoadFinished(@NonNull Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult result) {
        // The loader is destroyed before the activity check so its result is not redelivered even
        // when the activity is gone.
        LoaderManager.getInstance(activity).destroyLoader(loader.getId());
        if (activity.isDestroyed()) {
          return;
        }
        boolean succeeded = result.success;
        if (succeeded) {
          // Saving before the callback means onProfileLoaded sees the new profile through the
          // accessors.
          UserSession.saveUser(result.user);
        }
        if (callback != null) {
          callback.onProfileLoaded(succeeded);
        }
      }

      @NonNull
      public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int id, @Nullable Bundle args) {
        return new UserProfileLoader(activity, null);
      }

      // A reset before any result arrives is reported to the caller as a load error.
      public void onLoaderReset(@NonNull Loader<UserProfileLoader.UserProfileResult> loader) {
        if (activity.isDestroyed()) {
          return;
        }
        if (callback != null) {
          callback.onLoadError();
        }
      }
    });
  }

  /**
   * Updates the cache first, then writes synchronously with commit(). A null user stores null,
   * which SharedPreferences treats as removing the key.
   */
  public static void saveUser(UserProfile user) {
    cachedUser = user;
    SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("user_data", (user != null) ? new Gson().toJson(user) : null);
    editor.commit();
  }

  public static UserProfile getCurrentUser() {
    return getCachedUser();
  }

  public static UserProfile getUser() {
    return getCachedUser();
  }

  public static UserProfile getLoginUser() {
    return getCachedUser();
  }

  public static UserProfile cachedUser() {
    return getCachedUser();
  }

  public static void saveCurrentUser(UserProfile user) {
    saveUser(user);
  }

  /**
   * The stored value defaults to "", and an empty token is returned as null so callers have one
   * absent value.
   */
  public String getUserToken() {
    SharedPreferences mSharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref",Context.MODE_PRIVATE);
    String token = mSharedPreferences.getString("user_token",  "");
    return TextUtils.isEmpty(token) ? null : token;
  }

  public boolean hasUserToken() {
    String token = this.getUserToken();
    return !TextUtils.isEmpty(token);
  }

  public void clearUserToken() {
    SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove("user_token");
    editor.commit();
  }

  public void saveLoginDate() {
    SharedPreferences mSharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref",Context.MODE_PRIVATE);
    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
    // Stored as epoch milliseconds.
    mEditor.putLong("login_date", new Date().getTime());
    mEditor.commit();
  }

  /**
   * Writes synchronously. For a non-null token it also sets it as the Crashlytics user id and
   * calls PeriodicRefresher.refreshIfDue(); storing null removes the key and skips both.
   */
  public void saveUserToken( String str) {
    SharedPreferences mSharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref",Context.MODE_PRIVATE);
    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
    mEditor.putString("user_token", str);
    mEditor.commit();
    if (str != null) {
      FirebaseCrashlytics.getInstance().setUserId(str);
    }

    if (str != null) {
      PeriodicRefresher.refreshIfDue();
    }
  }
}
