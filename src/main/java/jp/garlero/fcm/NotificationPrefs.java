/*
 * Static helpers that read and write push settings in the private "postme_pref" SharedPreferences
 * file, combined with AppConfig feature flags and Google Play services availability. Every isX
 * getter requires Play services to report success in addition to its stored flag. All flags
 * default to enabled except the VoIP permission, which defaults to false. Two enums map integer
 * codes to named values. NotificationType codes match the "type" field parsed by
 * MyFirebaseMessagingService and select both a feature flag and a per-type preference key.
 */
package jp.garlero.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesUtil;

import app.util.AppConfig;

/**
 * プッシュ通知に関する設定の保存/取得の共通処理.
 * アプリ内設定とGoogle Play開発者サービスの利用可否を合わせて判断します
 */
public class NotificationPrefs {
	/**
	 * valueOf(int) scans every constant and returns NOT_DEFINED for an unknown code, so valueOf(2)
	 * gives NOT_DEFINED. It overloads, and does not replace, the built-in valueOf(String).
	 */
	public enum LaunchTarget {
		NOT_DEFINED(-1),
		MAIL_DETAIL(1);
		
		private final int code;
		private LaunchTarget(int code) {
			this.code = code;
		}
		
		public static LaunchTarget valueOf(int value) {
			for (LaunchTarget type : LaunchTarget.values()) {
				if (value == type.code) return type;
			}
			return NOT_DEFINED;
		}
	}
	
	public enum NotificationType {
		MAIL(1),
		FAVORITE(2),
		FOOTPRINT(3),
		CALL_REQUEST(4),
		CALL_INCOMING(5),
		IMPORTANT_INFO(7),
		VOIP_PUSH_CANCEL(10),
		OTHER(-1),
		PERMISSION_REQUEST(-100);
		
		private final int code;
		NotificationType(int code) {
			this.code = code;
		}
		
		public int getInt() {
			return this.code;
		}
		
		/**
		 * MAIL, FAVORITE and CALL_REQUEST depend on the message flag alone. CALL_INCOMING also
		 * needs the VoIP flag. Every other constant is always enabled.
		 */
		public boolean isFeatureEnabled() {
			switch (this) {
			case MAIL:
				return AppConfig.flags.isMessageEnabled();
			case FAVORITE:
				return AppConfig.flags.isMessageEnabled();
			case FOOTPRINT:
				return AppConfig.flags.isFootprintEnabled();
			case CALL_REQUEST:
				return AppConfig.flags.isMessageEnabled();
			case CALL_INCOMING:
				return AppConfig.flags.isMessageEnabled() && AppConfig.flags.isVoipPushEnabled();
			default:
				return true;
			}
		}
	}

	/**
	 * A result of 0 is the Play services success code. Any other status makes the isX getters
	 * return false.
	 */
	private static boolean isPlayServicesAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
	}

	/**
	 * Codes not listed, including PERMISSION_REQUEST's -100, map to OTHER, so
	 * getTypeFromCode(-100) returns OTHER.
	 */
	public static NotificationType getTypeFromCode(int code) {
		if (code == NotificationType.MAIL.getInt()) {
			return NotificationType.MAIL;
		} else if (code == NotificationType.FAVORITE.getInt()) {
			return NotificationType.FAVORITE;
		} else if(code == NotificationType.FOOTPRINT.getInt()) {
			return NotificationType.FOOTPRINT;
		} else if (code == NotificationType.CALL_REQUEST.getInt()) {
			return NotificationType.CALL_REQUEST;
		} else if(code ==NotificationType.CALL_INCOMING.getInt()) {
			return NotificationType.CALL_INCOMING;
		} else if (code == NotificationType.VOIP_PUSH_CANCEL.getInt()) {
			return NotificationType.VOIP_PUSH_CANCEL;
		} else if (code == NotificationType.IMPORTANT_INFO.getInt()) {
			return NotificationType.IMPORTANT_INFO;
		}
		return NotificationType.OTHER;
	}
	
	/**
	 * Only MAIL, FAVORITE and FOOTPRINT have their own keys. All other types share
	 * "is_enable_push_other", so setTypeEnabled on CALL_REQUEST also changes the stored value for
	 * CALL_INCOMING.
	 */
	public static String getPrefKey(NotificationType type) {
		switch (type) {
		case MAIL: return "is_enable_push_mail";
		case FAVORITE: return "is_enable_push_favorite";
		case FOOTPRINT: return "is_enable_push_footprint";
		default: return "is_enable_push_other";
		}
	}
	
	/**
	 * The stored hour is returned as is, with no range check. Defaults are 19 for the end hour and
	 * 10 for the start hour.
	 */
	public static int getVoipPushEndHour(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		return prefs.getInt("voip_push_receive_end_hour", 19);
	}
	
	public static int getVoipPushStartHour(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		return prefs.getInt("voip_push_receive_start_hour", 10);
	}
	
	public static boolean isPushEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		return prefs.getBoolean("is_enable_push", true) && isPlayServicesAvailable(context);
	}
	
	/**
	 * True only when the per-type key (default true), the type's feature flag and Play services
	 * availability all hold.
	 */
	public static boolean isNotificationTypeEnabled(Context context, NotificationType type) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		return prefs.getBoolean(getPrefKey(type), true) && type.isFeatureEnabled() && isPlayServicesAvailable(context);
	}
	
	public static boolean isPushWithImageEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		return prefs.getBoolean("is_enable_push_with_image", true) && isPlayServicesAvailable(context);
	}
	
	public static boolean isVibrateEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		return prefs.getBoolean("is_enable_vibrate", true) && isPlayServicesAvailable(context);
	}
	
	/**
	 * Unlike the other flags this defaults to false, so VoIP pushes need an explicit stored
	 * permission.
	 */
	public static boolean isVoipPushPermitted(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		return prefs.getBoolean("is_voip_push_permission", false) && isPlayServicesAvailable(context);
	}
	
	public static void clearRegistrationToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("last_send_gcm_reg_token").apply();
		editor.commit();
	}
	
	/**
	 * RegistrationIntentService calls this only after the server reports success, so the stored
	 * value is the last token the server accepted.
	 */
	public static void saveRegistrationToken(Context context, String token) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_send_gcm_reg_token", token).apply();
		editor.commit();
	}
	
	public static void setPushEnabled(Context context, boolean isEnabled) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_enable_push", isEnabled);
		editor.commit();
	}
	
	public static void setTypeEnabled(Context context, NotificationType type, boolean isEnabled) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getPrefKey(type), isEnabled);
		editor.commit();
	}
	
	/**
	 * This setter writes only through apply, which is asynchronous. The other setters call commit,
	 * which writes synchronously.
	 */
	public static void setPushWithImageEnabled(Context context, boolean isEnabled) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_enable_push_with_image", isEnabled).apply();
	}
	
	public static void setVibrateEnabled(Context context, boolean isEnabled) {
		SharedPreferences prefs = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_enable_vibrate", isEnabled);
		editor.commit();
	}
}
