/*
 * getPrefectures loads the list lazily from JSON, and savePrefectures replaces it and writes it
 * back. Lookups by id scan that cached list.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import app.model2.Country;
import app.model2.UserProfile;
import jp.garlero.util.app.CustomApplication;

/**
 * Keeps the prefecture list in memory and in shared preferences.
 */
public class SessionStore {

    private static ArrayList<Country> prefectures;

    public static Country findPrefectureById(long id) {
        // Reads the field directly, so it finds nothing until getPrefectures or savePrefectures
        // has filled it.
        if (prefectures == null || prefectures.isEmpty()) return null;
        for (Country pref : prefectures) {
            if (pref.id == id) return pref;
        }
        return null;
    }

    public static ArrayList<Country> getPrefectures() {
        if (prefectures == null) {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences(
                    "postme_pref", Context.MODE_PRIVATE
            );
            Gson gson = new Gson();
            // With nothing saved the JSON is null and Gson gives null, so the load runs again on
            // the next call.
            String json = pref.getString("prefecture_data", null);
            prefectures = gson.fromJson(json, new typetoken.TypeToken<ArrayList<Country>>() {
            }.getType());
        }
        return prefectures;
    }

    public static void bindPrefecture(UserProfile user) {
        if (user.prefectureId != null) {
            // An unknown id sets the prefecture to null.
            user.prefecture = findPrefectureById(user.prefectureId);
        }
    }

    public static void savePrefectures(ArrayList<Country> list) {
        prefectures = list;
        SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // A null list removes the stored JSON, since putString with null removes the key.
        String dataStr = list != null ? new Gson().toJson(list) : null;
        editor.putString("prefecture_data", dataStr);
        editor.apply();
    }
}
