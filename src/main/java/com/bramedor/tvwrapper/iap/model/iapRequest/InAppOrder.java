/*
 * Order body for an in-app purchase; its nested parts start non-null.
 */
package com.bramedor.tvwrapper.iap.model.iapRequest;

public class InAppOrder {
    public String type;
    public String userId;
    public PurchaseItemInfo purchaseItemInfo = new PurchaseItemInfo();
    public PaymentInstrumentInfo paymentInstrumentInfo = new PaymentInstrumentInfo();
}
