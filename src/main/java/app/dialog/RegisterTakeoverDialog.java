/*
 * Builds an AlertDialog with a custom layout for entering a nickname and a key, and passes both to
 * RegisterListener once they validate. createDialog must run first, since it stores the activity,
 * listener, input fields and dialog that the click handlers read. Invalid input opens a separate
 * error dialog and keeps this one open. Valid input does not dismiss it either.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import jp.garlero.R;

public class RegisterTakeoverDialog {
    public interface RegisterListener {
        void onRegister(String name, String key);
    }
    private AlertDialog dialog;
    private RegisterListener listener;
    private EditText nicknameInput;
    private EditText keyInput;
    private AppCompatActivity activity;

    private void onCloseClicked(View v) {
        dialog.dismiss();
    }
    private void onPositiveClicked(View v) {
        if (validateInput(nicknameInput.getText().toString(), keyInput.getText().toString())) {
            listener.onRegister(nicknameInput.getText().toString(), keyInput.getText().toString());
        }
    }
    /**
     * Checks run in order and stop at the first failure: empty nickname, empty key, then key
     * format. Only the format check can return true.
     */
    private boolean validateInput(String nickname, String key) {
        android.app.AlertDialog.Builder errorDg;

        if (TextUtils.isEmpty(nickname)) {
            String title = activity.getString(R.string.register_takeover_account_alert_title_err);
            String msg = dialog.getContext().getString(R.string.register_takeover_account_alert_message_err_nickname_empty);
            errorDg = new ErrorDialogBuilder(activity, title, msg, null);
        } else if (TextUtils.isEmpty(key)) {
            String title = activity.getString(R.string.register_takeover_account_alert_title_err);
            String msg = activity.getString(R.string.register_takeover_account_alert_message_err_key_empty);
            errorDg = new ErrorDialogBuilder(activity, title, msg, null);
        } else if (Pattern.compile("^[0-9]{10}$").matcher(key).find()) {
            return true;
        } else {
            String title = activity.getString(R.string.register_takeover_account_alert_title_err);
            String msg = activity.getString(R.string.register_takeover_account_alert_message_err_key_format);
            errorDg = new ErrorDialogBuilder(activity, title, msg, null);
        }
        // Reached from all three failure branches, each of which assigned errorDg.
        errorDg.show();
        return false;
    }

    public AlertDialog createDialog(AppCompatActivity parent, RegisterListener regListener) {
        listener = regListener;
        activity = parent;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_register_takeover, null);
        nicknameInput = dialogView.findViewById(R.id.register_takeover_nickname);
        keyInput = dialogView.findViewById(R.id.register_takeover_key);
        dialog = builder.create();
        dialog.setView(dialogView);
        dialogView.findViewById(R.id.close_button).setOnClickListener(this::onCloseClicked);
        dialogView.findViewById(R.id.register_takeover_positive_button).setOnClickListener(this::onPositiveClicked);
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the layout's own shape show. Any exception
                // here is ignored and the dialog is returned as is.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Exception ignored) {
        }
        return dialog;
    }
}
