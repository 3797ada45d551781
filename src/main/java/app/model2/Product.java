/*
 * Immutable base product holding an id, a store product id and a coin count. Subclasses add their
 * own data and share the final getters.
 */
package app.model2;

public class Product {
    private final long id;

    private final String productId;

    private final int coinNum;

    public Product(long id, String productId, int coinNum) {
        this.id = id;
        this.productId = productId;
        this.coinNum = coinNum;
    }

    public final long getId() {
        return this.id;
    }

    public final int getCoinNum() {
        return this.coinNum;
    }

    public final String getProductId() {
        return this.productId;
    }
}
