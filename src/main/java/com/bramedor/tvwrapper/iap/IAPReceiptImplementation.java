/*
 * Wraps an Amazon Receipt as a Payment.IAPReceipt by passing each getter through to the wrapped
 * receipt, so customer code works without Amazon types.
 */
package com.bramedor.tvwrapper.iap;

import com.amazon.device.iap.model.Receipt;

import java.util.Date;

public class IAPReceiptImplementation implements Payment.IAPReceipt {
    /**
     * Fixed at construction; every getter reads straight from it.
     */
    private final Receipt amazonReceipt;

    public IAPReceiptImplementation(Receipt amazonReceipt) {
        this.amazonReceipt = amazonReceipt;
    }

    @Override
    public String getReceiptId() {
        return amazonReceipt.getReceiptId();
    }

    @Override
    public String getSku() {
        return amazonReceipt.getSku();
    }

    @Override
    public Date getPurchaseDate() {
        return amazonReceipt.getPurchaseDate();
    }

    @Override
    public boolean isCanceled() {
        return amazonReceipt.isCanceled();
    }

    private Receipt getAmazonReceipt() {
        return amazonReceipt;
    }
}
