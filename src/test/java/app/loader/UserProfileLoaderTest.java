/*
 * Starts a local ApiServer for each test and points the app's postme_pref preferences at it with
 * the user's token. It also caches a profile with that user's id as the signed-in user. Each test
 * loads one profile through UserProfileLoader and checks which account flags end up in the
 * preferences. The server is stopped after each test.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import apiserver.ApiServer;
import apiserver.ApiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.model.UserSession;
import app.model2.UserProfile;
import start.HostRunner;

/** user/show/ saves the account-wide flags only for the signed-in user's own profile. */
@RunWith(HostRunner.class)
public class UserProfileLoaderTest {

    private ApiServer server;
    private ApiState.User me;
    private SharedPreferences prefs;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        me = server.state.newUser("はなこ", 2, "1995-04-01", 13, "idfa-me");
        // Marked as purchased so that a saved is_purchased flag can be observed.
        me.purchased = true;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0);
        // commit writes synchronously, so the loader sees the host and token as soon as it runs.
        prefs.edit().putString("api_domain", server.host()).putString("user_token", me.token).commit();
        UserProfile cached = new UserProfile();
        cached.id = me.id;
        // The cached id equals me.id; this is what makes the first test's request ask for the
        // user's own profile.
        UserSession.saveUser(cached);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void ownIdGivenAsUseridSavesTheAccountFlags() {
        UserProfileLoader.UserProfileResult result = new UserProfileLoader(RuntimeEnvironment.getApplication(), me.id).loadInBackground();

        assertTrue(result.success);
        // is_purchased being saved shows the own profile's flags were stored.
        assertTrue(prefs.getBoolean("is_purchased", false));
    }

    @Test
    public void anotherUsersProfileLeavesTheAccountFlags() {
        ApiState.User other = server.state.newUser("さき", 2, "1999-01-01", 13, null);
        // The other user is purchased too, so only the id decides whether the flags are saved.
        other.purchased = true;

        UserProfileLoader.UserProfileResult result = new UserProfileLoader(RuntimeEnvironment.getApplication(), other.id).loadInBackground();

        assertEquals("さき", result.user.username);
        // No age_verification_status key is written when the loaded profile belongs to someone
        // else.
        assertFalse(prefs.contains("age_verification_status"));
    }
}
