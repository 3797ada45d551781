package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.garlero.R;

import text.StringUtils;

/**
 * AlertDialog builder for one line of text; the OK button stays disabled while the text is blank.
 */
public class InputDialogBuilder extends AlertDialog.Builder {

    private TextSubmitListener listener;

    private InputDialogBuilder(Activity activity, EditText editText, String title, Integer maxLength,
                               TextSubmitListener listener) {
        super(activity);
        this.listener = listener;
        // maxLength is unboxed here, so a null value throws before the dialog is built.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Not cancelable, so the OK button is the only way to close the dialog.
        setCancelable(false);
        setTitle(title);
        setView(editText);
        setPositiveButton(getContext().getString(R.string.dialog_common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputStr = editText.getText().toString();
                // The listener may be null; OK then just closes the dialog.
                if (InputDialogBuilder.this.listener != null) {
                    InputDialogBuilder.this.listener.onSubmit(inputStr);
                }
            }
        });
    }

    /**
     * The dialog is created here but not shown; the caller shows it.
     */
    public static AlertDialog createInputDialog(final Activity activity, String title, String defaultStr, Integer maxLength,
                                                final TextSubmitListener listener) {
        final EditText editText = new EditText(activity);
        if (defaultStr != null) {
            editText.setText(defaultStr);
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        final AlertDialog dialog =
                new InputDialogBuilder(activity, editText, title, maxLength, listener).create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs only after an edit, so a prefilled default keeps OK in its first state until
            // the text changes.
            @Override
            public void afterTextChanged(Editable s) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                        !(StringUtils.isBlank(editText.getText().toString()) || editText.length() == 0));
            }
        });

        // The soft keyboard is requested on show, because before that the EditText is not attached
        // to a window.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
            }
        });
        return dialog;
    }


    public interface TextSubmitListener {
        public void onSubmit(String inputStr);
    }
}
