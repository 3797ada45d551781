/*
 * Asks the server for the product to show in the demand purchase dialog and wraps it in an
 * immutable Result. loadInBackground posts with no parameters, and parseResponse reads the result
 * flag and the optional Product object. Every failure path returns the shared EMPTY instance from
 * Result.Companion.empty(). Exceptions are logged through Logger before that.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.model2.ShopProduct;
import app.network.ApiClient;
import app.util2.Logger;

public final class DemandProductLoader extends BaseLoader<DemandProductLoader.Result> {

	public DemandProductLoader(Context context) {
		super(context);
	}

	@SuppressWarnings("Duplicates")
	private Result parseResponse(String responceText) {
		try {
			JSONObject responseJson = new JSONObject(responceText);
			// optBoolean gives false when result is absent or not a boolean, so such replies
			// return EMPTY.
			boolean result = responseJson.optBoolean("result");
			if (!result) {
				return Result.Companion.empty();
			}

			JSONObject productJson = null;
			// isNull is true both for a missing key and for JSON null. In either case the Result
			// still succeeds, with a null product.
			if (!responseJson.isNull("Product")) {
				productJson = responseJson.getJSONObject("Product");
			}
			ShopProduct product = null;
			if (productJson != null) {
				product = ShopProduct.fromJson(productJson);
			}
			return new Result(result, product);
		} catch (Exception ex) {
			Logger.logException(ex);
			return Result.Companion.empty();
		}
	}

	@Override
	public Result loadInBackground() {
		try {
			String responseText = ApiClient.post("product/get_product_at_demand_purchase_dialog", new ArrayList<>(), getContext());
			// A null or empty body skips parsing and returns EMPTY.
			if (responseText == null || responseText.length() == 0) {
				return Result.Companion.empty();
			}

			return parseResponse(responseText);
		} catch (Exception ex) {
			Logger.logException(ex);
			return Result.Companion.empty();
		}
	}

	public static final class Result {

		public static final Companion Companion = new Companion(null);
		/**
		 * empty() always returns this one instance: succeeded false and a null product.
		 */
		private static final Result EMPTY = new Result(false, null);
		private final boolean succeeded;
		private final ShopProduct product;

		public Result(boolean succeeded, ShopProduct product) {
			this.succeeded = succeeded;
			this.product = product;
		}

		public final ShopProduct getProduct() {
			return this.product;
		}

		public final boolean isSucceeded() {
			return this.succeeded;
		}

		@SuppressWarnings("Duplicates")
		public static final class Companion {

			public final Result empty() {
				return DemandProductLoader.Result.EMPTY;
			}

			private Companion() {
			}

			/**
			 * The static Companion field is built through this overload with a null marker; it
			 * only delegates to the private constructor.
			 */
			public Companion(DefaultConstructorMarker marker) {
				this();
			}
		}

		@SuppressWarnings("Duplicates")
		public boolean equals(Object other) {
			if (this != other) {
				if (other instanceof Result) {
					Result otherResult = (Result) other;
					// Results match when the flags match and Intrinsics.areEqual accepts the two products.
					if (this.succeeded == otherResult.succeeded && Intrinsics.areEqual(this.product, otherResult.product)) {
						return true;
					}
				}

				return false;
			} else {
				return true;
			}
		}

		@SuppressWarnings("Duplicates")
		public int hashCode() {
			// The hash is 31 times the flag (1 or 0) plus the product's hash, or plus 0 for no
			// product. For example, a succeeded Result with a null product hashes to 31. The
			// conditional below always yields succeededValue.
			int succeededValue = this.succeeded ? 1 : 0;
			byte trueValue = 1;
			int hash = (succeededValue != 0 ? trueValue : succeededValue) * 31;
			ShopProduct product = this.product;
			int productHash = product != null ? product.hashCode() : 0;
			return hash + productHash;
		}

		@SuppressWarnings("Duplicates")
		public String toString() {
			return "Result(succeeded=" + this.succeeded + ", product=" + this.product + ")";
		}
	}
}
