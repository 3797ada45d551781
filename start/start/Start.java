package start;

import android.app.Activity;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the API stand-in on 127.0.0.1, points the app's api_domain
 * at it, launches WelcomeActivity through its launcher intent with the real CustomApplication under
 * Robolectric, and prints the screen the app went to and the texts it shows.
 */
@RunWith(HostRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                    .putString("api_domain", server.host()).commit();
            AppDriver driver = new AppDriver();
            Activity top = driver.launch();
            System.out.println("== garlero: API stand-in at https://" + server.host());
            // The log is read only after launch() returns, that is, once no new screen has opened
            // for the 3 s quiet window.
            System.out.println("== server calls: " + server.state.log);
            System.out.println("== screen on top: " + top.getClass().getName());
            for (String text : AppDriver.texts(top)) {
                System.out.println("   " + text);
            }
        } finally {
            // Runs in finally, so the port and server threads are released even when the launch
            // throws.
            server.stop();
        }
    }
}
