/*
 * Opens the year-month picker so the user can choose a month within the last hundred years, and
 * returns the first day of that month through DateCallback. The range runs from the year 100 years
 * ago to the current year. The preselection comes from the given date, or from
 * DateUtils.getCutoffCalendar when the date is null. A picked month later than now is refused with
 * a toast, and the callback is not called.
 */
package app.dialog;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.util2.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerHelper {

    public static void showDatePicker(@NonNull final Activity activity,
                                      final Date date,
                                      @NonNull final DateCallback callback) {
        final Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, 0);
        final Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -100);
        final int year;
        final int month;
        if (date != null) {
            final GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
        } else {
            final Calendar cal = DateUtils.getCutoffCalendar();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
        }
        final AgeSelectDialogBuilder dialog = new AgeSelectDialogBuilder(
                activity,
                (v, newYear, newMonth, dayOfMonth) ->
                        onDatePicked(activity, callback, v, newYear, newMonth, dayOfMonth),
                maxDate.get(Calendar.YEAR),
                minDate.get(Calendar.YEAR),
                year,
                month);
        dialog.show();
    }

    private static void onDatePicked(final Activity activity,
                                     final DateCallback callback,
                                     final DatePicker view,
                                     final int newYear,
                                     final int newMonth,
                                     final int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() unsets every field, so the result is midnight of the given day rather than the
        // current time of day.
        c.clear();
        c.set(Calendar.YEAR, newYear);
        c.set(Calendar.MONTH, newMonth);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        Calendar today = Calendar.getInstance();
        // Example: if today is mid-month, picking this month yields its first day at midnight,
        // which is before now and is accepted; picking next month is after now and is refused.
        if (today.before(c)) {
            Toast.makeText(activity, "未来の年月は選択できません", Toast.LENGTH_SHORT).show();
        } else {
            callback.onDateSelected(c.getTime());
        }
    }

    public interface DateCallback {
        public void onDateSelected(Date date);
    }
}
