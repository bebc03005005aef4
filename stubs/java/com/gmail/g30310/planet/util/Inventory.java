package com.gmail.g30310.planet.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the billing helper's inventory: the purchases owned, by product id. */
public class Inventory {
	private final Map<String, Purchase> _purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		_purchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return _purchases.get(sku);
	}
}
