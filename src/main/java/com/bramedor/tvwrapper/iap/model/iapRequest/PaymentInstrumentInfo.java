/*
 * Payment details for an order; receiptInfo starts non-null so callers fill it directly.
 */
package com.bramedor.tvwrapper.iap.model.iapRequest;

public class PaymentInstrumentInfo {
    public ReceiptInfo receiptInfo = new ReceiptInfo();
    public String guid;
    public String name;
    public String paymentConfigurationId;
}
