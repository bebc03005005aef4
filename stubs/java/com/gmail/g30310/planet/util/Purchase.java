/*
 * Records a bought product id and its order id.
 */
package com.gmail.g30310.planet.util;

/** Stand-in for the billing helper's purchase record. */
public class Purchase {
	private final String _sku;
	private final String _orderId;

	Purchase(String sku, String orderId) {
		_sku = sku;
		_orderId = orderId;
	}

	public String getSku() {
		return _sku;
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getDeveloperPayload() {
		return "";
	}

	@Override
	public String toString() {
		return "Purchase(" + _sku + ", " + _orderId + ")";
	}
}
