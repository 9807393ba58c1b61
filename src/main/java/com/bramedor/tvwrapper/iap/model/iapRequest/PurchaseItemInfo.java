/*
 * Product, currency and quantity of the item in an order.
 */
package com.bramedor.tvwrapper.iap.model.iapRequest;

public class PurchaseItemInfo {
    public String productId;
    public String currency;
    public Integer quantity;
}
