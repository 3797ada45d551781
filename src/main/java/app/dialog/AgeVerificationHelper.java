/*
 * Shows an alert telling the user an action is blocked until their age is verified, with a message
 * chosen by where the action came from. Its positive button launches AgeVerificationActivity. The
 * static check only forwards to AgeVerification, and showUnconfirmedError never consults it, so
 * the caller decides when the alert is due.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.util2.AgeVerification;
import jp.garlero.R;
import jp.garlero.ui.activity.AgeVerificationActivity;

public class AgeVerificationHelper {
    public AgeVerificationHelper() {
    }

    /**
     * True while the user still has to verify their age: AgeVerification's answer, unchanged.
     */
    public static boolean isAgeVerificationNeeded() {
        return AgeVerification.isAgeVerificationNeeded();
    }

    /**
     * Shaped like DialogInterface.OnClickListener so it can back the positive button. The dialog
     * and which arguments are unused, and the activity starts with no extras.
     */
    private static void startVerification(AppCompatActivity activity, DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, AgeVerificationActivity.class);
        activity.startActivity(intent);
    }

    public void showUnconfirmedError(AppCompatActivity activity, @NonNull ConfirmSource confirmSource) {
        // Every ConfirmSource value is mapped below, so this 0 only satisfies definite assignment.
        int errorMessageId = 0;
        switch (confirmSource) {
            case BOARD:
                errorMessageId = R.string.age_verification_un_confirm_error_board;
                break;
            case MAIL:
                errorMessageId = R.string.age_verification_un_confirm_error_mail;
                break;
            case CALL:
                errorMessageId = R.string.age_verification_un_confirm_error_call;
                break;
            case VIDEO:
                errorMessageId = R.string.age_verification_un_confirm_error_video;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.age_verification_un_confirm_error_title);
        builder.setMessage(errorMessageId);
        builder.setPositiveButton(R.string.age_verification_un_confirm_error_positive_btn, (dialog, which) -> startVerification(activity, dialog, which));
        // A null listener still closes the alert on tap, so declining does nothing more.
        builder.setNegativeButton(R.string.age_verification_un_confirm_error_negative_btn, null);
        builder.show();
    }

    public enum ConfirmSource {
        BOARD, MAIL, CALL, VIDEO
    }
}
