package text;

/** Null-safe string checks and joining. */
public class StringUtils {

    /**
     * Null counts as empty, but whitespace does not, so " " is not empty here.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String str) {
        // trim() removes only characters up to U+0020, so other Unicode spaces still count as
        // text.
        return str == null || str.trim().length() == 0;
    }

    /** True when the text holds at least one non-whitespace character. */
    public static boolean hasText(String str) {
        return !isBlank(str);
    }

    /** The items' string forms with the separator between them; "" for no items. */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            // The separator goes before every item except the first, so none trails. No items give
            // "", and a null item appends "null".
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        return join(java.util.Arrays.asList(items), separator);
    }
}
