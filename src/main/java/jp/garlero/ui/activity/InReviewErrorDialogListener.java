package jp.garlero.ui.activity;

import android.content.Context;
import android.content.Intent;

import app.dialog.ImageDialog;

public final class InReviewErrorDialogListener implements ImageDialog.Callback {
    @Override
    public void onPositive() {
    }

    @Override
    public void onNegative() {
        // The negative button is the one that opens the editor, as set up in
        // createInReviewDialog.
        this.context.startActivity(new Intent(this.context, GreetingMailActivity.class));
    }

    InReviewErrorDialogListener(Context context) {
        this.context = context;
    }

    final Context context;
}
