/*
 * Turns command strings into navigation. handleCommand first refuses while the new-version or
 * maintenance screen is showing. It then sends the command by prefix to the user-detail,
 * mail-detail or generic transit handler. Most targets are skipped with a "same page" toast when
 * the caller is already that activity. Mail detail first loads the partner's profile through a
 * LoaderManager before it opens the chat. The boolean result is false only when an error dialog
 * blocked the command.
 */
package jp.garlero.util.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.UserProfileLoader;

import app.model2.UserProfile;

import app.dialog.ErrorDialogBuilder;

import jp.garlero.R;
import jp.garlero.ui.activity.AgeVerificationActivity;
import jp.garlero.ui.activity.AgeVerificationItemActivity;
import jp.garlero.ui.activity.BlockListActivity;
import jp.garlero.ui.activity.CreateTemplateMessageActivity;
import jp.garlero.ui.activity.LicenseActivity;
import jp.garlero.ui.activity.MaintenanceActivity;
import jp.garlero.ui.activity.MissionActivity;
import jp.garlero.ui.activity.MyPageActivity;
import jp.garlero.ui.activity.NewVersionActivity;
import jp.garlero.ui.activity.PriceDescriptionActivity;
import jp.garlero.ui.activity.StoreActivity;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.ui.activity.UserActivity;
import jp.garlero.ui.activity.WebViewActivity;
import jp.garlero.ui.activity.mail.MailDetailActivity;

import app.util.ProgressDialogs;

import app.util2.AgeVerification;

public class CommandRouter {

    /**
     * Starts the activity named by a fixed command string. It returns false only when age
     * verification blocks template creation. Any other string, including an unknown TRANSIT_
     * command, falls through the switch and returns true.
     */
    private static boolean handleTransit(String command, Context context) {
        switch (command) {
            case "TRANSIT_TO_MY_PAGE": {
                // Same-page guard used by most cases: if the context is already the target
                // activity, it shows a toast instead of stacking a duplicate screen.
                if (!(context instanceof MyPageActivity)) {
                    Intent intent = new Intent(context, MyPageActivity.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "TRANSIT_TO_STORE": {
                // A purchase intent from WebViewActivity takes priority. StoreActivity is the
                // fallback, and it is used only when that intent is null.
                Intent intent = WebViewActivity.createPurchaseIntent(context, false);
                if (intent != null) {
                    context.startActivity(intent);
                } else if (!(context instanceof StoreActivity)) {
                    intent = new Intent(context, StoreActivity.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "TRANSIT_TO_BLOCK_LIST": {
                if (!(context instanceof BlockListActivity)) {
                    Intent intent = new Intent(context, BlockListActivity.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "TRANSIT_TO_LICENSE": {
                if (!(context instanceof LicenseActivity)) {
                    Intent intent = new Intent(context, LicenseActivity.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "TRANSIT_TO_SEARCH_BOARD":
            case "TRANSIT_TO_SEARCH_CALL_LIST":
            case "TRANSIT_TO_SEARCH_USER":
            case "TRANSIT_TO_OPTION":
            case "TRANSIT_TO_MAIL_LIST":{
                // These tabs all live inside TopTabActivity. If it is already showing, it switches
                // tabs directly; otherwise the command travels as the INTENT_KEY_COMMAND extra.
                if (context instanceof TopTabActivity) {
                    TopTabActivity activity = (TopTabActivity)context;
                    activity.handleTransitCommand(command);
                } else {
                    Intent intent = new Intent(context, TopTabActivity.class);
                    // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
                    // TopTabActivity and hands this intent to that instance, rather than creating
                    // a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("INTENT_KEY_COMMAND", command);
                    context.startActivity(intent);
                }
                break;
            }
            case "TRANSIT_TO_CREATE_TEMPLATE": {
                // Template creation is allowed only when no age verification is pending. Otherwise
                // it shows the age-verification error dialog.
                if (!AgeVerification.isAgeVerificationNeeded()) {
                    if (!(context instanceof CreateTemplateMessageActivity)) {
                        Intent intent = new Intent(context, CreateTemplateMessageActivity.class);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                    }
                    break;
                } else {
                    // Returns false so the caller knows the command was refused. This is the only
                    // false result from handleTransit.
                    showErrorDialog(context, CommandErrorType.NON_AGE_VERIFICATION);
                    return false;
                }
            }
            case "TRANSIT_TO_AGE_VERIFICATION": {
                if (!(context instanceof AgeVerificationActivity)) {
                    Intent intent = new Intent(context, AgeVerificationActivity.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "TRANSIT_TO_AGE_VERIFICATION_ABOUT_ITEM": {
                if (!(context instanceof AgeVerificationItemActivity)) {
                    Intent intent = new Intent(context, AgeVerificationItemActivity.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "TRANSIT_TO_MISSION_LIST_DAILY":
            case "TRANSIT_TO_MISSION_LIST_EVENT":
            case "TRANSIT_TO_MISSION_LIST_TOTAL": {
                // An open MissionActivity switches tabs itself from the command string. Otherwise
                // the command is turned into a numeric start position for a new activity.
                if (context instanceof MissionActivity) {
                    MissionActivity activity = (MissionActivity)context;
                    activity.transitToTab(command);
                } else {
                    // Tab index passed as INTENT_KEY_START_POSITION. For example,
                    // TRANSIT_TO_MISSION_LIST_DAILY gives 2, EVENT gives 1 and TOTAL gives 3. The
                    // initial 0 stays only if none of the three matches, and the enclosing case
                    // makes that unreachable.
                    int startPosition = 0;
                    switch (command) {
                        case "TRANSIT_TO_MISSION_LIST_DAILY":
                            startPosition = 2;
                            break;
                        case "TRANSIT_TO_MISSION_LIST_EVENT":
                            startPosition = 1;
                            break;
                        case "TRANSIT_TO_MISSION_LIST_TOTAL":
                            startPosition = 3;
                            break;
                    }
                    Intent intent = new Intent(context, MissionActivity.class);
                    intent.putExtra("INTENT_KEY_START_POSITION", startPosition);
                    context.startActivity(intent);
                }
                break;
            }
            case "TRANSIT_TO_PRICE_DESCRIPTION": {
                if (!(context instanceof PriceDescriptionActivity)) {
                    Intent intent = new Intent(context, PriceDescriptionActivity.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "TRANSIT_TO_WEB_GUIDE": {
                // The web pages have no same-page guard: each command always opens a new
                // WebViewActivity with a fixed EXTRA_URL.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("EXTRA_URL", "https://help.example/n/guide");
                context.startActivity(intent);
                break;
            }
            case "TRANSIT_TO_WEB_AGREEMENT": {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("EXTRA_URL", "https://help.example/n/agreement");
                context.startActivity(intent);
                break;
            }
            case "TRANSIT_TO_WEB_NG": {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("EXTRA_URL", "https://help.example/n/ng");
                context.startActivity(intent);
                break;
            }
            case "TRANSIT_TO_WEB_PRIVACY_POLICY": {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("EXTRA_URL", "https://help.example/n/privacy-policy");
                context.startActivity(intent);
                break;
            }
        }
        // Reached by every case that ends in break, and by any string that matches no case.
        return true;
    }

    /**
     * Handles "TRANSIT_TO_MAIL_DETAIL:<id>". It fetches that user's profile asynchronously, then
     * opens MailDetailActivity for that partner. It returns true whenever the prefix matches,
     * whether the load later succeeds or fails, and false otherwise.
     */
    private static boolean handleMailDetail(String command, Context context) {
        String prefix = "TRANSIT_TO_MAIL_DETAIL:";
        if (command.startsWith(prefix)) {
            // Strips the prefix to leave the id. For example, "TRANSIT_TO_MAIL_DETAIL:42" becomes
            // "42", which parses to 42L. A non-numeric remainder throws and ends in the API error
            // dialog below.
            String userIdStr = command.replace(prefix, "");
            try {
                final long userId = Long.parseLong(userIdStr);
                // Already chatting with this partner, so it shows the toast and skips the network
                // load and the progress dialog.
                if (context instanceof MailDetailActivity && userId == ((MailDetailActivity)context).getPartnerId()) {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Precondition: context must be an Activity, and here an AppCompatActivity,
                // because of these casts. The progress dialog stays up until onLoadFinished
                // dismisses it.
                ProgressDialogs.showDownloadDialog((Activity)context, false);
                // restartLoader discards any loader already under this id, so each command starts
                // a fresh profile load rather than reusing a cached result.
                LoaderManager.getInstance((AppCompatActivity)context).restartLoader(18, null, new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult>() {
                    @NonNull
                    @Override
                    public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new UserProfileLoader(context, userId, true);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult result) {
                        // Destroys the loader first so its result is not delivered again later.
                        // The progress dialog is then dismissed for both outcomes.
                        LoaderManager.getInstance((AppCompatActivity)context).destroyLoader(loader.getId());
                        ProgressDialogs.dismissDownloadDialog();
                        // Opens the chat only when the load reports success and also returns a
                        // user. Any other result shows the network error dialog instead.
                        if (result.success && result.user != null) {
                            UserProfile user = result.user;
                            Intent intent = MailDetailActivity.createIntent(context, user, false);
                            // CLEAR_TOP finishes activities above an existing MailDetailActivity
                            // in the task, so it is reused instead of duplicated.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        } else {
                            ErrorDialogBuilder.createNetworkErrorDialog(context, null).show();
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<UserProfileLoader.UserProfileResult> loader) {
                    }
                });
            } catch (Exception e) {
                // Catches parse errors and failures while starting the load. Errors inside the
                // later callback happen outside this try and do not reach here.
                ErrorDialogBuilder.createApiErrorDialog(context, null).show();
            }
            return true;
        }

        return false;
    }

    /**
     * Handles "TRANSIT_TO_USER_DETAIL:<id>" by opening UserActivity for that id, passing startCall
     * through to its intent. It returns true whenever the prefix matches, even if parsing fails,
     * in which case nothing opens.
     */
    private static boolean handleUserDetail(String command, Context context, boolean startCall) {
        String prefix = "TRANSIT_TO_USER_DETAIL:";
        if (command.startsWith(prefix)) {
            String userIdStr = command.replace(prefix, "");
            try {
                long userId = Long.parseLong(userIdStr);
                // If the profile shown is already this user's, it shows only the toast.
                if (context instanceof UserActivity && ((UserActivity)context).getProfileUserId() == userId) {
                    Toast.makeText(context, context.getString(R.string.command_error_same_page_toast), Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent intent = UserActivity.createIntentById(context, userId, startCall);
                context.startActivity(intent);
            } catch (Exception ignore) {
            }
            return true;
        }
        return false;
    }

    /**
     * Public entry point. It returns false when the command was refused with an error dialog, and
     * true otherwise, including for strings that do not start with "TRANSIT".
     */
    public static boolean handleCommand(String command, Context context, boolean startCall) {
        // While the new-version or maintenance screen is showing, every command is refused with
        // the "unavailable" dialog.
        if (context instanceof NewVersionActivity || context instanceof MaintenanceActivity) {
            showErrorDialog(context, CommandErrorType.UNAVAILABLE);
            return false;
        }

        // Order matters: both detail prefixes also start with "TRANSIT". Checking the generic
        // prefix first would send them to handleTransit, where they match no case.
        if (command.startsWith("TRANSIT_TO_USER_DETAIL:")) {
            return handleUserDetail(command, context, startCall);
        } else if (command.startsWith("TRANSIT_TO_MAIL_DETAIL:")) {
            return handleMailDetail(command, context);
        } else if (command.startsWith("TRANSIT")) {
            return handleTransit(command, context);
        }

        // A command without a TRANSIT prefix does nothing but is still reported as handled.
        return true;
    }

    private enum CommandErrorType {
        UNAVAILABLE,
        NON_PURCHASING,
        NON_AGE_VERIFICATION,
        UNAVAILABLE_FEATURE
    }

    /**
     * Builds an ErrorDialogBuilder with the shared title and a body chosen by the error type, then
     * shows it.
     */
    private static void showErrorDialog(Context context, CommandErrorType type) {
        AlertDialog.Builder dialogBuilder = null;
        switch (type) {
            case UNAVAILABLE:
                dialogBuilder = new ErrorDialogBuilder(context,
                        context.getString(R.string.command_error_common_title),
                        context.getString(R.string.command_error_unavailable_body),
                        null);
                break;
            case NON_PURCHASING:
                dialogBuilder = new ErrorDialogBuilder(context,
                        context.getString(R.string.command_error_common_title),
                        context.getString(R.string.command_error_non_purchasing_body),
                        null);
                break;
            case NON_AGE_VERIFICATION:
                dialogBuilder = new ErrorDialogBuilder(context,
                        context.getString(R.string.command_error_common_title),
                        context.getString(R.string.command_error_non_age_verification_body),
                        null);
                break;
            case UNAVAILABLE_FEATURE:
                dialogBuilder = new ErrorDialogBuilder(context,
                        context.getString(R.string.command_error_common_title),
                        context.getString(R.string.command_error_unavailable_feature_body),
                        null);
                break;
            // Leaves the builder null and returns early, so show() is never called on null.
            default:
                return;
        }
        dialogBuilder.show();
    }
}
