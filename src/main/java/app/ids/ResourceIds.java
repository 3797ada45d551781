/*
 * Holds a fixed table of four int resource ids, with named index constants 0 to 3 for reading its
 * entries.
 */
package app.ids;

public final class ResourceIds {
    public static final int FIRST_INDEX = 0;
    public static final int SECOND_INDEX = 1;
    public static final int THIRD_INDEX = 2;
    public static final int FOURTH_INDEX = 3;
    // resource ids, indexed by the constants above
    public static final int[] LAYOUT_IDS = new int[]{2130968767, 2130968823, 2130969024, 2130969085};
}
