/*
 * Starts the two support-contact flows. sendInquiry opens the user's mail app with a fixed
 * recipient, a subject built from resource strings and a body that begins with blank space and
 * then lists account and device details; if no app can handle the intent, a short toast appears
 * instead. openInquiry shows a progress dialog and loads a user profile through a loader. On
 * success it opens the in-app mail screen for that user, otherwise a network error dialog.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.UserProfileLoader;

import app.model.UserSession;

import app.model2.UserProfile;

import app.dialog.ErrorDialogBuilder;

import jp.garlero.R;
import jp.garlero.ui.activity.mail.MailDetailActivity;

import app.util.ProgressDialogs;

public class InquiryMailer {
    private static Intent createInquiryIntent(Context context) {
        return createMailIntent(context, context.getString(R.string.option_inquiry_subject, context.getString(R.string.app_name)));
    }

    private static Intent createMailIntent(Context context, String title) {
        final String[] MAIL_TO = new String[] { "inquiry@support.example" };
        // ACTION_SENDTO with a bare mailto URI limits the choice to mail apps; the recipient goes
        // in EXTRA_EMAIL as an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, MAIL_TO);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        return intent;
    }

    private static String buildDeviceInfo(Context context) {
        UserSession userRepository = new UserSession();

        StringBuilder sb = new StringBuilder();
        // The leading blank lines leave room for the user's message above the details block.
        sb.append("\n\n\n\n\n");
        sb.append(context.getString(R.string.do_not_delete_this_message)+"\n");
        sb.append("＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊\n");
        sb.append(context.getString(R.string.option_inquiry_info)+ "\n");

        UserProfile profile = UserSession.getCachedUser();
        // The user id line appears only when a profile is cached; the key line is always written.
        if (profile != null) {
            sb.append("userId : " + profile.id+ "\n");
        }
        sb.append("userKey : " + userRepository.getUserToken()+ "\n");
        sb.append("os:Android(API Level) : " + Build.VERSION.SDK_INT + "\n");
        // If the version lookup fails, this prints null.
        sb.append("appVersion : " + AppVersion.getVersionName(context) + "\n");
        sb.append("device : " + Build.DEVICE);
        return sb.toString();
    }

    public static void sendInquiry(Context context) {
        String deviceInfo = buildDeviceInfo(context);
        Intent intent = createInquiryIntent(context);
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        // Without this check, startActivity would throw when no app handles the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.option_inquiry_info_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openInquiry(final AppCompatActivity activity) {
        ProgressDialogs.showDownloadDialog(activity, false);
        // restartLoader drops any earlier loader with this id and starts a fresh load, so each
        // call fetches again.
        LoaderManager.getInstance(activity).restartLoader(18, null, new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult>() {
            @NonNull
            @Override
            public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new UserProfileLoader(activity,  1L, true);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult data) {
                // Destroying the loader at once stops a cached result from being delivered again,
                // for example after a configuration change, which would reopen the screen.
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                ProgressDialogs.dismissDownloadDialog();
                if(data.success && data.user != null){
                    Intent intent = MailDetailActivity.createIntent(activity, data.user, false);
                    activity.startActivity(intent);
                }else{
                    ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<UserProfileLoader.UserProfileResult> loader) {
                //なにもしない
            }
        });
    }
}
