/*
 * Builds the display strings for a beginner bonus offer: dialog body and description, button and
 * price labels, time-limit labels, and a compact countdown. When the bonus carries at least two
 * dialog messages, those messages are used instead of the local templates. Otherwise the templates
 * are filled from the bonus price, point count and hour limit. The ratio text compares the bonus's
 * price per point with a standard price per star.
 */
package app.util;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.model2.BeginnerBonus;

public class BonusTexts {
    /**
     * Read once at class load from shared preferences, with a default of 80. A value stored there
     * later is not seen while the class stays loaded.
     */
    private static final int pricePerStar = CustomApplication.appContext.getSharedPreferences("postme_pref", 0).getInt("price_per_star", 80);

    public static String dialogBody(BeginnerBonus bonus) {
        // Entry 0 is the body and entry 1 the description. With fewer than two entries, both
        // methods fall back to the templates.
        if (bonus.dialogMessages.size() >= 2) {
            return bonus.dialogMessages.get(0);
        }
        return CustomApplication.appContext.getString(R.string.beginner_bonus_dialog_body, new Object[]{
                Integer.valueOf(bonus.price),
                Integer.valueOf(bonus.pointNum),
                formatRatio(((double) bonus.price) / ((double) bonus.pointNum)),
                formatHoursOrDays(bonus.timeLimitHours),
        });
    }

    public static String dialogDescription(BeginnerBonus bonus) {
        if (bonus.dialogMessages.size() >= 2) {
            return bonus.dialogMessages.get(1);
        }
        return CustomApplication.appContext.getString(R.string.beginner_bonus_dialog_description, new Object[]{
                Integer.valueOf(bonus.price),
                Integer.valueOf(bonus.pointNum),
        });
    }

    /**
     * Expresses how many times cheaper the bonus is than the standard price. With price 1000 and
     * 25 points, the ratio is 40; 80 % 40 is 0, so the result is "2倍". With 30 points, the ratio
     * is about 33.3, the remainder is non-zero, and floor(2.4) gives "2倍以上".
     */
    private static String formatRatio(double ratio) {
        if (pricePerStar % ratio == 0.0d) {
            return ((int) (pricePerStar / ratio)) + "倍";
        }
        return ((int) Math.floor(pricePerStar / ratio)) + "倍以上";
    }

    private static String formatHoursOrDays(int hours) {
        // hours / 24 is integer division, so days are already rounded down before the floor call.
        // For example, 101 hours gives "4日", while exactly 100 hours stays "100時".
        if (100 < hours) {
            return ((int) Math.floor((double) (hours / 24))) + "日";
        }
        return hours + "時";
    }

    public static String positiveButtonText(BeginnerBonus bonus) {
        return CustomApplication.appContext.getString(R.string.beginner_bonus_dialog_positive_button, new Object[]{
                Integer.valueOf(bonus.pointNum),
                Integer.valueOf(bonus.price),
        });
    }

    public static String priceAndStarText(BeginnerBonus bonus) {
        return CustomApplication.appContext.getString(R.string.beginner_bonus_price_and_get_star, new Object[]{
                Integer.valueOf(bonus.price),
                Integer.valueOf(bonus.pointNum),
        });
    }

    public static String timeLimitDialogText(BeginnerBonus bonus) {
        return CustomApplication.appContext.getString(R.string.beginner_bonus_time_limit_in_dialog, new Object[]{
                formatHoursOrDays(bonus.timeLimitHours),
        });
    }

    public static String productListTimeLimitText(BeginnerBonus bonus) {
        return CustomApplication.appContext.getString(R.string.beginner_bonus_time_limit_in_product_list, new Object[]{
                formatHoursOrDays(bonus.timeLimitHours),
        });
    }

    /**
     * Returns only the largest non-zero unit, truncated. For example, 90061 seconds gives "1d",
     * 3700 gives "1h", 125 gives "2m", and 0 gives "0s".
     */
    public static String formatDuration(long durationSeconds) {
        int days = (int) (durationSeconds / 86400);
        if (days > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(days);
            sb.append("d");
            return sb.toString();
        }
        long durationSeconds2 = durationSeconds % 86400;
        int hours = (int) (durationSeconds2 / 3600);
        if (hours > 0) {
            return hours + "h";
        }
        String.format("%02d", Integer.valueOf(hours));
        long durationSeconds3 = durationSeconds2 % 3600;
        int minutes = (int) (durationSeconds3 / 60);
        if (minutes > 0) {
            return minutes + "m";
        }
        String.format("%02d", Integer.valueOf(minutes));
        return (durationSeconds3 % 60) + "s";
    }

}
