/*
 * Launches the app with no signed-in user against a fresh test server. With a normal server, the
 * app first fetches the server information and then the prefectures, in that order, and ends on
 * AppAbilityActivity. When the server answers with maintenance, the app lands on the maintenance
 * screen instead.
 */
package jp.garlero;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.garlero.ui.activity.AppAbilityActivity;
import jp.garlero.ui.activity.MaintenanceActivity;
import start.AppDriver;
import start.HostRunner;

@RunWith(HostRunner.class)
public class StartTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Only the server domain is stored, with no user token, so the app starts as a fresh
        // install.
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void freshInstallGoesThroughServerInfoAndPrefecturesToTheTermsScreen() {
        Activity top = new AppDriver().launch();

        assertEquals(AppAbilityActivity.class, top.getClass());
        // The first two requests the server logs, in order, are the server information and the
        // prefecture list.
        assertEquals(Arrays.asList("server/informations_android", "data/get_prefectures"), server.state.log.subList(0, 2));
    }

    @Test
    public void maintenanceAnswerOpensTheMaintenanceScreen() {
        // With the maintenance flag set, the server's start-up answer sends the app to
        // MaintenanceActivity instead of the normal flow.
        server.state.maintenance = true;

        Activity top = new AppDriver().launch();

        assertEquals(MaintenanceActivity.class, top.getClass());
    }
}
