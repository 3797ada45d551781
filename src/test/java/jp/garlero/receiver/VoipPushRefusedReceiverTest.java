/*
 * Starts an ApiServer for each test and stores in its state a waiting call from a partner to the
 * signed-in user. It then broadcasts that call's id to VoipPushRefusedReceiver, which must move
 * the call to ring-off on the server.
 */
package jp.garlero.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import apiserver.ApiServer;
import apiserver.ApiState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class VoipPushRefusedReceiverTest {

    /**
     * Started before each test and stopped after it, so no test uses another test's server.
     */
    private ApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The incoming-call notification's "decline" action hangs the ringing call up on the server. */
    @Test
    public void declineActionHangsUpTheRingingCall() throws Exception {
        ApiState.User me = server.state.newUser("たろう", 1, "1990-04-01", 13, "idfa-me");
        ApiState.User partner = server.state.newUser("はなこ", 2, "1995-06-01", 13, "idfa-partner");
        // The app reads the server host and the user token from these preferences, so both are
        // committed before the broadcast.
        app.getSharedPreferences("postme_pref", 0).edit().putString("api_domain", server.host())
                .putString("user_token", me.token).commit();
        JSONObject call = new JSONObject().put("id", server.state.nextId()).put("from_id", partner.id).put("to_id", me.id)
                .put("type", 1).put("status", ApiState.CALL_WAITING);
        server.state.calls.put(call.getLong("id"), call);

        app.sendBroadcast(new Intent(app, VoipPushRefusedReceiver.class).putExtra("INTENT_CALL_PHONE_ID", call.getLong("id")));
        // Settles the app so the receiver's request has reached the server before the status is
        // read.
        AppDriver.settle(1000);

        // The JSONObject stored in the server state is read directly, so the server's in-place
        // status change shows here.
        assertEquals(ApiState.CALL_RING_OFF, call.getInt("status"));
    }
}
