/*
 * Tests, under Robolectric, the screen that sells the removal of ads. The main screen's menu offer
 * starts it, an unpaid store answer cancels it, a paid answer without a valid signature is
 * refused, and an added item sets the preference that ends the offer. Robolectric only records the
 * screen's intent sender request. So each test feeds the store's scripted answer to
 * onActivityResult by hand. It then reads the outcome from the latest alert, the
 * 'yesno_preferences' file and the 'Analytics' log tag.
 */
package sydalix.michele.yesno.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.android.vending.billing.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sydalix.michele.yesno.Device;
import sydalix.michele.yesno.MainActivity;
import sydalix.michele.yesno.NoAdvertisingBuy;
import sydalix.michele.yesno.R;
import sydalix.michele.yesno.ZM0;

@RunWith(RobolectricTestRunner.class)
public class NoAdvertisingBuyTest {
    private StoreBillingService store;

    @Before
    public void setUp() throws Exception {
        store = Device.setUp();
        // Cleared after Device.setUp so its log lines stay out of the Analytics check.
        ShadowLog.clear();
        Device.returningUser();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("yesno_preferences", Context.MODE_PRIVATE);
    }

    /** The main screen after three answers, with the connection check done. */
    private MainActivity mainAfterThreeAnswers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> ZM0.isNetworkConnected);
        Device.answer(main, 3);
        return main;
    }

    private NoAdvertisingBuy openPurchase(Intent intent) throws Exception {
        NoAdvertisingBuy buy = Robolectric.buildActivity(NoAdvertisingBuy.class, intent).setup().get();
        // The request may come after setup returns; the assertion after the wait fails with a
        // clear reason if none was made.
        Device.waitFor(() -> shadowOf(buy).getLastIntentSenderRequest() != null);
        assertNotNull(shadowOf(buy).getLastIntentSenderRequest());
        return buy;
    }

    private static String lastAlert() {
        // Throws rather than failing an assertion if no dialog, or one without a message, has been
        // shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void menuOfferOpensThePurchaseWhoseUnpaidAnswerIsCancelled() throws Exception {
        MainActivity main = mainAfterThreeAnswers();
        assertTrue(Device.offersNoAdvertising(main));
        shadowOf(main).clickMenuItem(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run(10);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Checked because the result is handed back below with this same intent, and the main
        // screen must see it under its own request code.
        assertEquals(20, started.requestCode);

        NoAdvertisingBuy buy = openPurchase(started.intent);
        Instrumentation.ActivityResult answer = store.answerBuy();
        // The store answers unpaid, since payNextBuy was not called.
        buy.onActivityResult(10001, answer.getResultCode(), answer.getResultData());
        // Note the capital C, unlike the star screen's message.
        assertEquals("Operation Cancelled", lastAlert());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.noadv_btnExit).getVisibility());
        buy.findViewById(R.id.noadv_btnExit).performClick();
        assertTrue(buy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());

        // The cancelled result goes back to the main screen first, so the log and preference
        // checks below see the state after it has handled it.
        shadowOf(main).receiveResult(started.intent, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("&cd=User Cancels Buying")));
        assertFalse(prefs().getBoolean("pref_no_advertising", false));
    }

    @Test
    public void purchaseWithoutAValidSignatureIsRefused() throws Exception {
        NoAdvertisingBuy buy = openPurchase(new Intent());
        // The paid answer carries purchase data but an empty signature, which the screen turns
        // into an error alert once posted work has run.
        store.payNextBuy();
        Instrumentation.ActivityResult answer = store.answerBuy();
        buy.onActivityResult(10001, answer.getResultCode(), answer.getResultData());
        Device.run(100);
        assertTrue(lastAlert(), lastAlert().startsWith("Error: Error purchasing"));
        assertFalse(prefs().getBoolean("pref_no_advertising", false));
    }

    @Test
    public void boughtItemStopsTheAdsAndForeignPayloadIsRefused() throws Exception {
        MainActivity main = mainAfterThreeAnswers();
        NoAdvertisingBuy buy = Robolectric.buildActivity(NoAdvertisingBuy.class).setup().get();
        buy.addItem("yn_noadv", null);
        assertTrue(prefs().getBoolean("pref_no_advertising", false));
        assertFalse(Device.offersNoAdvertising(main));

        // Both purchases have an empty signature and differ only in developerPayload, so the
        // payload alone decides between them.
        assertTrue(((BillingActivity) buy).verifyPurchase(new Purchase("inapp", "{\"developerPayload\":\"5f3c9a2e7b1d4c60\"}", "")));
        assertFalse(((BillingActivity) buy).verifyPurchase(new Purchase("inapp", "{\"developerPayload\":\"foreign\"}", "")));
    }
}
