/*
 * Builds a year-and-month picker dialog on AlertDialog.Builder. It inflates a layout with two
 * NumberPickers, bounds the year picker to minYear..maxYear, and preselects the given year and
 * month. Month values come in and go out zero-based, as in Calendar.MONTH, but are shown as 1 to
 * 12. OK reports the choice through the stored OnDateSetListener, and Cancel only dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import jp.garlero.R;

/********************************************************************************
 * 年齢選択ダイアログ
 */
public class AgeSelectDialogBuilder extends AlertDialog.Builder {

    //
    // private
    //
    private DatePickerDialog.OnDateSetListener listener;

    //
    // public
    //
    public AgeSelectDialogBuilder(final Activity activity,
                                  final DatePickerDialog.OnDateSetListener listener,
                                  final int maxYear,
                                  final int minYear,
                                  final int selectYear,
                                  final int selectMonth) {
        super(activity);
        this.listener = listener;

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_age_select, null);

        final NumberPicker monthPicker = view.findViewById(R.id.picker_month);
        final NumberPicker yearPicker = view.findViewById(R.id.picker_year);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // selectMonth is zero-based, so 0 shows as 1 and 11 shows as 12.
        monthPicker.setValue(selectMonth + 1);
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setValue(selectYear);

        setView(view)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // No DatePicker exists here, so null is passed as the view and listeners
                        // must not use it. The month is converted back to zero-based (picker value
                        // 3 becomes 2), and the day is always 1.
                        AgeSelectDialogBuilder.this.listener.onDateSet(null,
                                yearPicker.getValue(),
                                monthPicker.getValue() - 1,
                                1);
                    }
                })
                .setNegativeButton(R.string.button_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
    }

}
