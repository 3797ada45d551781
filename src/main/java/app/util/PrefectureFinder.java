/*
 * Linear searches over a list of Country entries by id. Each returns the first match or null, and
 * turns any exception during the scan into null.
 */
package app.util;

import java.util.ArrayList;

import app.model2.Country;

public class PrefectureFinder {

    /**
     * Returns the first entry whose id is 13, or null; a null list or a null id is caught and
     * gives null.
     */
    public static Country findDefaultPrefecture(ArrayList<Country> items) {
        try {
            for (Country prefecture : items) {
                // longValue compares numbers here, unlike the Long.equals test in findItemById.
                if (prefecture.id.longValue() == 13) {
                    return prefecture;
                }
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the first entry whose id equals targetId under Long.equals, or null when items is
     * null or no entry matches.
     */
    public static Country findItemById(ArrayList<Country> items, Long targetId) {
        try {
            for (Country prefecture : items) {
                // Compares with equals, so a null targetId never matches, and an entry with a null
                // id ends the search with null.
                if (prefecture.id.equals(targetId)) {
                    return prefecture;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
