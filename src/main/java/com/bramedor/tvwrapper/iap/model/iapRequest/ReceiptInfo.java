/*
 * Receipt text for a payment; buildRawData returns JSON but never stores it in rawData.
 */
package com.bramedor.tvwrapper.iap.model.iapRequest;

public class ReceiptInfo {
    public String rawData;

    public String buildRawData(String userId, String purchaseToken) {
        return "{ \"receiptId\": \"" + purchaseToken + "\", \"userId\": \"" + userId + "\"}";
    }
}
