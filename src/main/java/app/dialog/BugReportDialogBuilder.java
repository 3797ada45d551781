/*
 * Builds a non-cancelable AlertDialog that holds one text field for a bug report, with its texts
 * taken from string resources. The constructor inflates the layout and wires both buttons to the
 * BugReportListener, and the positive button also reads the field. The create() override then adds
 * a show hook that opens the soft keyboard. Builder.show() goes through create(), so that hook is
 * attached either way.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.garlero.R;

public class BugReportDialogBuilder extends AlertDialog.Builder {
    private EditText editText;
    private BugReportListener listener;
    private InputMethodManager inputMethodManager;

    public BugReportDialogBuilder(Context context, BugReportListener listener) {
        super(context);
        this.listener = listener;
        // The dialog is not cancelable, so back and outside touches leave it open and only the two
        // buttons close it; each button dismisses by default after its handler runs.
        setCancelable(false);
        Resources r = context.getResources();

        // Set up the input view
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_call_phone_bug_report, null);
        this.setView(dialogView);

        this.editText = (EditText) dialogView.findViewById(R.id.edit_board_message);

        // Set dialog's texts
        setTitle(r.getString(R.string.dialog_call_phone_bug_report_title));
        setMessage(r.getString(R.string.dialog_call_phone_bug_report_message));

        // Set dialog's buttons
        setPositiveButton(r.getString(R.string.dialog_call_phone_bug_report_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (BugReportDialogBuilder.this.listener != null) {
                    // The text is read when the button is pressed, so it is whatever the field
                    // holds at that moment, which may be empty.
                    String message = BugReportDialogBuilder.this.editText.getText().toString();
                    BugReportDialogBuilder.this.listener.onSubmit(message);
                }
            }
        });

        setNegativeButton(r.getString(R.string.dialog_send_board_message_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (BugReportDialogBuilder.this.listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The keyboard is requested in the show callback, so the field already sits in a
                // visible window when it is asked for.
                BugReportDialogBuilder.this.inputMethodManager.showSoftInput(BugReportDialogBuilder.this.editText, 0);
            }
        });
        return dialog;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Both are button callbacks: onSubmit receives the typed text, and onCancel receives nothing.
     */
    public interface BugReportListener {
        void onSubmit(String msg);

        void onCancel();
    }
}
