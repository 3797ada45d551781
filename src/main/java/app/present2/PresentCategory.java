/*
 * Groups presents under a category name and is built from JSON by the shared parser, which turns
 * each entry of item_list into PresentData through PresentData.parser. Equality, hashing and
 * string form cover the name and the whole item list. The class is Serializable, and so are its
 * PresentData items.
 */
package app.present2;

import kotlin.jvm.internal.Intrinsics;

import app.util2.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * プレゼントカテゴリー
 * プレゼントのグループ
 */
public final class PresentCategory implements Serializable {

    private final String categoryName;
    private final List<PresentData> itemList;

    public PresentCategory(String categoryName, List<PresentData> itemList) {
        this.categoryName = categoryName;
        this.itemList = itemList;
    }

    public final String getCategoryName() {
        return categoryName;
    }

    /**
     * Returns the stored list itself; for parsed categories this is the ArrayList built by the
     * parser.
     */
    public final List<PresentData> getItemList() {
        return itemList;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PresentCategory)) return false;
        PresentCategory that = (PresentCategory) other;
        return Intrinsics.areEqual(categoryName, that.categoryName)
                && Intrinsics.areEqual(itemList, that.itemList);
    }

    @Override
    public int hashCode() {
        int result = categoryName != null ? categoryName.hashCode() : 0;
        result = 31 * result + (itemList != null ? itemList.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PresentCategory(categoryName=" + categoryName + ", itemList=" + itemList + ")";
    }

    /**
     * JSONパーサー
     */
    public static final PresentCategoryParser parser = new PresentCategoryParser();

    public static final class PresentCategoryParser {

        private PresentCategoryParser() {
        }

        public final PresentCategory parse(JSONObject jsonObj) {
            try {
                String categoryName = null;
                if (!jsonObj.isNull("category_name")) {
                    categoryName = jsonObj.getString("category_name");
                }

                JSONArray itemArray = null;
                if (!jsonObj.isNull("item_list")) {
                    itemArray = jsonObj.getJSONArray("item_list");
                }

                // Both the name and the item_list array are required; if either is absent or JSON
                // null, the whole category is null.
                if (categoryName != null && itemArray != null) {
                    List<PresentData> itemList = new ArrayList<>();
                    int count = itemArray.length();

                    for (int i = 0; i < count; i++) {
                        // getJSONObject throws for an element that is not an object, which
                        // abandons the whole category through the catch below rather than skipping
                        // that element.
                        JSONObject itemObj = itemArray.getJSONObject(i);
                        // Entries that PresentData.parser rejects are skipped. An item_list of
                        // three where one entry lacks spend_coin_num yields a category of two
                        // items, and an array holding only bad items yields an empty list.
                        if (itemObj != null) {
                            PresentData item = PresentData.parser.parse(itemObj);
                            if (item != null) {
                                itemList.add(item);
                            }
                        }
                    }

                    return new PresentCategory(categoryName, itemList);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }
    }
}
