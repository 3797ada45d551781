package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import jp.garlero.R;

/**
 * Shown once the registration is done; its button (or closing it) goes on to the main screen.
 */
public class WelcomeDialog {

    public Dialog create(Activity activity, final View.OnClickListener onClose) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_welcome);
        // Back and outside touches don't close it, so the button is the only way on.
        dialog.setCancelable(false);
        final View okButton = dialog.findViewById(R.id.welcomeOkBtn);
        okButton.setOnClickListener(v -> {
            // The dialog is dismissed before onClose runs.
            dialog.dismiss();
            onClose.onClick(v);
        });
        return dialog;
    }
}
