/*
 * Wraps the store's version-3 billing service behind four callback interfaces. startSetup must run
 * first: it binds the service and keeps the binder in service, which the inventory, purchase and
 * consume calls then use. A purchase is split across two calls: launchPurchaseFlow records the
 * request code, listener and SKU, and handleActivityResult, fed from the activity's result,
 * matches on them and reports once. Inventory and consume work runs on a new thread and posts its
 * result through a main-looper handler, and each purchase read from the store goes through verify,
 * which checks its RSA signature against the Base64 key given to the constructor.
 */
package sydalix.michele.yesno.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the device store's in-app billing service (version 3): setup, inventory, purchase and
 * consumption. Listeners are called back on the main thread. Every purchase's signature is checked
 * with the public key handed in.
 */
public class BillingHelper {

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	/**
	 * Codes 0 and 3 come from the store; the negative ones are produced only by this class, for
	 * failures on the device side.
	 */
	static final int RESULT_OK = 0;
	static final int BILLING_UNAVAILABLE = 3;
	static final int REMOTE_EXCEPTION = -1001;
	static final int BAD_RESPONSE = -1002;
	static final int VERIFICATION_FAILED = -1003;
	static final int SEND_INTENT_FAILED = -1004;
	static final int USER_CANCELLED = -1005;
	static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "BillingHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	private final Context context;
	private final String publicKey;
	/**
	 * Bound to the main looper, so results posted from the worker threads reach listeners on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	/**
	 * Set when the connection comes up, cleared on disconnect and by dispose.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;

	/**
	 * These three describe the one purchase in progress; a second launchPurchaseFlow before the
	 * first one's result replaces them.
	 */
	private int requestCode;
	private PurchaseListener purchaseListener;
	private String purchasingSku;

	public BillingHelper(Context context, String publicKey) {
		// The application context is kept, so the helper does not hold an activity, and the same
		// context serves both bind and unbind.
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void logDebug(String msg) {
		if (debugLogging)
			Log.d(TAG, msg);
	}

	/** Binds the store's billing service; with none on the device the result is 3. */
	public void startSetup(final SetupListener listener) {
		// The bind intent is aimed at the store package only.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When nothing resolves the intent, the listener is called at once on the caller's thread
		// with 3, no binding is made, and connection stays null.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// Asks about in-app items at API 3; the store's code is passed through
					// unchanged, so any nonzero code reaches the listener as it is.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onSetupFinished(new BillingResult(response,
							response == RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
				} catch (RemoteException e) {
					listener.onSetupFinished(new BillingResult(REMOTE_EXCEPTION, "RemoteException while setting up."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// The listener hears nothing until the system calls onServiceConnected.
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/** Queries the owned purchases and, when asked, the details of the given products. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final InventoryListener listener) {
		// The service calls run on this new thread; only the callback is posted back to the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				BillingResult result;
				try {
					int response = queryPurchases(inventory);
					// SKU details are fetched only when the owned purchases came back with 0, so a
					// failed first step skips the second and its code is the one reported.
					if (response == RESULT_OK && querySkuDetails)
						response = querySkuDetails(inventory, skus);
					result = new BillingResult(response, response == RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new BillingResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new BillingResult(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final BillingResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The listener gets the inventory even on failure, holding whatever was
						// added before the error.
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * A single call with a null continuation token, so one page of owned items is read.
	 */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		// A bundle without RESPONSE_CODE counts as 0 here (see getResponseCode).
		int response = getResponseCode(owned);
		if (response != RESULT_OK)
			return response;
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are paired by index: data entry i goes with signature entry i. A purchase
		// whose signature fails is logged and left out, and the method still returns 0.
		for (int i = 0; i < data.size(); i++) {
			if (verify(data.get(i), signatures.get(i)))
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			else
				Log.w(TAG, "Purchase signature verification FAILED: " + data.get(i));
		}
		return RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		// A null or empty SKU list means there is nothing to ask: success, with no details added.
		if (skus == null || skus.isEmpty())
			return RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		// A reply without DETAILS_LIST is a failure even when its code is 0: code 0 becomes -1002,
		// while a code of 5 is returned as 5.
		if (!details.containsKey("DETAILS_LIST")) {
			int response = getResponseCode(details);
			return response != RESULT_OK ? response : BAD_RESPONSE;
		}
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
		return RESULT_OK;
	}

	/** Asks the store for a buy intent carrying the payload and starts it for a result. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener,
			String payload) {
		try {
			// The payload is sent to the store with the request.
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = getResponseCode(buy);
			if (response != RESULT_OK) {
				// On a nonzero code the listener is called at once with a purchase built only from
				// the SKU, and no flow state is stored.
				listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), askedPurchase(sku));
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Saved only once the buy intent exists, so handleActivityResult ignores results for a
			// flow that never started.
			this.requestCode = requestCode;
			purchaseListener = listener;
			purchasingSku = sku;
			logDebug("Launching buy intent for " + sku);
			// The store's screen is started for a result; its answer arrives in the activity's
			// onActivityResult, which has to pass it on to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED, "Failed to send intent."), askedPurchase(sku));
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new BillingResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), askedPurchase(sku));
		}
	}

	/** Turns the store's answer to the purchase flow into a purchase or a failure; false if not ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no flow pending, leaves the result to the caller by
		// returning false.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		PurchaseListener listener = purchaseListener;
		// Cleared before any callback, so the same result cannot be reported twice; a repeated
		// call now returns false.
		purchaseListener = null;
		// Built from the saved SKU for the failure paths, which have no store data to build a
		// purchase from.
		Purchase asked = askedPurchase(purchasingSku);
		if (data == null) {
			listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Null data in IAB result"), asked);
			return true;
		}
		// Missing extras or a missing code read as 0, so the activity's result code decides the
		// case below.
		int response = getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Built before verification, so that even a rejected purchase reaches the listener
				// with its SKU and token.
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
				if (!verify(json, signature)) {
					listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED,
							"Signature verification failed for sku " + purchase.getSku()), purchase);
					return true;
				}
				listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
			} catch (JSONException | NullPointerException e) {
				listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Failed to parse purchase data."), asked);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), asked);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "User canceled."), asked);
		} else {
			listener.onPurchaseFinished(new BillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), asked);
		}
		return true;
	}

	/** Consumes a purchase in the background; the listener, if any, hears of it on the main thread. */
	public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BillingResult result;
				try {
					// The purchase token identifies what is consumed.
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new BillingResult(response, (response == RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new BillingResult(REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final BillingResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The listener may be null; the consume still happens and only the report
						// is dropped.
						if (listener != null)
							listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** Unbinds the service; the helper is not to be used after this. */
	public void dispose() {
		// connection is null when setup never bound, so unbinding runs only for a binding that was
		// made.
		if (connection != null)
			context.unbindService(connection);
		connection = null;
		service = null;
		// Clearing the pending listener makes any later handleActivityResult return false.
		purchaseListener = null;
	}

	private Purchase askedPurchase(String sku) {
		try {
			// JSONObject.quote escapes the SKU into a valid JSON string; with only a productId,
			// the payload and token come out empty and the signature is empty. For example, the
			// SKU a"b gives {"productId":"a\"b"}.
			return new Purchase(ITEM_TYPE_INAPP, "{\"productId\":" + JSONObject.quote(sku) + "}", "");
		} catch (JSONException e) {
			// Null only if that JSON cannot be parsed.
			return null;
		}
	}

	private static int getResponseCode(Bundle bundle) {
		// A null bundle and an absent key are both read as 0 (success). The value may be any
		// Number type, so a Long 3 gives 3; a value that is not a number throws
		// ClassCastException.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null)
			return RESULT_OK;
		return ((Number) code).intValue();
	}

	/** Checks the store's RSA signature of the purchase data with the public key. */
	boolean verify(String signedData, String signature) {
		// Missing data, a missing or empty signature, or an empty key fail without trying the
		// check.
		if (signedData == null || signature == null || signature.isEmpty() || publicKey.isEmpty())
			return false;
		try {
			// The key is decoded from Base64 and built as an X.509 RSA key on every call.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The bytes of the JSON string are what the store signed; the signature is decoded
			// from Base64 before the SHA1withRSA check.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}
}
