/*
 * A full-width dialog with a title, one text field, and cancel and save buttons, used to edit a
 * string. The field is compared with the last saved value, inputText, to keep the saved flag and
 * the cancel label in step. Save reports the text to InputListener and makes it the new saved
 * value. Cancel, back, and save with closeAfterSave all go through tryClose, which closes at once
 * when saved and otherwise asks for confirmation first.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import jp.garlero.R;

public class TextInputDialog extends Dialog {
    private InputMethodManager inputMethodManager;
    private Activity activity;
    private InputListener listener;

    private TextView titleText;
    private EditText editText;
    private Button cancelButton, saveButton;

    /**
     * Holds the last value passed to onSaved, or else the initial text; it is the baseline for the
     * unsaved check.
     */
    private String inputText = "";
    /**
     * True while the field matches inputText; tryClose uses it to decide whether to ask before
     * closing.
     */
    private boolean saved = true;
    private boolean closeAfterSave = false;

    public TextInputDialog(
            Activity activity,
            String title,
            String initialText,
            boolean closeAfterSave,
            InputListener listener
    ) {
        this(activity, title, initialText, null, closeAfterSave, listener);
    }

    public TextInputDialog(
            Activity activity,
            String title,
            String initialText,
            Integer lengthLimit,
            boolean closeAfterSave,
            InputListener listener
    ) {
        super(activity);

        this.activity = activity;
        this.listener = listener;

        // A null initial text becomes empty, so equals() in updateCancelButton never receives
        // null.
        this.inputText = initialText == null ? "" : initialText;
        this.closeAfterSave = closeAfterSave;

        this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_double_btn);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(-1, WindowManager.LayoutParams.WRAP_CONTENT);
            // Makes the soft keyboard show whenever the dialog window gains input focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        titleText = findViewById(R.id.titleTv);
        editText = findViewById(R.id.editText);
        cancelButton = findViewById(R.id.cancelBtn);
        saveButton = findViewById(R.id.saveBtn);

        saveButton.setText(closeAfterSave ? R.string.input_double_btn_save_with_close : R.string.input_double_btn_save);

        if (lengthLimit != null) {
            editText.setHint(activity.getString(R.string.input_double_btn_hint_length_limited, lengthLimit));
            // LengthFilter cuts typed or pasted input to lengthLimit characters, and the hint
            // shows that limit.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lengthLimit)});
        } else {
            editText.setHint(R.string.input_double_btn_hint);
        }

        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onEditTextChanged(s.toString());
                }
            });
        }

        if (titleText != null) titleText.setText(title);
        // This setText fires the watcher added above, but the text equals inputText, so the dialog
        // starts in the saved state.
        if (editText != null) editText.setText(this.inputText);

        bindButtons();
    }

    private void onEditTextChanged(String text) {
        updateCancelButton(text);
    }

    private void onCancelClick(View v) {
        tryClose();
    }

    /**
     * Saving makes the current text the new baseline, so updateCancelButton finds it equal and
     * restores the plain cancel label. With closeAfterSave, the tryClose that follows closes
     * without asking, calling onSaved first and then onClosed.
     */
    private void onSaveClick(View v) {
        if (editText != null) inputText = editText.getText().toString();
        if (listener != null) listener.onSaved(inputText);
        updateCancelButton(inputText);
        saved = true;
        if (closeAfterSave) tryClose();
    }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int which) {
        if (this.listener != null) this.listener.onClosed();
        dismiss();
    }

    private void tryClose() {
        // The keyboard is hidden first, whether the dialog then closes or a confirmation appears
        // over it.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (saved) {
            if (this.listener != null) this.listener.onClosed();
            dismiss();
        } else {
            // With unsaved edits, a confirmation with the discard message is shown, and
            // onDiscardConfirmed is passed as its handler; that handler reports onClosed and
            // dismisses.
            new OkCancelDialogBuilder(
                    activity,
                    null,
                    activity.getString(R.string.common_create_confirm_destroy),
                    this::onDiscardConfirmed,
                    null

            ).show();
        }
    }

    private void bindButtons() {
        if (cancelButton != null) cancelButton.setOnClickListener(this::onCancelClick);
        if (saveButton != null) saveButton.setOnClickListener(this::onSaveClick);
    }

    private void updateCancelButton(String text) {
        // For example, with an initial "abc", typing "abcd" marks the text unsaved and switches
        // the cancel label, and deleting back to "abc" marks it saved again.
        if (text.equals(inputText)) {
            saved = true;
            if (cancelButton != null) cancelButton.setText(R.string.input_double_btn_cancel);
        } else {
            saved = false;
            if (cancelButton != null) cancelButton.setText(R.string.input_double_btn_cancel_unsaved);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here so the default cancel never runs, and unsaved text still gets
            // the confirmation.
            tryClose();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public interface InputListener {
        void onSaved(String text);

        void onClosed();
    }
}
