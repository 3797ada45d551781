/*
 * Preconfigures an AlertDialog builder with a title, a message and a single positive button whose
 * clicks go to the given listener; callers call create() or show() themselves.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialogBuilder extends AlertDialog.Builder {
    public ConfirmDialogBuilder(Context context, String title, String message, String positiveBtnText, DialogInterface.OnClickListener clickListener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(positiveBtnText, clickListener);
    }
}
