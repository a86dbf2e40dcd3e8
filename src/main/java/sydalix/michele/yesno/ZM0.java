package sydalix.michele.yesno;

import android.app.Application;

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
	 * The last result of the connection check
	 */
	public static boolean isNetworkConnected;

	/**
	 * The country code that the ad configuration is asked for
	 */
	public static String country;

	/**
	 * Contains the number of application launch for current version
	 */
	public static int launchCount = 0;

	/**
	 * Contains the number of sessions for current application version
	 */
	public static int sessionCount = 0;

	/**
	 * Whether the ad configuration enables the banner ads
	 */
	public static boolean bannerAdsEnabled = false;

	/**
	 * Whether the ad configuration enables the interstitial ads
	 */
	public static boolean interstitialAdsEnabled = false;

	HashMap<TrackerId, i> trackers = new HashMap<TrackerId, i>();

	public synchronized i getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			e analytics = e.a(this);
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
