/*
 * Callback for the dialog shown before opening the greeting editor: the positive button starts
 * GreetingMailActivity from the stored context, and the negative button does nothing.
 */
package jp.garlero.ui.activity;

import android.content.Context;
import android.content.Intent;

import app.dialog.ImageDialog;

public final class BeforeOpenDialogListener implements ImageDialog.Callback {
    @Override
    public void onPositive() {
        this.context.startActivity(new Intent(this.context, GreetingMailActivity.class));
    }

    @Override
    public void onNegative() {
    }

    BeforeOpenDialogListener(Context context) {
        this.context = context;
    }

    final Context context;
}
