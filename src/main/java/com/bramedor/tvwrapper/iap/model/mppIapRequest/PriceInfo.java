/*
 * Currency part of the price in a purchase request.
 */
package com.bramedor.tvwrapper.iap.model.mppIapRequest;

public class PriceInfo {
    public String currency;
}
