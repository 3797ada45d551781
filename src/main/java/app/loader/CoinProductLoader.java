/*
 * Loads the list of coin products. loadInBackground posts to the coin list endpoint with no
 * parameters, and parseResponse turns the Products array into CoinProduct objects. An empty reply,
 * a false or missing result flag, a malformed array and any thrown exception all end in
 * failedResult. Callers must check getSuccess before reading getProducts, because the list is null
 * on failure.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import app.model2.CoinProduct;
import app.network.ApiClient;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoinProductLoader extends BaseLoader<CoinProductLoader.CoinProductResult>  {
	
	public CoinProductLoader(Context context) {
		super(context);
		new Date();
	}

	private CoinProductResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			boolean success = responseObj.optBoolean("result", false);
			if(!success)
				return failedResult();

			JSONArray coinItemListJsonArray = responseObj.getJSONArray("Products");
			ArrayList<CoinProduct> products = new ArrayList<CoinProduct>();
			int len = coinItemListJsonArray.length();
			for(int i=0; i<len; i++){
				JSONObject coinItemJsonObj = coinItemListJsonArray.getJSONObject(i);
				// Entries for which the parser returns null are skipped while success stays true;
				// for example, three entries with one unparseable give a list of two.
				CoinProduct item = CoinProduct.PARSER.fromJson(coinItemJsonObj);
				if(item == null)
					continue;
				
				products.add(item);
			}
			
			return new CoinProductResult(success, products);
		} catch (Exception e) {
			return failedResult();
		}
	}
	
	/**
	 * Fields are final; products is null whenever success is false.
	 */
	public static final class CoinProductResult{
		private final boolean success;

		private final ArrayList<CoinProduct> products;

		public CoinProductResult(boolean success, ArrayList<CoinProduct> products){
			this.success = success;
			this.products = products;
		}

		public final ArrayList<CoinProduct> getProducts()
		{
			return this.products;
		}

		public final boolean getSuccess() {
			return this.success;
		}
	}
	
	private CoinProductResult failedResult(){
		return new CoinProductResult(false, null);
	}

	@Override
	public CoinProductResult loadInBackground() {
		try{
			String responseJson = ApiClient.post("product/coin_list", null, getContext());
			// A null or empty reply is caught here, so parseResponse only sees non-empty text.
			if(TextUtils.isEmpty(responseJson)){
				return failedResult();
			} else {
				return parseResponse(responseJson);
			}
		} catch (Exception e) {
			return failedResult();
		}
	}
}
