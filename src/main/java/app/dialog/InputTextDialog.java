/*
 * Shows a no-title, full-width dialog with a title, a length-limited text field, a live
 * remaining-character count and OK/Cancel buttons. The constructor builds the views, wires a
 * TextWatcher that recomputes the count after every edit, then binds the buttons. OK hands the
 * current text to InputTextListener.onConfirm and Cancel calls onCancel; each then dismisses the
 * dialog. The listener may be null, in which case the buttons only dismiss.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.model.ProfileCompletionChecker;

import jp.garlero.R;

public class InputTextDialog extends Dialog {

    private TextView titleView;
    private EditText editText;
    private Button okButton;
    private Button cancelButton;
    private TextView remainingCountView;
    private int maxLength;

    InputTextListener listener;

    public InputTextDialog(Activity activity,
                           String title,
                           String initText,
                           String cancelBtnLabel,
                           int maxLength,
                           int maxLines,
                           ProfileCompletionChecker checker,
                           InputTextListener listener) {
        super(activity);
        this.listener = listener;
        this.maxLength = maxLength;
        // A null initial text is replaced so the length math and setText below need no null
        // checks.
        if (initText == null) {
            initText = new String();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_text);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        titleView = findViewById(R.id.titleTv);
        editText = findViewById(R.id.editText);
        okButton = findViewById(R.id.okBtn);
        cancelButton = findViewById(R.id.cancelBtn);
        remainingCountView = findViewById(R.id.remainingCountTv);
        titleView.setText(title);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                // The count goes negative when the field holds more than maxLength characters,
                // e.g. maxLength 10 with 12 characters shows -2.
                int remaining = InputTextDialog.this.maxLength - len;
                remainingCountView.setText(getContext().getString(R.string.my_page_comment_remaining_achieved, remaining));
            }
        });
        // setText below also fires afterTextChanged with the same result; e.g. maxLength 100 and
        // "hello" shows 95.
        int initialRemaining = this.maxLength - initText.length();
        remainingCountView.setText(getContext().getString(R.string.my_page_comment_remaining_achieved, initialRemaining));

        // The length filter is attached only after this, so an initial text longer than maxLength
        // is kept as is, and later edits cannot make it longer.
        editText.setText(initText);

        // 文字数上限を設定
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        bindClickListeners(activity);

        if (!TextUtils.isEmpty(cancelBtnLabel)) {
            cancelButton.setText(cancelBtnLabel);
        }
    }

    /**
     * Only the Cancel button reaches this method; a back-press cancel goes through Dialog.cancel()
     * and does not notify the listener.
     */
    private void cancel(View view) {
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    private void confirm(View view) {
        // The text is read before dismiss, so the listener gets the value as shown.
        String text = editText.getText().toString();
        if (listener != null) {
            listener.onConfirm(text);
        }
        dismiss();
    }

    private void bindClickListeners(Activity activity) {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputTextDialog.this.confirm(view);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputTextDialog.this.cancel(view);
            }
        });
    }

    public interface InputTextListener {
        void onConfirm(String text);

        void onCancel();
    }
}
