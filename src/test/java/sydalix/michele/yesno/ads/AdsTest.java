/*
 * Exercises the app's advertising side against the RemoteServer held in Device.server. It covers
 * the network check, the per-country ad configuration with its ten-hour cache and polling, and the
 * access counter gating ads and the rating prompt. It also covers the location lookup that yields
 * the country. Every test starts with ZM0.country set to "US". Checker and monitor results land in
 * the shared results list, so tests clear it before a check and wait with Device.waitFor until an
 * entry or flag appears.
 */
package sydalix.michele.yesno.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sydalix.michele.yesno.Device;
import sydalix.michele.yesno.MainActivity;
import sydalix.michele.yesno.NetworkMonitor;
import sydalix.michele.yesno.R;
import sydalix.michele.yesno.ZM0;
import remote.RemoteServer;
import sydalix.michele.yesno.sound.SoundsConfig;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;
    /**
     * Filled by the NetworkMonitor and AdvertisingChecker listeners; cleared or drained by the
     * tests.
     */
    private final List<Boolean> results = new ArrayList<Boolean>();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        ShadowLog.clear();
        app = RuntimeEnvironment.getApplication();
        // Tests can change the country, so it is put back to US before each one.
        ZM0.country = "US";
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private NetworkInfo offline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The previous network is returned so a test can restore it, as
        // offlineOrOnErrorTheCheckerPollsAgain does.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return network;
    }

    /** The device's geocoder, answering the country set here. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static and empty by default; only the test whose Config names this shadow reads it.
         */
        static List<Address> answer = List.of();

        /**
         * Stands in for Geocoder.getFromLocation and returns the set answer whatever the
         * coordinates.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private boolean logged(String tag, String text) {
        // Unlike the main screen tests' logged(), this matches any substring of the message.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private boolean connectionCheck() throws Exception {
        // A fresh monitor per call, so one check cannot reuse another's state.
        NetworkMonitor monitor = new NetworkMonitor(app);
        monitor.setListener(results::add);
        monitor.startCheck();
        Device.waitFor(() -> !results.isEmpty());
        // Removing the first entry keeps consecutive checks from reading an earlier result.
        return results.remove(0);
    }

    @Test
    public void connectionCheckAsksTheServer() throws Exception {
        assertTrue(connectionCheck());
        Device.server.stop();
        assertFalse(connectionCheck());
        // a server that never answers fails the check once its timeout has passed
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections into its backlog but never reads or answers them.
            System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
            assertFalse(connectionCheck());
        }
        offline();
        assertFalse(connectionCheck());
    }

    private AdvertisingChecker checker(String country) {
        // The checker is created for the Ogury network.
        AdvertisingChecker checker = new AdvertisingChecker(app, "yesno", AdvertisingChecker.AdNetwork.OGURY);
        checker.setStateListener((enabled, fromCache) -> results.add(enabled));
        // The resolver ignores its input and always gives the fixed country.
        checker.setCountryResolver(c -> country);
        return checker;
    }

    @Test
    public void adConfigurationIsAskedStoredAndCachedForTenHours() throws Exception {
        AdvertisingChecker checker = checker("US");
        // true means a request was started; its result arrives later through the listener.
        assertTrue(checker.checkAds());
        Device.waitFor(() -> !results.isEmpty());
        assertTrue(checker.isAdsEnabled());
        assertTrue(prefs("pref_advertising").getBoolean("pref_ogury_adv_enabled", false));
        long checked = prefs("pref_advertising").getLong("pref_ogury_millis_last_check", 0);
        // The stored check time must be from this run, within the last minute.
        assertTrue(System.currentTimeMillis() - checked < 60000);

        AdvertisingChecker french = checker("FR");
        // The cache is still fresh, so the FR checker starts no request and reports the cached US
        // value.
        assertFalse(french.checkAds());
        assertTrue(french.isAdsEnabled());

        // Backdating the check by ten hours and a second makes the cache stale, so the next call
        // asks for FR.
        prefs("pref_advertising").edit().putLong("pref_ogury_millis_last_check", checked - 10 * 3600 * 1000 - 1000).commit();
        results.clear();
        assertTrue(french.checkAds());
        Device.waitFor(() -> !results.isEmpty());
        assertFalse(french.isAdsEnabled());
    }

    @Test
    public void offlineOrOnErrorTheCheckerPollsAgain() throws Exception {
        NetworkInfo network = offline();
        AdvertisingChecker checker = checker("US");
        // With no network no request starts, so checkAds returns false.
        assertFalse(checker.checkAds());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        results.clear();
        // Over two seconds of running lets the polling retry once the network is back.
        Device.run(2100);
        Device.waitFor(() -> checker.isAdsEnabled());
        assertTrue(checker.isAdsEnabled());
        // Polling is stopped so it does not run on into the failing part below.
        checker.stopPolling();

        Device.server.stop();
        ShadowLog.clear();
        // Clearing the cache forces the new checker to ask the stopped server.
        prefs("pref_advertising").edit().clear().commit();
        AdvertisingChecker failing = checker("US");
        results.clear();
        assertTrue(failing.checkAds());
        Device.waitFor(() -> !results.isEmpty());
        assertFalse(failing.isAdsEnabled());
        // The failed request is expected to leave a HANDLER log containing Run.
        assertTrue(logged("HANDLER", "Run"));
        // the polled request fails too; polling goes on until the server is back
        Device.waitFor(() -> isIdle(failing));
        // The restarted server answers true for this app, US and Ogury.
        Device.server = RemoteServer.start(Map.of("yesno;US;ogury", true));
        Device.run(2100);
        Device.waitFor(() -> failing.isAdsEnabled());
        assertTrue(failing.isAdsEnabled());
    }

    private static boolean isIdle(AdvertisingChecker checker) {
        try {
            // Wraps Device.field's checked exception in an AssertionError so the call can sit
            // inside a waitFor lambda.
            return Device.field(checker, "state").equals(checker.STATE_IDLE);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainAndSoundsScreensFollowTheConfiguration() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Launching the main screen runs the check that sets the interstitial flag.
        Device.waitFor(() -> ZM0.interstitialAdsEnabled);
        assertTrue(ZM0.interstitialAdsEnabled);

        SoundsConfig sounds = Robolectric.buildActivity(SoundsConfig.class).setup().get();
        Device.waitFor(() -> ZM0.bannerAdsEnabled);
        // The first sounds screen was built before the banner flag turned true, so a second one is
        // built to show the ads.
        sounds = Robolectric.buildActivity(SoundsConfig.class).setup().get();
        assertEquals(View.VISIBLE, sounds.findViewById(R.id.snd_btn_buy).getVisibility());
        assertEquals("Advertisement", ((TextView) sounds.findViewById(R.id.adView)).getText().toString());

        // Once the no-advertising preference is set, the buy button is hidden and the ad text is
        // empty.
        prefs("yesno_preferences").edit().putBoolean("pref_no_advertising", true).commit();
        sounds = Robolectric.buildActivity(SoundsConfig.class).setup().get();
        assertEquals(View.GONE, sounds.findViewById(R.id.snd_btn_buy).getVisibility());
        assertEquals("", ((TextView) sounds.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void interstitialFollowsTheAnswerCountAndItsOutcomeIsLogged() throws Exception {
        Device.returningUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.answer(main, 1);
        Device.run(3500);
        // No interstitial is scheduled after the first answer call; one is after the second.
        assertFalse(logged("ADV", "Show Adv Ogury - Scheduled"));
        Device.answer(main, 2);
        Device.run(3500);
        assertTrue(logged("ADV", "Show Adv Ogury - Scheduled"));
        // The interstitial's outcome is logged as Not Found.
        assertTrue(logged("Analytics", "&el=Not Found"));
    }

    @Test
    public void accessesCountOncePerTenHoursAndAdsComeFromTheThird() {
        // A last access eleven hours ago means the next recorded access counts.
        prefs("pref_file_rules").edit().putInt("pref_nr_access", 1)
                .putLong("pref_last_access", System.currentTimeMillis() - 11 * 3600 * 1000).commit();
        AccessCounter counter = new AccessCounter(app);
        counter.setCondition(() -> true);
        counter.recordAccess();
        // The second access falls within ten hours of the first, so the count stays at 2.
        counter.recordAccess();
        assertEquals(2, counter.getAccessCount());
        // Two accesses stay below the three needed, even with the condition met.
        assertFalse(counter.shouldShow());

        // Backdating again lets the new counter count a third access.
        prefs("pref_file_rules").edit().putLong("pref_last_access", System.currentTimeMillis() - 11 * 3600 * 1000).commit();
        counter = new AccessCounter(app);
        counter.recordAccess();
        assertEquals(3, counter.getAccessCount());
        // A new counter is built without setCondition, so shouldShow stays false even at three
        // accesses.
        assertFalse(counter.shouldShow());
        counter.setCondition(() -> true);
        assertTrue(counter.shouldShow());
        // Raising the minimum to 4 shuts the ad off again at three accesses.
        counter.setThresholds(new AccessCounter.Thresholds() {
            @Override
            public int adjustMinAccessCount(int minAccessCount) {
                return 4;
            }

            @Override
            public int adjustMinHours(int minHours) {
                return minHours;
            }
        });
        assertFalse(counter.shouldShow());
    }

    @Test
    public void showAdvertisingFlagsInOrder() throws Exception {
        Device.returningUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> ZM0.isNetworkConnected);
        Device.answer(main, 3);
        // With interstitial ads enabled, the no-advertising offer is shown.
        assertTrue(Device.offersNoAdvertising(main));
        SharedPreferences settings = prefs("yesno_preferences");

        ZM0.interstitialAdsEnabled = false;
        assertFalse(Device.offersNoAdvertising(main));
        // A buyer with no free stars left is offered it again.
        settings.edit().putBoolean("pref_has_already_bought", true).putInt("pref_nr_free_stars", 0).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.answer(main, 3);
        // The flag is set to false again after the relaunch, right before the check.
        ZM0.interstitialAdsEnabled = false;
        assertTrue(Device.offersNoAdvertising(main));
        // Free stars left, infinite stars or the no-advertising preference each hide the offer.
        settings.edit().putInt("pref_nr_free_stars", 2).commit();
        assertFalse(Device.offersNoAdvertising(main));
        settings.edit().putInt("pref_nr_free_stars", 0).putBoolean("pref_has_infinite_stars", true).commit();
        assertFalse(Device.offersNoAdvertising(main));
        settings.edit().putBoolean("pref_has_infinite_stars", false).putBoolean("pref_no_advertising", true).commit();
        assertFalse(Device.offersNoAdvertising(main));
    }

    @Test
    public void ratingPromptAfterEnoughAccesses() {
        // Help is turned off so the rating prompt is the latest dialog.
        prefs("yesno_preferences").edit().putBoolean("pref_main_show_help", false).commit();
        // The stored count of 4 becomes 5 on launch, the number shown in the prompt.
        prefs("pref_file_rating").edit().putInt("pref_nr_access", 4)
                .putLong("pref_last_access", System.currentTimeMillis() - 11 * 3600 * 1000).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have used this app 5 times. Would you like to rate it?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.run(10);
        // Skipping stores 2 in pref_nr_can_ask_rating and logs Rating Skipped.
        assertEquals(2, prefs("pref_file_rating").getInt("pref_nr_can_ask_rating", 0));
        assertTrue(logged("Analytics", "&ea=Rating Skipped"));

        // Resetting the shadow makes assertNull see only dialogs from the next launch.
        ShadowAlertDialog.reset();
        prefs("pref_file_rating").edit().putInt("pref_nr_access", 8)
                .putLong("pref_last_access", System.currentTimeMillis() - 11 * 3600 * 1000).commit();
        // With the count stored at 8, the next launch shows no prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second backdated launch counts one more access and brings the prompt back.
        prefs("pref_file_rating").edit().putLong("pref_last_access", System.currentTimeMillis() - 11 * 3600 * 1000).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run(10);
        Intent store = shadowOf(main).getNextStartedActivity();
        // Other started intents are skipped until the store link's ACTION_VIEW appears.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("market://details?id=sydalix.michele.yesno", store.getDataString());
        assertTrue(prefs("pref_file_rating").getBoolean("pref_has_given_rating", false));
    }

    @Test
    public void locationPermissionIsAskedOnceThenRationaleOrDontAsk() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The location permission, code 30, is requested at launch.
        assertEquals(30, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // A denial while a rationale is due shows the location rationale dialog.
        main.onRequestPermissionsResult(30, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.perm_location_rationale), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // A denial with no rationale due stores that the app must not ask again.
        main.onRequestPermissionsResult(30, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs("yesno_preferences").getBoolean("pref_permission_locating_can_ask", true));
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void grantedLocationGivesTheCountryOfTheAdConfiguration() throws Exception {
        // Location is granted, but every provider is switched off first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        List<String> countries = new ArrayList<String>();
        // The activity is built without setup and only serves as the helper's context.
        LocationHelper noProvider = new LocationHelper(Robolectric.buildActivity(Activity.class).get());
        noProvider.setListener(new LocationHelper.LocationCallback() {
            @Override
            public void onLocationResolved(String iso2) {
                countries.add(iso2);
            }

            @Override
            public boolean hasPermission() {
                return true;
            }
        });
        noProvider.start();
        // With no provider enabled, the helper reports US, exactly once and before start()
        // returns.
        assertEquals(List.of("US"), countries);

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location paris = new Location(LocationManager.NETWORK_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        // The network provider is enabled with a last known position in Paris, which the shadow
        // geocoder turns into an FR address.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, paris);
        Address address = new Address(Locale.FRANCE);
        address.setCountryCode("FR");
        CountryGeocoder.answer = List.of(address);

        // Launching the main screen resolves FR, sets ZM0.country and stores it in pref_location.
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.waitFor(() -> "FR".equals(ZM0.country));
        assertEquals("FR", ZM0.country);
        assertEquals("FR", prefs("pref_location").getString("pref_location_iso2", ""));

        results.clear();
        // An AdWords checker for FR is expected to find ads disabled.
        AdvertisingChecker checker = new AdvertisingChecker(app, "yesno", AdvertisingChecker.AdNetwork.ADWORDS);
        checker.setStateListener((enabled, fromCache) -> results.add(enabled));
        checker.setCountryResolver(c -> ZM0.country);
        assertTrue(checker.checkAds());
        Device.waitFor(() -> !results.isEmpty());
        assertFalse(checker.isAdsEnabled());
    }
}
