/*
 * One error from an order response, as a message and a code.
 */
package com.bramedor.tvwrapper.iap.model;

public class tpError {
    public String message;
    public String code;
}
