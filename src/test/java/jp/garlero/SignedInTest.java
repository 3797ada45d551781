package jp.garlero;

import apiserver.ApiServer;
import apiserver.ApiState;

import app.model.CallPermitManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import start.HostRunner;

/** A job test that starts the app as a user the API stand-in knows, whose token the app holds. */
@RunWith(HostRunner.class)
public abstract class SignedInTest {

    protected ApiServer server;
    protected ApiState.User me;
    protected final AppDriver driver = new AppDriver();

    protected void signIn(String name, int gender, String birthday, String idfa) throws Exception {
        server = ApiServer.start();
        // The server must know the user before its token is stored for the app.
        me = server.state.newUser(name, gender, birthday, 13, idfa);
        // commit() writes synchronously, so the app finds the address and token on its first read.
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token)
                .putBoolean("IS_FINISHED_FIRST_FLOW", true).commit();
    }

    /** The API stand-in's seed data, as the stand-in reads it. */
    protected static org.json.JSONObject seed() throws Exception {
        // The system property can override the seed path. The file is read as UTF-8.
        return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty(
                "garlero.stub.seed", "stubs/apiserver/seed.json"))), "UTF-8"));
    }

    /** Runs the main looper until the app shows the awaited state (at most 20 s). */
    protected static void until(java.util.function.BooleanSupplier done) {
        // Checks before each 50 ms slice and gives up after 20 s of wall-clock time even if done
        // never holds, so callers must assert afterwards.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppDriver.settle(50);
        }
    }

    /** The alert dialog showing that was shown last, or null. */
    protected static android.app.AlertDialog shownDialog() {
        android.app.AlertDialog shown = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Later dialogs replace earlier ones, so the last one still showing wins.
            if (d instanceof android.app.AlertDialog && d.isShowing()) shown = (android.app.AlertDialog) d;
        }
        return shown;
    }

    /** The message of the alert dialog showing, or null. */
    protected static String shownMessage() {
        android.app.AlertDialog dialog = shownDialog();
        // String.valueOf turns a null message into "null", not null.
        return dialog == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    /** Starts the app's incoming-call poll afresh: its manager is a process-wide singleton, which each test's app, as a new process, starts anew. */
    protected static void restartCallPolling() throws ReflectiveOperationException {
        // Resets handler, enabled and callId by field name, so renaming those fields breaks this
        // reflection.
        for (Object[] fresh : new Object[][] {{"handler", null}, {"enabled", true}, {"callId", 0L}}) {
            java.lang.reflect.Field f = CallPermitManager.class.getDeclaredField((String) fresh[0]);
            f.setAccessible(true);
            f.set(CallPermitManager.getInstance(), fresh[1]);
        }
        CallPermitManager.getInstance().start();
    }

    /** Ends the screens and the poll's call with the test, as with the process: a call left open would tick on into the next test, one left on the poll manager would refuse the next test's call. */
    protected void endCalls() {
        for (org.robolectric.android.controller.ActivityController<? extends android.app.Activity> screen : driver.screens) {
            // Screens that are already destroyed are skipped.
            if (!screen.get().isDestroyed()) screen.destroy();
        }
        CallPermitManager.getInstance().stop();
    }

    @After
    public void stopServer() {
        // Stops each test's server. If signIn never ran, server is null here and this throws.
        server.stop();
    }
}
