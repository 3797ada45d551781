/*
 * Coin-pack product built from JSON by a shared parser. id, product_id, coin_num and price are
 * required, and if any is missing or of the wrong type, fromJson returns null.
 */
package app.model2;

import org.json.JSONObject;

public final class CoinProduct extends Product {
    /**
     * The parser's constructor is private, so code outside this class reaches fromJson only
     * through this shared instance.
     */
    public static final CoinProductParser PARSER = new CoinProductParser();

    private final int price;

    public CoinProduct(long id, String productId, int price, int coinNum, String adjustEventToken) {
        super(id, productId, coinNum);
        // coinNum is kept by Product, while price is kept here and read through getPrice.
        this.price = price;
    }

    public final int getPrice() {
        return this.price;
    }

    public static final class CoinProductParser {
        private CoinProductParser() {
        }

        public final CoinProduct fromJson(JSONObject jsonObj) {
            try {
                long id = jsonObj.getLong("id");
                String productId = jsonObj.getString("product_id");
                int coinNum = jsonObj.getInt("coin_num");
                int price = jsonObj.getInt("price");
                String adjustEventToken = jsonObj.optString("adjust_event_token");
                return new CoinProduct(id, productId, price, coinNum, adjustEventToken);
            } catch (Exception unused) {
                return null;
            }

        }
    }
}
