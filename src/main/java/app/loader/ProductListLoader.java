/*
 * Loads the Android shop product list together with banners and their aspect ratio, and returns a
 * ProductListResult. loadInBackground posts with no parameters. parseResponse splits the reply
 * into products and banners through parseProducts and parseBanners. Every failure collapses to
 * ProductListResult.empty(), and so does a reply with no usable products.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.Banner;
import app.model2.ShopProduct;
import app.network.ApiClient;

/**
 * 商品一覧を取得するAPI
 */
public class ProductListLoader extends BaseLoader<ProductListLoader.ProductListResult> {

    public static class ProductListResult {
        public boolean succeeded;
        public Integer aspectRatioVertical;
        public Integer aspectRatioHorizontal;
        public ArrayList<Banner> banners;
        public ArrayList<ShopProduct> products;

        public ProductListResult(boolean succeeded,
                                 Double multiple,
                                 Integer aspectRatioVertical,
                                 Integer aspectRatioHorizontal,
                                 ArrayList<Banner> banners,
                                 ArrayList<ShopProduct> products
        ) {
            this.succeeded = succeeded;
            // multipleは使っていない
            this.aspectRatioVertical = aspectRatioVertical;
            this.aspectRatioHorizontal = aspectRatioHorizontal;
            this.banners = banners;
            this.products = products;
        }

        /**
         * This is the failure value: succeeded false, aspect ratios -1 and empty, non-null lists.
         * A parsed reply instead leaves missing ratios as null.
         */
        static public ProductListResult empty() {
            return new ProductListResult(false, -1.0, -1, -1, new ArrayList<Banner>(), new ArrayList<ShopProduct>());
        }
    }

    public ProductListLoader(Context context) {
        super(context);
    }

    /**
     * Entries for which Banner.fromJson returns null are skipped. Any exception discards every
     * banner parsed so far and yields an empty list. A null array also yields an empty list, so
     * the result is never null.
     */
    private ArrayList<Banner> parseBanners(JSONArray bannersJsonArray) {
        if (bannersJsonArray == null) return new ArrayList<>();
        try {
            ArrayList<Banner> banners = new ArrayList<>();
            for (int i = 0; i < bannersJsonArray.length(); i++) {
                Banner banner = Banner.fromJson(bannersJsonArray.getJSONObject(i));
                if (banner != null) banners.add(banner);
            }
            return banners;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Follows the same rules as parseBanners: null entries are skipped, and a null array or any
     * exception gives an empty list.
     */
    private ArrayList<ShopProduct> parseProducts(JSONArray productsJsonArray) {
        if (productsJsonArray == null) return new ArrayList<>();
        try {
            ArrayList<ShopProduct> products = new ArrayList<>();
            for (int i = 0; i < productsJsonArray.length(); i++) {
                ShopProduct product = ShopProduct.fromJson(productsJsonArray.getJSONObject(i));
                if (product != null) products.add(product);
            }
            return products;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private ProductListResult parseResponse(String responseText) {
        try {
            JSONObject obj = new JSONObject(responseText);
            boolean result = obj.optBoolean("result", false);
            if (!result) return ProductListResult.empty();

            // 商品
            JSONArray productsJsonArray = null;
            // optJSONArray returns null when Products is not an array, and parseProducts turns
            // that into an empty list.
            if (!obj.isNull("Products")) productsJsonArray = obj.optJSONArray("Products");
            ArrayList<ShopProduct> products = parseProducts(productsJsonArray);
            // A successful result must hold at least one product. With none, the whole result is
            // empty(), banners included.
            if (products.isEmpty()) return ProductListResult.empty();


            // multipleは使っていない
            Double multiple = null;
            // getDouble throws if multiple is present but not numeric, which sends the whole parse
            // to empty().
            if (!obj.isNull("multiple")) multiple = obj.getDouble("multiple");


            // バナーのアスペクト比
            Integer aspectRatioVertical = null;
            // Absent or null ratios stay null here, not -1 as in empty().
            if (!obj.isNull("banner_aspect_ratio_vertical")) aspectRatioVertical = obj.getInt("banner_aspect_ratio_vertical");
            Integer aspectRatioHorizontal = null;
            if(!obj.isNull("banner_aspect_ratio_horizontal")) aspectRatioHorizontal = obj.getInt("banner_aspect_ratio_horizontal");

            // バナー
            JSONArray bannersJsonArray = null;
            if (!obj.isNull("Banners")) bannersJsonArray = obj.optJSONArray("Banners");
            // Banner problems never fail the result; they only leave the banner list empty.
            ArrayList<Banner> banners = parseBanners(bannersJsonArray);

            return new ProductListResult(result, multiple, aspectRatioVertical, aspectRatioHorizontal, banners, products);
        } catch (Exception e) {
            e.printStackTrace();
            return ProductListResult.empty();
        }
    }

    @Override
    public ProductListResult loadInBackground() {
        try {
            String responseText = ApiClient.post("product/android_list/", new ArrayList<NameValuePair>(), getContext());
            if (TextUtils.isEmpty(responseText)) return ProductListResult.empty();

            return parseResponse(responseText);
        } catch (Exception e) {
            return ProductListResult.empty();
        }
    }
}
