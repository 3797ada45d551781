package app.util2;

public class NumberFormatUtil {
    /**
     * Format the count which is comma delimited
     */
    public static String formatCount(int count) {
        // Uses the default locale's grouping separator, for example 1234567 gives "1,234,567".
        return String.format("%,d", count);
    }

}
