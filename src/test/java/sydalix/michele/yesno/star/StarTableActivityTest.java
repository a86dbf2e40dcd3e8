/*
 * Tests, under Robolectric, the star list screen. Stored stars are listed newest first. Adding
 * uses up free stars and opens StarTableRowActivity for the description, and the last free star
 * warns. Edit and delete act on the selected row, grantStar applies a product id, and unpaid or
 * unsigned store answers grant nothing while a consumed purchase is granted. Every test starts
 * from Device.setUp with ZM0.isNetworkConnected forced on, and billing tests wait until the
 * private mBillingState leaves 1. The editor runs as a separate activity whose result is handed
 * back with receiveResult. State is checked in the stars table and the 'yesno_preferences' file.
 */
package sydalix.michele.yesno.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Instrumentation;

import sydalix.michele.yesno.Device;
import sydalix.michele.yesno.R;
import sydalix.michele.yesno.ZM0;
import sydalix.michele.yesno.billing.BillingResult;
import sydalix.michele.yesno.billing.Purchase;
import sydalix.michele.yesno.db.StarDao;
import sydalix.michele.yesno.db.StarDbHelper;
import sydalix.michele.yesno.star.edit.StarTableRowActivity;

@RunWith(RobolectricTestRunner.class)
public class StarTableActivityTest {
    private StoreBillingService store;
    private StarTableActivity activity;
    private ActivityController<StarTableActivity> controller;

    @Before
    public void setUp() throws Exception {
        store = Device.setUp();
        // Forced on directly so tests do not depend on a real connection check; tests that need to
        // be offline set it back to false.
        ZM0.isNetworkConnected = true;
    }

    private void launch() {
        controller = Robolectric.buildActivity(StarTableActivity.class).setup();
        activity = controller.get();
    }

    private void launchWithBilling() throws Exception {
        launch();
        // The tests then expect 2 when the store's service resolves and 3 when its resolve info
        // has been removed.
        Device.waitFor(() -> billingState() != 1);
    }

    private int billingState() {
        try {
            // Read through Device.field and unboxed; a failure to read becomes an AssertionError,
            // so callers, the wait's lambda included, need not handle a checked exception.
            return (Integer) Device.field(activity, "mBillingState");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private SQLiteDatabase db() {
        // A new helper on the application's database each call, so rows written here are the ones
        // the screen reads.
        return new StarDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private String descriptionInDb(long id) {
        try (Cursor c = db().rawQuery("SELECT description FROM stars WHERE _id = ?", new String[] {"" + id})) {
            // Null when no row has that id, which is how a deleted star is checked.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Taps a button of the latest dialog. */
    private static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The short run lets work posted by the button's handler finish before the test looks at
        // the result.
        Device.run(10);
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    private String availableStars() {
        return ((Button) activity.findViewById(R.id.btnAvailableStars)).getText().toString();
    }

    private String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A latest dialog without a message gives null instead of throwing.
        return shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Opens the editor that the screen started, types the text and saves; the result goes back. */
    private void saveInEditor(String text) {
        // getNextStartedActivityForResult removes the start it returns, so each call handles the
        // next editor the screen opened.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StarTableRowActivity.class.getName(), started.intent.getComponent().getClassName());
        StarTableRowActivity editor = Robolectric.buildActivity(StarTableRowActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.txtEditRecord)).setText(text);
        editor.findViewById(R.id.cmdSave).performClick();
        assertTrue(editor.isFinishing());
        // The result goes back under the original intent so the screen matches it to the request
        // it made.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void listsStoredStarsNewestFirstWithDateAndDescription() {
        // The second star is inserted with a later date and must come first; its row shows only
        // the date part.
        new StarDao().insert(db(), "2024-03-05 10:00:00", "yn_star_60_medium", "First");
        new StarDao().insert(db(), "2024-04-01 09:00:00", "yn_star_50_small", "Second");
        launch();
        assertEquals(2, list().getAdapter().getCount());
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("2024-04-01", ((TextView) row.findViewById(R.id.textViewInsert)).getText().toString());
        assertEquals("Second", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());
        // Stored stars do not lower the count shown, which is 3 with no preference set.
        assertEquals("Available Stars: 3", availableStars());
    }

    @Test
    public void infiniteStarsShowASmile() {
        // commit writes before the screen is built, so its creation already reads the infinite
        // flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("yesno_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("pref_has_infinite_stars", true).commit();
        launch();
        assertEquals("Available Stars: :-)", availableStars());
    }

    @Test
    public void addUsesAFreeStarAndStoresItsDescription() {
        launch();
        activity.findViewById(R.id.cmdAdd).performClick();
        // The row appears at the tap, before the editor saves; the editor is only read after the
        // 100 ms run.
        assertEquals(1, list().getAdapter().getCount());
        Device.run(100);
        saveInEditor("A good day");
        // One free star is used, so 3 becomes 2; relaunching below shows that the count and the
        // row were both stored.
        assertEquals("Available Stars: 2", availableStars());
        StarTableRecordCheck: {
            long id = ((sydalix.michele.yesno.db.StarRecord) list().getItemAtPosition(0)).getId();
            assertEquals("A good day", descriptionInDb(id));
        }

        controller.pause().stop().destroy();
        launch();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Available Stars: 2", availableStars());
    }

    @Test
    public void lastFreeStarWarnsThenAddGoesToThePurchasePath() {
        // One free star left and no connection, with Device.server stopped as well, so the later
        // add cannot go on to a purchase.
        RuntimeEnvironment.getApplication().getSharedPreferences("yesno_preferences", Context.MODE_PRIVATE)
                .edit().putInt("pref_nr_free_stars", 1).commit();
        ZM0.isNetworkConnected = false;
        Device.server.stop();
        launch();
        activity.findViewById(R.id.cmdAdd).performClick();
        saveInEditor("Last one");
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Free Stars finished", shadowOf(finished).getTitle().toString());
        assertNotNull(finished.findViewById(R.id.checkbox));
        assertEquals("Available Stars: 0", availableStars());

        // With 0 stars and no connection, add creates no row and shows the connection message
        // instead.
        activity.findViewById(R.id.cmdAdd).performClick();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(activity.getString(R.string.internet_for_stars), lastAlert());
    }

    @Test
    public void selectEditAndDeleteAStar() throws Exception {
        long id = new StarDao().insert(db(), "2024-03-05 10:00:00", "yn_star_60_medium", "Old text");
        launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cmdEdit).getVisibility());
        // Edit only shows once a row is selected.
        list().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cmdEdit).getVisibility());

        activity.findViewById(R.id.cmdEdit).performClick();
        // peek leaves the start recorded, so saveInEditor below still finds this same start after
        // the cancelled editor.
        Intent edit = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("Old text", edit.getStringExtra("description"));
        StarTableRowActivity cancelled = Robolectric.buildActivity(StarTableRowActivity.class, edit).setup().get();
        assertEquals("Old text", ((EditText) cancelled.findViewById(R.id.txtEditRecord)).getText().toString());
        // Back finishes the editor with RESULT_CANCELED and nothing is handed back, so the stored
        // text stays until the save.
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());

        saveInEditor("New text");
        assertEquals("New text", descriptionInDb(id));

        activity.findViewById(R.id.cmdDelete).performClick();
        // Confirming the delete removes the row from the list and the table and, with nothing
        // selected, hides delete.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(null, descriptionInDb(id));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cmdDelete).getVisibility());
    }

    @Test
    public void grantStarRules() {
        launch();
        // A number product adds its count: 3 + 7 gives 10.
        activity.grantStar("yn_star_nr_7");
        assertEquals("Available Stars: 10", availableStars());
        // A star type product adds a row of that type and opens the editor, leaving the count at
        // 10.
        activity.grantStar("yn_star_50_small");
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("yn_star_50_small", ((sydalix.michele.yesno.db.StarRecord) list().getItemAtPosition(0)).getStarType());
        assertEquals(StarTableRowActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // An unknown product id changes neither the rows nor the count.
        activity.grantStar("something_else");
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Available Stars: 10", availableStars());
        activity.grantStar("yn_star_nr_infinite");
        assertEquals("Available Stars: :-)", availableStars());
        // With infinite stars, add still creates a row, the second in the list.
        activity.findViewById(R.id.cmdAdd).performClick();
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void buyShowsTheProductsAndTheUnpaidAnswerIsCancelled() throws Exception {
        launchWithBilling();
        assertEquals(2, billingState());
        activity.findViewById(R.id.btnAvailableStars).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        AlertDialog products = ShadowAlertDialog.getLatestAlertDialog();
        // Six products are listed; the first is picked and confirmed, which makes the screen
        // request the store's buy intent.
        assertEquals(6, products.getListView().getCount());
        products.getListView().performItemClick(null, 0, 0);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());

        Instrumentation.ActivityResult answer = store.answerBuy();
        activity.onActivityResult(10001, answer.getResultCode(), answer.getResultData());
        // The unpaid answer shows 'Operation cancelled' and takes no star, so the count stays 3.
        assertEquals("Operation cancelled", lastAlert());
        assertEquals("Available Stars: 3", availableStars());
    }

    @Test
    public void purchaseWithoutAValidSignatureIsRefused() throws Exception {
        launchWithBilling();
        activity.findViewById(R.id.btnAvailableStars).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        AlertDialog products = ShadowAlertDialog.getLatestAlertDialog();
        products.getListView().performItemClick(null, 0, 0);
        tap(AlertDialog.BUTTON_POSITIVE);
        store.payNextBuy();
        Instrumentation.ActivityResult answer = store.answerBuy();
        activity.onActivityResult(10001, answer.getResultCode(), answer.getResultData());
        // A paid answer with an empty signature is refused with an error alert; no star is added
        // and no row stored.
        assertTrue(lastAlert(), lastAlert().startsWith("Error: Error purchasing"));
        Device.run(100);
        assertEquals("Available Stars: 3", availableStars());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void withoutBillingServiceOrConnectionThePurchaseIsNotOffered() throws Exception {
        // Removing the resolve info for the store's bind intent leaves nothing to bind to, so
        // billing ends in state 3.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE),
                StoreBillingService.STORE_PACKAGE);
        launchWithBilling();
        assertEquals(3, billingState());
        activity.findViewById(R.id.btnAvailableStars).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sorry, No Google Play Billing Service available", lastAlert());

        // Offline, the connection message is shown instead, even though there is still no billing
        // service.
        ZM0.isNetworkConnected = false;
        activity.findViewById(R.id.btnAvailableStars).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.internet_for_stars), lastAlert());
    }

    @Test
    public void consumedStarPurchaseIsGrantedAndForeignPayloadRefused() throws Exception {
        launchWithBilling();
        // The payload token the screen stored by the time billing settled; a purchase carrying it
        // passes, one carrying another value does not.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("yesno_preferences", Context.MODE_PRIVATE)
                .getString("pref_payload", null);
        Purchase own = new Purchase("inapp", "{\"productId\":\"yn_star_nr_3\",\"developerPayload\":\"" + token + "\"}", "");
        Purchase foreign = new Purchase("inapp", "{\"productId\":\"yn_star_nr_3\",\"developerPayload\":\"foreign\"}", "");
        assertTrue(activity.verifyDeveloperPayload(own));
        assertFalse(activity.verifyDeveloperPayload(foreign));

        // Feeding the consume listener the own purchase grants its stars: 3 + 3 gives 6, and the
        // already-bought flag is set.
        activity.mConsumeFinishedListener.onConsumeFinished(own, new BillingResult(0, "consumed"));
        assertEquals("Available Stars: 6", availableStars());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("yesno_preferences", Context.MODE_PRIVATE)
                .getBoolean("pref_has_already_bought", false));
    }
}
