/*
 * Receives push data messages, turns the string fields of the data map into a notification type,
 * text, link value, user id and attached data, and either handles an incoming-call cancel or shows
 * a notification through PushNotifier. When image pushes are allowed and a non-empty image_url is
 * present, showNotificationWithImage first asks loadBitmap for a cached bitmap (memory, then two
 * file caches) and otherwise downloads the image, storing a decoded result in both DiskImageCache
 * and BitmapCache under the same key. A failed download or decode still shows the notification,
 * with a null bitmap. A token refresh starts RegistrationIntentService, but only below Android O.
 */
package jp.garlero.fcm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.garlero.fcm.NotificationPrefs.NotificationType;
import jp.garlero.util.app.CustomApplication;

import app.util.AppConfig;
import app.util.BitmapCache;
import app.util.FileWriter;
import app.util.ImageFileUtil;
import app.util.PushNotifier;
import app.util.DiskImageCache;

import app.util2.Logger;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * The cache key comes from the URL, and the same key is used both to read and to write, so a
	 * second message with the same image_url is served from loadBitmap without a network request.
	 */
	private void showNotificationWithImage(final int type, final String message, final String imageUrl, final boolean isUseImageForLargeIcon, final int studentId, final Long userId, final String attachedData, final long when) {
		HttpURLConnection httpConnection = null;
		String key = null;
		Bitmap bitmap = null;
		try {
			key = FileWriter.toCacheKey(imageUrl);
			bitmap = loadBitmap(key);
			if (bitmap != null) {
				// キャッシュからロード成功
				showNotification(type, message, bitmap, isUseImageForLargeIcon, studentId, userId, attachedData, when);
			} else {
				// Webから取得
				URL url = new URL(imageUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				// Read timeout is 10 seconds and connect timeout 20 seconds, so a slow server can
				// delay the notification by up to about 30 seconds.
				httpConnection.setReadTimeout(10000);
				httpConnection.setConnectTimeout(20000);
				httpConnection.setRequestMethod("GET");
				// Redirects are not followed, so a 3xx reply is treated like any other non-200
				// status.
				httpConnection.setInstanceFollowRedirects(false);
				httpConnection.setRequestProperty("Accept-Language", "jp");
				httpConnection.connect();
				int responseCode = httpConnection.getResponseCode();
				
				// Any status other than 200 shows the notification without an image and returns
				// before the body is read.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					// 画像無しで通知
					httpConnection.disconnect();
					showNotification(type, message, null, isUseImageForLargeIcon, studentId, userId, attachedData, when);
					return;
				}
				
				// The stream is closed by try-with-resources. decodeStream returns null for data
				// it cannot decode, and then nothing is cached and the notification is shown with
				// a null bitmap.
				try (InputStream is = httpConnection.getInputStream()) {
					bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null && key != null) {
						DiskImageCache.putBitmap(key, bitmap);
						BitmapCache.putBitmap(key, bitmap);
					}
				} catch (IOException e) {
					Logger.logException(e);
				}
				httpConnection.disconnect();
				showNotification(type, message, bitmap, isUseImageForLargeIcon, studentId, userId, attachedData, when);
			}
		} catch (Exception e) {
			Logger.logException(e);
			if (httpConnection != null) httpConnection.disconnect();
			showNotification(type, message, bitmap, isUseImageForLargeIcon, studentId, userId, attachedData, when);
		}
	}
	
	/**
	 * Lookup order: memory cache, then ImageFileUtil file, then DiskImageCache file. A hit from either
	 * file is put into BitmapCache so the next lookup stops at memory.
	 */
	private Bitmap loadBitmap(String key) {
		Bitmap bitmap = null;
		bitmap = BitmapCache.getBitmap(key);
		if (bitmap != null) {
			// キャッシュからロード成功
			return bitmap;
		}
		bitmap = ImageFileUtil.loadImage(key);
		if (bitmap != null) {
			// ローカルファイルからロード成功
			BitmapCache.putBitmap(key, bitmap);
			return bitmap;
		}
		bitmap = DiskImageCache.loadBitmap(key);
		if (bitmap != null) {
			// ファイルロード成功
			BitmapCache.putBitmap(key, bitmap);
			return bitmap;
		}
		return null;
	}
	
	/**
	 * Always shows the regular notification first. On Android M or later, for type CALL_INCOMING
	 * (code 5) with the VoIP flag on, it also shows the incoming-call notification with the same
	 * bitmap and sent time.
	 */
	private void showNotification(int type, String message, Bitmap bitmap, boolean isUseImageForLargeIcon, int studentId, Long userId, String attachedData, long when) {
		Context context = getApplicationContext();
		PushNotifier.showNotification(type, message, null, context, bitmap, isUseImageForLargeIcon, studentId, userId);
		// 着信通知
		if (PushNotifier.isMarshmallowOrLater() && type == NotificationType.CALL_INCOMING.getInt() && AppConfig.flags.isVoipPushEnabled()) {
			PushNotifier.showIncomingCallNotification(context, bitmap, attachedData, when);
		}
	}

	/**
	 * Each field is parsed on its own. A bad value is logged and leaves its default, so type "abc"
	 * stays -1, which equals OTHER's code, while the remaining fields are still read.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		int type = -1;
		String message;
		boolean isUseImageForLargeIcon;
		int studentId = -1;
		Long userId = null;
		String attachedData = null;

		Map<String, String> data = remoteMessage.getData();
		// メッセージタイプ
		if (data.containsKey("type")) {
			try {
				type = Integer.parseInt(String.valueOf(data.get("type")));
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		
		// テキストメッセージ
		message = data.get("message");
		// リンク種別
		if (data.containsKey("link_type")) {
			try {
				// The link_type value is parsed into studentId, which keeps -1 when absent or not
				// an integer.
				studentId = Integer.parseInt(String.valueOf(data.get("link_type")));
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		// ユーザーID
		if (data.containsKey("user_id")) {
			try {
				userId = Long.parseLong(String.valueOf(data.get("user_id")));
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		// 追加データ
		if (data.containsKey("attached_data")) {
			try {
				attachedData = String.valueOf(data.get("attached_data"));
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		
		boolean isPushWithImageEnabled = NotificationPrefs.isPushWithImageEnabled(this);
		// The sender's sent time in milliseconds, passed on to the incoming-call notification.
		long when = remoteMessage.getSentTime();
		// Cancel messages (code 10) never show a notification. The call notification is cancelled
		// only when call_phone_id equals the stored last call id (default 0). The
		// "voip_push_cancel" broadcast is sent whether or not it matched. Missing or malformed
		// JSON ends handling silently.
		if (type == NotificationType.VOIP_PUSH_CANCEL.getInt()) {
			// notification表示せずcancel処理をする
			if (attachedData == null) return;
			try {
				JSONObject obj = new JSONObject(attachedData);
				long callPhoneId = obj.getLong("call_phone_id");
				long lastCallPhoneId = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
						.getLong("last_voip_push_call_phone_id", 0L);
				if (callPhoneId == lastCallPhoneId) {
					// cancel対象の着信とマッチする場合はnotificationをキャンセル
					PushNotifier.cancelCallPush(CustomApplication.appContext);
				}
				Intent intent = new Intent("voip_push_cancel");
				intent.putExtra("call_phone_id", callPhoneId);
				sendBroadcast(intent);
			} catch (Exception ignore) {}
			return;
		} else if (!isPushWithImageEnabled) {
			// 画像無しプッシュ
			isUseImageForLargeIcon = true;
			showNotification(type, message, null, isUseImageForLargeIcon, studentId, userId, attachedData, when);
			return;
		}
		
		isUseImageForLargeIcon = true;
		if (data.containsKey("is_use_image_for_large_icon")) {
			try {
				String param = String.valueOf(data.get("is_use_image_for_large_icon"));
				// "0" gives false and "1" gives true. Any other string goes through
				// Boolean.valueOf, which is true only for "true" in any case, so "yes" gives
				// false.
				isUseImageForLargeIcon = param.equals("0") ? false : param.equals("1") ? true : Boolean.valueOf(param);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		
		// A missing or empty image_url falls through to the imageless notification at the end.
		if (data.containsKey("image_url")) {
			// 画像URLが存在する場合
			try {
				String imageUrl = String.valueOf(data.get("image_url"));
				if (!imageUrl.isEmpty()) {
					// 通知表示
					showNotificationWithImage(type, message, imageUrl, isUseImageForLargeIcon, studentId, userId, attachedData, when);
					return;
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		showNotification(type, message, null, isUseImageForLargeIcon, studentId, userId, attachedData, when);
	}
	
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Intent intent = new Intent(this, RegistrationIntentService.class);
		// On API 26 and later no service is started here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			startService(intent);
		}
	}
}
