/*
 * Order outcome with status, error list and total; errors and total stay null until set.
 */
package com.bramedor.tvwrapper.iap.model.iapResponse;

import com.bramedor.tvwrapper.iap.model.tpError;

import java.util.ArrayList;

public class InAppOrderResponse {
    public String status;
    public ArrayList<tpError> errors;
    public Double orderTotal;
}
