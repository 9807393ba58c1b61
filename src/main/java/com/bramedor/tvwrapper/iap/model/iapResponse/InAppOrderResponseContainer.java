/*
 * Wraps an order response with a code and text fields; the strings start empty and isException
 * starts false, not null.
 */
package com.bramedor.tvwrapper.iap.model.iapResponse;

public class InAppOrderResponseContainer {
    public Integer responseCode;
    public String title = "";
    public String correlationId = "";
    public Boolean isException = false;
    public String description = "";
    public InAppOrderResponse inAppOrderResponse;
}
