/*
 * Shows a list of Stars stored in SQLite and manages a star allowance that is spent on new Stars
 * and refilled through in-app purchases. onCreate loads preferences, rows and the SKU list and
 * builds the product dialog; onResume creates a fresh BillingHelper and, when online, runs setup,
 * which queries inventory, fills the product adapter and consumes any verified owned purchase. A
 * purchase flow ends in the purchase listener, which consumes the item, and the consume listener
 * grants stars through grantStar. mBillingState, mBusy and the static network flag in ZM0 are
 * shared by these callbacks and gate the buy dialog in checkReadyForPurchaseAndInit. Adding a Star
 * inserts a row and then opens the row editor, whose OK result updates the row and spends one star
 * from the allowance.
 */
package sydalix.michele.yesno.star;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import sydalix.michele.yesno.ZM0;
import sydalix.michele.yesno.NetworkMonitor;
import sydalix.michele.yesno.Notifier;
import sydalix.michele.yesno.R;
import sydalix.michele.yesno.billing.BillingHelper;
import sydalix.michele.yesno.billing.BillingResult;
import sydalix.michele.yesno.billing.Inventory;
import sydalix.michele.yesno.billing.Purchase;
import sydalix.michele.yesno.billing.SkuDetails;
import sydalix.michele.yesno.db.StarDao;
import sydalix.michele.yesno.db.StarDbHelper;
import sydalix.michele.yesno.db.StarRecord;
import sydalix.michele.yesno.skus.StarSkuConstants;
import sydalix.michele.yesno.star.edit.StarTableRowActivity;

/**
 * Displays the Stars list and lets the user add, edit, delete and buy Stars.
 */
public class StarTableActivity extends Activity {
    /**
     * Created in onCreate and closed in onDestroy; the writable handle it returns is kept in
     * database below.
     */
    private StarDbHelper dbHelper;
    /**
     * Writable handle from dbHelper, passed as the first argument to every StarDao query, insert,
     * update and delete in this class.
     */
    private SQLiteDatabase database;
    private StarDao starDao;
    private ImageButton addButton;
    /**
     * Edit and Delete start invisible and are shown when a row is clicked; a completed delete
     * hides them again.
     */
    private ImageButton editButton;
    private ImageButton deleteButton;
    /**
     * Its text shows the remaining star count or INFINITE_LABEL and is refreshed by
     * updateAvailableStarsLabel.
     */
    private Button availableStarsButton;
    private ListView starList;
    /**
     * Row last clicked, or the row just inserted by addStarRecord once its editor returns; set to
     * null after a delete. Edit, delete and REQUEST_UPDATE_STAR results all act on it.
     */
    private StarRecord selectedStar = null;

    /**
     * Star type given to each Star that addClick adds from the free or bought allowance.
     */
    private final String SKU_MEDIUM = "yn_star_60_medium";
    private final String SKU_SMALL = "yn_star_50_small";

    // Debug tag, for logging
    private final String TAG = "YesNo Billing";

    // Does the user have infinite Stars?
    private boolean mSubscribedInfiniteStars = false;

    // This is the number of free stars
    private int mStarsLeft = 3;

    /**
     * Default allowance used by loadPreferences when no count has been saved yet.
     */
    private final int FREE_STARS = 3;

    // is Operation busy?
    private boolean mBusy = false;

    // has the billing setup completed?
    private boolean mHelperSetupDone = false;

    // state of the billing service:
    // 0 disposed, 1 searching, 2 ready, 3 unavailable, 4 error, 5 no connection
    private int mBillingState = 0;

    /**
     * Marker searched for in a product's description and title; either one containing it keeps the
     * product out of the list.
     */
    private final String NA = "N/A";

    /**
     * Prefix of pack SKUs; grantStar parses the text after it as the number of stars, e.g.
     * yn_star_nr_21 gives 21.
     */
    private final String STAR_SKU_COUNT_PREFIX = "yn_star_nr_";
    /**
     * Prefix every star SKU shares; collectSkuNames uses it to pick constant names, and the
     * purchase listener only consumes SKUs that start with it.
     */
    private final String STAR_SKU_PREFIX = "yn_star_";

    // SKUs for our products: the (quantity of) stars purchased
    private final String[] STAR_SKUS = {
        STAR_SKU_COUNT_PREFIX + "3",
        STAR_SKU_COUNT_PREFIX + "7",
        STAR_SKU_COUNT_PREFIX + "21"
    };

    /**
     * Also begins with STAR_SKU_COUNT_PREFIX, so grantStar has to test for it before trying to
     * parse a count from the suffix.
     */
    private final String SKU_INFINITE_STARS = "yn_star_nr_infinite";

    // label shown instead of the number of stars when they are infinite
    private final String INFINITE_LABEL = ":-)";

    // (arbitrary) request codes used for invoking sub-activities
    static final private int CHOOSE_CONTRIBUTION = 1;
    /**
     * Result code for the editor launched by editClick, while CHOOSE_CONTRIBUTION is used for a
     * newly added Star; any other code is handed to the billing helper.
     */
    static final private int REQUEST_UPDATE_STAR = 2;

    // scrambled public key, reassembled in onCreate
    private static final String SKU_PK = "fm4Uw51RJHbf4k9WmS6DPe4Old+ZBpYdR9BlUlajOPckgjVHpyoJ1Xyd01NEuzUCGYJ4snu49eMe8sEI+NTa6Xny6/l/HoCslkSpsXsXKm3FNulj5z+PeEhrNa+m27dAVTFcnt/hehoWoEQfGbZPyZNNmbkdnRQeBbqrg2DhUUl2p3A5g1TEyQrPohyvdr/Su3QMtIOqM+Uvl0f7U88ft6xsEfrHFgnbKDTMMXcwZ6dvEBQIDAQABPEFf7xpYmtvJ+bPZhgEnqfl2HID5xU5sva3LKXdvDffH0CnS6MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAx7B96NeZPRyOMUwIO1VqhD1MrBIqiJmlRKy2wCAU3C/6rQ0CZ7zM0C";

    // Public key for verifying signature, in base64 encoding
    String mPublicKey;

    // (arbitrary) request code for the purchase flow
    static final private int RC_REQUEST = 10001;

    // The helper "payload" that we use to authenticate
    // in-app billing purchases (arbitrarily generated)
    private String mMagicToken;

    // Variables for UI
    AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Backing list of the StarAdapter; addStarRecord puts new records at index 0, which
     * onActivityResult relies on to find them.
     */
    private List<StarRecord> starRecords = new ArrayList<StarRecord>();
    /**
     * Products shown in the single-choice buy dialog, refilled by populateProducts after each
     * successful inventory query.
     */
    private ArrayAdapter<SkuItem> starAdapter;

    private final boolean SHOW_OLD_NOTIFICATIONS = true;
    private final boolean SHOW_NEW_NOTIFICATIONS = false;
    private final boolean SHOW_DEBUG_NOTIFICATIONS = false;

    /**
     * Persisted flag toggled by the checkbox in the dialog shown when the last star is used.
     */
    private boolean mAlertOnFinishedStars = true;
    /**
     * Index chosen in the product dialog, or -1 when nothing is chosen; OK does nothing while it
     * is negative.
     */
    private int mSelectedItem = -1;
    /**
     * Single Intent for StarTableRowActivity reused by addStarRecord and editClick; each one
     * overwrites the same extras before launching it.
     */
    Intent mIntent;

    // auxiliary variables for monitoring the Network
    NetworkMonitor networkMonitor;

    /**
     * Sends screen and event hits through mTracker; created in onCreate before any click handler
     * can run.
     */
    Notifier analytics;
    Tracker mTracker;

    // Create Utils for inventory
    private List<String> skuList;

    @Override
    public void onBackPressed() {
        // While an operation is running, back does not leave; instead mBusy is cleared after 4000
        // ms, so a later press saves and finishes even if the billing callback never arrived.
        if (!mBusy) {
            // save state in Shared Preferences
            savePreferences();
            finish();
        } else {
            // give 4 seconds to operation to complete
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        mBusy = false;
                    }
                },
                4000);
        }
    }

    // Listener that's called when we finish querying the items we own
    BillingHelper.InventoryListener mStarsInventoryListener = new BillingHelper.InventoryListener() {
        // Runs after setup's inventory query. A failure only changes the state and alerts when the
        // network flag says offline; otherwise it returns quietly with mBillingState unchanged. On
        // success the product list is refilled and the first verified owned purchase found in
        // skuList is consumed, handing control to mConsumeFinishedListener, which clears the wait
        // state; with none owned, the UI is re-enabled here and billing becomes ready (2).
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                mBillingState = 0;
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                if (!ZM0.isNetworkConnected) {
                    mBillingState = 5;
                    logBillingError("Failed to query inventory: " + result);
                }
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Display available products
            populateProducts(inventory);

            // Go over the SKU list: an owned star is consumed
            for (String sku : skuList) {
                Log.d(TAG, "Loading Sku = " + sku);
                Purchase purchase = inventory.getPurchase(sku);
                // Only a purchase whose payload matches mMagicToken is consumed, and at most one
                // per query because of the return below.
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    Log.d(TAG, "We have star " + sku + ". Consuming it.");
                    mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                    return;
                }
            }

            setLoading(false);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            mBillingState = 2;
        }
    };

    // Listener that's called when a purchase flow ends
    BillingHelper.PurchaseListener mPurchaseFinishedListener = new BillingHelper.PurchaseListener() {
        // A cancel (-1005) gets a plain notice and other failures an error alert; those cases and
        // a payload mismatch clear the wait state. A verified purchase of a star SKU is consumed,
        // and the wait screen stays up until the consume listener finishes.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                mBillingState = 0;
                return;
            }

            if (result.isFailure()) {
                // -1005: purchase cancelled by the user
                if (result.getResponse() == -1005) {
                    showAlert(getString(R.string.operation_cancelled));
                } else {
                    logBillingError("Error purchasing: " + result);
                }
                setLoading(false);
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                logBillingError("Error purchasing. Authenticity verification failed.");
                setLoading(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            // Every entry in skuList starts with this prefix, and the product dialog is filled
            // only from skuList, so any purchase launched from that dialog reaches consumption.
            if (purchase.getSku().startsWith(STAR_SKU_PREFIX)) {
                Log.d(TAG, "Purchased stars. Starting item consumption.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Listener that's called when a consumption ends: the star is granted here
    BillingHelper.ConsumeListener mConsumeFinishedListener = new BillingHelper.ConsumeListener() {
        // Stars are granted only here, after consumption succeeds, so a purchase whose consumption
        // fails grants nothing now; if it is still owned and verified, the owned-purchase loop of
        // the inventory listener can consume it on a later query.
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                mBillingState = 0;
                return;
            }

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Adding new Star.");
                // grantStar turns the SKU into the infinite flag, an extra count or a new row;
                // rememberPurchase then records that at least one purchase has happened.
                grantStar(purchase.getSku());
                rememberPurchase();
                showAlert("Thank you!");
                mBillingState = 2;
            } else {
                logBillingError("Error while consuming: " + result);
            }
            setLoading(false);
            Log.d(TAG, "End consumption flow.");
        }
    };

    // keeps track of the connection status
    NetworkMonitor.ConnectionListener mConnectionListener = new NetworkMonitor.ConnectionListener() {
        // Writes the static flag in ZM0 that onResume, the inventory listener and
        // checkReadyForPurchaseAndInit read.
        @Override
        public void onConnectionResult(boolean connectable) {
            ZM0.isNetworkConnected = connectable;
        }
    };

    /**
     * Purchases carry the token passed in purchaseUpgrade; because loadPreferences keeps the same
     * token across runs, owned purchases from earlier sessions still match.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return p.getDeveloperPayload().equals(mMagicToken);
    }

    // Store the app in a State that prevents user from any further action
    void setLoading(boolean status) {
        // mBusy also blocks leaving with back; the two layouts are swapped so that either the list
        // or the wait label is visible, never both.
        mBusy = status;
        // hide controls and show "wait" label (overlaying the usual controls)
        findViewById(R.id.llMainView).setVisibility(status ? View.GONE : View.VISIBLE);
        findViewById(R.id.llMainViewWait).setVisibility(status ? View.VISIBLE : View.GONE);
    }

    // Handles the "Available Stars" button
    private View.OnClickListener availableStarClick = new View.OnClickListener() {
        // Without infinite stars, shows the remaining count with a Buy option that goes through
        // the same readiness checks as adding a Star past the allowance.
        @Override
        public void onClick(View view) {
            if (!mSubscribedInfiniteStars) {
                analytics.sendScreen(getString(R.string.screen_available_stars));
                AlertDialog.Builder builder = new AlertDialog.Builder(StarTableActivity.this);
                // The resource text holds a {0} placeholder that is replaced by the count, e.g.
                // with 2 stars left the 2 appears where {0} was.
                builder.setMessage(getString(R.string.available_stars_text).replace("{0}", "" + mStarsLeft))
                .setCancelable(false)
                .setPositiveButton(R.string.buy_button,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        checkReadyForPurchaseAndInit();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create().show();
            } else {
                analytics.sendScreen(getString(R.string.screen_available_infinite_stars));
                showAlert(getString(R.string.infinite_stars_message));
            }
        }
    };

    // Handles the "Delete selected Star" button
    public View.OnClickListener deleteClick = new View.OnClickListener() {
        // Deletes the row by id from the database first and then from the in-memory list, so the
        // redraw by invalidateViews no longer shows it.
        @Override
        public void onClick(View view) {
            // what's been selected?
            if (selectedStar != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StarTableActivity.this);
                builder.setMessage(R.string.warn_delete_star_description)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        analytics.sendEvent(getString(R.string.screen_star_list),
                                getString(R.string.category_stars_operations),
                                getString(R.string.action_delete_star), "", 1L);
                        // write to DB
                        long id_journal = selectedStar.getId();
                        starDao.delete(database, id_journal);
                        starRecords.remove(selectedStar);
                        // Clearing the selection keeps editClick and a second delete from acting
                        // on the removed record.
                        selectedStar = null;

                        // hide "Edit" and "Delete" buttons
                        deleteButton.setVisibility(View.INVISIBLE);
                        editButton.setVisibility(View.INVISIBLE);

                        // update view
                        starList.invalidateViews();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create().show();
            }
        }
    };

    // Handles the "Edit selected Star" button
    private View.OnClickListener editClick = new View.OnClickListener() {
        // Opens the editor on the selected Star with backEnabled true; the result returns under
        // REQUEST_UPDATE_STAR and is applied to selectedStar. The analytics event is sent even
        // when no Star is selected.
        @Override
        public void onClick(View view) {
            analytics.sendEvent(getString(R.string.screen_star_list),
                    getString(R.string.category_stars_operations),
                    getString(R.string.action_edit_star), "", 1L);

            // what's been selected?
            if (selectedStar != null) {
                StarRecord star = selectedStar;
                // Shared with addStarRecord, so each extra set by an earlier launch is replaced
                // here.
                Intent intent = mIntent;

                // format some of the data
                String description = star.getDescription();
                intent.putExtra("description", description);

                try {
                    // Formats the record's date with its own format; if reading it throws
                    // ParseException, the extra holds a Date object instead of a string.
                    String dateAsString = star.getDateFormat()
                            .format(star.getInsertDate());
                    intent.putExtra("insertDate", dateAsString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    intent.putExtra("insertDate", new Date());
                }

                String starType = star.getStarType();
                intent.putExtra("starType", starType);

                intent.putExtra("backEnabled", true);

                startActivityForResult(intent, REQUEST_UPDATE_STAR);
            }
        }
    };

    // Handles the "Insert new Star" button
    private View.OnClickListener addClick = new View.OnClickListener() {
        // With stars left or infinite stars, a new row is added at once and a star is spent only
        // when its editor returns OK. With zero or fewer and no infinite stars, the user is sent
        // to the purchase path instead.
        @Override
        public void onClick(View view) {
            analytics.sendEvent(getString(R.string.screen_star_list),
                    getString(R.string.category_stars_operations),
                    getString(R.string.action_add_star), "", 1L);

            // no Free Stars left and no Infinites Stars?
            if (mStarsLeft <= 0 && !mSubscribedInfiniteStars) {
                // Go through InApp
                checkReadyForPurchaseAndInit();
            } else {
                // Save/create new Star
                addStarRecord(SKU_MEDIUM);
            }
        }
    };

    /**
     * Wraps a SkuDetails for display in the products list.
     */
    private class SkuItem {
        /**
         * Billing details of one SKU, shown by the product dialog's ArrayAdapter through toString.
         */
        SkuDetails details;

        public SkuItem(SkuDetails details) {
            this.details = details;
        }

        public String getSku() { return details.getProductId(); }

        /**
         * Returns the description, not the price; isAvailable checks it for the N/A marker.
         */
        public String getPrice() { return details.getDescription(); }

        public String getTitle() { return details.getTitle(); }

        /**
         * Available only when neither the description nor the title contains N/A.
         */
        public boolean isAvailable() { return !(getPrice().contains(NA) || getTitle().contains(NA)); }

        @Override
        public String toString() {
            // Keeps the title up to its first '(' and appends the price, e.g. title 'Pack (x)'
            // with price '1.00' gives 'Pack  (1.00)'; null details give an empty label.
            return details != null ? details.getTitle().split("\\(")[0] +
                                     " (" + details.getPrice() + ")" : "";
        }
    }

    // Populate and Return Count of available products
    private int populateProducts(Inventory inventory) {
        // Rebuilds the adapter in skuList order, skipping SKUs with no details or marked N/A; e.g.
        // four SKUs where one has no details yield at most three entries, and the returned count
        // matches the entries added.
        Iterator<String> starsIterator = skuList.iterator();

        // Remove old product List
        starAdapter.clear();

        int countAvailableStars = 0;

        // Cycle SKUs and add the available ones to the UI
        while (starsIterator.hasNext()) {
            final String sku = starsIterator.next();
            SkuDetails details = inventory.getSkuDetails(sku);
            if (details != null) {
                SkuItem si = new SkuItem(details);
                if (si.isAvailable()) {
                    starAdapter.add(si);
                    countAvailableStars++;
                }
            }
        }

        return countAvailableStars;
    }

    // generates a random String of digits and lower case letters
    private static String randomAlphanumeric(int length) {

        // Each of the length characters is drawn independently from the 36 digits and lowercase
        // letters, so 8 characters give 36^8 possible tokens.
        Random random = new SecureRandom();

        StringBuilder returnValue = new StringBuilder();
        for (int i = 0; i < length; i++) {
            returnValue.append("0123456789qwertyuiopasdfghjklzxcvbnm"
                    .charAt(random.nextInt("0123456789qwertyuiopasdfghjklzxcvbnm".length())));
        }
        return returnValue.toString();
    }

    /**
     * Attempts to launch Purchase flow
     */
    private void purchaseUpgrade(SkuItem si) {
        // We will be notified of completion via mPurchaseFinishedListener
        setLoading(true);
        // The wait screen is raised before the null check and lowered again on the null path; on
        // the launch path the purchase listener or onActivityResult lowers it.
        if (si != null) {
            String sku = si.getSku();
            Log.d(TAG, "Launching purchase flow for " + sku);
            // mMagicToken goes out as the developer payload that verifyDeveloperPayload later
            // compares.
            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, mMagicToken);
        } else {
            Log.d(TAG, "No Item selected, stopped Purchase");
            showAlert("No Item selected or No connection");
            setLoading(false);
        }
    }

    /**
     * Saves preferences first so every count or infinite change shown on screen is also persisted;
     * the label's {0} becomes ':-)' with infinite stars and the count otherwise.
     */
    private void updateAvailableStarsLabel() {
        savePreferences();
        availableStarsButton.setText(getString(R.string.available_stars_btn)
                .replace("{0}", "" + (mSubscribedInfiniteStars ? INFINITE_LABEL : mStarsLeft)));
    }

    private void startBillingSetup() {

        // Marks billing as searching (1) and busy before the asynchronous setup. The callback
        // records failure as 3 (unavailable) or 4 (other) or, on success, queries inventory for
        // every SKU in skuList, so collectSkuNames must have filled it before onResume calls this.
        mBillingState = 1;

        mBusy = true;

        // If startSetup throws IllegalStateException, setLoading(false) undoes the busy flag set
        // above.
        try {
            mHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    Log.d(TAG, "Setup finished.");
                    if (!result.isSuccess()) {
                        // 3: billing unavailable
                        if (result.getResponse() == 3) {
                            mBillingState = 3;
                        } else {
                            mBillingState = 4;
                        }
                        logBillingError("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) {
                        mBillingState = 2;
                        return;
                    }

                    // Query on the Google Play only after successful setup
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // Set before the query so onResume does not start setup again for the same
                    // helper; onPause resets it when the helper is disposed.
                    mHelperSetupDone = true;
                    mHelper.queryInventoryAsync(true, skuList, mStarsInventoryListener);
                }
            });
        } catch (IllegalStateException e) {
            // Hide wait screen
            setLoading(false);
        }
    }

    /** Loads all Stars from the database into the list
     *
     * @return true if operation is successful
     */
    private boolean loadStarRecords() {
        // Rebuilds starRecords from the DAO cursor in the order the query returns, reading columns
        // by name. It returns true in every case, including an empty table.
        Cursor cursorStar = starDao.query(database);

        starRecords.clear();
        int count = 0;

        // create a StarRecord for each row
        while (cursorStar.moveToNext()) {
            StarRecord star = new StarRecord(
                    cursorStar.getInt(cursorStar
                            .getColumnIndex("_id")),
                    cursorStar.getString(cursorStar
                            .getColumnIndex("insert_date")),
                    cursorStar.getString(cursorStar
                            .getColumnIndex("star_type")),
                    cursorStar.getString(cursorStar
                            .getColumnIndex("description")));
            starRecords.add(star);
            count++;
        }
        cursorStar.close();

        Log.e("COUNT", "Records count: " + count);

        return true;
    }

    // Fills the SKU list with the star SKUs; returns their count
    private int collectSkuNames() {
        // Adds the names, not the values, of the public fields of StarSkuConstants that start with
        // yn_star_, then the three pack SKUs and the infinite SKU. The returned count covers every
        // added entry, e.g. two matching fields give 2 + 3 + 1 = 6.
        skuList.clear();
        Field[] fields = StarSkuConstants.class.getFields();
        int count = 0;
        for (Field field : fields) {
            String name = field.getName();
            Log.d(TAG, "Field name found = " + name);
            if (name.startsWith(STAR_SKU_PREFIX)) {
                skuList.add(name);
                Log.d(TAG, "Field name added to list = " + name);
                count++;
            }
        }
        for (String sku : STAR_SKUS) {
            skuList.add(sku);
            count++;
        }
        // The infinite SKU is appended last, and the + 1 in the return counts it.
        skuList.add(SKU_INFINITE_STARS);
        return count + 1;
    }

    // Mapping from requestCode to action
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Editor results: CHOOSE_CONTRIBUTION completes a Star just added by addStarRecord, and
        // REQUEST_UPDATE_STAR updates the selected one. A cancelled editor leaves the inserted row
        // with its empty description and spends nothing. Any other request code, including
        // RC_REQUEST, is offered to the billing helper.
        switch (requestCode) {
            case CHOOSE_CONTRIBUTION:
                if (resultCode == RESULT_OK) {
                    // the new Star is the first row
                    selectedStar = (StarRecord) starList.getItemAtPosition(0);

                    // The record read from row 0 is the one addStarRecord has just placed at index
                    // 0.
                    selectedStar.setStarType(data.getStringExtra("starType"));
                    selectedStar.setDescription(data.getStringExtra("description"));

                    // save to DB new Star/update
                    starDao.update(database, selectedStar.getId(), selectedStar.getStarType(), selectedStar.getDescription());

                    // update also View (otherwise it doesn't show new values)
                    starList.invalidateViews();

                    // Checked before the decrement: with 1 left this is the last star, so the
                    // exhausted dialog appears and the count then drops to 0.
                    if (mStarsLeft == 1) {
                        showCheckboxDialog(R.string.msg_free_exhausted_title, R.string.msg_free_exhausted_description, R.string.result_check);
                    }

                    // The count never goes below zero; with infinite stars and 0 left nothing is
                    // spent. E.g. 3 left becomes 2 and is saved through updateAvailableStarsLabel.
                    if (mStarsLeft > 0) {
                        // consume a Free Star
                        mStarsLeft--;
                        updateAvailableStarsLabel();
                    }
                }
                break;
            case REQUEST_UPDATE_STAR:
                if (resultCode == RESULT_OK) {
                    // selectedStar is the row that was chosen when editClick launched the editor.
                    selectedStar.setStarType(data.getStringExtra("starType"));
                    selectedStar.setDescription(data.getStringExtra("description"));

                    // save to DB new Star/update
                    starDao.update(database, selectedStar.getId(), selectedStar.getStarType(), selectedStar.getDescription());

                    // update also View (otherwise it doesn't show new values)
                    starList.invalidateViews();
                }
                break;
            default:
                Log.d(TAG, "onActivityResult(" + requestCode +
                           "," + resultCode + "," + data);

                // Pass on the activity result to the helper for handling
                if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // Either there is no helper or it did not recognise the request code, so
                    // nothing else happens.
                    break;
                }
                // handleActivityResult returned true, so the helper took the result and the wait
                // screen is lowered here.
                setLoading(false);
                Log.d(TAG, "onActivityResult ALREADY handled by IABUtil.");
                break;
        }
    }

    /**
     * Saves our app status
     */
    void savePreferences() {
        // Writes the payload token, alert flag, star count and infinite flag to the private
        // preference file; commit writes synchronously, so the values are stored before finish()
        // runs in onBackPressed.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_name_shared), MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(getString(R.string.pref_payload), mMagicToken);
        ed.putBoolean(getString(R.string.pref_alert_finished_stars), mAlertOnFinishedStars);
        ed.putInt(getString(R.string.pref_nr_free_stars), mStarsLeft);
        ed.putBoolean(getString(R.string.pref_has_infinite_stars), mSubscribedInfiniteStars);
        ed.commit();
    }

    /**
     * Loads our app status
     */
    void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_name_shared), MODE_PRIVATE);
        mMagicToken = prefs.getString(getString(R.string.pref_payload), null);
        // A token exists only after a first save; a new one is written by savePreferences below,
        // so later purchases and verifications use the same value.
        if (mMagicToken == null) {
            // no token there
            mMagicToken = randomAlphanumeric(8);
        }
        mAlertOnFinishedStars = prefs.getBoolean(getString(R.string.pref_alert_finished_stars), true);
        // Defaults apply only when a key is missing, e.g. a first run gets FREE_STARS (3) and no
        // infinite stars.
        mStarsLeft = prefs.getInt(getString(R.string.pref_nr_free_stars), FREE_STARS);
        mSubscribedInfiniteStars = prefs.getBoolean(getString(R.string.pref_has_infinite_stars), false);

        savePreferences();
    }

    // Shows a dialog with a checkbox that switches the alert on finished stars
    void showCheckboxDialog(int aTitle, int aMessage, int checkboxTitle) {
        // Each change of the checkbox is stored at once in mAlertOnFinishedStars and saved; the
        // dialog has only a neutral OK and cannot be dismissed with back or by touching outside.
        View checkPromptView = View.inflate(this, R.layout.checkbox, null);
        final CheckBox checkbox = (CheckBox) checkPromptView.findViewById(R.id.checkbox);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAlertOnFinishedStars = isChecked;
                savePreferences();
            }
        });

        // set label text
        checkbox.setText(getResources().getString(checkboxTitle));

        // display checkbox dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aTitle);
        builder.setMessage(aMessage)
        .setView(checkPromptView)
        .setCancelable(false)
        .setNeutralButton("OK", null)
        .show();
    }

    /**
     * Grants a Star to customer
     * @param id the purchased SKU
     */
    void grantStar(String id) {
        // Chooses by SKU. The infinite SKU is tested first because it also starts with the pack
        // prefix and parseInt of 'infinite' would throw NumberFormatException. Pack SKUs add their
        // numeric suffix, e.g. yn_star_nr_7 adds 7 to mStarsLeft; other yn_star_ SKUs add a new
        // row of that type, and anything else is only reported to analytics.
        int nrStars = 0;

        if (id.equals(SKU_INFINITE_STARS)) {
            mSubscribedInfiniteStars = true;
            updateAvailableStarsLabel();
            analytics.sendScreen(getString(R.string.screen_bought_infinite_stars));
            showAlert("Thank you! Now you have Infinite Stars available");
        } else if (id.startsWith(STAR_SKU_COUNT_PREFIX)) {
            nrStars = Integer.parseInt(id.substring(STAR_SKU_COUNT_PREFIX.length()));
            mStarsLeft += nrStars;
            updateAvailableStarsLabel();
            analytics.sendScreen(getString(R.string.screen_bought_multiple_stars));
            showAlert("Thank you! Now you have " + nrStars + " more Stars");
        } else if (id.startsWith(STAR_SKU_PREFIX)) {
            addStarRecord(id);
            analytics.sendScreen(getString(R.string.screen_bought_single_star));
        } else {
            analytics.sendScreen(getString(R.string.screen_bought_something));
        }
    }

    /**
     * Offline, only a connection notice is shown. Online, each billing state other than 2 (ready)
     * gets its own alert, and state 5 also restarts setup. Only state 2 leads on to the product
     * dialog, which opens when at least one product is loaded.
     */
    private void checkReadyForPurchaseAndInit() {
        // checks we can use IAB Helper
        if (!ZM0.isNetworkConnected) {
            analytics.sendScreen(getString(R.string.screen_no_connection));
            showAlert(getResources().getString(R.string.internet_for_stars));
        } else {
            boolean relaunchQuery = true;
            switch (mBillingState) {
                case 0: showAlert("A problem occurred, please exit and return"); break;
                case 1: showAlert("Searching for Billing Service, please try again in few seconds"); break;
                case 2: relaunchQuery = false; break;
                case 3: showAlert("Sorry, No Google Play Billing Service available"); break;
                case 5:
                    showAlert(getResources().getString(R.string.internet_for_stars));
                    if (ZM0.isNetworkConnected) {
                        startBillingSetup();
                    }
                    break;
                default:
                    showAlert("Sorry, Google Play Billing Service error");
                    break;
            }

            if (!relaunchQuery) {
                if (starAdapter.getCount() > 0) {
                    // Display available products customer can choose from
                    analytics.sendScreen(getString(R.string.screen_product_list));
                    mAlertDialogBuilder.show();
                } else {
                    showAlert("No items available at the moment, please try later");
                }
            }
        }
    }

    void logBillingError(String message) {
        Log.e(TAG, "**** YesNo Billing Error: " + message);
        showAlert("Error: " + message);
    }

    void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        builder.create().show();
    }

    /**
     * Writes the flag only the first time; later purchases find it already true and skip the
     * write.
     */
    private void rememberPurchase() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_name_shared), MODE_PRIVATE);
        boolean hasAlreadyBought = prefs.getBoolean(getString(R.string.pref_has_already_bought), false);
        if (!hasAlreadyBought) {
            // for the first time: mark as bought
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.pref_has_already_bought), true);
            editor.commit();
        }
    }

    /**
     * Adds a new Star to the database
     * @param starType type of the new Star
     */
    @SuppressLint("SimpleDateFormat")
    void addStarRecord(String starType) {
        // Inserts the row with the current time as yyyy-MM-dd HH:mm:ss and an empty description,
        // puts it at index 0 where onActivityResult looks for it, then opens the editor without a
        // back option; the result arrives as CHOOSE_CONTRIBUTION.
        String dateAsString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        // write to DB
        long id_journal = starDao.insert(database, dateAsString, starType, "");

        // add to View
        starRecords.add(0, new StarRecord(id_journal, dateAsString, starType, ""));

        // update view
        starList.invalidateViews();

        // The editor receives the same date string that was stored in the database.
        mIntent.putExtra("insertDate", dateAsString);
        mIntent.putExtra("starType", starType);
        mIntent.putExtra("description", "");
        mIntent.putExtra("backEnabled", false);
        startActivityForResult(mIntent, CHOOSE_CONTRIBUTION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.star_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // restore parameters, initialize variables
        loadPreferences();
        // loadPreferences has run before updateAvailableStarsLabel saves preferences further down;
        // in the other order the field defaults (3 stars and a null token) would overwrite the
        // stored values.
        mBusy = false;

        // Create Analytics Tracker
        mTracker = ((ZM0) getApplication()).getTracker(
                ZM0.TrackerId.APP_TRACKER);
        analytics = new Notifier(this, mTracker);

        analytics.sendScreen(getString(R.string.screen_star_list));

        // monitor connection status
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.setListener(mConnectionListener);
        // Results arrive through mConnectionListener and update ZM0.isNetworkConnected, which
        // onResume reads to decide whether to start billing setup.
        networkMonitor.startCheck();

        StarAdapter starListAdapter = new StarAdapter(this, R.layout.star_list_row, starRecords);
        starList = (ListView) (findViewById(android.R.id.list));
        starList.setAdapter(starListAdapter);
        starList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The clicked position is kept as a string tag on the list, and invalidateViews
                // then redraws every row.
                starList.setTag("" + position);

                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                selectedStar = (StarRecord) starList.getItemAtPosition(position);

                starList.invalidateViews();
            }
        });

        // open the SQLite database
        dbHelper = new StarDbHelper(getBaseContext());
        // Opened before loadStarRecords and before the button listeners are attached, so every DAO
        // call below and in the handlers has a database.
        database = dbHelper.getWritableDatabase();

        starDao = new StarDao();

        addButton = (ImageButton) (findViewById(R.id.cmdAdd));
        addButton.setOnClickListener(addClick);

        editButton = (ImageButton) (findViewById(R.id.cmdEdit));
        editButton.setVisibility(View.INVISIBLE);
        editButton.setOnClickListener(editClick);

        deleteButton = (ImageButton) (findViewById(R.id.cmdDelete));
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(deleteClick);

        // available stars
        availableStarsButton = (Button) (findViewById(R.id.btnAvailableStars));
        availableStarsButton.setOnClickListener(availableStarClick);

        // update its label
        updateAvailableStarsLabel();

        // Must exist before collectSkuNames fills it and before onResume starts billing setup,
        // which queries these SKUs.
        skuList = new ArrayList<String>();

        loadStarRecords();
        collectSkuNames();

        mIntent = new Intent(this, StarTableRowActivity.class);

        // compose the public key provided as security handshake to IAB
        mPublicKey = SKU_PK.substring(294, 343) + SKU_PK.substring(98, 147) + SKU_PK.substring(245, 294) +
                     SKU_PK.substring(49, 98) + SKU_PK.substring(343, 392) + SKU_PK.substring(0, 49) +
                     SKU_PK.substring(147, 196) + SKU_PK.substring(196, 245);

        // mPublicKey, built above from eight 49-character slices of SKU_PK covering indices 0 to
        // 392, is passed to each BillingHelper created in onResume.
        Log.d(TAG, "Creating IAB helper.");

        // populate the inventory of items
        starAdapter = new ArrayAdapter<SkuItem>(this, android.R.layout.select_dialog_singlechoice);
        // The product dialog is built once and shown again on each buy attempt; populateProducts
        // refills its adapter, so each showing lists the latest inventory.
        mSelectedItem = -1;
        mAlertDialogBuilder = new AlertDialog.Builder(this);

        mAlertDialogBuilder.setTitle(getString(R.string.products_list_title));

        mAlertDialogBuilder.setSingleChoiceItems(starAdapter, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedItem = which;
                    }
                })
        .setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no choice made, OK just closes the dialog; only Cancel resets mSelectedItem
                // to -1.
                if (mSelectedItem >= 0) {
                    analytics.sendScreen(getString(R.string.screen_start_buying));
                    purchaseUpgrade((SkuItem) starAdapter.getItem(mSelectedItem));
                }
            }
        })
        .setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                analytics.sendScreen(getString(R.string.screen_user_cancels_buying));
                showAlert(getResources().getString(R.string.operation_cancelled));
                mSelectedItem = -1;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only the database is closed here; the billing helper is disposed in onPause.
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");

        // close the database
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    // It's important to dispose of the helper here
    @Override
    public void onPause() {
        // Disposing and clearing mHelper makes any late billing callback see null and return;
        // resetting mHelperSetupDone makes onResume run setup again on its new helper.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
            mHelperSetupDone = false;
        }

        // Sends analytics hits queued on the device before the activity leaves the foreground.
        GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();

        super.onPause();
    }

    // This is the helper we'll use for querying inventory items
    BillingHelper mHelper;

    @Override
    protected void onResume() {
        super.onResume();
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Starting setup.");
        // A new helper on every resume, replacing the one onPause disposed.
        mHelper = new BillingHelper(this, mPublicKey);

        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if (ZM0.isNetworkConnected) {
            // Setup runs only when online and not already done. Offline, state 5 makes
            // checkReadyForPurchaseAndInit show the connection notice, and a later buy attempt
            // made while online starts setup from there.
            if (!mHelperSetupDone) {
                startBillingSetup();
            }
        } else {
            mBillingState = 5;
        }
    }

}
