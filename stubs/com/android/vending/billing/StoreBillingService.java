/*
 * Answers in this process only; unlike the store's service, it never lists owned items, not even
 * after a paid buy, and its purchase answers carry an empty signature where the store signs the
 * purchase data.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the device store's billing service. Billing is supported; it has details only for
 * the products given to it; nothing is owned; every buy ends unpaid (cancelled), unless a test
 * calls payNextBuy(), and even then its answer carries no valid signature.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Set<String> tokens = new HashSet<String>();
    private boolean payNext;
    private String lastSku;
    private String lastPayload;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** Lists a product in the store. */
    public void addProduct(String sku, String title, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("description", title).put("price", price));
    }

    /** For a test only: the next buy is answered as paid (still with no valid signature). */
    public void payNextBuy() {
        payNext = true;
    }

    /** What the store's buy screen answers to the last buy intent: the activity result. */
    public Instrumentation.ActivityResult answerBuy() throws JSONException {
        Intent data = new Intent();
        if (!payNext) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        payNext = false;
        String token = "token-" + (tokens.size() + 1);
        tokens.add(token);
        JSONObject purchase = new JSONObject().put("orderId", token).put("packageName", context.getPackageName())
                .put("productId", lastSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", lastPayload).put("purchaseToken", token);
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app products are supported here; the store's service also supports subscriptions
        // from this API version.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!products.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
            return result;
        }
        lastSku = sku;
        lastPayload = developerPayload;
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return tokens.remove(purchaseToken) ? 0 : 8;
    }
}
