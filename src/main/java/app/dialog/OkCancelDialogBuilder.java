/*
 * Builder that sets a title, a message, and OK and Cancel buttons labelled from common string
 * resources, with each button passing clicks to its own listener. Either listener may be null, in
 * which case that button only closes the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.garlero.R;

/********************************************************************************
 * OKとキャンセルボタンのあるダイアログ
 */
public class OkCancelDialogBuilder extends AlertDialog.Builder {

    //
    // public
    //
    public OkCancelDialogBuilder(Context context,
                                 String title,
                                 String message,
                                 DialogInterface.OnClickListener onPositive,
                                 DialogInterface.OnClickListener onNegative) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(context.getString(R.string.dialog_common_ok), onPositive);
        setNegativeButton(context.getString(R.string.dialog_common_cancel), onNegative);
    }

}
