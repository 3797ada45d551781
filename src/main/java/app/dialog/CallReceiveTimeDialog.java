/*
 * Builds an alert dialog with two spinners for a start and an end slot, seeded from the given
 * indices and reported to a callback when OK is pressed. The end spinner is offset by one:
 * position p stands for end value p + 1, so the constructor selects endIndex - 1 and the confirm
 * handler adds 1 back. Each spinner's listener moves the other one step when a new choice would
 * make start equal to end.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import jp.garlero.R;

public class CallReceiveTimeDialog extends AlertDialog.Builder {

    private Callback callback;
    private int startIndex;
    private int endIndex;
    private Spinner startSpinner;
    private Spinner endSpinner;

    /**
     * startIndex is a start-spinner position, while endIndex is an end value, one more than its
     * spinner position.
     */
    public CallReceiveTimeDialog(Context context, int startIndex, int endIndex, @NonNull Callback callback) {
        super(context);

        this.callback = callback;
        this.startIndex = startIndex;
        this.endIndex = endIndex;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call_receive_time_select, null);
        initSpinners(view);
        setView(view);

        // Cancel only dismisses; the callback is not called.
        setNegativeButton(R.string.dialog_common_cancel, CallReceiveTimeDialog::dismissDialog);
        setPositiveButton(R.string.dialog_common_ok, this::onConfirm);
    }

    private void initSpinners(View view) {
        startSpinner = view.findViewById(R.id.picker_start);
        endSpinner = view.findViewById(R.id.picker_end);

        ArrayAdapter<CharSequence> startTimeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.push_call_receive_start_time, android.R.layout.simple_spinner_item);
        startTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        startSpinner.setAdapter(startTimeAdapter);
        startSpinner.setSelection(startIndex);
        startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The end value is its position + 1, so this fires when the new start equals the
                // end value. For example, with the end at position 4 (value 5), picking start 5
                // moves the end to position 5 (value 6).
                if (i == endSpinner.getSelectedItemPosition() + 1) {
                    endSpinner.setSelection(endSpinner.getSelectedItemPosition() + 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<CharSequence> endTimeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.push_call_receive_end_time, android.R.layout.simple_spinner_item);
        endTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        endSpinner.setAdapter(endTimeAdapter);
        endSpinner.setSelection(endIndex - 1);
        endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Mirror of the start check: with the start at 5, picking end position 4 (value 5)
                // moves the start down to 4. Jumps that cross past the other value are not
                // adjusted.
                if (i + 1 == startSpinner.getSelectedItemPosition()) {
                    startSpinner.setSelection(startSpinner.getSelectedItemPosition() - 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private void onConfirm(DialogInterface dialog, int i) {
        // Adds 1 back to the end position, so the callback gets values in the same form as the
        // constructor's startIndex and endIndex.
        callback.onTimeSelected(startSpinner.getSelectedItemPosition(), endSpinner.getSelectedItemPosition() + 1);
    }

    public interface Callback {
        void onTimeSelected(int startTime, int endTime);
    }
}
