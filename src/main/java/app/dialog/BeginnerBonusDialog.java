/*
 * Builds an AlertDialog around a custom bonus layout, using BonusTexts to turn the BeginnerBonus
 * into the time-limit, price, plan and description texts and the action button label. The dialog
 * is kept in a field so both the action button and the close button can dismiss it. The action
 * button first hands the click to the caller's listener. The window gets no title, full width,
 * content height and a transparent background, so the layout draws its own frame.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.model2.BeginnerBonus;
import app.util.BonusTexts;

import jp.garlero.R;

public class BeginnerBonusDialog {

    /**
     * Read at click time by onButtonClick and the close button, so it refers to the dialog from
     * the latest createDialog call.
     */
    private AlertDialog dialog;

    public AlertDialog createDialog(final Activity activity,
                                    BeginnerBonus item,
                                    View.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_beginner_bonus, null);

        ((TextView)view.findViewById(R.id.dialog_beginner_bonus_limit_text)).setText(BonusTexts.timeLimitDialogText(item));
        ((TextView)view.findViewById(R.id.dialog_beginner_bonus_price_text)).setText(BonusTexts.priceAndStarText(item));
        ((TextView)view.findViewById(R.id.dialog_beginner_bonus_plan)).setText(BonusTexts.dialogBody(item));
        ((TextView)view.findViewById(R.id.dialog_beginner_bonus_description)).setText(BonusTexts.dialogDescription(item));
        view.findViewById(R.id.dialog_beginner_bonus_button)
            .setOnClickListener(v -> onButtonClick(listener, v));

        ((Button)view.findViewById(R.id.dialog_beginner_bonus_button)).setText(BonusTexts.positiveButtonText(item));

        dialog = builder.create();
        dialog.setView(view);

        view.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // requestWindowFeature has to run before the dialog's content is set up, which happens
        // when it is shown, so these steps stay before the dialog is returned.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void onButtonClick(final View.OnClickListener listener, final View v) {
        listener.onClick(v);
        dialog.dismiss();
    }
}
