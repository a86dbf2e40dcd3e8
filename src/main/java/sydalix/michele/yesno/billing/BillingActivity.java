package sydalix.michele.yesno.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Basic Billing Activity Class
 * 
 */
public abstract class BillingActivity extends Activity {

	public interface BillingConfig {

		/** when true, the Activity uses the "android.test." test item instead of the configured products */
		boolean isTestMode();

		/** public key handed to the billing helper; not used in test mode */
		String getPublicKey();

		/** some prefix identifier for your product package */
		String getItemType();

		List<String> getSkuIds();

	}

	public class BillingItem {

		SkuDetails details;

		public BillingItem(Purchase p) {
			try {
				details = new SkuDetails(p.getOriginalJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public BillingItem(SkuDetails d) {
			details = d;
		}

		public String getProductId() {
			return details.getProductId();
		}

		public String getDescription() {
			return details.getDescription();
		}

		public String getTitle() {
			return details.getTitle();
		}

		public boolean isValid() {
			if (getDescription().contains("N/A") || getTitle().contains("N/A"))
				return false;

			return true;
		}

		@Override
		public String toString() {
			return details != null ? details.getTitle().split("\\(")[0] + " (" + details.getPrice() + ")" : "";
		}

	}

	// ====== STATIC Fields ======
	// device id, sent as developer payload and checked in verifyPurchase
	private static String deviceId = "";

	// Debug tag, for logging
	private static final String TAG = "MemList Billing";

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	// ===== implementing control variables ======
	protected BillingConfig config;

	// The helper object
	BillingHelper billingHelper;

	// Billing SetUP
	private final boolean skipSetup = false;
	private final boolean setupRequired = true;
	private int setupState = 0; // 0:not setup done; 1:setup in progress; 2:setup done
	private final String NA_STRING = "N/A";

	// ===== data shared with subclasses ======
	// the identifier prefix for test products
	private final String PREFIX_TEST = "android.test.";

	private boolean testMode = false;

	protected List<String> skuIds;
	protected String skuPrefix; // Active SKU prefix, could be the prefix for test items
	String publicKey;

	protected List<BillingItem> items;

	// ===== INIT Methods =====
	private List<BillingItem> buildItems(Inventory inventory) {
		ArrayList<BillingItem> result = new ArrayList<BillingItem>();
		// trigger listeners to add display items.
		int ch = 0;
		for (String skuId : skuIds) {
			SkuDetails item = inventory.getSkuDetails(skuId);
			if (item != null) {
				BillingItem bi = new BillingItem(item);
				if (bi.isValid()) {
					result.add(bi);
					ch++;
				}
			}

		}

		onItemsLoaded(result);

		return result;
	}

	private BillingItem findOrCreateItem(String skuId, Purchase p) {
		BillingItem item = null;
		for (BillingItem i : items) {
			if (i.getProductId().equals(skuId)) {
				item = i;
				break;
			}
		}

		if (item == null)
			item = new BillingItem(p);
		return item;
	}

	// ==== START Billing listeners ===========

	// Listener that's called when we finish querying the items and subscriptions we own
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

			setupState = 1;
			Log.d(TAG, "Query inventory finished.");
			if (billingHelper == null) {
				setupState = 0;
				showSetupError();

				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				showError("Failed to query inventory: " + result);
				setupState = 0;
				showSetupError();
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			setupState = 2;

			items = buildItems(inventory);

			for (String sku : skuIds) {
				Log.d(TAG, "Loading Sku = " + sku);
				if (inventory.hasPurchase(sku)) {
					Purchase p = inventory.getPurchase(sku);
					// is this purchase to a valid User ?
					if (p != null && verifyPurchase(p)) {
						Log.d(TAG, "We have item " + sku + ". Consuming it.");
						billingHelper.consumeAsync(inventory.getPurchase(sku), consumeListener);

						// when consume finished, will be called consumeListener
						return;
					}
				}
			}

			setBusy(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			onInventoryReady();
		}
	};

	// Callback for when a purchase is finished
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (billingHelper == null) {
				setupState = 0;
				return;
			}

			if (result.isFailure()) {
				if (result.getResponse() == -1005) {
					showMessage("Operation Cancelled");
				} else {
					showError("Error purchasing: " + result);
					// this's only for Test App
					if (purchase.getSku().equals(PREFIX_TEST + "purchased")) {
						billingHelper.consumeAsync(purchase, null);
					}
				}
				setBusy(false);
				return;
			}

			if (!verifyPurchase(purchase)) {
				showError("Error purchasing. Authenticity verification failed.");
				setBusy(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			if (purchase.getSku().startsWith(skuPrefix)) {
				Log.d(TAG, "Purchased stars. Starting item consumption.");
				billingHelper.consumeAsync(purchase, consumeListener);
			}
		}
	};

	// Called when consumption is complete
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (billingHelper == null) {
				setupState = 0;
				return;
			}

			if (result.isSuccess()) {
				// successfully consumed, so hand the item to the subclass
				Log.d(TAG, "Consumption successful. Adding new Star.");
				String skuId = purchase.getSku();
				showMessage("Thank you!");

				setupState = 2;

				addItem(skuId, findOrCreateItem(skuId, purchase));
			} else {
				showError("Error while consuming: " + result);
				setupState = 0;
			}
			setBusy(false);
			Log.d(TAG, "End consumption flow.");
		}
	};

	// ==== END Billing listeners ===========

	// ======================== START UTIL/Abstract Methods =====================

	private void setBusy(boolean b) {
		backPressLocked = b;
		showProgress(b);
	}

	private String readDeviceId() {
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;
	}

	private void showSetupError() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage("Errors during Setup. Try again?");
		dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// retry the setup
				startSetup();
			}
		});

		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// just close the screen
				closeScreen();
			}
		});
		dialogBuilder.show();
	}

	// ========================= public Subclasses Methods

	public abstract void addItem(String skuId, BillingItem item);

	public abstract void onItemsLoaded(ArrayList<BillingItem> items);

	public abstract void showProgress(boolean b);

	/**
	 * 
	 * @return whether the purchase flow was launched. When setup is not done, startSetup() is called.
	 */
	public boolean launchPurchase(String sku) {

		// BUSY
		if (setupState == 1) {
			return false;
		}

		// IDLE
		if (setupState != 2) {
			startSetup();
			return false;
		}

		// READY
		setBusy(true);

		if (sku == null) {
			Log.d(TAG, "No Item selected, stopped Purchase");
			showMessage("No Item selected or No connection");
			setBusy(false);
			return false;
		}

		String thisSku = sku;
		if (testMode) {
			thisSku = PREFIX_TEST + "purchased";
		}

		Log.d(TAG, "Launching purchase flow for " + thisSku);
		billingHelper.launchPurchaseFlow(this, thisSku, RC_REQUEST, purchaseListener, deviceId);
		return true;

	}

	boolean verifyPurchase(Purchase p) {

		if (p.getDeveloperPayload().equals(deviceId))
			return true;

		return false;
	}

	public abstract void onInventoryReady();

	void showError(String msg) {
		Log.e(TAG, "**** YesNo Billing Error: " + msg);
		showMessage("Error: " + msg);
	}

	public void showMessage(String msg) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(msg);
		bld.setNeutralButton(android.R.string.ok, null);
		Log.d(TAG, "Showing alert dialog: " + msg);
		bld.create().show();
	}

	public void startSetup() {
		if (skipSetup) {
			return;
		}

		if (getSetupState() != 0) { // setupInProgress, alreadySetup, RequestDispose
			return;
		}

		// Create the helper, passing it our context and the public key
		billingHelper = new BillingHelper(this, publicKey);
		billingHelper.enableDebugLogging(false); // disable debug

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		setupState = 1;
		showProgress(true);

		try {
			billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess()) {

						// Oh no, there was a problem.
						if (result.getResponse() == 3) {
							showError("Problem: in-app Billing seems not available: " + result);
						} else {
							showError("Problem setting up in-app billing: " + result);
						}
						setupState = 0;
						showSetupError();
						return;
					}

					if (billingHelper == null) {
						setupState = 0;
						showSetupError();
						return;
					}

					// IAB is set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					billingHelper.queryInventoryAsync(true, skuIds, inventoryListener);
				}
			});
		} catch (IllegalStateException e) {
			setBusy(false);
		}
	}

	public int getSetupState() {
		return setupState;
	}

	protected boolean isBackPressLocked() {
		return backPressLocked;
	}

	protected void unlockBackPress() {
		backPressLocked = false;
	}

	protected void closeScreen() {
		finish();
	}

	public void disposeHelper() {
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
			setupState = 0;
		}
	}

	// ======================== END UTIL Methods =====================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != RC_REQUEST) {
			return;
		}

		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (billingHelper == null)
			return;

		if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			setBusy(false);
			Log.d(TAG, "onActivityResult ALREADY handled by IABUtil.");
			return;
		}
	}

	// flag for disable back button and avoid case of closing activity while operation running
	private boolean backPressLocked = false;
	private AlertDialog.Builder dialogBuilder;

	@Override
	public void onBackPressed() {
		if (isBackPressLocked()) {
			// back is ignored while busy; the lock is released after a delay
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					unlockBackPress();
				}
			}, 4 * 1000); // 4 sec

		} else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(getResources().getConfiguration().orientation);

		config = getConfig();
		testMode = config.isTestMode();
		backPressLocked = false;
		publicKey = testMode ? "" : config.getPublicKey();
		skuPrefix = testMode ? PREFIX_TEST : config.getItemType();
		skuIds = config.getSkuIds();
		if (testMode) {
			skuIds.clear();
			skuIds.add(PREFIX_TEST + "purchased");
		}

		items = new ArrayList<BillingItem>();

		// read the device id only once; it is checked by verifyPurchase
		if (deviceId.length() == 0) {
			deviceId = readDeviceId();
		}
	}

	@Override
	protected void onStop() {
		disposeHelper();
		super.onStop();
	}

	protected abstract BillingConfig getConfig();

}
