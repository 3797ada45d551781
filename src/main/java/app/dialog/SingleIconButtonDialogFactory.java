/*
 * Builds, without showing it, an AlertDialog around a custom single-button layout. A null title or
 * button label keeps the layout's own text, and a null body hides that view. The button dismisses
 * the dialog before forwarding the click to the caller's listener. The window background is made
 * transparent so the layout's own background shows.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.garlero.R;

public class SingleIconButtonDialogFactory {

    public AlertDialog createDialog(Activity activity,
                                    String title,
                                    String body,
                                    String positiveButtonLabel,
                                    View.OnClickListener clickListener,
                                    boolean cancelable) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_single_icon_button, null);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setView(dialogView);
        dialog.setCancelable(cancelable);
        if (title != null) {
            ((TextView) dialogView.findViewById(R.id.title)).setText(title);
        }
        if (body != null) {
            ((TextView) dialogView.findViewById(R.id.body)).setText(body);
        } else {
            dialogView.findViewById(R.id.body).setVisibility(View.GONE);
        }
        if (positiveButtonLabel != null) {
            ((Button) dialogView.findViewById(R.id.positive_button)).setText(positiveButtonLabel);
        }
        // clickListener is called with no null check, so callers must pass one; dismissing first
        // means the listener runs while the dialog is already closing.
        dialogView.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                clickListener.onClick(view);
            }
        });
        // getWindow() can return null, so any failure here is ignored and the default background
        // stays.
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            // do nothing
        }
        return dialog;
    }

}
