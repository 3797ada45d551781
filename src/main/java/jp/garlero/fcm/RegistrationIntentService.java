/*
 * Fetches the current FCM registration token and, on success, sends it to the server when the
 * stored push flag is on. On Android M or later with the stored VoIP permission, it also sends the
 * VoIP receive hours. The token is saved locally only after the server reports success. The flags
 * are read straight from "postme_pref", so no Play services check is applied here.
 */
package jp.garlero.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.api.PushRegisterTask;
import app.api.UpdateVoipPermissionTask;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.Task;

import app.util.PushNotifier;

public class RegistrationIntentService extends IntentService {	
	public RegistrationIntentService() {
		super("RegIntentService");
	}

	/**
	 * getToken is asynchronous, so this method returns before the listener runs. Exceptions from
	 * getInstance are swallowed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		FirebaseMessaging instance;
		try {
			instance = FirebaseMessaging.getInstance();
			instance.getToken().addOnCompleteListener(task -> {
				onTokenTaskComplete(task);
			});
		} catch (Exception e) {
			// 取得に失敗した場合は何もしない
		}
	}
	
	/**
	 * A null or empty token stops all further work, including the VoIP update.
	 */
	private void onTokenTaskComplete(Task<String> task) {
		synchronized ("RegIntentService") {
			if (task.isSuccessful()) {
				// 成功
				String registrationToken = task.getResult();
				// FCM登録トークン取得
				if (TextUtils.isEmpty(registrationToken)) return;
				
				SharedPreferences prefs = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
				if (prefs.getBoolean("is_enable_push", true)) {
					sendTokenToServer(registrationToken);
				}
				if (PushNotifier.isMarshmallowOrLater()) {
					if (prefs.getBoolean("is_voip_push_permission", false)) {
						sendVoipSettings(registrationToken, NotificationPrefs.getVoipPushStartHour(RegistrationIntentService.this), NotificationPrefs.getVoipPushEndHour(RegistrationIntentService.this));
					}
				}
			}
		}
	}
	
	/**
	 * No-op callback, so the result of the VoIP update is not acted on.
	 */
	private static void ignoreCallback(UpdateVoipPermissionTask.UpdateVoipPermissionResult result) {
	}
	
	private void sendTokenToServer(String token) {
		new PushRegisterTask(this, token, new PushRegisterTask.UpdatePushIdCallback() {
			@Override
			public void onResult(PushRegisterTask.UpdatePushIdResult result) {
				if (result.success) {
					NotificationPrefs.saveRegistrationToken(RegistrationIntentService.this, token);
				}
			}
		}).execute();
	}
	
	// 音声着信の受信設定をサーバに送信する
	private void sendVoipSettings(String token, int startHour, int endHour) {
		// The start and end hours come from NotificationPrefs, with defaults 10 and 19.
		new UpdateVoipPermissionTask(RegistrationIntentService::ignoreCallback, true, token, startHour, endHour).execute();
	}
}
