/*
 * Purchase request keyed by user and receipt ids, with a non-null price part.
 */
package com.bramedor.tvwrapper.iap.model.mppIapRequest;

public class MPPPurchaseInformation {
    public String amazonUserId;
    public String amazonReceiptId;
    public PriceInfo priceInfo = new PriceInfo();
}
