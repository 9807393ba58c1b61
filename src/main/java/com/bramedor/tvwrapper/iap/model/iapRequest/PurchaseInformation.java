/*
 * Top-level purchase request wrapping one order, created empty for direct filling.
 */
package com.bramedor.tvwrapper.iap.model.iapRequest;

public class PurchaseInformation {
    public InAppOrder inAppOrder = new InAppOrder();
}
