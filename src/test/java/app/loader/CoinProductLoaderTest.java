/*
 * Signs in against the test server, loads the coin products and checks that each product keeps its
 * own price and coin count, in order.
 */
package app.loader;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.model2.CoinProduct;
import jp.garlero.SignedInTest;

public class CoinProductLoaderTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("ごろう", 1, "1993-02-02", "idfa-coin");
    }

    @Test
    public void eachCoinProductKeepsItsOwnPriceAndCoinCount() {
        ArrayList<CoinProduct> products = new CoinProductLoader(RuntimeEnvironment.getApplication()).loadInBackground().getProducts();

        // The server offers two products: 160 for 50 coins and 980 for 300 coins. Checking every
        // field by index catches values swapped or shared between products.
        assertEquals(2, products.size());
        assertEquals(160, products.get(0).getPrice());
        assertEquals(50, products.get(0).getCoinNum());
        assertEquals(980, products.get(1).getPrice());
        assertEquals(300, products.get(1).getCoinNum());
    }
}
