/*
 * Opens the store screen from the given activity when any button of the dialog it is attached to
 * is clicked. Which button was clicked makes no difference.
 */
package app.util;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import jp.garlero.ui.activity.StoreActivity;

final class StoreDialogListener implements DialogInterface.OnClickListener {
    final FragmentActivity activity;

    StoreDialogListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        StoreActivity.openStore(this.activity);
    }
}
