/*
 * Posts the app's status-bar notifications: ordinary pushes grouped by category with one summary
 * per group, and a full-screen incoming-call notification with refuse and answer actions, plus
 * cancel helpers and storage of the hours when calls may ring. showNotification goes through
 * buildNotification, which applies the user's opt-outs, creates the category channel on Android O
 * and later, and picks the tap target; it then builds the group summary, posts the item and the
 * summary, vibrates and sets the launcher badge. showIncomingCallNotification runs a chain of
 * checks before posting under the fixed ID -1000, which isCallNotificationActive and
 * cancelCallPushById also use. The pieces share state through the "postme_pref" preferences: the
 * PUSH_ID counter, the call permission flags and hours, and the last call ID.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.api.MarkPushReadTask;
import app.model.CallPermitManager;
import app.model2.Chat;
import app.model3.CallPhoneType;
import app.util2.DateUtils;

import java.util.Date;

import jp.garlero.R;
import jp.garlero.fcm.NotificationPrefs;
import jp.garlero.fcm.NotificationPrefs.LaunchTarget;
import jp.garlero.fcm.NotificationPrefs.NotificationType;
import jp.garlero.receiver.VoipPushRefusedReceiver;
import jp.garlero.ui.activity.CallPhoneActivity;
import jp.garlero.ui.activity.NotificationLeadActivity;
import jp.garlero.ui.activity.PushCallStandbyActivity;
import jp.garlero.ui.activity.VideoCallActivity;
import jp.garlero.ui.activity.WelcomeActivity;
import jp.garlero.util.app.CustomApplication;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class PushNotifier {

  /**
   * Uses the Vibrator.vibrate(long[], int) format of alternating off and on times in milliseconds,
   * starting with off: start at once, buzz 400, pause 400, buzz 100, pause 200, buzz 100. The
   * category channels are created with vibration off, so this pattern is the only vibration for
   * ordinary pushes.
   */
  private static final long[] VIBRATE_PATTERN
      = { 0, 400, 400, 100, 200, 100 };

  /**
   * The returned string is both the channel ID and the channel name the user sees on Android O and
   * later, so changing a string makes buildNotification create a new channel instead of reusing
   * the old one. Types not listed, including unknown ones, share "その他".
   */
  public static String getCategoryName(NotificationType type) {
    switch (type) {
      case MAIL:
        return "メール";
      case CALL_REQUEST:
      case CALL_INCOMING:
        return "着信関連";
      case FAVORITE:
      case FOOTPRINT:
        return "いいね、足あと";
      case PERMISSION_REQUEST:
        return "通知権限リクエスト";
      case IMPORTANT_INFO:
        return "重要なお知らせ";
      default:
        return "その他";
    }
  }

  /**
   * 通知種別からグループキーを取得します。
   */
  public static String getGroupKey(int notificationType) {
    // Maps types to the same five groups as getNotificationId, so each group key pairs with
    // exactly one summary ID. PERMISSION_REQUEST has a channel of its own but falls into the other
    // group here.
    if (notificationType == NotificationType.MAIL.getInt())
      return "mail_group_key";
    else if (notificationType == NotificationType.FAVORITE.getInt()
        || notificationType == NotificationType.FOOTPRINT.getInt())
      return "footprint_and_favorite_group_key";
    else if (notificationType == NotificationType.CALL_INCOMING.getInt()
        || notificationType == NotificationType.CALL_REQUEST.getInt())
      return "call_relation_group_key";
    else if (notificationType == NotificationType.IMPORTANT_INFO.getInt())
      return "important_group_key";
    else
      return "other_group_key";
  }

  /**
   * メール詳細を開くPendingIntentを返します。
   *
   * @return destUserIdがnullの場合はnull
   */
  private static PendingIntent createMailDetailIntent(Context context, Long destUserId) {
    PendingIntent pendingIntent = null;
    if (destUserId == null)
      return null;
    Intent intent = new Intent(context, NotificationLeadActivity.class);
    intent.putExtra("notificationLeadType", NotificationLeadActivity.NotificationLeadType.MAIL_DETAIL);
    intent.putExtra("mailUserId", destUserId);
    int flags = getPendingIntentFlags();
    // The request code is offset per user, so mail-detail intents for different users become
    // separate PendingIntents. Extras are not part of PendingIntent matching, so a shared code
    // would let one user's intent reuse another's mailUserId.
    pendingIntent = PendingIntent.getActivity(context, destUserId.intValue() + 1000000000, intent, flags);
    return pendingIntent;
  }

  /**
   * プッシュ通知を作成します。
   *
   * @return 受信しない設定の場合はnull
   */
  private static NotificationCompat.Builder buildNotification(
      NotificationManagerCompat managerCompat,
      int notificationType,
      String message,
      String title,
      int launchType,
      Long destUserId,
      Context context) {
    // IMPORTANT_INFO skips both opt-out checks and is always built; every other type returns null
    // when pushes are off globally or for its type.
    NotificationType type = NotificationPrefs.getTypeFromCode(notificationType);

    // 重要な通知以外
    if (type != NotificationType.IMPORTANT_INFO) {

      // ユーザーが受信しない設定の場合
      if (NotificationPrefs.isPushEnabled(context) == false
          || NotificationPrefs.isNotificationTypeEnabled(context, type) == false)
        return null;
    }

    // The channel is created only when missing. Its light, no-vibration and no-sound settings are
    // fixed once it exists, so editing them here does not change channels already on a device.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel mChannel = managerCompat.getNotificationChannel(getCategoryName(type));
      if (mChannel == null) {
        mChannel = new NotificationChannel(
            getCategoryName(type),
            getCategoryName(type),
            NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.YELLOW);
        mChannel.enableVibration(false);
        mChannel.setSound(null, null);
        managerCompat.createNotificationChannel(mChannel);
      }
    }

    // メインActivityを開く
    Intent i = new Intent(Intent.ACTION_MAIN);
    i.addCategory(Intent.CATEGORY_LAUNCHER);
    i.setClassName(context.getPackageName(), WelcomeActivity.class.getName());
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        0,
        i, getPendingIntentFlags());

    // MAIL_DETAIL is the only target that changes the intent; every other launch target keeps the
    // launcher intent. A null destUserId makes createMailDetailIntent return null, and the same
    // launcher intent is built again.
    LaunchTarget launchTarget = LaunchTarget.valueOf(launchType);
    switch (launchTarget) {
      case MAIL_DETAIL:
        pendingIntent = createMailDetailIntent(context, destUserId);
        if (pendingIntent == null) {
          pendingIntent = PendingIntent.getActivity(
              context,
              0,
              i,
              getPendingIntentFlags());
        }
    }

    NotificationCompat.Builder builder;
    // The channel-ID constructor is only used from O on, where the channel above has just been
    // ensured.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new NotificationCompat.Builder(context, getCategoryName(type));
    } else {
      builder = new NotificationCompat.Builder(context);
    }
    if (title == null) {
      title = context.getString(R.string.app_name_in_app);
    }
    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
        .setBigContentTitle(title)
        .bigText(message);
    builder.setContentTitle(title)
        .setContentText(message)
        .setStyle(bigTextStyle)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setSmallIcon(R.drawable.notification_icon)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.push_icon_launcher))
        .setOngoing(false)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setGroup(getGroupKey(notificationType));

    return builder;
  }

  /**
   * From Android 12 (S) every PendingIntent must state whether it is mutable, so FLAG_IMMUTABLE is
   * returned there and 0 before. The call-screen intents OR FLAG_UPDATE_CURRENT onto this.
   */
  private static int getPendingIntentFlags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
  }

  /**
   * PushIDを取得します。
   */
  public static int getNotificationId(int notificationType) {
    // IDs 0 to 4 are used only for group summaries in showNotification. Individual posts use the
    // negated type code or the PUSH_ID counter plus 5, so a post does not replace a summary.
    if (notificationType == NotificationType.MAIL.getInt())
      return 0;
    else if (notificationType == NotificationType.FAVORITE.getInt()
        || notificationType == NotificationType.FOOTPRINT.getInt())
      return 1;
    else if (notificationType == NotificationType.CALL_INCOMING.getInt()
        || notificationType == NotificationType.CALL_REQUEST.getInt())
      return 2;
    else if (notificationType == NotificationType.IMPORTANT_INFO.getInt())
      return 3;
    else
      return 4;
  }

  /**
   * グルーピングされたPushを作成します。
   */
  private static Notification buildGroupSummary(
      int notificationType,
      Context context,
      String message,
      String title,
      int launchType,
      Long destUserId) {
    // The type is resolved only for the channel ID. No channel is created here; showNotification
    // builds the item through buildNotification first, which ensures the channel exists.
    NotificationType type = NotificationPrefs.getTypeFromCode(notificationType);

    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
        .setBigContentTitle(message)
        .bigText(title);

    // メインActivityを開く
    Intent i = new Intent(Intent.ACTION_MAIN);
    i.addCategory(Intent.CATEGORY_LAUNCHER);
    i.setClassName(context.getPackageName(), WelcomeActivity.class.getName());
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        0,
        i,
        getPendingIntentFlags());

    // Only before Android N does the summary open mail detail; from N on a tap on the summary
    // always opens the launcher screen.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      LaunchTarget launchTarget = LaunchTarget.valueOf(launchType);
      switch (launchTarget) {
        case MAIL_DETAIL:
          pendingIntent = createMailDetailIntent(context, destUserId);
          if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(
                context,
                0,
                i,
                getPendingIntentFlags());
          }
      }
    }

    // A null message falls back to the app name for the collapsed title, but the BigTextStyle
    // above was built earlier with the raw message.
    String contentTitle = message;
    if (contentTitle == null) {
      contentTitle = context.getString(R.string.app_name_in_app);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(
        context, getCategoryName(type));
    builder.setContentTitle(contentTitle)
        .setContentText(title)
        .setSmallIcon(R.drawable.ic_favorite_on)
        .setSmallIcon(R.drawable.notification_icon)
        .setStyle(bigTextStyle)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.push_icon_launcher))
        .setOngoing(false)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setGroup(getGroupKey(notificationType))
        .setGroupSummary(true);

    return builder.build();
  }

  /**
   * 応答ボタンのPendingIntentを返します。
   */
  private static PendingIntent createAnswerIntent(Context context, Chat caller) {
    Intent intent = new Intent(context, NotificationLeadActivity.class);
    intent.putExtra(
        "notificationLeadType",
        NotificationLeadActivity.NotificationLeadType.CALL_RECEIVE);
    intent.putExtra("callerInfo", caller);
    // Fixed request codes are used: -1001 for answer, -1000 for the standby screen and -1002 for
    // refuse. Each role keeps one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras
    // with the latest caller on every new call.
    return PendingIntent.getActivity(
        context,
        -1001,
        intent,
        getPendingIntentFlags() | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * 着信待受画面のPendingIntentを返します。
   */
  private static PendingIntent createStandbyIntent(Context context, Chat caller, long callStandbyTime) {
    // The standby screen receives the original standby time and the caller as extras.
    return PendingIntent.getActivity(
        context,
        -1000,
        new Intent(context, PushCallStandbyActivity.class)
            .putExtra("INTENT_KEY_PUSH_SEND_MILLI_SECONDS", callStandbyTime)
            .putExtra("INTENT_KEY_PUSH_SEND_CALLER_INFO", caller),
        getPendingIntentFlags() | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * 拒否ボタンのPendingIntentを返します。
   */
  private static PendingIntent createRefuseIntent(Context context, Chat caller) {
    // Only caller.id travels with the refuse broadcast, so caller must be non-null.
    return PendingIntent.getBroadcast(
        context,
        -1002,
        new Intent(context, VoipPushRefusedReceiver.class).putExtra("INTENT_CALL_PHONE_ID", caller.id),
        getPendingIntentFlags() | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * タイムアウトまでの残り時間を秒数で返します。
   *
   * @return タイムアウト済の場合は-1
   */
  public static long getRemainingCallSeconds(long callStandbyTime) {
    // Elapsed time in whole seconds, truncated by integer division.
    long pastFromCall = (System.currentTimeMillis() - callStandbyTime) / 1000;

    // Calls ring for at most 55 seconds. For example, standby 20,000 ms ago gives 20 elapsed and
    // 35 remaining; 56 s ago returns -1; exactly 55 s ago still returns 0.
    long startFrom = 60 - 5;

    if (pastFromCall > startFrom) {
      return -1;
    }

    // A standby time in the future counts as zero elapsed, so the full 55 seconds remain.
    if (pastFromCall < 0) {
      pastFromCall = 0;
    }
    long remainCallSeconds = startFrom - pastFromCall;
    return remainCallSeconds;
  }

  /**
   * 指定IDの通知が出力中がどうか返します。
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  public static boolean hasActiveNotification(Context context, int notificationId) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // getActiveNotifications needs API 23, which the annotation requires; a match needs both this
    // package and the exact ID.
    for (StatusBarNotification notification : manager.getActiveNotifications()) {
      if (notification.getPackageName().equals(context.getPackageName())) {
        if (notification.getId() == notificationId) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 着信用通知がステータスバーに残っているかどうか返します。
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  public static boolean isCallNotificationActive(Context context) {
    // -1000 is the ID that showIncomingCallNotification posts under and that cancelCallPushById
    // cancels.
    return hasActiveNotification(context, -1000);
  }

  /**
   * バージョンがM以上かを取得します。
   *
   * @return true: M以上
   */
  public static boolean isMarshmallowOrLater() {
    return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /**
   * PUSHをすべてクリアします。
   */
  public static void cancelAllNotifications(Context context) {
    NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
    // This also removes the incoming-call notification under -1000.
    managerCompat.cancelAll();
  }

  //region 着信PUSH

  /**
   * 着信待受を含めた着信通知を表示します。
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  public static void showIncomingCallNotification(Context context, Bitmap callerIcon, String callerInfoSerialized, long callStandbyTime) {

    //プッシュが有効化チェック
    NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
    // Each check below ends the method silently; nothing is saved, posted or marked read unless
    // every check passes.
    if (!managerCompat.areNotificationsEnabled()) {
      return;
    }

    // アプリがフォアグラウンド動作中
    if (CustomApplication.isInForeground()) {
      return;
    }

    // ログアウトもしくは通話モードの場合
    if (CallPermitManager.getInstance().hasCallId()) {
      return;
    }

    // すでにピクチャインピクチャ状態
    if (VideoCallActivity.inPictureInPicture || CallPhoneActivity.isInPipMode) {
      return;
    }

    // データチェック
    if (callerInfoSerialized == null) {
      return;
    }

    Chat caller;
    try {
      // Malformed JSON or a null parse result drops the call without notice.
      caller = Chat.fromJson(new JSONObject(callerInfoSerialized));
      if (caller == null) return;
    } catch (Exception e) {
      return;
    }

    // 電話着信の設定がOFF or ビデオ着信の設定がOFF
    SharedPreferences sharedPref = CustomApplication.appContext.getSharedPreferences(
        "postme_pref",
        Context.MODE_PRIVATE);
    // Voice calls need is_call_phone_permit and video calls need is_video_call_permit; both
    // default to false. Calls of any other type skip this check.
    if ((caller.type == CallPhoneType.CALL_PHONE_TYPE_VOICE && !sharedPref.getBoolean("is_call_phone_permit", false))
        || (caller.type == CallPhoneType.CALL_PHONE_TYPE_VIDEO && !sharedPref.getBoolean("is_video_call_permit", false))) {
      return;
    }

    // 通話待受権限 未設定
    if (!sharedPref.getBoolean("is_voip_push_permission", false)) {
      return;
    }

    // 通話待受を受付する時間帯か
    int start = NotificationPrefs.getVoipPushStartHour(context);
    int end = NotificationPrefs.getVoipPushEndHour(context);
    // When start is greater than end, the window crosses midnight and either bound may match. For
    // example, start 22 and end 6 allows hours 22, 23 and 0 to 5; start 9 and end 18 allows 9 to
    // 17. When start equals end, no hour matches.
    boolean isDateCrossingMidnight = start > end;
    int currentHour = DateUtils.getHourOfDay(new Date());
    boolean isTime =
        isDateCrossingMidnight
            ? start <= currentHour || currentHour < end
            : start <= currentHour && currentHour < end;
    if (!isTime) {
      return;
    }

    // すでにタイムアウトしている通話要求
    long remainCallSeconds = getRemainingCallSeconds(callStandbyTime);
    // A remaining time of 0 still passes and the call is posted.
    if (remainCallSeconds < 0) return;

    // 通知がすでに出力されている場合
    if (isCallNotificationActive(context)) {
      return;
    }

    String title = context.getString(R.string.app_name);
    int messageId = caller.type.isVoiceCall()
        ? R.string.voip_push_call_standby_call_text
        : R.string.voip_push_call_standby_video_text;
    String message = CustomApplication.appContext.getString(messageId, caller.userName);

    // This builds an android.resource URI for the raw ring sound, used both by the channel and by
    // the builder for pre-O devices.
    Uri soundUri =
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
            + CustomApplication.appContext.getPackageName() + "/" + R.raw.call_phone_ring_out);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is requested on every call, but createNotificationChannel keeps an existing
      // channel's importance and sound. The channel is therefore read back, and a channel the user
      // has turned off (IMPORTANCE_NONE) ends the method.
      NotificationChannel channel = new NotificationChannel("着信", "着信", NotificationManager.IMPORTANCE_HIGH);
      AudioAttributes.Builder builder = new AudioAttributes.Builder();
      builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
      builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
      AudioAttributes attributes = builder.build();
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      channel.setSound(soundUri, attributes);
      managerCompat.createNotificationChannel(channel);

      channel = managerCompat.getNotificationChannel("着信");
      if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return;
      }
    }

    NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "着信");
    notification.setSmallIcon(caller.type.isVoiceCall() ? R.drawable.ic_call_phone : R.drawable.ic_video_call);
    notification.setLargeIcon(callerIcon == null
        ? BitmapFactory.decodeResource(context.getResources(), R.drawable.push_icon_launcher)
        : callerIcon);
    notification.setContentTitle(title);
    notification.setContentText(message);
    // The notification removes itself when the ringing window ends; for example, 35 remaining
    // seconds gives a 35,000 ms timeout.
    notification.setTimeoutAfter(remainCallSeconds * 1000);
    notification.setPriority(NotificationCompat.PRIORITY_HIGH);
    notification.setCategory(NotificationCompat.CATEGORY_CALL);
    notification.setAutoCancel(true);
    notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
    notification.setSound(soundUri);
    notification.setFullScreenIntent(
        createStandbyIntent(context, caller, callStandbyTime), true);
    // Actions appear in the order they are added: refuse first, then answer.
    notification.addAction(
        0, context.getString(R.string.activity_push_call_standby_negative), createRefuseIntent(context, caller));
    notification.addAction(
        0, context.getString(R.string.activity_push_call_standby_positive), createAnswerIntent(context, caller));

    Notification n = notification.build();
    // FLAG_NO_CLEAR keeps clear-all from removing the call, and FLAG_INSISTENT repeats the sound
    // until the notification is cancelled or the notification shade is opened.
    n.flags |=
        Notification.FLAG_NO_CLEAR
            | Notification.FLAG_INSISTENT;

    // 最後に着信した通話IDを保存
    SharedPreferences.Editor editor = sharedPref.edit();
    // The call ID is saved before the notification is posted.
    editor.putLong("last_voip_push_call_phone_id", caller.id);
    editor.apply();

    managerCompat.notify(-1000, n);

    // 着信を既読にする
    MarkPushReadTask markPushReadTask = new MarkPushReadTask(PushNotifier::onPushRead, caller.id);
    markPushReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
  }

  /**
   * PUSH既読のコールバック
   */
  private static void onPushRead(MarkPushReadTask.PushReadCallback error) {
  }
  //endregion

  //region 着信止め判定用に着信許諾のフラグと時間を保存する

  /**
   * voip_pushの受付許諾と受付時間を保存します
   *
   * @param isPermit      受付許諾
   * @param beginningHour 受付開始時間
   * @param endingHour    受付終了時間
   */
  public static void setVoipPushPermission(boolean isPermit, Integer beginningHour, Integer endingHour) {
    // 着信待受許諾保存
    SharedPreferences sharedPref = CustomApplication.appContext.getSharedPreferences(
        "postme_pref",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("is_voip_push_permission", isPermit);

    // 着信待受時間保存
    if (beginningHour != null && endingHour != null) {
      // Hours are clamped to a start of 0 to 23 and an end of 1 to 24; for example, (-3, 30) is
      // stored as (0, 24), which with start below end matches every hour. If either hour is null,
      // both keys are removed.
      if (beginningHour < 0) beginningHour = 0;
      if (beginningHour > 23) beginningHour = 23;
      if (endingHour < 1) endingHour = 1;
      if (endingHour > 24) endingHour = 24;
      editor.putInt("voip_push_receive_start_hour", beginningHour);
      editor.putInt("voip_push_receive_end_hour", endingHour);
    } else {
      editor.remove("voip_push_receive_start_hour");
      editor.remove("voip_push_receive_end_hour");
    }

    editor.apply();
  }
  //endregion

  //region 着信を止めるPUSH

  /**
   * 着信PUSHをキャンセルします。
   */
  public static void cancelCallPush(Context context) {
    cancelCallPushById(context, null);
  }

  /**
   * 着信PUSHをキャンセルします。
   */
  public static void cancelCallPushById(Context context, Long callPhoneId) {
    NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
    managerCompat.cancel(-1000);

    // The cancel broadcast goes out only for a positive ID; cancelCallPush passes null, so it only
    // removes the notification.
    if (callPhoneId != null && callPhoneId > 0) {
      Intent intent = new Intent("voip_push_cancel");
      intent.putExtra("call_phone_id", callPhoneId);
      context.sendBroadcast(intent);
    }
  }
  //endregion

  /**
   * プッシュ通知を表示します。
   */
  public static void showNotification(
      int notificationType,
      String title,
      String message,
      Context context,
      Bitmap messageImage,
      boolean isLargeImage,
      int launchType,
      Long destUserId) {
    NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
    // The arguments are passed as title, message into parameters named message, title. Both the
    // item and the summary therefore show this method's message as their title and its title as
    // their text.
    NotificationCompat.Builder builder = buildNotification(
        managerCompat,
        notificationType,
        title,
        message,
        launchType,
        destUserId,
        context);
    // A null builder means the user opted out, so neither the item nor the summary is posted, and
    // there is no vibration or badge.
    if (builder == null)
      return;

    // 画像がある場合は表示
    if (messageImage != null) {
      // A large image replaces the large icon. A small image swaps the BigTextStyle set in
      // buildNotification for a BigPictureStyle.
      if (isLargeImage) {
        // 大きい画像: 画像のみ表示
        builder.setLargeIcon(messageImage);
      } else {
        // 小さい画像: BigPictureStyleで展開時に表示
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
            .bigPicture(messageImage)
            .setSummaryText(title);
        builder.setStyle(bigPictureStyle);
      }
    }

    // The summary is built after buildNotification, so on O and later its channel already exists.
    Notification groupSummary = buildGroupSummary(
        notificationType,
        context,
        message,
        title,
        launchType,
        destUserId);
    Notification n = builder.build();

    // getNotificationId returns 1 only for FAVORITE and FOOTPRINT. Those notify under minus their
    // type code, out of the summaries' reach, so each new one replaces the last of the same type.
    if (getNotificationId(notificationType) == 1) {
      // いいね、足あとに関しては1つしか通知しない
      managerCompat.notify(-notificationType, n);
    } else {
      SharedPreferences sharedPref = CustomApplication.appContext.getSharedPreferences(
          "postme_pref",
          Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();

      // The other types get a running counter from preferences, so each post gets a new ID and
      // earlier ones stay visible. The counter is never reset and just keeps counting upward; its
      // IDs start at 5, past the summaries' IDs.
      int usePushId = sharedPref.getInt("PUSH_ID", 0);
      managerCompat.notify(usePushId + 5, n);
      editor.putInt("PUSH_ID", usePushId + 1);
      editor.apply();
    }
    // The summary uses the fixed per-group ID 0 to 4, so every post replaces that group's one
    // summary.
    managerCompat.notify(getNotificationId(notificationType), groupSummary);

    // cancel stops any pattern still running from an earlier post before the new one starts; -1
    // plays the pattern once without repeating.
    if (NotificationPrefs.isVibrateEnabled(context)) {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.cancel();
      vibrator.vibrate(VIBRATE_PATTERN, -1);
    }

    // アイコン未読表示
    try {
      // The badge is set to 1, not incremented. Any exception is printed and ignored, after the
      // notifications have already been posted.
      ShortcutBadger.applyCount(context, 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
