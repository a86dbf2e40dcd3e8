package sydalix.michele.yesno;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.a.e;
import com.google.android.gms.a.i;

import java.util.HashMap;

public class ZM0 extends Application {

	public enum TrackerId {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Used to check if is the first application launch
	 */
	public static boolean isFirstLaunch;

	/**
	 * Contains the last application version
	 */
	public static String lastVersion;

	/**
	 * Contains the number of application launch for current version
	 */
	public static int launchCount = 0;

	/**
	 * Contains the number of sessions for current application version
	 */
	public static int sessionCount = 0;

	/**
	 * Used to check if is enabled tracking ready
	 */
	public static boolean isTrackingReady = false;

	/**
	 * Used to check if is sent event of opt out for analytics monitoring
	 */
	public static boolean isOptedOut = false;

	HashMap<TrackerId, i> trackers = new HashMap<TrackerId, i>();

	public synchronized i getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			e analytics = e.a((Context) this);
			analytics.f().a(0);

			i t;
			if (trackerId == TrackerId.APP_TRACKER) {
				t = analytics.a("UA-XXXXXXXX-X");
			} else if (trackerId == TrackerId.GLOBAL_TRACKER) {
				t = analytics.a(R.xml.global_tracker);
			} else {
				t = analytics.a(R.xml.ecommerce_tracker);
			}

			t.c(true);
			// Set the App Name
			t.b(getString(R.string.analytics_app_name_filter));

			trackers.put(trackerId, t);
		}

		return trackers.get(trackerId);
	}

}
