package sydalix.michele.yesno;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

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

	HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

	public synchronized Tracker getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.getLogger().setLogLevel(0);

			Tracker t;
			if (trackerId == TrackerId.APP_TRACKER) {
				t = analytics.newTracker("UA-XXXXXXXX-X");
			} else if (trackerId == TrackerId.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}

			t.enableExceptionReporting(true);
			// Set the App Name
			t.setAppName(getString(R.string.analytics_app_name_filter));

			trackers.put(trackerId, t);
		}

		return trackers.get(trackerId);
	}

}
