/*
 * Groups picture-in-picture helpers for calls: a preference switch (default on) combined with the
 * API level, task lookups that reach another task of the app while a call screen runs, and a brief
 * shrink of showing dialogs. shrinkDialogs sets wrap-content dialogs to zero size. One second
 * later, on the main thread, restoreDialogLayouts gives them back wrap-content size and removes
 * them from the caller's list. Both task helpers pick the first app task whose base activity is
 * neither VideoCallActivity nor CallPhoneActivity, and both do nothing below Android O.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.ui.activity.CallPhoneActivity;
import jp.garlero.ui.activity.VideoCallActivity;
import jp.garlero.util.app.CustomApplication;
import app.util2.Logger;

public class PipCallSettings {

    public static boolean isPipAvailable() {
        // Picture-in-picture needs API 26 (O) or later, so the stored flag alone is not enough.
        return isPipEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPipEnabled() {
        SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        // Defaults to true when the flag was never saved.
        return pref.getBoolean("is_enable_call_pip", true);
    }

    private static void restoreDialogLayouts(ArrayList<Dialog> shrunkDialogs, ArrayList<Dialog> dialogs) {
        for (Dialog dialog : shrunkDialogs) {
            // Dialogs that are already gone are only dropped from the tracking list. A dialog
            // whose restore throws stays in it.
            if (dialog == null || !dialog.isShowing()) {
                dialogs.remove(dialog);
                continue;
            }
            try {
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
                dialogs.remove(dialog);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    public static void bringAppTaskToFront(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            // Stops at the first matching task. A task whose info cannot be read is skipped.
            for (int i = 0; i < appTasks.size(); i++) {
                try {
                    ComponentName componentName = appTasks.get(i).getTaskInfo().baseActivity;
                    Logger.logMessage(VideoCallActivity.class.getPackage().getName());
                    Logger.logMessage(componentName.getPackageName());
                    Logger.logMessage(VideoCallActivity.class.getName());
                    // Matches tasks of this app's package whose base activity is neither of the
                    // two call screens.
                    if (componentName.getPackageName().contains("jp.garlero") && !componentName.toShortString().contains(VideoCallActivity.class.getName()) && !componentName.toShortString().contains(CallPhoneActivity.class.getName())) {
                        appTasks.get(i).moveToFront();
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    public static boolean isOreoOrOreoMr1() {
        // True only for API 26 and 27.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1;
    }

    public static void shrinkDialogs(ArrayList<Dialog> dialogs) {
        if (!dialogs.isEmpty()) {
            ArrayList<Dialog> shrunkList = new ArrayList<>();
            List<Dialog> notAlerts = new ArrayList<>();

            for (Dialog dialog : dialogs) {
                try {
                    if (dialog == null || !dialog.isShowing()) {
                        notAlerts.add(dialog);
                        continue;
                    }
                    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

                    // Only dialogs sized wrap-content in both directions are shrunk, so the
                    // restore can set exactly that back. Other sizes are left alone and stay in
                    // the list.
                    if (layoutParams.width == WindowManager.LayoutParams.WRAP_CONTENT && layoutParams.height == WindowManager.LayoutParams.WRAP_CONTENT) {
                        layoutParams.width = 0;
                        layoutParams.height = 0;
                        dialog.getWindow().setAttributes(layoutParams);
                        shrunkList.add(dialog);
                    }
                } catch (Exception ignored) {
                }
            }
            // Null or hidden dialogs are removed from the caller's list here, so the list passed
            // in is changed.
            dialogs.removeAll(notAlerts);

            if (!shrunkList.isEmpty()) {
                Handler handler = new Handler(Looper.getMainLooper());
                // The same caller list is captured and changed again after 1000 ms.
                handler.postDelayed(() -> restoreDialogLayouts(shrunkList, dialogs), 1000);
            }
        }
    }

    public static void setPipEnabled(boolean enabled) {
        SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("is_enable_call_pip", enabled);
        // apply writes in the background, but isPipEnabled sees the new value at once from the
        // in-memory preferences.
        editor.apply();
    }


    public static void startActivityInAppTask(Activity activity, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            for (int i = 0; i < appTasks.size(); i++) {
                try {
                    ComponentName componentName = appTasks.get(i).getTaskInfo().baseActivity;
                    if (componentName.getPackageName().contains("jp.garlero") && !componentName.toShortString().contains(VideoCallActivity.class.getName()) && !componentName.toShortString().contains(CallPhoneActivity.class.getName())) {
                        // Starts the intent inside the found task instead of the caller's own.
                        appTasks.get(i).startActivity(activity, intent, null);
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
