/*
 * Posts to the present item list endpoint with no parameters and turns the JSON reply into a
 * PresentListResult holding a success flag, a result code and a list of PresentCategory.
 * loadInBackground makes the request and passes any non-empty reply to parseResponse. A thrown
 * exception in either step, or an empty reply, becomes a failed result with code -1 and an empty
 * list, so callers always get a result object and never a null list. PresentListResult is an
 * immutable value whose equals, hashCode and toString cover all three fields.
 */
package app.present;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import app.loader.BaseLoader;

import java.util.ArrayList;
import java.util.List;

import app.util2.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

import app.network.ApiClient;

import app.present2.PresentCategory;

public final class PresentListLoader extends BaseLoader<PresentListLoader.PresentListResult> {

    public PresentListLoader(Context context) {
        super(context);
        // Fails at once when context is null, through Kotlin's parameter check.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Three outcomes: a false or missing "result" gives an empty list with the server's code; a
     * true result without a category array gives success with an empty list; otherwise each
     * category is parsed. Example: result true, code 0 and two parseable categories gives
     * succeeded true, code 0 and a two-item list.
     */
    private final PresentListResult parseResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            boolean success = jsonObject.optBoolean("result", false);
            // isNull is true for a missing key as well as an explicit null, so both become -1
            // without getInt throwing.
            int resultCode = jsonObject.isNull("result_code") ? -1 : jsonObject.getInt("result_code");

            if (!success) {
                return new PresentListResult(
                        false,
                        resultCode,
                        CollectionsKt.emptyList()
                );
            }

            JSONArray categoryArray = jsonObject.isNull("present_item_category_list")
                    ? null
                    : jsonObject.getJSONArray("present_item_category_list");

            if (categoryArray == null) {
                return new PresentListResult(
                        success,
                        resultCode,
                        CollectionsKt.emptyList()
                );
            }

            List<PresentCategory> categories = new ArrayList<>();

            for (int index = 0; index < categoryArray.length(); index++) {
                JSONObject categoryObject = categoryArray.getJSONObject(index);
                if (categoryObject == null) {
                    continue;
                }

                // Categories the parser returns null for are dropped, so the list can be shorter
                // than the JSON array.
                PresentCategory category = PresentCategory.parser.parse(categoryObject);
                if (category == null) {
                    continue;
                }

                categories.add(category);
            }

            return new PresentListResult(
                    success,
                    resultCode,
                    categories
            );
        } catch (Exception e) {
            // Any JSON error, such as an element that is not an object, throws away categories
            // parsed so far and reports failure with -1.
            Logger.logException(e);
            return new PresentListResult(
                    false,
                    -1,
                    CollectionsKt.emptyList()
            );
        }
    }

    @Override
    public PresentListResult loadInBackground() {
        try {
            // No request parameters are sent.
            String response = ApiClient.post(
                    "present/present_item_list",
                    new ArrayList<>(),
                    getContext()
            );

            // A null or empty reply yields the same result as a parse error, so callers cannot
            // tell the two apart.
            if (response == null || response.length() == 0) {
                return new PresentListResult(
                        false,
                        -1,
                        CollectionsKt.emptyList()
                );
            }

            return parseResponse(response);
        } catch (Exception e) {
            Logger.logException(e);
            return new PresentListResult(
                    false,
                    -1,
                    CollectionsKt.emptyList()
            );
        }
    }

    public static final class PresentListResult {

        private final boolean succeeded;

        private final int resultCode;

        private final List<PresentCategory> presentItemCategoryList;

        public PresentListResult(boolean succeeded, int resultCode, List<PresentCategory> presentItemCategoryList) {
            // Every path in this file passes a list, at least an empty one.
            Intrinsics.checkNotNullParameter(presentItemCategoryList, "presentItemCategoryList");

            this.succeeded = succeeded;
            this.resultCode = resultCode;
            this.presentItemCategoryList = presentItemCategoryList;
        }

        public final List<PresentCategory> getPresentItemCategoryList() {
            return presentItemCategoryList;
        }

        public final int getResultCode() {
            return resultCode;
        }

        public final boolean isSucceeded() {
            return succeeded;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof PresentListResult) {
                    PresentListResult result = (PresentListResult) other;
                    if (succeeded == result.succeeded
                            && resultCode == result.resultCode
                            && Intrinsics.areEqual(presentItemCategoryList, result.presentItemCategoryList)
                    ) {
                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the fields with multiplier 31. Example: succeeded true, code 0 and an empty
            // list gives (1*31+0)*31 = 961, plus 1, the hash of an empty List, for 962.
            int i = succeeded ? 1 : 0;
            int i2 = ((i * 31) + resultCode) * 31;
            List<PresentCategory> list = presentItemCategoryList;

            return i2 + (list != null ? list.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Result(" +
                    "succeeded=" + succeeded +
                    ", resultCode=" + resultCode +
                    ", presentItemCategoryList=" + presentItemCategoryList +
                    ')';
        }
    }

}
