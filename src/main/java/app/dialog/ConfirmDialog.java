/*
 * Two-button alert dialog with a title and message, where the second button's text and listener
 * are placed in the negative slot.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog extends AlertDialog.Builder {

    public ConfirmDialog(Context context,
                         String title, String message,
                         String positiveText, String neutralText,
                         DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(positiveText, positiveListener);
        setNegativeButton(neutralText, neutralListener);
    }
}
