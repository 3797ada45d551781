/*
 * Builds error dialogs with a title, an optional message and one OK button labelled from
 * dialog_common_ok. The static factories take title and message from string resources for API
 * failures, restricted use, the greeting over-limit case and network failures. Every factory
 * returns null when the context is null, so callers must check the result before calling show.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.util.PointShortageDialog;

import jp.garlero.R;

/********************************************************************************
 * エラー表示ダイアログ
 */
public class ErrorDialogBuilder extends AlertDialog.Builder {

    //
    // public
    //

    /**
     * タイトルのみ
     */
    public ErrorDialogBuilder(Context context,
                              String title,
                              DialogInterface.OnClickListener onPositive) {
        super(context);
        setTitle(title);
        // A null onPositive is allowed; AlertDialog then just closes when OK is pressed.
        setPositiveButton(context.getString(R.string.dialog_common_ok), onPositive);
    }

    /**
     * タイトルとメッセージ
     */
    public ErrorDialogBuilder(Context context,
                              String title,
                              String message,
                              DialogInterface.OnClickListener onPositive) {
        super(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(context.getString(R.string.dialog_common_ok), onPositive);
    }

    /**
     * The OK button is built with a null handler, so pressing it only closes the dialog.
     */
    public static ErrorDialogBuilder createApiErrorDialog(final Context c, final DialogInterface.OnClickListener listener) {

        if (c == null) return null;
        final String title = c.getString(R.string.dialog_common_title_err);
        final String message = c.getString(R.string.dialog_common_message_api_err);
        return new ErrorDialogBuilder(
                c, title, message, null);
    }

    /**
     * 利用制限されている旨のエラーダイアログ。
     */
    public static ErrorDialogBuilder createErrorDialog(final Context c,
                                                       final String title, final String message,
                                                       final DialogInterface.OnClickListener listener) {

        if (c == null) return null;
        // A null or empty title or message falls back to the common error title or the
        // restricted-use message; for example, createErrorDialog(c, "", null, l) gets both
        // defaults and still passes l to OK.
        final String finalTitle = TextUtils.isEmpty(title) ?
                c.getString(R.string.dialog_common_title_err) : title;
        final String finalMessgae =
                TextUtils.isEmpty(message) ?
                        c.getString(R.string.dialog_common_message_api_restricted_err) : message;
        return new ErrorDialogBuilder(c, finalTitle, finalMessgae, listener);
    }

    public static ErrorDialogBuilder createOverLimitDialog(final Context c) {

        if (c == null) return null;
        final String title =
                c.getString(R.string.greeting_mail_dialog_over_limit_err_title);
        // The body is formatted with the greeting threshold from PointShortageDialog.companion,
        // which is read each time the dialog is built.
        final String message = c.getString(
                R.string.greeting_mail_dialog_over_limit_err_body,
                PointShortageDialog.companion.getGreetingThreshold());
        return new ErrorDialogBuilder(
                c, title, message, null);
    }

    /**
     * Same shape as createApiErrorDialog, but uses the network error message.
     */
    public static ErrorDialogBuilder createNetworkErrorDialog(final Context c, final DialogInterface.OnClickListener listener) {

        if (c == null) return null;
        final String title = c.getString(R.string.dialog_common_title_err);
        final String message = c.getString(R.string.dialog_common_message_network_err);
        return new ErrorDialogBuilder(
                c, title, message, null);
    }
}
