package sydalix.michele.yesno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.widget.PopupMenu;

import com.android.vending.billing.StoreBillingService;

import org.robolectric.RuntimeEnvironment;

import remote.RemoteServer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Sets up the device's part as a phone has it, for the start command and the tests. */
public class Device {

    /** The remote server's stand-in, running while the device is set up. */
    public static RemoteServer server;

    /**
     * A device id, a microphone, external storage, the remote server (ads for this app in the US) and the store's
     * billing service with the app's products.
     */
    public static StoreBillingService setUp() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = RemoteServer.start(Map.of("yesno;US;ogury", true, "yesno;US;adwords", true));
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a2e7b1d4c60");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();

        StoreBillingService store = new StoreBillingService(app);
        store.addProduct("yn_noadv", "No advertising (Yes No)", "1.99");
        store.addProduct("yn_star_nr_3", "Three Stars (Yes No)", "0.99");
        store.addProduct("yn_star_nr_7", "Seven Stars (Yes No)", "1.99");
        store.addProduct("yn_star_nr_21", "Twenty-one Stars (Yes No)", "3.99");
        store.addProduct("yn_star_nr_infinite", "Infinite Stars (Yes No)", "6.99");
        store.addProduct("yn_star_60_medium", "A medium Star (Yes No)", "0.49");
        store.addProduct("yn_star_50_small", "A small Star (Yes No)", "0.29");
        Intent bind = new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = StoreBillingService.STORE_PACKAGE;
        info.serviceInfo.name = StoreBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(StoreBillingService.STORE_PACKAGE, StoreBillingService.class.getName()), store);
        return store;
    }

    /** A returning user: ads are on for this app (checked now), three accesses counted, no help. */
    public static void returningUser() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pref_advertising", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_ogury_adv_enabled", true)
                .putLong("pref_ogury_millis_last_check", System.currentTimeMillis()).commit();
        app.getSharedPreferences("pref_file_rules", Context.MODE_PRIVATE).edit()
                .putInt("pref_nr_access", 3).putLong("pref_last_access", System.currentTimeMillis()).commit();
        app.getSharedPreferences("yesno_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_main_show_help", false).commit();
    }

    /** Asks and answers on the main screen, back to asking, this many times. */
    public static void answer(MainActivity main, int times) {
        for (int i = 0; i < times; i++) {
            main.findViewById(R.id.imgQRG).performClick();
            run(4000);
            main.findViewById(R.id.imgQRG).performClick();
        }
    }

    /** Whether the main screen's menu offers to remove the advertising. */
    public static boolean offersNoAdvertising(MainActivity main) {
        Menu menu = new PopupMenu(main, main.findViewById(R.id.imgQRG)).getMenu();
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(4) != null;
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper over the given app time. */
    public static void run(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A private field of the app's, read for a test. */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
