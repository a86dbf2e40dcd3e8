package sydalix.michele.yesno.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() {

	}

	/** Returns the listing details for an in-app product. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	/** Returns purchase information for a given product, or null if there is no purchase. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Returns whether or not there exists a purchase of the given product. */
	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	/** Adds a purchase to the inventory, keyed by its product ID. */
	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	/** Adds product details to the inventory, keyed by their product ID. */
	void addSkuDetails(SkuDetails d) {
		skuDetails.put(d.getProductId(), d);
	}

	/** Returns the product IDs of all purchases of the given item type. */
	List<String> getSkusByType(String type) {
		List<String> list = new ArrayList<String>();
		for (Purchase p : purchases.values()) {
			if (p.getItemType().equals(type))
				list.add(p.getSku());
		}
		return list;
	}
}
