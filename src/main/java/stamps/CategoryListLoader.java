/*
 * Fetches the stamp category list from the server and turns the JSON reply into a
 * CategoryListResult. loadInBackground posts to the stamp list endpoint with no parameters. It
 * returns the shared EMPTY result on a null or empty reply or on any exception, and otherwise
 * hands the body to parseResponse. CategoryListResult is an immutable value holding the success
 * flag, the server result code and the parsed categories, with equals and hashCode based on those
 * fields.
 */
package stamps;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import app.loader.BaseLoader;
import app.network.ApiClient;
import kotlin.collections.CollectionsKt;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stamp.StampCategory;

public final class CategoryListLoader extends BaseLoader<CategoryListLoader.CategoryListResult> {
    public CategoryListLoader(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Any exception while parsing is logged and turns the whole reply into EMPTY rather than a
     * partial list. Examples are malformed JSON or a list entry that is not an object.
     */
    private final CategoryListResult parseResponse(String response) {
        try {
            JSONObject jsonRoot = new JSONObject(response);
            boolean succeeded = jsonRoot.optBoolean("result");
            // A missing result_code reads as -1, the same code EMPTY carries.
            int resultCode = jsonRoot.optInt("result_code", -1);

            // A failed reply keeps the server's code but never its categories, even when the list
            // is present.
            if (!succeeded) {
                return new CategoryListResult(succeeded, resultCode, CollectionsKt.emptyList());
            }

            JSONArray stampCategoryArray;
            // isNull is true both for an absent key and for JSON null, so either case yields a
            // successful result with an empty list.
            if (!jsonRoot.isNull("stamp_category_list")) {
                stampCategoryArray = jsonRoot.getJSONArray("stamp_category_list");
            } else {
                stampCategoryArray = null;
            }

            List<StampCategory> stampCategoryList = new ArrayList();
            if (stampCategoryArray != null) {
                int count = stampCategoryArray.length();

                for (int i = 0; i < count; i++) {
                    JSONObject stampCategoryJson = stampCategoryArray.getJSONObject(i);
                    StampCategory stampCategory;
                    if (stampCategoryJson != null) {
                        stampCategory = StampCategory.parser.parse(stampCategoryJson);
                    } else {
                        stampCategory = null;
                    }

                    // Entries the parser returns null for are dropped, so the list can be shorter
                    // than the JSON array.
                    if (stampCategory != null) {
                        stampCategoryList.add(stampCategory);
                    }
                }
            }

            return new CategoryListResult(succeeded, resultCode, stampCategoryList);
        } catch (Exception e) {
            Logger.logException(e);
            return CategoryListResult.Companion.getEmpty();
        }
    }

    @Override
    public CategoryListResult loadInBackground() {
        try {
            String response = ApiClient.post("stamp/get_stamp_list", new ArrayList(), getContext());
            boolean isNullOrEmpty;
            // A null or zero-length body is treated as no reply and never reaches the JSON parser.
            if (response != null && response.length() != 0) {
                isNullOrEmpty = false;
            } else {
                isNullOrEmpty = true;
            }

            return isNullOrEmpty ? CategoryListResult.Companion.getEmpty() : parseResponse(response);
        } catch (Exception e) {
            Logger.logException(e);
            return CategoryListResult.Companion.getEmpty();
        }
    }

    public static final class CategoryListResult {
        public static final CategoryListResult.Companion Companion = new CategoryListResult.Companion((DefaultConstructorMarker) null);
        /**
         * Shared fallback result: not successful, code -1 and an empty list. Every getEmpty call
         * returns this same object.
         */
        private static final CategoryListResult EMPTY;
        private final boolean succeeded;
        private final int resultCode;
        private final List<StampCategory> stampCategoryList;

        static {
            EMPTY = new CategoryListResult(false, -1, CollectionsKt.<StampCategory>emptyList());
        }

        public CategoryListResult(boolean succeeded, int resultCode, List<StampCategory> stampCategoryList) {
            Intrinsics.checkNotNullParameter(stampCategoryList, "stampCategoryList");
            this.succeeded = succeeded;
            this.resultCode = resultCode;
            this.stampCategoryList = stampCategoryList;
        }

        public static final CategoryListResult getEmpty() {
            return EMPTY;
        }

        public final int getErrorCode() {
            return this.resultCode;
        }

        public final List<StampCategory> getCategories() {
            return this.stampCategoryList;
        }

        public final boolean isSuccess() {
            return this.succeeded;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof CategoryListResult) {
                    CategoryListResult result = (CategoryListResult) other;
                    // Lists compare by equals, so two results with the same categories in the same
                    // order are equal.
                    if (this.succeeded != result.succeeded || this.resultCode != result.resultCode || !Intrinsics.areEqual(this.stampCategoryList, result.stampCategoryList)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the fields with multiplier 31. Example: succeeded true, code 5 and list hash h
            // give (1 × 31 + 5) × 31 + h = 1116 + h.
            int succeededHash = this.succeeded ? 1 : 0;
            int resultAnswer = ((succeededHash * 31 + this.resultCode) * 31);
            List<StampCategory> list = this.stampCategoryList;
            int listHash = list != null ? list.hashCode() : 0;
            return resultAnswer + listHash;
        }

        @Override
        public String toString() {
            return "Result(succeeded=" + this.succeeded + ", resultCode=" + this.resultCode + ", stampCategoryList=" + this.stampCategoryList + ")";
        }

        public static final class Companion {
            private Companion() {
            }

            public final CategoryListLoader.CategoryListResult getEmpty() {
                return CategoryListLoader.CategoryListResult.getEmpty();
            }

            /**
             * Only delegates to the private constructor; the marker argument is ignored.
             */
            public Companion(DefaultConstructorMarker constructorMarker) {
                this();
            }
        }
    }
}
