/*
 * Parses one store purchase JSON into SKU, developer payload and token, keeping the raw JSON and
 * the signature beside them; the constructor throws JSONException for text that is not a JSON
 * object.
 */
package sydalix.michele.yesno.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, as the store's JSON and signature describe it. */
public class Purchase {
	String itemType;
	String sku;
	String developerPayload;
	String token;
	String originalJson;
	String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(originalJson);
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		// Missing keys become empty strings; the token comes from "token" if present, else from
		// "purchaseToken", so {"productId":"x","purchaseToken":"t"} gives token t.
		token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "):" + originalJson;
	}
}
