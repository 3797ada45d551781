/*
 * Builds the dialog for writing a board message: a text field plus send, cancel and neutral
 * buttons, with send and neutral reported to a SendListener. The constructor configures the
 * builder, and create() adds a show hook that focuses the field and opens the keyboard.
 * showWithValidation() creates and shows the dialog, then takes control of the send button state,
 * the cancel button, the back key and cancelability. Leaving while the field holds text goes
 * through confirmDiscard, which asks before dismissing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;
import text.StringUtils;

public class SendBoardMessageDialogBuilder extends AlertDialog.Builder {
    private EditText editText;
    private SendListener listener;
    private InputMethodManager inputMethodManager;

    public SendBoardMessageDialogBuilder(Context context, SendListener listener) {
        super(context);
        this.listener = listener;

        Resources r = context.getResources();

        // Set up the input view
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_send_board_message, null);
        this.setView(dialogView);

        this.editText = (EditText) dialogView.findViewById(R.id.edit_board_message);

        // Set dialog's texts
        setTitle(r.getString(R.string.dialog_send_board_message_title));

        // Set dialog's buttons
        setPositiveButton(r.getString(R.string.dialog_send_board_message_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (SendBoardMessageDialogBuilder.this.listener != null) {
                    String message = SendBoardMessageDialogBuilder.this.editText.getText().toString();
                    SendBoardMessageDialogBuilder.this.listener.onSend(message);
                }
            }
        });

        // A null listener still adds the cancel button; showWithValidation later replaces its
        // click handling.
        setNegativeButton(r.getString(R.string.dialog_send_board_message_negative_button), null);

        setNeutralButton(r.getString(R.string.dialog_send_board_message_netural_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (SendBoardMessageDialogBuilder.this.listener != null) {
                    listener.onNeutralClick();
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
                // Focus is requested first because showSoftInput acts on the view that holds input
                // focus.
                SendBoardMessageDialogBuilder.this.editText.requestFocus();
                SendBoardMessageDialogBuilder.this.inputMethodManager.showSoftInput(SendBoardMessageDialogBuilder.this.editText, 0);
            }
        });
        return dialog;
    }

    /**
     * Asks through a TutorialDialog with OK and Cancel and with no image or subtitle. OK dismisses
     * the given send dialog, and Cancel leaves it open with its text intact; the TutorialDialog
     * closes itself after either button.
     */
    public void confirmDiscard(AlertDialog dialog) {
        new TutorialDialog(
                dialog.getContext(),
                CustomApplication.appContext.getString(R.string.dialog_send_board_message_note),
                null,
                null,
                CustomApplication.appContext.getString(R.string.dialog_send_board_message_note_body),
                CustomApplication.appContext.getString(R.string.button_common_ok),
                CustomApplication.appContext.getString(R.string.button_common_cancel),
                new TutorialDialog.DialogListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                }
        ).show();
    }

    public void showWithValidation() {
        // This goes through the overridden create(), so the focus-and-keyboard hook is attached.
        // getButton is used only after show(), because AlertDialog builds its buttons when it is
        // first shown.
        AlertDialog dialog = this.create();
        dialog.show();

        // Send starts disabled; after each edit it is enabled only when StringUtils.isBlank
        // returns false for the text and the field is non-empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean disabled = StringUtils.isBlank(SendBoardMessageDialogBuilder.this.editText.getText().toString())
                        || SendBoardMessageDialogBuilder.this.editText.length() == 0;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!disabled);
                // Back and outside touches may cancel the dialog only while the field is empty.
                // For example, typing "a" makes it non-cancelable, and deleting it makes it
                // cancelable again.
                dialog.setCancelable(SendBoardMessageDialogBuilder.this.editText.length() == 0);
            }
        });

        // Setting the listener on the Button itself replaces AlertDialog's default
        // dismiss-on-click, so pressing cancel with text present shows the discard prompt instead
        // of closing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
            if (editText.length() != 0) {
                confirmDiscard(dialog);
            } else {
                dialog.dismiss();
            }
        });

        // When the field holds text, back shows the discard prompt on key up. Returning false lets
        // normal handling continue, which cannot close the dialog while it is non-cancelable. With
        // an empty field, back cancels the dialog as usual.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (editText.length() != 0) {
                        confirmDiscard(dialog);
                    }
                    return false;
                }
            }
            return false;
        });
    }

    public interface SendListener {
        void onSend(String msg);

        void onNeutralClick();
    }
}
