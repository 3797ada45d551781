/*
 * Date helpers that compare, measure and format java.util.Date values, some in the fixed
 * Asia/Tokyo zone and some in the device's default zone. Formatting goes through formatTokyo and
 * formatLocal, which build a new SimpleDateFormat with Japanese locale on each call. Device-zone
 * day comparisons rely on truncateToDay. The relative formatters check today, then yesterday, then
 * the current year before falling back to a given pattern. Interval helpers build on millisBetween
 * and turn any exception into null.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static boolean isSameDay(Date d1, Date d2) {
        // Both dates are cut to local midnight, so any two times on the same device-zone calendar
        // day compare equal.
        return truncateToDay(d1).equals(truncateToDay(d2));
    }

    public static String formatTokyo(Date date, String format) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return sdf.format(date);
    }

    public static String formatLocal(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    public static Integer getAge(Date birthday) {
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTime(birthday);
        Calendar current = Calendar.getInstance();
        current.setTime(new Date());

        // The year difference comes first, then one is subtracted if this year's birthday is still
        // ahead: born in December and asked in June, 24 becomes 23.
        Integer age = current.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // Clearing YEAR on both calendars leaves month, day and time to be compared within the
        // same default year.
        birthDate.clear(Calendar.YEAR);
        current.clear(Calendar.YEAR);

        if (birthDate.after(current)) {
            age--;
        }

        return age;
    }

    public static Calendar getCutoffCalendar() {
        Calendar cutoff = Calendar.getInstance();
        // Thirty years back from now, then moved to the first day of that month.
        cutoff.add(Calendar.YEAR, -30);
        cutoff.set(Calendar.DAY_OF_MONTH, 1);
        return cutoff;
    }

    public static Long hoursBetween(final Date start, final Date end) {
        try {
            final long differenceMs = millisBetween(start, end);
            // Integer division truncates toward zero: 90 minutes gives 1, and minus 90 minutes
            // gives -1.
            return differenceMs / 3600000L;
        } catch (Exception unexpected) {
            // A null start or end makes millisBetween throw, which ends up here as null.
            return null;
        }
    }

    public static Long minutesBetween(final Date start, final Date end) {
        try {
            final long differenceMs = millisBetween(start, end);
            return differenceMs / 60000L;
        } catch (Exception unexpected) {
            return null;
        }
    }

    public static Long daysBetween(final Date start, final Date end) {
        try {
            // Unboxing a null from hoursBetween throws and is caught below, so null passes
            // through; 47 hours gives 0 days and 49 hours gives 2.
            final long differenceHrs = hoursBetween(start, end);
            final long differenceDays = differenceHrs / 24L;
            return differenceDays;
        } catch (Exception unexpected) {
            return null;
        }
    }

    public static long millisBetween(final Date start, final Date end) {
        final long startMS = start.getTime();
        final long endMs = end.getTime();
        // Negative when end precedes start; null arguments throw NullPointerException.
        return (endMs - startMS);
    }

    /**
     * 午前5時区切りの24時間で、指定日時と現在が同じ期間に入っているかを判定します
     * @param date 判定したい日時
     * @return trueの場合 現在は $date と同じ期間に入っている
     */
    public static boolean isWithinDayCutoff(Date date) {
        if (date == null) return false;

        // The cutoff is 05:00 Tokyo time on the date's own Tokyo calendar day.
        Date cutoff = parseTokyoDateTime(formatTokyo(date, "yyyy-MM-dd") + " 05:00:00");
        Date now = new Date();
        // 86,400,000 ms is 24 hours.
        long dayInMs = Long.parseLong(String.valueOf(86400000));

        boolean result = false;
        // If the built string fails to parse, cutoff is null and the result stays false.
        if (cutoff != null) {
            // A date at or after 05:00 belongs to the period from that cutoff to the next day's
            // 05:00; a date at 03:00 belongs to the period from the previous day's 05:00 up to
            // this cutoff.
            if (date.compareTo(cutoff) >= 0) {
                if (now.compareTo(cutoff) >= 0 && new Date(cutoff.getTime() + dayInMs).compareTo(now) > 0) {
                    result = true;
                }
            } else {
                if (now.compareTo(new Date(cutoff.getTime() - dayInMs)) >= 0 && cutoff.compareTo(now) > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean isWithinLastWeek(Date date) {
        Date now = new Date();
        if (date == null) return false;

        // 604,800,000 ms is seven days; only the lower bound is checked, so future dates also
        // count.
        long weekInMs = 604800000L;
        if (date.after(new Date(now.getTime() - weekInMs))) return true;
        return false;
    }

    public static boolean isThisYear(Date date) {
        // Compares years in the device zone; the date must be non-null because formatting
        // dereferences it.
        if(formatLocal(date, "yyyy").equals(formatLocal(new Date(), "yyyy"))) return true;
        return false;
    }

    public static boolean isOlderThanThreeDays(Date date) {

        if(date == null) return false;

        Date now = new Date();

        // The absolute value makes future dates more than 72 hours (259,200,000 ms) away count as
        // well.
        long diff = Math.abs(now.getTime() - date.getTime());
        if (diff > 259200000L) {
            return true;
        }

        return false;
    }

    public static boolean isToday(Date date) {
        if(date == null) return false;
        if(formatTokyo(date, "yyyy-MM-dd").equals(formatTokyo(new Date(), "yyyy-MM-dd"))) return true;
        return false;
    }

    public static boolean isTodayLocal(Date date) {
        if(date == null) return false;
        if(formatLocal(date, "yyyy-MM-dd").equals(formatLocal(new Date(), "yyyy-MM-dd"))) return true;
        return false;
    }

    public static boolean isYesterday(Date date) {
        boolean result = false;
        if (date == null) return false;
        Calendar calendarArg = Calendar.getInstance();
        calendarArg.setTimeZone(TimeZone.getDefault());
        calendarArg.setTime(truncateToDay(date));
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeZone(TimeZone.getDefault());
        yesterday.setTime(truncateToDay(new Date()));
        // Calendar.add moves back one calendar day, so the result is yesterday's local midnight
        // even across a daylight-saving change.
        yesterday.add(Calendar.DATE, -1);

        // compareTo matches exact instants, which works because both sides were truncated to local
        // midnight.
        int comparison = calendarArg.compareTo(yesterday);
        if(comparison == 0){
            result = true;
        }
        return result;
    }

    public static Date parseTokyoDate(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            return sdf.parse(dateStr);
        } catch (Exception unexpected) {
            // Any failure, including a null or malformed string, yields null.
            return null;
        }
    }

    public static Date parseTokyoDateTime(String dateTimeStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            return sdf.parse(dateTimeStr);
        } catch (Exception unexpected) {
            return null;
        }
    }

    public static int getHourOfDay(Date date) {
        return Integer.parseInt(formatTokyo(date, "H"));
    }

    public static String formatTime(Date data) {
        return formatLocal(data, "H:mm");
    }

    public static String formatDateShort(Date data) {
        // Dates in the current year omit the year; with the Japanese locale, E prints the short
        // weekday.
        String format = (isThisYear(data)) ? "M/d (E)" : "yyyy/M/d (E)";
        return formatLocal(data, format);
    }

    public static String formatDateHeader(Date data) {
        // Dates from other years show only the year, through the fallback pattern.
        return formatDateOrRelative(data, "yyyy年");
    }

    public static String formatDateOrRelative(Date data, String format) {
        if(isTodayLocal(data)) return "今日";
        // Yesterday is checked before the year test, so a yesterday that falls in the previous
        // year still reads as yesterday.
        if(isYesterday(data)) return "昨日";
        if(isThisYear(data))
            return formatLocal(data, "M/d");
        return formatLocal(data, format);
    }

    public static String formatTimeOrRelative(Date data, String format) {
        if(isTodayLocal(data))
            return formatLocal(data, "H:mm");
        if(isYesterday(data))
            return "昨日";
        if(isThisYear(data))
            return formatLocal(data, "M/d");
        return formatLocal(data, format);
    }

    public static String formatDateOrTime(Date data) {
        if(isTodayLocal(data))
            return formatTime(data);
        String format = (isThisYear(data)) ? "M/d" : "yyyy/M/d";
        return formatLocal(data, format);
    }

    public static Date truncateToDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Minute, second and millisecond are cleared and the hour set to 0 in the device zone,
        // which gives local midnight of the same day.
        calendar.setTime(date);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTime();
    }
}
