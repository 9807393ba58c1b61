/*
 * Holds the two keys that ReceiptInfo.buildRawData writes into its JSON text.
 */
package com.bramedor.tvwrapper.iap.model.iapRequest;

public class RawData {
    public String receiptId;
    public String userId;
}
