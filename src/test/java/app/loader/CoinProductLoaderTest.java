package app.loader;

import static org.junit.Assert.assertEquals;

import apiserver.ApiServer;
import apiserver.ApiState;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.model2.CoinProduct;
import start.HostRunner;

@RunWith(HostRunner.class)
public class CoinProductLoaderTest {

    private ApiServer server;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        ApiState.User me = server.state.newUser("ごろう", 1, "1993-02-02", 13, "idfa-coin");
        RuntimeEnvironment.getApplication().getSharedPreferences("postme_pref", 0).edit()
                .putString("api_domain", server.host()).putString("user_token", me.token).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachCoinProductKeepsItsOwnPriceAndCoinCount() {
        ArrayList<CoinProduct> products = new CoinProductLoader(RuntimeEnvironment.getApplication()).loadInBackground().getProducts();

        assertEquals(2, products.size());
        assertEquals(160, products.get(0).getPrice());
        assertEquals(50, products.get(0).getCoinNum());
        assertEquals(980, products.get(1).getPrice());
        assertEquals(300, products.get(1).getCoinNum());
    }
}
