/*
 * Sends Firebase Analytics events, either by a raw event name or by an enum constant that holds a
 * string resource id. That id is resolved through the given Context each time an event is logged.
 * The bundle variant passes a Bundle of parameters along with the event. BundleKey only holds
 * resource ids for parameter keys. A null enum event is dropped without logging.
 */
package jp.garlero.util.app;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.garlero.R;

public class AnalyticsLogger {
	public enum AnalyticsEvent {
		NO_TOKEN_USER(R.string.firebase_event_no_token_user),
		CHAT_MEDIA_FAILED_GET_URL(R.string.firebase_event_chat_media_failed_get_url);

		public enum BundleKey {
			USER_ID(R.string.firebase_bundle_user_id),
			;

			public int bundleKeyStrId;
			BundleKey(int bundleKeyStrId) {
				this.bundleKeyStrId = bundleKeyStrId;
			}
		}

		private int stringResId;
		AnalyticsEvent(int stringResId) {
			this.stringResId = stringResId;
		}
		
		/**
		 * Package-private accessor, so code outside the package logs through the enum methods
		 * instead of reading the resource id itself.
		 */
		static int getStringResId(AnalyticsEvent event) {
			return event.stringResId;
		}
	}
	
	public static void logEvent(Context context, String event)
	{
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		analytics.logEvent(event, null);
	}

	public static void logEnumEvent(Context context, AnalyticsEvent event) {
		// A null event returns before Firebase is touched, so nothing is logged and no exception
		// is thrown.
		if (event == null) {
			return;
		}
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		analytics.logEvent(context.getString(AnalyticsEvent.getStringResId(event)), null);
	}

	public static void logEnumEventWithBundle(Context context, AnalyticsEvent event, Bundle logEvent) {
		if (event == null) {
			return;
		}
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		analytics.logEvent(context.getString(AnalyticsEvent.getStringResId(event)), logEvent);
	}
}
