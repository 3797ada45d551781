/*
 * Static helpers that build, without showing, AlertDialogs for an Activity: one with a title, a
 * message and three buttons, and one that lists items. Each call uses a fresh builder.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertDialogFactory extends AlertDialog.Builder {
    /**
     * One listener serves all three buttons, and it tells them apart by its which argument
     * (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
     */
    public static AlertDialog createThreeButtonAlert(
            Activity activity,
            String title,
            String message,
            String positiveBtnText,
            String negativeBtnText,
            String neutralBtnText,
            DialogInterface.OnClickListener clickListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtnText, clickListener);
        builder.setNegativeButton(negativeBtnText, clickListener);
        builder.setNeutralButton(neutralBtnText, clickListener);
        return builder.create();
    }

    /**
     * Here the listener's which argument is the index of the tapped item in items.
     */
    public static AlertDialog createItemsAlert(Activity activity, String[] items, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, clickListener);
        return builder.create();
    }

    protected AlertDialogFactory() {
        super(null);
    }
}
